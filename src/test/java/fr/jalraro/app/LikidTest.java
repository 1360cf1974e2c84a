/*
 * Checks the Likid plugin against the service that LikidFactice installs with three models given
 * as role/level: TEXTE/LEGER, TEXTE/LOURD and VISION/LEGER. The tests cover its state before and
 * after install, model preparation per level, the catalogue, refusals when the service is absent,
 * a streamed chat with images, the cap on images, an unreadable image and cancellation. Each test
 * builds a fresh Page, and installer must run before any call that needs the service. Chat replies
 * are compared with the text the installed service is expected to build: the user's text, then
 * each image's size in bytes.
 */
package fr.jalraro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import fr.jalraro.appareil.LikidFactice;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LikidTest {

    private final Page page = new Page();

    private void installer() {
        LikidFactice.installer(page.activite.getApplication(), "TEXTE/LEGER", "TEXTE/LOURD", "VISION/LEGER");
    }

    @Test
    public void etatSArreteALaSignatureQueLeStandInNePortePas() throws Exception {
        // Before install, etat reports only installe:false.
        assertEquals("{\"installe\":false}", page.appeler("Likid", "etat", "{}").getJSONObject("data").toString());
        installer();
        JSONObject etat = page.appeler("Likid", "etat", "{}").getJSONObject("data");
        // Once installed, etat reports authentique:false, and demanderAcces is then refused with
        // LIKID_ABSENT.
        assertEquals("{\"installe\":true,\"authentique\":false}", etat.toString());
        JSONObject acces = page.appeler("Likid", "demanderAcces", "{}");
        assertEquals("LIKID_ABSENT", acces.getJSONObject("error").getString("code"));
    }

    @Test
    public void preparerDemandeLesModelesAuNiveauPuisRendLEtat() throws Exception {
        installer();
        JSONObject r = page.appeler("Likid", "preparer", "{\"niveau\":\"LOURD\"}");
        // TEXTE/LOURD is in the catalogue, so asking for LOURD without vision prepares only TEXTE
        // at that level.
        assertEquals("{\"TEXTE\":{\"niveau\":\"LOURD\",\"pret\":true}}", r.getJSONObject("data").toString());
        // Un niveau inconnu devient LEGER ; vision demande aussi le modèle VISION.
        r = page.appeler("Likid", "preparer", "{\"niveau\":\"lourd\",\"vision\":true}");
        assertEquals("{\"TEXTE\":{\"niveau\":\"LEGER\",\"pret\":true},\"VISION\":{\"niveau\":\"LEGER\",\"pret\":true}}",
            r.getJSONObject("data").toString());
        // Le service refuse : son code arrive à la page.
        r = page.appeler("Likid", "preparer", "{\"niveau\":\"LOURD\",\"vision\":true}");
        // With vision, LOURD would also need VISION/LOURD, which was not installed.
        assertEquals("MODELE_ABSENT", r.getJSONObject("error").getString("code"));
    }

    @Test
    public void modelesRendLeCatalogueEtLEtat() throws Exception {
        installer();
        JSONObject d = page.appeler("Likid", "modeles", "{}").getJSONObject("data");
        assertEquals(3, d.getJSONArray("modeles").length());
        // The catalogue keeps install order, so the third entry is VISION/LEGER; etat is empty
        // because nothing has been prepared on this Page.
        assertEquals("{\"role\":\"VISION\",\"niveau\":\"LEGER\"}", d.getJSONArray("modeles").getJSONObject(2).toString());
        assertEquals("{}", d.getJSONObject("etat").toString());
    }

    @Test
    public void sansServiceLesAppelsSontRefusesLikidAbsent() throws Exception {
        // No installer call here, so each of these three methods is refused.
        for (String methode : new String[] {"preparer", "modeles", "chat"})
            assertEquals("LIKID_ABSENT", page.appeler("Likid", methode, "{}").getJSONObject("error").getString("code"));
    }

    @Test
    public void chatEnvoieLesImagesEtRendLaReponseMorceauParMorceau() throws Exception {
        installer();
        // The listeners are registered before the chat so that its events can be read back under
        // these callback numbers.
        String demande = page.ecouter("Likid", "likidDemande");
        String morceaux = page.ecouter("Likid", "likidMorceau");
        // Two images of 300 and 7 zero bytes; the reply must echo each image's byte count.
        String image1 = Base64.encodeToString(new byte[300], Base64.NO_WRAP);
        String image2 = Base64.encodeToString(new byte[7], Base64.NO_WRAP);
        JSONObject r = page.appeler("Likid", "chat", "{\"ref\":\"r1\",\"niveau\":\"STANDARD\",\"messages\":["
            + "{\"role\":\"system\",\"texte\":\"Sois bref.\"},"
            + "{\"role\":\"user\",\"texte\":\"Corrige ceci\",\"images\":[\"" + image1 + "\",\"" + image2 + "\"]}]}");
        // The system message is not echoed; images are numbered from 1.
        String texte = "Vous dites : Corrige ceci ; image 1 : 300 octets ; image 2 : 7 octets";
        JSONObject d = r.getJSONObject("data");
        assertEquals(texte, d.getString("texte"));
        assertEquals("LOCAL", d.getString("origine"));
        assertEquals("STANDARD", d.getString("niveau"));
        assertTrue(d.has("totalMs"));
        JSONObject evenement = page.recus(demande).get(0).getJSONObject("data");
        assertEquals("r1", evenement.getString("ref"));
        // likid-1 is expected because this is the first request on a fresh Page.
        assertEquals("likid-1", evenement.getString("id"));
        List<JSONObject> recus = page.recus(morceaux);
        StringBuilder cumul = new StringBuilder();
        for (JSONObject m : recus) {
            assertEquals("r1", m.getJSONObject("data").getString("ref"));
            cumul.append(m.getJSONObject("data").getString("texte"));
        }
        // More than three chunks shows the reply was streamed, and their concatenation must equal
        // the final text.
        assertTrue(recus.size() > 3);
        assertEquals(texte, cumul.toString());
        // No file whose name starts with likid may remain in the cache after the chat.
        File[] restes = page.activite.getCacheDir().listFiles((dossier, nom) -> nom.startsWith("likid"));
        assertEquals(0, restes.length);
    }

    @Test
    public void chatNEnvoieQueHuitImages() throws Exception {
        installer();
        String image = "\"" + Base64.encodeToString(new byte[1], Base64.NO_WRAP) + "\"";
        // Nine one-byte images; a reply that ends at image 8 shows the ninth was dropped.
        String neuf = String.join(",", java.util.Collections.nCopies(9, image));
        JSONObject r = page.appeler("Likid", "chat", "{\"messages\":[{\"texte\":\"a\",\"images\":[" + neuf + "]}]}");
        String texte = r.getJSONObject("data").getString("texte");
        assertTrue(texte, texte.endsWith("image 8 : 1 octets"));
    }

    @Test
    public void uneImageIllisibleRefuseLeChatSansLaisserDeFichier() throws Exception {
        installer();
        String bonne = Base64.encodeToString(new byte[4], Base64.NO_WRAP);
        JSONObject r = page.appeler("Likid", "chat", "{\"messages\":[{\"texte\":\"a\",\"images\":[\""
            + bonne + "\",\"" + bonne.substring(0, 5) + "\"]}]}");
        assertEquals("ERREUR", r.getJSONObject("error").getString("code"));
        assertEquals(0, page.activite.getCacheDir().listFiles((dossier, nom) -> nom.startsWith("likid")).length);
    }

    @Test
    public void annulerArreteUnChatEnCours() throws Exception {
        installer();
        String demande = page.ecouter("Likid", "likidDemande");
        // 200 repeated words keep the chat running long enough for annuler to arrive; poster does
        // not wait for the reply.
        String chat = page.poster("Likid", "chat", "{\"messages\":[{\"texte\":\"" + "mot ".repeat(200) + "\"}]}");
        // The chat's id comes from the likidDemande event, which is the id annuler needs.
        String id = page.attendre(demande, 1).get(0).getJSONObject("data").getString("id");
        assertTrue(page.appeler("Likid", "annuler", "{\"id\":\"" + id + "\"}").getBoolean("success"));
        JSONObject r = page.attendre(chat, 1).get(0);
        assertFalse(r.getBoolean("success"));
        // The pending chat then ends as a failure with the ANNULE code.
        assertEquals("ANNULE", r.getJSONObject("error").getString("code"));
    }
}
