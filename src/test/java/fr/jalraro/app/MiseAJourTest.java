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
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MiseAJourTest {

    private final Page page = new Page();
    private final ShadowPackageManager paquets = shadowOf(page.activite.getPackageManager());
    private final GitHubFactice github;
    private final byte[] apk = new byte[300_000];
    private final String url;

    public MiseAJourTest() throws Exception {
        github = new GitHubFactice("jeton-ok");
        apk[7] = 42;
        url = github.publier(apk);
        signer(paquets.getInternalMutablePackageInfo("fr.jalraro.app"), "cle-jalraro");
        paquets.setCanRequestPackageInstalls(false);
    }

    @After public void fermer() { github.close(); }

    private static void signer(PackageInfo paquet, String cle) {
        paquet.signingInfo = new SigningInfo();
        shadowOf(paquet.signingInfo).setSignatures(new Signature[] {new Signature(cle.getBytes())});
    }

    /** Ce que le gestionnaire de paquets lit dans l'archive téléchargée. */
    private void archive(String paquet, long version, String cle) {
        PackageInfo info = new PackageInfo();
        info.packageName = paquet;
        info.setLongVersionCode(version);
        signer(info, cle);
        paquets.setPackageArchiveInfo(new File(page.activite.getCacheDir(), "maj/jalraro.apk").getPath(), info);
    }

    private JSONObject installer(String adresse, String jeton, String sha256) throws Exception {
        return page.appeler("MiseAJour", "installer",
            new JSONObject().put("url", adresse).put("jeton", jeton).put("sha256", sha256).toString());
    }

    /** Une version valide, téléchargée et confiée au système ; rend sa session. */
    private InstallateurFactice confierUneVersionValide() throws Exception {
        paquets.setCanRequestPackageInstalls(true);
        archive("fr.jalraro.app", 2, "cle-jalraro");
        assertTrue(installer(url, "jeton-ok", "").getBoolean("success"));
        return InstallateurFactice.derniere();
    }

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
        Intent ouvert = shadowOf(page.activite.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ouvert.getAction());
        assertEquals("package:fr.jalraro.app", ouvert.getDataString());
    }

    @Test
    public void uneMiseAJourVaDuTelechargementALInstallation() throws Exception {
        paquets.setCanRequestPackageInstalls(true);
        archive("fr.jalraro.app", 2, "cle-jalraro");
        String progression = page.ecouter("MiseAJour", "progression");
        String installation = page.ecouter("MiseAJour", "installation");
        String empreinte = String.format("%064X", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
        JSONObject r = installer(url, "jeton-ok", empreinte);
        assertTrue(r.toString(), r.getBoolean("success"));
        List<JSONObject> etapes = page.recus(progression);
        assertEquals(100, etapes.get(etapes.size() - 1).getJSONObject("data").getInt("pct"));
        assertEquals(apk.length, etapes.get(etapes.size() - 1).getJSONObject("data").getInt("lu"));
        assertArrayEquals(apk, InstallateurFactice.derniere().octets());
        assertFalse(new File(page.activite.getCacheDir(), "maj/jalraro.apk").exists());
        InstallateurFactice.derniere().conclure(PackageInstaller.STATUS_SUCCESS, null);
        assertEquals("installee", page.attendre(installation, 1).get(0).getJSONObject("data").getString("etape"));
    }

    @Test
    public void lesRefusDeLaMiseAJour() throws Exception {
        assertEquals("Adresse de la mise à jour invalide.", erreur(installer("https://exemple.fr/app.apk", "jeton-ok", "")));
        assertEquals("AUTORISATION_REQUISE", erreur(installer(url, "jeton-ok", "")));
        paquets.setCanRequestPackageInstalls(true);
        assertEquals("JETON_REFUSE", erreur(installer(url, "jeton-faux", "")));
        assertEquals("ACCES_REFUSE", erreur(installer(url.replace("100", "999"), "jeton-ok", "")));
        archive("fr.jalraro.app", 2, "cle-jalraro");
        assertTrue(erreur(installer(url, "jeton-ok", "00")).contains("empreinte différente"));
        // Une seconde demande pendant la première est refusée.
        String premiere = page.poster("MiseAJour", "installer", new JSONObject().put("url", url).put("jeton", "jeton-ok").toString());
        assertEquals("Une mise à jour est déjà en cours.", erreur(installer(url, "jeton-ok", "")));
        assertTrue(page.attendre(premiere, 1).get(0).getBoolean("success"));
        archive("fr.jalraro.app", 1, "cle-jalraro");
        assertEquals("cette version n'est pas plus récente que celle installée", erreur(installer(url, "jeton-ok", "")));
        archive("fr.jalraro.app", 2, "autre-cle");
        assertEquals("l'appli n'est pas signée avec la clé de JalraRo", erreur(installer(url, "jeton-ok", "")));
        archive("fr.autre.app", 2, "cle-jalraro");
        assertEquals("ce n'est pas l'appli JalraRo", erreur(installer(url, "jeton-ok", "")));
    }

    @Test
    public void lesIssuesDeLInstallationArriventALaPage() throws Exception {
        String installation = page.ecouter("MiseAJour", "installation");
        InstallateurFactice session = confierUneVersionValide();
        session.conclure(PackageInstaller.STATUS_PENDING_USER_ACTION, null);
        session.conclure(PackageInstaller.STATUS_FAILURE_ABORTED, null);
        session.conclure(PackageInstaller.STATUS_FAILURE_CONFLICT, "x".repeat(250));
        List<JSONObject> etapes = page.attendre(installation, 3);
        assertEquals(InstallateurFactice.CONFIRMER, shadowOf(page.activite.getApplication()).getNextStartedActivity().getAction());
        assertEquals("{\"etape\":\"confirmation\"}", etapes.get(0).getJSONObject("data").toString());
        assertEquals("{\"etape\":\"annulee\"}", etapes.get(1).getJSONObject("data").toString());
        assertEquals("{\"etape\":\"echec\",\"message\":\"" + "x".repeat(200) + "\"}", etapes.get(2).getJSONObject("data").toString());
    }

    @Test
    public void sansPluginLaConfirmationSOuvreDirectement() throws Exception {
        InstallateurFactice session = confierUneVersionValide();
        MiseAJourPlugin.instance = null;
        session.conclure(PackageInstaller.STATUS_PENDING_USER_ACTION, null);
        Page.tourner();
        Intent ecran = shadowOf(page.activite.getApplication()).getNextStartedActivity();
        assertEquals(InstallateurFactice.CONFIRMER, ecran.getAction());
        assertTrue((ecran.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
