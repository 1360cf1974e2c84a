/*
 * Stand-in : les services vocaux d'un appareil, que le gestionnaire de paquets de Robolectric ne
 * connaît pas. installerService y déclare un service de reconnaissance vocale, ce qui rend
 * SpeechRecognizer.isRecognitionAvailable vrai ; le reconnaisseur factice de Robolectric renvoie
 * alors niveaux, résultats partiels, résultats et erreurs par l'écouteur de l'appli.
 * installerDictee y déclare l'écran de dictée du système, qui répond à RECOGNIZE_SPEECH.
 */
package fr.jalraro.appareil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;

public final class ReconnaissanceFactice {

    private static final String PAQUET = "fr.appareil.voix";

    private ReconnaissanceFactice() {}

    public static void installerService(Application appli) {
        ComponentName service = new ComponentName(PAQUET, PAQUET + ".Reconnaissance");
        shadowOf(appli.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(appli.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    public static void installerDictee(Application appli) {
        ComponentName ecran = new ComponentName(PAQUET, PAQUET + ".Dictee");
        IntentFilter filtre = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        filtre.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(appli.getPackageManager()).addActivityIfNotPresent(ecran);
        shadowOf(appli.getPackageManager()).addIntentFilterForActivity(ecran, filtre);
    }
}
