package fr.jalraro.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.MessageHandler;

import fr.jalraro.appareil.Appareil;
import fr.jalraro.appareil.WebViewFactice;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/** La page web de l'appli : elle appelle les plugins par le pont, comme le fait le JavaScript. */
class Page {
    final MainActivity activite = Appareil.demarrer();
    final WebViewFactice vue = Shadow.extract(activite.getBridge().getWebView());
    private final MessageHandler pont = (MessageHandler) vue.getJavascriptInterface("androidBridge");
    private int numero;

    /** Poste l'appel et rend son numéro de rappel, sans attendre. */
    String poster(String plugin, String methode, String options) {
        String id = String.valueOf(++numero);
        pont.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + methode + "\",\"options\":" + options + "}");
        return id;
    }

    /** Appelle et attend la réponse : {success, data} ou {success:false, error}. */
    JSONObject appeler(String plugin, String methode, String options) {
        return attendre(poster(plugin, methode, options), 1).get(0);
    }

    /** Écoute un événement du plugin ; rend le numéro sous lequel il arrivera. */
    String ecouter(String plugin, String evenement) {
        return poster(plugin, "addListener", "{\"eventName\":\"" + evenement + "\"}");
    }

    /** Ce que la page a reçu sous ce numéro, au moins n messages, dans l'ordre. */
    List<JSONObject> attendre(String id, int n) {
        jusqua(() -> recus(id).size() >= n);
        return recus(id);
    }

    List<JSONObject> recus(String id) {
        List<JSONObject> recus = new ArrayList<>();
        for (String script : new ArrayList<>(vue.scripts())) {
            if (!script.startsWith("window.Capacitor.fromNative(")) continue;
            try {
                JSONObject message = new JSONObject(script.substring(28, script.length() - 1));
                if (id.equals(message.optString("callbackId"))) recus.add(message);
            } catch (JSONException e) {
                throw new IllegalStateException(script, e);
            }
        }
        return recus;
    }

    /** Laisse tourner l'appli jusqu'à ce que la condition tienne. */
    static void jusqua(BooleanSupplier condition) {
        for (int essai = 0; essai < 500 && !condition.getAsBoolean(); essai++) tourner();
        assertTrue("l'appli n'est pas arrivée là où on l'attendait", condition.getAsBoolean());
    }

    /** Laisse tourner les boucles de l'appli (principale, plugins) et ses fils un instant. */
    static void tourner() {
        for (Looper boucle : ShadowLooper.getAllLoopers()) shadowOf(boucle).idle();
        try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
}
