/*
 * Drives the Retour plugin through the Page helper on a Robolectric activity. Each test posts or
 * calls a plugin method, then plays the system side by hand: recognizer callbacks, permission
 * answers, activity results and text-to-speech init. It then reads the replies and events that
 * Page collected. Recognition and dictation exist only once ReconnaissanceFactice installs them,
 * so the missing-service cases run before installing.
 */
package fr.jalraro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Base64;

import fr.jalraro.appareil.ReconnaissanceFactice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSpeechRecognizerImpl;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class RetourTest {

    private final Page page = new Page();

    /**
     * Wraps the phrases under RESULTS_RECOGNITION, the bundle shape that onResults and
     * onPartialResults carry, keeping their order.
     */
    private static Bundle phrases(String... texte) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texte)));
        return b;
    }

    /** Lance une écoute, micro permis, et attend que le reconnaisseur écoute ; rend son rappel. */
    private String ecouter() {
        // With the service installed and RECORD_AUDIO granted, the call reaches the recognizer
        // instead of failing or asking for the microphone.
        ReconnaissanceFactice.installerService(page.activite.getApplication());
        shadowOf(page.activite.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The latest recognizer may still be the one from an earlier listen in the same test.
        // Waiting only for non-null would therefore return at once on later listens, so the last
        // intent is remembered to tell the new listen apart.
        Intent avant = ShadowSpeechRecognizer.getLatestSpeechRecognizer() == null ? null : oreille().getLastRecognizerIntent();
        String appel = page.poster("Retour", "ecouter", "{}");
        // The wait ends once the last recognizer intent is a different object, meaning this listen
        // has started the recognizer.
        Page.jusqua(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null && oreille().getLastRecognizerIntent() != avant);
        Page.tourner();
        return appel;
    }

    /**
     * Always the most recently created recognizer, so after a restarted listen the callbacks go to
     * the current one.
     */
    private static ShadowSpeechRecognizer oreille() {
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void ecouterEnvoieSesEvenementsEtRendLaPremierePhrase() throws Exception {
        // Listeners are registered before listening starts so that no ready, level or partial
        // event is missed.
        String prete = page.ecouter("Retour", "ecoutePrete"), niveau = page.ecouter("Retour", "ecouteNiveau"),
            partielle = page.ecouter("Retour", "ecoutePartielle");
        String appel = ecouter();
        assertEquals("fr-FR", oreille().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        oreille().triggerOnReadyForSpeech(new Bundle());
        oreille().triggerOnRmsChanged(4.5f);
        oreille().triggerOnPartialResults(phrases("bonj"));
        oreille().triggerOnResults(phrases("bonjour", "bonsoir"));
        // Of the two results only the first, bonjour, answers the call. The RMS value 4.5 comes
        // back unchanged as niveau.
        assertEquals("bonjour", page.attendre(appel, 1).get(0).getJSONObject("data").getString("texte"));
        assertEquals(1, page.attendre(prete, 1).size());
        assertEquals(4.5, page.attendre(niveau, 1).get(0).getJSONObject("data").getDouble("niveau"), 0);
        assertEquals("bonj", page.attendre(partielle, 1).get(0).getJSONObject("data").getString("texte"));
    }

    @Test
    public void ecouterSansReconnaisseurNiMicro() throws Exception {
        // With no recognition service the call fails at once. Afterwards the service is installed
        // but RECORD_AUDIO is left ungranted.
        assertEquals("ECOUTE_INDISPONIBLE", page.appeler("Retour", "ecouter", "{}").getJSONObject("error").getString("message"));
        ReconnaissanceFactice.installerService(page.activite.getApplication());
        String appel = page.poster("Retour", "ecouter", "{}");
        Page.jusqua(() -> shadowOf(page.activite).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest demande = shadowOf(page.activite).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, demande.requestedPermissions[0]);
        // Denying the permission settles the pending call with MICRO_REFUSE.
        page.activite.onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("MICRO_REFUSE", page.attendre(appel, 1).get(0).getJSONObject("error").getString("message"));
    }

    @Test
    @Config(shadows = OreilleAnnulable.class)
    public void lesErreursDuReconnaisseurEtLAnnulation() throws Exception {
        // Each pair holds a SpeechRecognizer error code and the expected message, where null means
        // success with empty text. 7 (ERROR_NO_MATCH) and 5 (ERROR_CLIENT) give empty text, 9
        // gives MICRO_REFUSE and 2 gives ECOUTE_RESEAU. 3 is unmapped and gives ECOUTE_ERREUR_
        // followed by the code.
        String[][] cas = {{"7", null}, {"5", null}, {"9", "MICRO_REFUSE"}, {"2", "ECOUTE_RESEAU"}, {"3", "ECOUTE_ERREUR_3"}};
        for (String[] c : cas) {
            String appel = ecouter();
            oreille().triggerOnError(Integer.parseInt(c[0]));
            JSONObject r = page.attendre(appel, 1).get(0);
            // One assertion covers both shapes: data.texte is compared with the empty string, or
            // error.message is compared with the expected message.
            assertEquals(c[1] == null ? "" : c[1], c[1] == null ? r.getJSONObject("data").getString("texte")
                : r.getJSONObject("error").getString("message"));
        }
        String appel = ecouter();
        // Stopping with annuler:true resolves the pending listen with empty text.
        page.appeler("Retour", "arreterEcoute", "{\"annuler\":true}");
        assertEquals("", page.attendre(appel, 1).get(0).getJSONObject("data").getString("texte"));
        // une nouvelle écoute pendant la précédente : celle-ci est annulée et son appel soldé
        String ancien = ecouter();
        // The counter is zeroed just before the second listen, so only cancels caused by that
        // listen are counted.
        OreilleAnnulable.annulations = 0;
        String nouveau = ecouter();
        assertEquals(1, OreilleAnnulable.annulations);
        assertEquals("", page.attendre(ancien, 1).get(0).getJSONObject("data").getString("texte"));
        // These results reach the new listen, since oreille() now returns the newest recognizer.
        oreille().triggerOnResults(phrases("encore"));
        assertEquals("encore", page.attendre(nouveau, 1).get(0).getJSONObject("data").getString("texte"));
    }

    /** Le reconnaisseur du système, qui compte les séances annulées. */
    @Implements(className = "android.speech.SpeechRecognizerImpl", minSdk = 35)
    public static class OreilleAnnulable extends ShadowSpeechRecognizerImpl {
        /**
         * Static and without a resetter, so the test zeroes it itself.
         */
        static int annulations;

        @Implementation
        protected void cancel() {
            // Only counts the call; the parent shadow's cancel is not invoked.
            annulations++;
        }
    }

    @Test
    public void parlerAttendLeMoteurPuisSignaleLaFin() throws Exception {
        String fini = page.ecouter("Retour", "parleFini");
        // Both texts arrive before the engine is ready, yet only Bonjour is spoken after onInit,
        // so a newer request replaces one still waiting.
        page.appeler("Retour", "parler", "{\"texte\":\"premier\",\"id\":\"a\"}");
        page.appeler("Retour", "parler", "{\"texte\":\"Bonjour\",\"id\":\"b\"}");
        ShadowTextToSpeech moteur = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(null, moteur.getLastSpokenText());
        moteur.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("Bonjour"), moteur.getSpokenTextList());
        assertEquals("b", page.attendre(fini, 1).get(0).getJSONObject("data").getString("id"));
        page.appeler("Retour", "parler", "{\"texte\":\"Au revoir\",\"id\":\"c\"}");
        // Stopping with taire still emits parleFini for the interrupted text c, as the second
        // event.
        page.appeler("Retour", "taire", "{}");
        assertTrue(moteur.isStopped());
        assertEquals("c", page.attendre(fini, 2).get(1).getJSONObject("data").getString("id"));
    }

    @Test
    public void partagerOuvreLeChoixAvecLeTexteEtLesPhotos() throws Exception {
        String photo = Base64.encodeToString(new byte[] {1, 2, 3}, Base64.NO_WRAP);
        page.appeler("Retour", "partager", "{\"texte\":\"Ma correction\",\"images\":[\"" + photo + "\",\"" + photo + "\"]}");
        // The share goes through a chooser that wraps the real intent in EXTRA_INTENT.
        Intent choix = shadowOf(page.activite).getNextStartedActivity();
        Intent envoi = choix.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, envoi.getAction());
        assertEquals("Ma correction", envoi.getStringExtra(Intent.EXTRA_TEXT));
        List<Uri> uris = envoi.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Files are numbered from 1 in image order, so the second image is correction-2.jpg.
        assertEquals(Uri.parse("content://fr.jalraro.app.fileprovider/partage/correction-2.jpg"), uris.get(1));
        assertEquals(2, uris.size());
        String neuf = String.join(",", java.util.Collections.nCopies(9, "\"" + photo + "\""));
        // Nine images are sent but only eight streams are attached.
        page.appeler("Retour", "partager", "{\"images\":[" + neuf + "]}");
        assertEquals(8, shadowOf(page.activite).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
            .getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        page.appeler("Retour", "partager", "{\"images\":[\"" + photo + "\"]}");
        envoi = shadowOf(page.activite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With a single image, EXTRA_STREAM holds one Uri rather than a list.
        assertEquals(Uri.parse("content://fr.jalraro.app.fileprovider/partage/correction-1.jpg"), envoi.getParcelableExtra(Intent.EXTRA_STREAM));
        page.appeler("Retour", "partager", "{\"texte\":\"Merci\"}");
        envoi = shadowOf(page.activite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", envoi.getType());
        // A lone Base64 character cannot be decoded, so the share fails with the Partage
        // impossible prefix.
        JSONObject r = page.appeler("Retour", "partager", "{\"images\":[\"A\"]}");
        assertTrue(r.getJSONObject("error").getString("message").startsWith("Partage impossible : "));
    }

    @Test
    public void captureRendUnJpegDeLaPage() throws Exception {
        JSONObject d = page.appeler("Retour", "capture", "{}").getJSONObject("data");
        byte[] jpeg = Base64.decode(d.getString("data"), Base64.DEFAULT);
        assertEquals("image/jpeg", d.getString("type"));
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertTrue(jpeg.length > 2 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        // A zero-size WebView leaves nothing to capture, which yields the error.
        page.activite.getBridge().getWebView().layout(0, 0, 0, 0);
        assertEquals("Écran indisponible", page.appeler("Retour", "capture", "{}").getJSONObject("error").getString("message"));
    }

    @Test
    public void dicterRendLaPremierePhraseOuRien() throws Exception {
        assertEquals("DICTEE_INDISPONIBLE", page.appeler("Retour", "dicter", "{}").getJSONObject("error").getString("message"));
        ReconnaissanceFactice.installerDictee(page.activite.getApplication());
        Intent reponse = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("idée", "idées")));
        // OK with two results gives the first one; CANCELED with no data gives empty text rather
        // than an error.
        Object[][] cas = {{Activity.RESULT_OK, reponse, "idée"}, {Activity.RESULT_CANCELED, null, ""}};
        for (Object[] c : cas) {
            String appel = page.poster("Retour", "dicter", "{}");
            // peekNextStartedActivity waits without consuming the intent, and
            // getNextStartedActivity then takes it.
            Page.jusqua(() -> shadowOf(page.activite).peekNextStartedActivity() != null);
            Intent ecran = shadowOf(page.activite).getNextStartedActivity();
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ecran.getAction());
            shadowOf(page.activite).receiveResult(ecran, (Integer) c[0], (Intent) c[1]);
            assertEquals(c[2], page.attendre(appel, 1).get(0).getJSONObject("data").getString("texte"));
        }
    }
}
