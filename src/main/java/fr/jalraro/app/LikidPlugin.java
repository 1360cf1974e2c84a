/*
 * Bridges the Capacitor web layer to an Android service in another package, reached through the
 * ILikid binder interface. It checks that the package is installed and, on API 28 and above,
 * signed by one of the listed SHA-256 certificate digests. It then binds lazily in lier() on a
 * single background thread, so binding and remote calls run one at a time. chat() writes decoded
 * images to cache files and passes them as read-only descriptors. It streams the reply back
 * through an IRappel callback, emitting likidMorceau events and resolving on fin or rejecting on
 * erreur. The cached service reference is shared state that the connection callbacks clear.
 */
package fr.jalraro.app;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import fr.likid.client.ILikid;
import fr.likid.client.IRappel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/// Pont Capacitor vers le service Likid.
///
/// Les images transitent par descripteurs de fichiers et la réponse arrive
/// morceau par morceau via callback. L'identité du service est contrôlée par
/// les empreintes SHA-256 de son certificat de signature.
@CapacitorPlugin(name = "Likid")
public class LikidPlugin extends Plugin {
    /**
     * Package used for the installation check, the signature check and both explicit intents.
     */
    private static final String PAQUET = "fr.likid.android";
    private static final String ACTION = "fr.likid.android.SERVICE";
    private static final String ACTION_ACCES = "fr.likid.android.ACCES";
    /**
     * Lowercase hex digests; each needs an even length because octets() reads two characters per
     * byte.
     */
    private static final String[] EMPREINTES = {
        "0dec7a57e7d333c6c857ab88d0024d977244d6d11fbdaeae9cf7633ec4c9b428",
        "f680ddf9b3ce0ee08342074aaf50783497c085521ec9acd168d327e6acee208f"
    };
    /**
     * A single thread serializes every bind and remote call, so lier() never runs concurrently
     * with itself and connexion is not replaced under another call.
     */
    private final ExecutorService fil = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the ServiceConnection callbacks write it on the main thread while the
     * executor thread reads it.
     */
    private volatile ILikid service;
    private ServiceConnection connexion;

    /**
     * Any value other than exactly STANDARD or LOURD becomes LEGER, including a missing or
     * lowercase value: "lourd" gives "LEGER".
     */
    private static String niveau(PluginCall call) {
        String valeur = call.getString("niveau", "LEGER");
        return "STANDARD".equals(valeur) || "LOURD".equals(valeur)
            ? valeur
            : "LEGER";
    }

