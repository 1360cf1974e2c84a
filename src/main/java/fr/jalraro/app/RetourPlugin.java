/*
 * Gives the web page native voice, sharing and screen-capture services. Continuous speech
 * recognition streams events back while one call waits for the final text. Text-to-speech reports
 * each finished utterance by event. A system share sheet sends text plus up to eight photos, a
 * JPEG capture is taken of the WebView, and the system dictation screen can be opened. The
 * recognizer and the speech engine are created on first use, kept in fields and released in
 * handleOnDestroy. Only one listening call is pending at a time: appelEcoute holds it, and
 * finirEcoute is the single place that settles it, whether the trigger is a result, an error, a
 * cancel or a newer request.
 */
package fr.jalraro.app;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import android.view.PixelCopy;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

@CapacitorPlugin(
  name = "Retour",
  permissions = { @Permission(alias = "micro", strings = { Manifest.permission.RECORD_AUDIO }) }
)
public class RetourPlugin extends Plugin {

    // ========= Synthèse vocale (voix des réponses) =========
    private TextToSpeech voix;
    // Stays false until the engine's init callback reports success; while false, parler only
    // stores text in enAttente, and the last stored text wins.
    private boolean voixPrete = false;
    // Text waiting for the engine to finish init; the init callback speaks it once and then clears
    // it.
    private String enAttente = null;
    // Utterance id handed to the engine; shared with the init callback, so text queued before init
    // is spoken under the id of the latest parler call.
    private String idVoix = "sz";

    // ========= Microphone (SpeechRecognizer) =========
    private SpeechRecognizer oreille;
    // Call awaiting the final recognition result, or null when nothing is pending; demarrerEcoute
    // and arreterEcoute touch it only inside runOnUiThread.
    private PluginCall appelEcoute;

    // Every way an utterance can end (done, error or stopped, including a stop from taire) emits
    // the same parleFini event with its id, so the page gets one end signal whatever happened.
    private final UtteranceProgressListener finDeVoix = new UtteranceProgressListener() {
        @Override public void onStart(String id) {}
        @Override public void onDone(String id) { fini(id); }
        @Override public void onError(String id) { fini(id); }
        @Override public void onStop(String id, boolean interrompue) { fini(id); }
    };

