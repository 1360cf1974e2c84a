/*
 * Checks the install permission, opens its settings page, and updates the running app for the
 * JavaScript side. installer validates the request and starts a worker thread. The worker
 * downloads the APK into the cache through telecharger, compares its SHA-256 when one is given,
 * lets controler check package name, version code and signing certificates, then confier writes it
 * into a PackageInstaller session and commits it. The install outcome comes back later as a status
 * Intent handled by retour. JavaScript is told what happens through "progression" and
 * "installation" events. The enCours flag allows only one run at a time.
 */
package fr.jalraro.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Mise à jour de l'appli.
 *
 * Le plugin télécharge l'APK depuis l'API GitHub, contrôle qu'il vient de nous (même paquet, version plus
 * récente, même clé de signature que l'appli), puis le confie au PackageInstaller Android.
 */
@CapacitorPlugin(name = "MiseAJour")
public class MiseAJourPlugin extends Plugin {

    /** Réception de la confirmation Android (installée / à confirmer / échec). */
    static final String ACTION_RETOUR = "fr.jalraro.app.INSTALLATION";

    /** Garde-fou : jamais plus de 150 Mo téléchargés, même si la taille annoncée est fausse. */
    static final long TAILLE_MAX = 150L * 1024 * 1024;

    /** Dernière instance chargée du plugin. */
    static volatile MiseAJourPlugin instance;

    /**
     * Set on the calling thread before the worker starts and cleared in the worker's finally
     * block. It is volatile so that the check in installer sees the reset made by the worker
     * thread.
     */
    private volatile boolean enCours = false;

    @Override
    public void load() {
        // Publishes this plugin through the static field; each later load replaces it, so the
        // field always holds the most recently loaded instance.
        instance = this;
    }

    /** L'appli a-t-elle le droit de demander des installations ? (toujours oui en dessous d'Android 8) */
    @PluginMethod
    public void autorisation(PluginCall call) {
        JSObject reponse = new JSObject();
        // Below API 26 there is no per-app install permission, so the answer is true without
        // asking the PackageManager. The short-circuit also keeps canRequestPackageInstalls, which
        // exists only from that level, from being called on older systems.
        reponse.put(
                "autorise",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                        || getContext().getPackageManager().canRequestPackageInstalls());
        call.resolve(reponse);
    }