    private boolean installe() {
        try {
            // getPackageInfo throws when the package is absent; any exception is read as not
            // installed.
            getContext().getPackageManager().getPackageInfo(PAQUET, 0);
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Two hex characters per byte: "0dec" gives {0x0d, (byte) 0xec}. An odd trailing character is
     * dropped by the integer division, and a non-hex pair throws NumberFormatException.
     */
    private static byte[] octets(String valeur) {
        byte[] sortie = new byte[valeur.length() / 2];
        for (int index = 0; index < sortie.length; index++) {
            sortie[index] = (byte) Integer.parseInt(
                valeur.substring(index * 2, index * 2 + 2),
                16
            );
        }
        return sortie;
    }

    /**
     * Returns true on the first matching digest, and a failing lookup only skips that digest.
     * Below API 28 no check runs, so older devices are always reported as not authentic.
     */
    private boolean authentique() {
        PackageManager manager = getContext().getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            for (String empreinte : EMPREINTES) {
                try {
                    if (manager.hasSigningCertificate(
                        PAQUET,
                        octets(empreinte),
                        PackageManager.CERT_INPUT_SHA256
                    )) return true;
                } catch (Exception ignore) {
                }
            }
        }
        return false;
    }

    /**
     * Reuses the cached binder while its process is alive; otherwise it drops the previous
     * connection, binds again and blocks the executor thread for up to 8 seconds. It returns null
     * when bindService refuses, the wait is interrupted, the binding dies, the service returns a
     * null binder, or the timeout passes first.
     */
    private ILikid lier() {
        ILikid courant = service;
        if (courant != null && courant.asBinder().isBinderAlive()) return courant;
        // Cleared first so a dead binder is never returned if the new bind times out.
        service = null;
        final CountDownLatch pret = new CountDownLatch(1);
        Context context = getContext().getApplicationContext();
        // Releasing the old connection before creating a new one keeps at most one binding open;
        // unbinding an already released connection throws, which is ignored.
        if (connexion != null) {
            try {
                context.unbindService(connexion);
            } catch (Exception ignore) {
                // Liaison déjà perdue.
            }
        }
        connexion = new ServiceConnection() {
            // These callbacks run on the main thread, so waiting on the latch from the main thread
            // would only end by timeout.
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ILikid.Stub.asInterface(binder);
                pret.countDown();
            }

            @Override public void onServiceDisconnected(ComponentName name) {
                // Does not count down: the system may reconnect later and call onServiceConnected
                // again on this same connection.
                service = null;
            }

            // Both onBindingDied and onNullBinding release the wait early so lier() returns null
            // without the full 8-second delay; onNullBinding leaves service null.
            @Override public void onBindingDied(ComponentName name) {
                service = null;
                pret.countDown();
            }

            @Override public void onNullBinding(ComponentName name) {
                pret.countDown();
            }
        };
        Intent intent = new Intent(ACTION).setPackage(PAQUET);
        try {
            if (!context.bindService(intent, connexion, Context.BIND_AUTO_CREATE)) return null;
            // The await result is ignored; after a timeout the method returns whatever service
            // holds, usually null. A connection arriving later is still cached for the next call.
            pret.await(8, TimeUnit.SECONDS);
            return service;
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Reads codes from messages shaped "LIKID:CODE:detail", so "LIKID:X:detail" gives "X". A null
     * message becomes the text "null" through String.valueOf and yields ERREUR.
     */
    private static String code(Exception erreur) {
        String message = String.valueOf(erreur.getMessage());
        if (message.startsWith("LIKID:")) {
            String[] morceaux = message.split(":", 3);
            if (morceaux.length >= 2) return morceaux[1];
        }
        return "ERREUR";
    }

    @PluginMethod
    public void etat(PluginCall call) {
        // Fills the result step by step and resolves early at the first failing step. The web side
        // must treat absent keys such as authentique or statut as steps not reached.
        fil.execute(() -> {
            JSObject sortie = new JSObject();
            boolean installe = installe();
            sortie.put("installe", installe);
            if (!installe) {
                call.resolve(sortie);
                return;
            }
            boolean authentique = authentique();
            sortie.put("authentique", authentique);
            if (!authentique) {
                call.resolve(sortie);
                return;
            }
            ILikid distant = lier();
            if (distant == null) {
                sortie.put("statut", "INDISPONIBLE");
                call.resolve(sortie);
                return;
            }
            try {
                JSONObject acces = new JSONObject(distant.acces());
                sortie.put("statut", acces.optString("statut", "INCONNU"));
                // compte defaults to true when the service omits it; the detailed etat is fetched
                // only when statut is AUTORISE.
                sortie.put("compte", acces.optBoolean("compte", true));
                if ("AUTORISE".equals(acces.optString("statut"))) {
                    sortie.put("etat", new JSObject(distant.etat()));
                }
            } catch (Exception erreur) {
                // A RemoteException or JSON error overwrites statut with its code, while compte
                // may already be present.
                sortie.put("statut", code(erreur));
            }
            call.resolve(sortie);
        });
    }

    @PluginMethod
    public void demanderAcces(PluginCall call) {
        // Unlike the executor-based methods, this check runs directly on the calling thread before
        // the service's access activity starts; its result arrives in accesFini.
        if (!installe() || !authentique()) {
            call.reject("LIKID_ABSENT", "LIKID_ABSENT");
            return;
        }
        Intent intent = new Intent(ACTION_ACCES).setPackage(PAQUET);
        try {
            startActivityForResult(call, intent, "accesFini");
        } catch (Exception ignore) {
            // A launch failure, such as no activity handling the action, gets the same code as an
            // absent package.
            call.reject("LIKID_ABSENT", "LIKID_ABSENT");
        }
    }

    @ActivityCallback
    private void accesFini(PluginCall call, ActivityResult resultat) {
        // Returns without resolving when no saved call is supplied.
        if (call == null) return;
        JSObject sortie = new JSObject();
        // No result data (for example a cancelled activity) or a missing statut extra both give
        // INCONNU.
        String statut = resultat.getData() != null
            ? resultat.getData().getStringExtra("statut")
            : null;
        sortie.put("statut", statut == null ? "INCONNU" : statut);
        call.resolve(sortie);
    }

    @PluginMethod
    public void preparer(PluginCall call) {
        // Arguments are read on the calling thread before the work is queued.
        String niveau = niveau(call);
        boolean vision = call.getBoolean("vision", false);
        fil.execute(() -> {
            ILikid distant = lier();
            if (distant == null) {
                call.reject("LIKID_ABSENT", "LIKID_ABSENT");
                return;
            }
            try {
                // Steps run in order and the first exception rejects, skipping the rest, so
                // prechauffer only runs after the requested models succeed.
                distant.demander("TEXTE", niveau);
                if (vision) distant.demander("VISION", niveau);
                distant.prechauffer();
                call.resolve(new JSObject(distant.etat()));
            } catch (Exception erreur) {
                call.reject(erreur.getMessage(), code(erreur));
            }
        });
    }

    @PluginMethod
    public void appareil(PluginCall call) {
        // Runs synchronously without the service. If a step throws, the values already written
        // (memoire, libre, modele, puce in that order) are still returned.
        JSObject sortie = new JSObject();
        try {
            ActivityManager manager = (ActivityManager) getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            sortie.put("memoire", info.totalMem);
            StatFs stockage = new StatFs(Environment.getDataDirectory().getPath());
            sortie.put("libre", stockage.getAvailableBytes());
            sortie.put("modele", Build.MANUFACTURER + " " + Build.MODEL);
            // SOC_MANUFACTURER and SOC_MODEL exist from API 31; older devices report
            // Build.HARDWARE.
            sortie.put("puce", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL
                : Build.HARDWARE);
        } catch (Exception ignore) {
            // Informations indisponibles : les valeurs déjà lues sont renvoyées.
        }
        call.resolve(sortie);
    }

    @PluginMethod
    public void modeles(PluginCall call) {
        fil.execute(() -> {
            ILikid distant = lier();
            if (distant == null) {
                call.reject("LIKID_ABSENT", "LIKID_ABSENT");
                return;
            }
            try {
                JSObject sortie = new JSObject();
                // modeles() and etat() return JSON text; a parse failure rejects with ERREUR
                // because its message lacks the LIKID: prefix.
                sortie.put("modeles", new JSArray(distant.modeles()));
                sortie.put("etat", new JSObject(distant.etat()));
                call.resolve(sortie);
            } catch (Exception erreur) {
                call.reject(erreur.getMessage(), code(erreur));
            }
        });
    }

    @PluginMethod
    public void chat(PluginCall call) {
        JSArray messages = call.getArray("messages", new JSArray());
        int maxJetons = call.getInt("maxJetons", 400);
        // ref is echoed in every event so the web layer can match events to its own request.
        String ref = call.getString("ref", "");
        String niveau = niveau(call);
        fil.execute(() -> {
            ILikid distant = lier();
            if (distant == null) {
                call.reject("LIKID_ABSENT", "LIKID_ABSENT");
                return;
            }
            List<File> temporaires = new ArrayList<>();
            ParcelFileDescriptor[] descripteurs = {};
            try {
                JSONArray messagesJson = new JSONArray();
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject original = messages.getJSONObject(i);
                    JSONArray medias = new JSONArray();
                    JSONArray images = original.optJSONArray("images");
                    // Caps images at 8 across all messages; further images are skipped silently
                    // while message text is still sent. medias holds global indexes, so two images
                    // in message 0 and one in message 1 give [0,1] and [2].
                    for (int j = 0; images != null && j < images.length()
                        && temporaires.size() < 8; j++) {
                        File image = File.createTempFile(
                            "likid",
                            ".jpg",
                            getContext().getCacheDir()
                        );
                        medias.put(temporaires.size());
                        temporaires.add(image);
                        // The stream is closed before the file is reopened as a descriptor.
                        // Invalid base64 throws IllegalArgumentException, which reaches the outer
                        // catch.
                        try (FileOutputStream flux = new FileOutputStream(image)) {
                            flux.write(Base64.decode(
                                images.getString(j),
                                Base64.DEFAULT
                            ));
                        }
                    }
                    messagesJson.put(new JSONObject()
                        .put("role", original.optString("role", "user"))
                        .put("texte", original.optString("texte", ""))
                        .put("medias", medias));
                }
                // Opened in temporaires order so that index i in medias matches descriptors[i].
                descripteurs = new ParcelFileDescriptor[temporaires.size()];
                for (int i = 0; i < descripteurs.length; i++) {
                    descripteurs[i] = ParcelFileDescriptor.open(
                        temporaires.get(i),
                        ParcelFileDescriptor.MODE_READ_ONLY
                    );
                }
                JSONObject requete = new JSONObject()
                    .put("type", "chat")
                    .put("role", temporaires.isEmpty() ? "TEXTE" : "VISION")
                    .put("niveau", niveau)
                    .put("execution", "LOCAL")
                    .put("confidentiel", true)
                    .put("maxJetons", maxJetons)
                    .put("messages", messagesJson);
                StringBuilder tout = new StringBuilder();
                IRappel.Stub rappel = new IRappel.Stub() {
                    @Override public void morceau(String id, String texte) {
                        // Accumulates every chunk so fin can resolve with the complete text.
                        tout.append(texte);
                        JSObject evenement = new JSObject();
                        evenement.put("ref", ref);
                        evenement.put("texte", texte);
                        notifyListeners("likidMorceau", evenement);
                    }

                    @Override public void audio(String id, ParcelFileDescriptor paquet) {
                        // Audio packets are not used; closing releases each received descriptor.
                        if (paquet != null) try { paquet.close(); } catch (Exception ignore) {}
                    }

                    @Override public void fin(String id, String statsJson) {
                        JSObject sortie = new JSObject();
                        try {
                            JSONObject json = new JSONObject(statsJson);
                            sortie.put("origine", json.optString("origine"));
                            sortie.put("totalMs", json.optLong("totalMs"));
                            // Streamed chunks take precedence; the stats "texte" field is used
                            // only when no chunk arrived.
                            if (tout.length() == 0) tout.append(json.optString("texte", ""));
                        } catch (Exception ignore) {
                            // Le texte cumulé reste la source principale de réponse.
                        }
                        sortie.put("texte", tout.toString());
                        // Malformed stats leave origine, totalMs and niveau absent, but texte
                        // still resolves.
                        try {
                            sortie.put("niveau", new JSONObject(statsJson)
                                .optString("niveau"));
                        } catch (Exception ignore) {
                            // Statistiques illisibles : le niveau reste absent.
                        }
                        // Temporary files live until the service reports fin or erreur, since it
                        // reads them after lancer returns.
                        for (File temporaire : temporaires) temporaire.delete();
                        call.resolve(sortie);
                    }

                    @Override public void erreur(String id, String code, String message) {
                        for (File temporaire : temporaires) temporaire.delete();
                        call.reject(message, code);
                    }
                };
                // lancer returns before the reply, and the call stays pending until fin or erreur.
                // The service receives its own copies of the descriptors through the binder, so
                // the local ones are closed right away.
                String likidId = distant.lancer(requete.toString(), descripteurs, rappel);
                for (ParcelFileDescriptor descripteur : descripteurs) {
                    try { descripteur.close(); } catch (Exception ignore) {}
                }
                JSObject evenement = new JSObject();
                evenement.put("ref", ref);
                evenement.put("id", likidId);
                // likidDemande hands the web layer the service id that annuler needs.
                notifyListeners("likidDemande", evenement);
            } catch (Exception erreur) {
                // If anything fails before or during lancer, no callback will clean up, so the
                // descriptors already opened are closed and the files deleted here.
                for (ParcelFileDescriptor descripteur : descripteurs) {
                    if (descripteur != null) try { descripteur.close(); } catch (Exception ignore) {}
                }
                for (File temporaire : temporaires) temporaire.delete();
                call.reject(erreur.getMessage(), code(erreur));
            }
        });
    }

    @PluginMethod
    public void annuler(PluginCall call) {
        // Uses only the cached binder and never rebinds. It resolves in every case, even with no
        // id, no binding or a failing remote call. Because it is queued on the same thread, it
        // runs after any chat setup queued earlier.
        String id = call.getString("id");
        fil.execute(() -> {
            try {
                ILikid distant = service;
                if (distant != null && id != null) distant.annuler(id);
            } catch (Exception ignore) {
                // Annulation au mieux.
            }
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        if (connexion != null) {
            try { getContext().getApplicationContext().unbindService(connexion); }
            catch (Exception ignore) {}
            connexion = null;
        }
        // shutdownNow interrupts a running task, including a lier() wait. Queued tasks never run,
        // so their calls stay unresolved.
        fil.shutdownNow();
    }
}
