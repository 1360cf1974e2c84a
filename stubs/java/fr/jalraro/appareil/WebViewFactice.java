/*
 * Stand-in : le fournisseur WebView (le moteur Chromium d'un appareil), que Robolectric n'a pas.
 * Ombre de WebView, bâtie sur celle de Robolectric : elle annonce un paquet WebView installé, que
 * le pont de Capacitor lit avant de charger la page, et garde dans l'ordre chaque script que
 * l'appli fait évaluer, comme la page les recevrait (l'ombre de Robolectric ne garde que le dernier).
 */
package fr.jalraro.appareil;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewFactice extends ShadowWebView {

    private final List<String> scripts = new ArrayList<>();

    /** Les scripts évalués jusqu'ici, du premier au dernier. */
    public List<String> scripts() {
        return scripts;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> rappel) {
        super.evaluateJavascript(script, rappel);
        scripts.add(script);
    }

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo paquet = new PackageInfo();
        paquet.packageName = "com.android.webview";
        paquet.versionName = "130.0.6723.102";
        return paquet;
    }
}
