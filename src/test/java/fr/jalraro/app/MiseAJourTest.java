/*
 * Tests the MiseAJour plugin's update path: permission to install, download from a local
 * publishing server with a token and an optional SHA-256, checks on the APK itself, hand-off to
 * the package installer, and the installer's outcomes sent to the page as events. Real signed APKs
 * are built with keytool, aapt and jarsigner in one temporary directory, atelier, and cached in
 * FAITS across tests. Field initialisers run before the constructor body, so the first apk call
 * creates atelier and the key file that the constructor then reads. The constructor gives the
 * installed app the certificate of cle-jalraro and denies install permission, so each test starts
 * unauthorised.
 */
package fr.jalraro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import fr.jalraro.appareil.GitHubFactice;
import fr.jalraro.appareil.InstallateurFactice;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MiseAJourTest {

    /** Les APK déjà faits, le dossier de leurs clés, et le mot de passe de ces clés. */
    private static final Map<String, byte[]> FAITS = new HashMap<>();
    private static File atelier;
    private static final String MOT = "jalraro";

    private final Page page = new Page();
    private final ShadowPackageManager paquets = shadowOf(page.activite.getPackageManager());
    private final GitHubFactice github = new GitHubFactice("jeton-ok");
    /**
     * Built during field initialisation, before the constructor body reads the keystore this call
     * creates.
     */
    private final byte[] apk = apk("fr.jalraro.app", 2, "cle-jalraro");
    /**
     * The address where the server serves apk; jeton-ok is the token the server accepts.
     */
    private final String url = github.publier(apk);

    public MiseAJourTest() throws Exception {
        // L'appli installée (part de l'appareil) porte le certificat de la clé de JalraRo.
        KeyStore cles = KeyStore.getInstance("PKCS12");
        // The PKCS12 store is opened with MOT, and its certificate is under the alias cle.
        try (FileInputStream flux = new FileInputStream(new File(atelier, "cle-jalraro.p12"))) { cles.load(flux, MOT.toCharArray()); }
        PackageInfo installee = paquets.getInternalMutablePackageInfo("fr.jalraro.app");
        installee.signingInfo = new SigningInfo();
        shadowOf(installee.signingInfo).setSignatures(new Signature[] {new Signature(cles.getCertificate("cle").getEncoded())});
        // Permission starts denied, which is what makes AUTORISATION_REQUISE reachable.
        paquets.setCanRequestPackageInstalls(false);
    }

    /**
     * Closes this test's server after each test.
     */
    @After public void fermer() { github.close(); }

    /** Un vrai APK : le manifeste de ce paquet à cette version, passé par aapt, signé (v1) de cette clé. */
    private static byte[] apk(String paquet, int version, String cle) throws Exception {
        String nom = paquet + "-" + version + "-" + cle;
        // A cached build returns without running any tool.
        if (FAITS.containsKey(nom)) return FAITS.get(nom);
        if (atelier == null) atelier = Files.createTempDirectory("apk").toFile();
        String jdk = System.getProperty("java.home") + "/bin/";
        File magasin = new File(atelier, cle + ".p12"), manifeste = new File(atelier, "AndroidManifest.xml"), sortie = new File(atelier, nom + ".apk");
        // A key is generated only when its store is missing, so every APK signed with one key name
        // shares a certificate.
        if (!magasin.exists()) lancer(jdk + "keytool", "-genkeypair", "-keystore", magasin.getPath(), "-storetype", "PKCS12",
            "-storepass", MOT, "-alias", "cle", "-keyalg", "EC", "-dname", "CN=" + cle, "-validity", "3650");
        // The one manifest file is rewritten for each build, which works only because builds run
        // one after another.
        Files.writeString(manifeste.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
            + paquet + "\" android:versionCode=\"" + version + "\"><application /></manifest>");
        // aapt must be on the PATH and the framework resources must exist at this path, or the
        // build fails.
        lancer("aapt", "package", "-f", "-M", manifeste.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", sortie.getPath());
        lancer(jdk + "jarsigner", "-keystore", magasin.getPath(), "-storepass", MOT, sortie.getPath(), "cle");
        FAITS.put(nom, Files.readAllBytes(sortie.toPath()));
        return FAITS.get(nom);
    }

    private static void lancer(String... commande) throws Exception {
        // stderr is merged into stdout so that a failure shows all of the tool's output.
        Process outil = new ProcessBuilder(commande).redirectErrorStream(true).start();
        String sortie = new String(outil.getInputStream().readAllBytes());
        // A non-zero exit fails the test with the command line and its output.
        assertEquals(String.join(" ", commande) + "\n" + sortie, 0, outil.waitFor());
    }

    private String publier(String paquet, int version, String cle) throws Exception {
        return github.publier(apk(paquet, version, cle));
    }

    private JSONObject installer(String adresse, String jeton, String sha256) throws Exception {
        return page.appeler("MiseAJour", "installer",
            new JSONObject().put("url", adresse).put("jeton", jeton).put("sha256", sha256).toString());
    }

    /** Une version valide, téléchargée et confiée au système ; rend sa session. */
    private InstallateurFactice confierUneVersionValide() throws Exception {
        // An empty sha256 skips the digest check.
        paquets.setCanRequestPackageInstalls(true);
        assertTrue(installer(url, "jeton-ok", "").getBoolean("success"));
        return InstallateurFactice.derniere();
    }

    /**
     * Asserts the call failed and returns its message for comparison.
     */
    private static String erreur(JSONObject reponse) throws Exception {
        assertFalse(reponse.getBoolean("success"));
        return reponse.getJSONObject("error").getString("message");
    }

    @Test
    public void autorisationEtSonReglage() throws Exception {
        assertFalse(page.appeler("MiseAJour", "autorisation", "{}").getJSONObject("data").getBoolean("autorise"));
        paquets.setCanRequestPackageInstalls(true);
        assertTrue(page.appeler("MiseAJour", "autorisation", "{}").getJSONObject("data").getBoolean("autorise"));
        page.appeler("MiseAJour", "ouvrirAutorisation", "{}");
        // ouvrirAutorisation must open the unknown-sources settings screen for this package.
        Intent ouvert = shadowOf(page.activite.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ouvert.getAction());
        assertEquals("package:fr.jalraro.app", ouvert.getDataString());
    }

    @Test
    public void uneMiseAJourVaDuTelechargementALInstallation() throws Exception {
        paquets.setCanRequestPackageInstalls(true);
        String progression = page.ecouter("MiseAJour", "progression");
        String installation = page.ecouter("MiseAJour", "installation");
        // signum 1 makes BigInteger read the digest as positive; %064X gives 64 uppercase hex
        // digits, zero-padded.
        String empreinte = String.format("%064X", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
        JSONObject r = installer(url, "jeton-ok", empreinte);
        assertTrue(r.toString(), r.getBoolean("success"));
        List<JSONObject> etapes = page.recus(progression);
        // The last progress event must report 100 percent, with lu equal to the APK's size.
        assertEquals(100, etapes.get(etapes.size() - 1).getJSONObject("data").getInt("pct"));
        assertEquals(apk.length, etapes.get(etapes.size() - 1).getJSONObject("data").getInt("lu"));
        assertArrayEquals(apk, InstallateurFactice.derniere().octets());
        // The downloaded copy must be gone from the cache once it has been handed over.
        assertFalse(new File(page.activite.getCacheDir(), "maj/jalraro.apk").exists());
        InstallateurFactice.derniere().conclure(PackageInstaller.STATUS_SUCCESS, null);
        assertEquals("installee", page.attendre(installation, 1).get(0).getJSONObject("data").getString("etape"));
    }

    @Test
    public void lesRefusDeLaMiseAJour() throws Exception {
        // The address is checked before anything else, then permission, then the token.
        assertEquals("Adresse de la mise à jour invalide.", erreur(installer("https://exemple.fr/app.apk", "jeton-ok", "")));
        assertEquals("AUTORISATION_REQUISE", erreur(installer(url, "jeton-ok", "")));
        paquets.setCanRequestPackageInstalls(true);
        assertEquals("JETON_REFUSE", erreur(installer(url, "jeton-faux", "")));
        // Changing part of the address gives ACCES_REFUSE even with the right token.
        assertEquals("ACCES_REFUSE", erreur(installer(url.replace("100", "999"), "jeton-ok", "")));
        // "00" cannot match the real digest.
        assertTrue(erreur(installer(url, "jeton-ok", "00")).contains("empreinte différente"));
        // Une seconde demande pendant la première est refusée.
        String premiere = page.poster("MiseAJour", "installer", new JSONObject().put("url", url).put("jeton", "jeton-ok").toString());
        assertEquals("Une mise à jour est déjà en cours.", erreur(installer(url, "jeton-ok", "")));
        // The first call still succeeds after the second was refused.
        assertTrue(page.attendre(premiere, 1).get(0).getBoolean("success"));
        // Chaque refus vient de l'archive servie elle-même, téléchargée au même chemin que la précédente.
        assertEquals("cette version n'est pas plus récente que celle installée",
            erreur(installer(publier("fr.jalraro.app", 1, "cle-jalraro"), "jeton-ok", "")));
        // Version 1 is refused as not newer than the installed one. Version 2 signed with another
        // key fails the signature check, and another package name fails the package check.
        assertEquals("l'appli n'est pas signée avec la clé de JalraRo", erreur(installer(publier("fr.jalraro.app", 2, "autre-cle"), "jeton-ok", "")));
        assertEquals("ce n'est pas l'appli JalraRo", erreur(installer(publier("fr.autre.app", 2, "cle-jalraro"), "jeton-ok", "")));
        // Seed 7 makes the 5000 random bytes the same on every run; they are not a readable APK.
        byte[] hasard = new byte[5000];
        new Random(7).nextBytes(hasard);
        assertEquals("le fichier n'est pas une appli Android lisible", erreur(installer(github.publier(hasard), "jeton-ok", "")));
    }

    @Test
    public void lesIssuesDeLInstallationArriventALaPage() throws Exception {
        // The listener must exist before the session concludes, or the events would be missed.
        String installation = page.ecouter("MiseAJour", "installation");
        InstallateurFactice session = confierUneVersionValide();
        // Three outcomes in order: pending user action starts the CONFIRMER screen and sends
        // confirmation, aborted sends annulee, and conflict sends echec.
        session.conclure(PackageInstaller.STATUS_PENDING_USER_ACTION, null);
        session.conclure(PackageInstaller.STATUS_FAILURE_ABORTED, null);
        session.conclure(PackageInstaller.STATUS_FAILURE_CONFLICT, "x".repeat(250));
        List<JSONObject> etapes = page.attendre(installation, 3);
        assertEquals(InstallateurFactice.CONFIRMER, shadowOf(page.activite.getApplication()).getNextStartedActivity().getAction());
        assertEquals("{\"etape\":\"confirmation\"}", etapes.get(0).getJSONObject("data").toString());
        assertEquals("{\"etape\":\"annulee\"}", etapes.get(1).getJSONObject("data").toString());
        // The 250-character message arrives cut to 200 characters.
        assertEquals("{\"etape\":\"echec\",\"message\":\"" + "x".repeat(200) + "\"}", etapes.get(2).getJSONObject("data").toString());
    }

    @Test
    public void sansPluginLaConfirmationSOuvreDirectement() throws Exception {
        InstallateurFactice session = confierUneVersionValide();
        // With no plugin instance, the confirmation screen must open straight from the application
        // context.
        MiseAJourPlugin.instance = null;
        session.conclure(PackageInstaller.STATUS_PENDING_USER_ACTION, null);
        Page.tourner();
        Intent ecran = shadowOf(page.activite.getApplication()).getNextStartedActivity();
        assertEquals(InstallateurFactice.CONFIRMER, ecran.getAction());
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an activity.
        assertTrue((ecran.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