    // Checks that a recognizer exists before checking permission; when micro is not granted the
    // call is kept and the flow resumes in microRepondu, so demarrerEcoute only runs once
    // RECORD_AUDIO is granted.
    @PluginMethod
    public void ecouter(final PluginCall call) {
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            call.reject("ECOUTE_INDISPONIBLE");
            return;
        }
        if (getPermissionState("micro") != PermissionState.GRANTED) {
            requestPermissionForAlias("micro", call, "microRepondu");
            return;
        }
        demarrerEcoute(call);
    }

    // Runs after the permission dialog with the same call; a refusal rejects with MICRO_REFUSE,
    // the same code a recognizer permission error gives.
    @PermissionCallback
    private void microRepondu(final PluginCall call) {
        if (getPermissionState("micro") == PermissionState.GRANTED) {
            demarrerEcoute(call);
        } else {
            call.reject("MICRO_REFUSE");
        }
    }

    // Termine l'appel d'écoute en cours (une seule fois)
    private void finirEcoute(String texte, String erreur) {
        // Taking and clearing the field before settling makes this one-shot: a later result or
        // error for the same session, or a second stop, finds null and returns.
        PluginCall appel = appelEcoute;
        appelEcoute = null;
        if (appel == null) return;
        if (erreur != null) {
            appel.reject(erreur);
            return;
        }
        JSObject resultat = new JSObject();
        // A null text with no error becomes an empty string, so the page always receives a string.
        resultat.put("texte", texte == null ? "" : texte);
        appel.resolve(resultat);
    }

    // Returns the recognizer's first candidate; a null bundle, a missing list or an empty list all
    // give an empty string.
    private static String premier(Bundle resultats) {
        if (resultats == null) return "";
        ArrayList<String> phrases = resultats.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return (phrases == null || phrases.isEmpty()) ? "" : phrases.get(0);
    }

    private void demarrerEcoute(final PluginCall call) {
        // The recognizer is built once and reused across sessions, with one listener that always
        // reports to whichever call appelEcoute holds at that moment.
        getActivity().runOnUiThread(() -> {
            // une nouvelle écoute prévaut : on annule la séance précédente et on solde son appel
            // sans résultat
            if (oreille != null) oreille.cancel();
            finirEcoute("", null);
            appelEcoute = call;
            if (oreille == null) {
                oreille = SpeechRecognizer.createSpeechRecognizer(getContext());
                oreille.setRecognitionListener(new RecognitionListener() {
                    @Override public void onReadyForSpeech(Bundle p) {
                        notifyListeners("ecoutePrete", new JSObject());
                    }
                    @Override public void onBeginningOfSpeech() {}
                    // The rms value is forwarded unscaled as niveau on every change.
                    @Override public void onRmsChanged(float rms) {
                        JSObject d = new JSObject(); d.put("niveau", rms);
                        notifyListeners("ecouteNiveau", d);
                    }
                    @Override public void onBufferReceived(byte[] b) {}
                    @Override public void onEndOfSpeech() {}
                    // Codes other than NO_MATCH, SPEECH_TIMEOUT and CLIENT reject the call:
                    // INSUFFICIENT_PERMISSIONS as MICRO_REFUSE, NETWORK, NETWORK_TIMEOUT and SERVER
                    // as ECOUTE_RESEAU, and anything else as ECOUTE_ERREUR_ plus the number, so
                    // ERROR_AUDIO (3) gives ECOUTE_ERREUR_3.
                    @Override public void onError(int code) {
                        // aucune parole, silence prolongé, arrêt demandé :
                        // ce n'est pas une erreur, juste rien à prendre.
                        if (code == SpeechRecognizer.ERROR_NO_MATCH || code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                                || code == SpeechRecognizer.ERROR_CLIENT) {
                            finirEcoute("", null);
                        } else if (code == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) finirEcoute(null, "MICRO_REFUSE");
                        else if (code == SpeechRecognizer.ERROR_NETWORK || code == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                                || code == SpeechRecognizer.ERROR_SERVER) finirEcoute(null, "ECOUTE_RESEAU");
                        else finirEcoute(null, "ECOUTE_ERREUR_" + code);
                    }
                    @Override public void onResults(Bundle r) {
                        // The final result resolves the pending call with the first candidate, or
                        // with empty text if nothing was recognised.
                        finirEcoute(premier(r), null);
                    }
                    @Override public void onPartialResults(Bundle r) {
                        String t = premier(r);
                        // Empty partials are dropped so ecoutePartielle always carries text;
                        // partials never settle the call.
                        if (!t.isEmpty()) {
                            JSObject d = new JSObject(); d.put("texte", t);
                            notifyListeners("ecoutePartielle", d);
                        }
                    }
                    @Override public void onEvent(int t, Bundle p) {}
                });
            }
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-FR");
            // Without this extra onPartialResults receives nothing, and ecoutePartielle would
            // never fire.
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
            oreille.startListening(intent);
        });
    }

    // Arrête ou annule l'écoute en cours.
    @PluginMethod
    public void arreterEcoute(final PluginCall call) {
        // Read before switching threads; the default false means a graceful stop.
        boolean annuler = call.getBoolean("annuler", false);
        getActivity().runOnUiThread(() -> {
            if (oreille != null) {
                if (annuler) {
                    // Cancel discards the audio, so the pending call is settled here with empty
                    // text instead of waiting for a listener callback.
                    oreille.cancel();
                    finirEcoute("", null);
                } else {
                    // Stop keeps the pending call open: the recognizer finishes with the audio
                    // heard so far, and onResults or onError settles it.
                    oreille.stopListening();
                }
            }
            // Resolves at once, independent of the listening call, and also when no recognizer
            // exists yet.
            call.resolve();
        });
    }

    // Lit le texte à voix haute.
    @PluginMethod
    public void parler(final PluginCall call) {
        String texte = call.getString("texte", "");
        // Identifiant renvoyé avec l'événement « parleFini » en fin de lecture.
        idVoix = call.getString("id", "sz");
        final String id = idVoix;
        if (voix == null) {
            enAttente = texte;
            // The first call creates the engine asynchronously: the text waits in enAttente and
            // the callback speaks it once init succeeds; on failure voixPrete stays false.
            voix = new TextToSpeech(getContext(), status -> {
                voixPrete = status == TextToSpeech.SUCCESS;
                if (voixPrete) {
                    voix.setLanguage(Locale.FRANCE);
                    voix.setOnUtteranceProgressListener(finDeVoix);
                    // QUEUE_FLUSH drops whatever is playing or queued, so each new text replaces
                    // the previous speech instead of following it.
                    if (enAttente != null) voix.speak(enAttente, TextToSpeech.QUEUE_FLUSH, null, idVoix);
                    enAttente = null;
                }
            });
        } else if (voixPrete) {
            voix.speak(texte, TextToSpeech.QUEUE_FLUSH, null, id);
        } else {
            // The engine exists but init has not finished: the waiting text is overwritten, so
            // only the latest text is spoken when init completes.
            enAttente = texte;
        }
        // Resolves as soon as speech is requested; the end of playback is reported only through
        // parleFini.
        call.resolve();
    }

    // Signale à l'appli qu'une lecture a pris fin
    private void fini(String id) {
        JSObject donnees = new JSObject();
        donnees.put("id", id);
        notifyListeners("parleFini", donnees);
    }

    // Arrête immédiatement la voix.
    @PluginMethod
    public void taire(final PluginCall call) {
        // An interrupted utterance goes through finDeVoix.onStop, which emits parleFini like a
        // normal end.
        if (voix != null) voix.stop();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // Both fields are nulled after release, so a later call would build a new engine or
        // recognizer.
        if (voix != null) { voix.shutdown(); voix = null; }
        if (oreille != null) { oreille.destroy(); oreille = null; }
    }

    // Partage le message et jusqu'à 8 photos
    @PluginMethod
    public void partager(final PluginCall call) {
        String texte = call.getString("texte", "");
        String titre = call.getString("titre", "JalraRo");
        JSArray images = call.getArray("images", new JSArray());
        try {
            File dir = new File(getContext().getCacheDir(), "partage");
            // The share folder under the cache dir is emptied on each share, so it only ever holds
            // the current photos.
            dir.mkdirs();
            // nettoie les anciennes photos partagées
            File[] vieux = dir.listFiles();
            if (vieux != null) for (File v : vieux) v.delete();

            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < images.length(); i++) {
                if (i >= 8) break; // au plus 8 images
                // Each entry must be plain base64 of the image bytes; invalid base64 throws, and
                // the whole share is rejected.
                byte[] octets = Base64.decode(images.getString(i), Base64.DEFAULT);
                // Files are numbered from 1, so the third image becomes correction-3.jpg; the
                // bytes are written as given, with no re-encoding.
                File fichier = new File(dir, "correction-" + (i + 1) + ".jpg");
                try (FileOutputStream so = new FileOutputStream(fichier)) {
                    so.write(octets);
                }
                // The authority is the package name plus .fileprovider and must match a
                // FileProvider the app declares; a mismatch throws and lands in the catch.
                uris.add(FileProvider.getUriForFile(
                    getContext(), getContext().getPackageName() + ".fileprovider", fichier));
            }

            Intent intent;
            // Two or more photos need ACTION_SEND_MULTIPLE with a list, one photo uses ACTION_SEND
            // with a single stream, and no photo falls back to plain text.
            if (uris.size() > 1) {
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                intent.setType("image/jpeg");
            } else if (uris.size() == 1) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                intent.setType("image/jpeg");
            } else {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
            }
            intent.putExtra(Intent.EXTRA_TEXT, texte);
            intent.putExtra(Intent.EXTRA_SUBJECT, titre);
            // The read grant is set on both the share intent and the chooser so the receiving app
            // can open the content URIs.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent choix = Intent.createChooser(intent, titre);
            choix.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(choix);
            // Resolves once the chooser is launched, not when the user finishes sharing.
            call.resolve();
        } catch (Exception e) {
            call.reject("Partage impossible : " + e.getMessage());
        }
    }

    // Envoie le bitmap capturé à la page sous forme d'image base64
    private void envoyerCapture(final PluginCall call, Bitmap bmp) {
        try {
            ByteArrayOutputStream sortie = new ByteArrayOutputStream();
            // JPEG at quality 80; the bitmap is recycled right after compression, so nothing may
            // use it afterwards.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, sortie);
            bmp.recycle();
            JSObject resultat = new JSObject();
            // NO_WRAP yields a single line with no data: prefix; the MIME type is sent separately.
            resultat.put("data", Base64.encodeToString(sortie.toByteArray(), Base64.NO_WRAP));
            resultat.put("type", "image/jpeg");
            call.resolve(resultat);
        } catch (Exception e) {
            call.reject("Capture impossible : " + e.getMessage());
        }
    }

    // Capture la page web telle qu'affichée
    @PluginMethod
    public void capture(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                View wv = getBridge().getWebView();
                // A WebView not yet laid out has zero size, and createBitmap would throw, so that
                // case is rejected first.
                int w = wv.getWidth(), h = wv.getHeight();
                if (w <= 0 || h <= 0) {
                    call.reject("Écran indisponible");
                    return;
                }
                Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                // From API 26, PixelCopy copies the pixels the window actually shows; earlier
                // versions only have the software draw.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Recopie les pixels réellement affichés à l'écran
                    int[] pos = new int[2];
                    wv.getLocationInWindow(pos);
                    // The WebView's bounds in window coordinates: a view at (0, 80) sized
                    // 1080×2000 gives Rect(0, 80, 1080, 2080).
                    Rect zone = new Rect(pos[0], pos[1], pos[0] + w, pos[1] + h);
                    // The result arrives later on the main-looper handler passed below, and the
                    // call is settled from there.
                    PixelCopy.request(getActivity().getWindow(), zone, bmp, resultat -> {
                        if (resultat == PixelCopy.SUCCESS) {
                            envoyerCapture(call, bmp);
                        } else {
                            // repli : dessin logiciel
                            Canvas toile = new Canvas(bmp);
                            // Translating by the negative scroll offsets draws the visible part of
                            // the content rather than its top.
                            toile.translate(-wv.getScrollX(), -wv.getScrollY());
                            wv.draw(toile);
                            envoyerCapture(call, bmp);
                        }
                    }, new Handler(Looper.getMainLooper()));
                } else {
                    Canvas toile = new Canvas(bmp);
                    toile.translate(-wv.getScrollX(), -wv.getScrollY());
                    wv.draw(toile);
                    envoyerCapture(call, bmp);
                }
            } catch (Exception e) {
                // Only synchronous failures reach here; a failed PixelCopy is handled by the
                // software fallback inside its callback.
                call.reject("Capture impossible : " + e.getMessage());
            }
        });
    }

    // Ouvre la dictée vocale du système ; le résultat revient dans dicteeFinie.
    @PluginMethod
    public void dicter(final PluginCall call) {
        // Unlike ecouter, this hands the whole session to the system recognition screen, with no
        // permission request here and no partial or level events.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-FR");
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Décrivez le problème ou votre idée");
        // No activity on the device handles this intent, so the call is rejected instead of being
        // launched.
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            call.reject("DICTEE_INDISPONIBLE");
            return;
        }
        startActivityForResult(call, intent, "dicteeFinie");
    }

    @ActivityCallback
    private void dicteeFinie(final PluginCall call, ActivityResult result) {
        if (call == null) return;
        JSObject resultat = new JSObject();
        // A cancelled or empty dictation resolves with empty text instead of rejecting, so the
        // page always receives the same shape.
        if (result.getResultCode() == android.app.Activity.RESULT_OK && result.getData() != null) {
            ArrayList<String> resultats = result.getData()
                .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            resultat.put("texte", (resultats == null || resultats.isEmpty()) ? "" : resultats.get(0));
        } else {
            resultat.put("texte", "");
        }
        call.resolve(resultat);
    }
}
