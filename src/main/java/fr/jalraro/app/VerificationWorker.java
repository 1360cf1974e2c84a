/*
 * Runs one background check by handing it to the page: the returned future completes only when the
 * page reports back through VerificationPlugin.fini, or after the timeout. If the plugin has not
 * loaded, the run succeeds at once.
 */
package fr.jalraro.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

public class VerificationWorker extends ListenableWorker {

    // Délai maximal laissé à la page pour vérifier (4 min)
    private static final long DUREE_MAX = 4 * 60 * 1000L;

    public VerificationWorker(Context c, WorkerParameters p) {
        super(c, p);
    }

    @Override
    public ListenableFuture<Result> startWork() {
        // The string returned from the lambda only labels the future for debugging.
        return CallbackToFutureAdapter.getFuture(completer -> {
            VerificationPlugin vp = VerificationPlugin.instance;
            if (vp == null || vp.getBridge() == null) {
                completer.set(Result.success()); // l'appli n'a pas encore chargé
                return "absent";
            }
            // Registered before the page is asked, so a fast fini already finds this completer.
            VerificationPlugin.attendre(completer);
            Handler h = new Handler(Looper.getMainLooper());
            // Demande à la page web de vérifier puis signale la fin ; filet de sécurité
            h.post(vp::demander);
            // The timeout always completes with success, so a page that never answers still lets
            // the run end.
            h.postDelayed(VerificationPlugin::terminer, DUREE_MAX);
            return "verification";
        });
    }
}
