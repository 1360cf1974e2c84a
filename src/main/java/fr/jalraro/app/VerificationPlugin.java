/*
 * Lets the page run a periodic background check. programmer schedules a unique periodic
 * WorkManager job; each run of VerificationWorker registers its completer through attendre and
 * asks the page with a verifier event. The page's fini call, or the worker's timeout, then
 * completes the run through terminer. The static fields link the worker thread and the plugin:
 * instance is the loaded plugin and enAttente the run still waiting. The plugin also reports and
 * opens the battery-optimisation exemption setting.
 */
package fr.jalraro.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.TimeUnit;

@CapacitorPlugin(name = "Verification")
public class VerificationPlugin extends Plugin {

    /**
     * Unique work name shared by programmer and arreter.
     */
    static final String NOM = "jalraro-verification";

    /**
     * Written by load and read from the worker's thread, hence volatile; null until the plugin has
     * loaded.
     */
    static volatile VerificationPlugin instance;
    /**
     * At most one run waits at a time; only the synchronized static methods touch it.
     */
    private static CallbackToFutureAdapter.Completer<ListenableWorker.Result> enAttente;

    @Override public void load() { instance = this; }

    // Programme la vérification périodique (minimum Android : toutes les 15 min).
    @PluginMethod
    public void programmer(PluginCall call) {
        // Requests below 15 minutes are raised to 15, so 5 gives 15; with no value the interval is
        // 60.
        int minutes = Math.max(15, call.getInt("minutes", 60));
        Constraints contraintes = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
        // The first run comes after one full interval and only while a network is connected.
        PeriodicWorkRequest requete = new PeriodicWorkRequest.Builder(
                VerificationWorker.class, minutes, TimeUnit.MINUTES)
            .setConstraints(contraintes)
            .setInitialDelay(minutes, TimeUnit.MINUTES)
            .build();
        // KEEP leaves an already scheduled job under NOM as it is, so a new interval takes effect
        // only after arreter.
        WorkManager.getInstance(getContext()).enqueueUniquePeriodicWork(NOM,
            ExistingPeriodicWorkPolicy.KEEP, requete);
        call.resolve();
    }

    // Arrête la vérification périodique.
    @PluginMethod
    public void arreter(PluginCall call) {
        WorkManager.getInstance(getContext()).cancelUniqueWork(NOM);
        call.resolve();
    }

    // La page signale la fin de la vérification demandée par le Worker.
    @PluginMethod
    public void fini(PluginCall call) {
        // Has no effect when no run is waiting.
        terminer();
        call.resolve();
    }

    /**
     * A newer run replaces a pending one, and the old run is completed as success first so its
     * worker does not stay open.
     */
    static synchronized void attendre(CallbackToFutureAdapter.Completer<ListenableWorker.Result> c) {
        if (enAttente != null) enAttente.set(ListenableWorker.Result.success());
        enAttente = c;
    }

    /**
     * Reached from the page's fini or from the worker's timeout, whichever comes first; clearing
     * the field makes the second call do nothing.
     */
    static synchronized void terminer() {
        if (enAttente != null) {
            enAttente.set(ListenableWorker.Result.success());
            enAttente = null;
        }
    }

    void demander() {
        notifyListeners("verifier", new JSObject());
    }

    // L'appli est-elle exemptée de l'optimisation de la batterie ?
    @PluginMethod
    public void batterie(PluginCall call) {
        JSObject r = new JSObject();
        // Before API 23 there is no battery optimisation to be exempt from, so the app counts as
        // exempt.
        boolean libre = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M;
        if (!libre) {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager counts as not exempt.
            libre = pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
        }
        r.put("libre", libre);
        call.resolve(r);
    }

    // Ouvre le réglage d'optimisation de la batterie pour l'appli.
    @PluginMethod
    public void reglerBatterie(PluginCall call) {
        try {
            Intent intent;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName()));
            }
            // NEW_TASK is needed because the activity is started from the plugin's context rather
            // than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }
}