    /** Ouvre le réglage système « Autoriser cette source » pour JalraRo. */
    @PluginMethod
    public void ouvrirAutorisation(PluginCall call) {
        // The "package:" URI opens the setting for this app only. startActivity runs on a plain
        // Context, not an Activity, which is why NEW_TASK is added.
        Intent reglage =
                new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName()));
        reglage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(reglage);
        // Resolves as soon as the screen is launched, not when the user decides, so the caller has
        // to ask autorisation again afterwards.
        call.resolve();
    }

    /** Télécharge l'APK annoncé, le contrôle, puis le confie à Android — tout en arrière-plan. */
    @PluginMethod
    public void installer(PluginCall call) {
        final String url = call.getString("url");
        final String jeton = call.getString("jeton");
        // Defaults to an empty string, and an empty value turns off the fingerprint comparison in
        // the worker.
        final String sha256Attendu = call.getString("sha256", "");
        // Le jeton ne doit JAMAIS partir ailleurs qu'à GitHub.
        if (url == null || !url.startsWith("https://api.github.com/")) {
            call.reject("Adresse de la mise à jour invalide.");
            return;
        }
        if (enCours) {
            call.reject("Une mise à jour est déjà en cours.");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !getContext().getPackageManager().canRequestPackageInstalls()) {
            // A fixed code, like JETON_REFUSE and ACCES_REFUSE below, rather than a sentence, so
            // the caller can match it and offer ouvrirAutorisation.
            call.reject("AUTORISATION_REQUISE");
            return;
        }
        // Raised before the thread starts, so a second call that arrives while the worker is
        // starting is already rejected.
        enCours = true;
        new Thread(
                        () -> {
                            // Every run uses the same cache path and overwrites it. The finally
                            // block deletes the file on success and on failure alike.
                            File apk = new File(getContext().getCacheDir(), "maj/jalraro.apk");
                            try {
                                // The result of mkdirs is ignored; if the directory is missing,
                                // the FileOutputStream in telecharger throws and the call is
                                // rejected.
                                apk.getParentFile().mkdirs();
                                telecharger(url, jeton, apk);
                                // Empreinte : le fichier doit être EXACTEMENT celui publié pour CETTE version.
                                String empreinte = sha256(apk);
                                // The comparison ignores case because hex() produces lowercase
                                // while the expected value may be uppercase. The fingerprint is
                                // checked before controler parses the archive.
                                if (sha256Attendu != null
                                        && !sha256Attendu.isEmpty()
                                        && !sha256Attendu.equalsIgnoreCase(empreinte)) {
                                    throw new Exception(
                                            "le fichier téléchargé ne correspond pas à la version publiée (empreinte différente)");
                                }
                                controler(apk);
                                confier(apk);
                                // Resolving here means the session was committed, not that the app
                                // is installed.
                                call.resolve();
                                // succès : confier() ne rend la main qu'APRÈS commit() — l'issue de
                                // l'installation arrive plus tard, par InstallationRecue.
                            } catch (Exception erreur) {
                                // Every failure on the way, including the download, the checks and
                                // the session, ends up here. When an exception has no message, its
                                // simple class name is sent instead.
                                call.reject(
                                        erreur.getMessage() != null
                                                ? erreur.getMessage()
                                                : erreur.getClass().getSimpleName());
                            } finally {
                                // Safe to delete once confier returns, because the bytes have
                                // already been copied into the installer session.
                                apk.delete();
                                enCours = false;
                            }
                        })
                .start();
    }

    // ---------------------------------------------------------------------------------------------
    // Téléchargement (API GitHub, suit la redirection vers le vrai fichier)
    // ---------------------------------------------------------------------------------------------

    private void telecharger(String url, String jeton, File destination) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are handled by hand so the second connection can be opened fresh, without the
        // Authorization header, and its target checked for https first.
        con.setInstanceFollowRedirects(false);
        con.setConnectTimeout(15000);
        con.setReadTimeout(60000);
        con.setRequestProperty("Accept", "application/octet-stream");
        con.setRequestProperty("X-GitHub-Api-Version", "2022-11-28");
        if (jeton != null && !jeton.isEmpty()) con.setRequestProperty("Authorization", "Bearer " + jeton);
        int code = con.getResponseCode();
        // Only this first hop is handled here. The second connection keeps the default redirect
        // behaviour of HttpURLConnection.
        if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
            String vers = con.getHeaderField("Location");
            con.disconnect();
            if (vers == null || !vers.startsWith("https://"))
                throw new Exception("redirection de GitHub inattendue");
            // La seconde étape (objets téléchargeables d'un stockage externe) n'a pas à recevoir le jeton.
            con = (HttpURLConnection) new URL(vers).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(60000);
            code = con.getResponseCode();
        }
        // These status codes apply to whichever response came last. 401 becomes JETON_REFUSE, 403
        // and 404 become ACCES_REFUSE, and any other non-200 code is reported with its number.
        if (code != 200) con.disconnect();
        if (code == 401) throw new Exception("JETON_REFUSE");
        if (code == 403 || code == 404) throw new Exception("ACCES_REFUSE");
        if (code != 200) throw new Exception("GitHub répond " + code);
        // When the length is unknown this returns -1, so the early check passes and only the
        // running count inside the loop enforces TAILLE_MAX. An announced 200 MB is rejected
        // before anything is read.
        long total = con.getContentLengthLong();
        if (total > TAILLE_MAX) {
            con.disconnect();
            throw new Exception("fichier trop gros");
        }
        try (InputStream flux = con.getInputStream();
                FileOutputStream sortie = new FileOutputStream(destination)) {
            byte[] tampon = new byte[64 * 1024];
            long vu = 0;
            int lu;
            int dernierPct = -1;
            while ((lu = flux.read(tampon)) > 0) {
                sortie.write(tampon, 0, lu);
                vu += lu;
                // The check comes after the write, so up to one 64 KiB buffer past the limit can
                // reach the file before the throw. The caller deletes that file.
                if (vu > TAILLE_MAX) throw new Exception("fichier trop gros");
                // With a known size, an event goes out only when the whole-number percentage
                // changes, so at most about 101 events are sent. For example, the first 64 KiB
                // chunk of a 10 MB file gives 65536·100/10485760 = 0, which is sent once. With an
                // unknown size pct stays at -1, so only the first chunk sends an event.
                int pct = total > 0 ? (int) (vu * 100 / total) : -1;
                if (pct != dernierPct) {
                    dernierPct = pct;
                    JSObject progres = new JSObject();
                    progres.put("pct", pct);
                    progres.put("lu", vu);
                    notifyListeners("progression", progres);
                }
            }
        } finally {
            // Disconnects the final connection; on a redirect, the first connection was already
            // closed before the second was opened.
            con.disconnect();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Contrôle du fichier téléchargé
    // ---------------------------------------------------------------------------------------------

    /** Empreinte SHA-256 d'un fichier (hex minuscules) — comparée à celle attendue. */
    private static String sha256(File fichier) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream flux = new FileInputStream(fichier)) {
            byte[] tampon = new byte[64 * 1024];
            int lu;
            while ((lu = flux.read(tampon)) > 0) md.update(tampon, 0, lu);
        }
        // A 32-byte digest gives 64 hex characters, the form compared with sha256Attendu.
        return hex(md.digest());
    }

    /** Octets -> hex minuscules. */
    private static String hex(byte[] octets) {
        StringBuilder s = new StringBuilder();
        // With %02x, a Byte is formatted as its unsigned value padded to two digits: 0x0f gives
        // "0f" and -1 gives "ff".
        for (byte o : octets) s.append(String.format("%02x", o));
        return s.toString();
    }

    /** Empreintes SHA-256 des certificats de signature d'un paquet. */
    private List<String> certificats(PackageInfo paquet) throws Exception {
        List<String> resultat = new ArrayList<>();
        Signature[] signatures;
        // From API 28, one signer means the certificate history is used, which includes earlier
        // keys after a key rotation. Several signers means the current content signers are used.
        // Older systems use the signatures array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (paquet.signingInfo == null) return resultat;
            signatures =
                    paquet.signingInfo.hasMultipleSigners()
                            ? paquet.signingInfo.getApkContentsSigners()
                            : paquet.signingInfo.getSigningCertificateHistory();
        } else {
            signatures = paquet.signatures;
        }
        if (signatures == null) return resultat;
        for (Signature certificat : signatures) {
            byte[] hachage =
                    MessageDigest.getInstance("SHA-256").digest(certificat.toByteArray());
            resultat.add(hex(hachage));
        }
        // Sorting only makes the order stable; the overlap test in controler does not depend on
        // it.
        Collections.sort(resultat);
        return resultat;
    }

    /**
     * Le fichier doit être JalraRo (même nom de paquet), une version plus récente que l'installée, et
     * signé avec la MÊME clé que l'appli en cours.
     */
    private void controler(File apk) throws Exception {
        PackageManager pm = getContext().getPackageManager();
        // The flag has to match the field that certificats reads: GET_SIGNING_CERTIFICATES fills
        // signingInfo, and GET_SIGNATURES fills signatures.
        int drapeaux =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? PackageManager.GET_SIGNING_CERTIFICATES
                        : PackageManager.GET_SIGNATURES;
        // Parses the downloaded file without installing it; null means it is not a readable APK.
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), drapeaux);
        if (archive == null) throw new Exception("le fichier n'est pas une appli Android lisible");
        PackageInfo installe = pm.getPackageInfo(getContext().getPackageName(), drapeaux);
        if (!getContext().getPackageName().equals(archive.packageName))
            throw new Exception("ce n'est pas l'appli JalraRo");
        long versionArchive =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? archive.getLongVersionCode()
                        : archive.versionCode;
        long versionInstallee =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? installe.getLongVersionCode()
                        : installe.versionCode;
        // An equal version code is rejected just like a downgrade. With 41 installed, an archive
        // at 41 fails and only 42 or higher passes.
        if (versionArchive <= versionInstallee)
            throw new Exception("cette version n'est pas plus récente que celle installée");
        List<String> signaturesArchive = certificats(archive);
        List<String> signaturesInstallees = certificats(installe);
        // An unreadable signature gets its own message instead of falling through to the "wrong
        // key" error below.
        if (signaturesArchive.isEmpty() || signaturesInstallees.isEmpty())
            throw new Exception("signature de l'appli illisible");
        boolean memeCle = false;
        // One shared certificate fingerprint is enough to count as the same key.
        for (String s : signaturesArchive) if (signaturesInstallees.contains(s)) { memeCle = true; break; }
        if (!memeCle) throw new Exception("l'appli n'est pas signée avec la clé de JalraRo");
    }

    // ---------------------------------------------------------------------------------------------
    // Remise à Android
    // ---------------------------------------------------------------------------------------------

    /** Confie le fichier contrôlé au PackageInstaller ; la suite passe par {@link InstallationRecue}. */
    private void confier(File apk) throws Exception {
        PackageInstaller installeur = getContext().getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(getContext().getPackageName());
        params.setSize(apk.length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        int id = installeur.createSession(params);
        PackageInstaller.Session session = installeur.openSession(id);
        try {
            try (OutputStream sortie = session.openWrite("jalraro.apk", 0, apk.length());
                    InputStream flux = new FileInputStream(apk)) {
                byte[] tampon = new byte[64 * 1024];
                int lu;
                while ((lu = flux.read(tampon)) > 0) sortie.write(tampon, 0, lu);
                // fsync pushes the written bytes to storage before the stream closes and the
                // session is committed.
                session.fsync(sortie);
            }
            // The explicit component and package limit the status broadcast to InstallationRecue
            // in this app.
            Intent retour = new Intent(getContext(), InstallationRecue.class)
                    .setAction(ACTION_RETOUR)
                    .setPackage(getContext().getPackageName());
            // The installer adds EXTRA_STATUS and other extras to this Intent, so from API 31 it
            // must be created mutable. The request code is the session id, which gives each
            // session its own PendingIntent under FLAG_UPDATE_CURRENT.
            int drapeaux = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_MUTABLE
                            : 0);
            PendingIntent nouvelle =
                    PendingIntent.getBroadcast(getContext(), id, retour, drapeaux);
            session.commit(nouvelle.getIntentSender());
        } catch (Exception erreur) {
            // Discards what was written to the session. A failure of abandon itself is swallowed
            // so the original error is the one that reaches installer.
            try { session.abandon(); } catch (Exception ignore) {}
            throw erreur;
        } finally {
            // Releases this handle only; a committed session goes on inside the system.
            session.close();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Retour de l'installation
    // ---------------------------------------------------------------------------------------------

    void retour(Context contexte, Intent intent) {
        // A missing status extra counts as STATUS_FAILURE and is reported as "echec".
        int statut =
                intent.getIntExtra(
                        PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (statut == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Android demande confirmation : on lance l'écran.
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                contexte.startActivity(confirmation);
            }
            JSObject reponse = new JSObject();
            reponse.put("etape", "confirmation");
            notifyListeners("installation", reponse);
            return;
        }
        JSObject reponse = new JSObject();
        // STATUS_SUCCESS maps to "installee", STATUS_FAILURE_ABORTED to "annulee", and every other
        // status to "echec".
        reponse.put(
                "etape",
                statut == PackageInstaller.STATUS_SUCCESS
                        ? "installee"
                        : statut == PackageInstaller.STATUS_FAILURE_ABORTED
                                ? "annulee"
                                : "echec");
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (message != null)
            reponse.put("message", message.length() > 200 ? message.substring(0, 200) : message);
        notifyListeners("installation", reponse);
    }
}
