/*
 * Drives the FenetrePronote plugin's login window through Page. ouvrir passes an address, a title,
 * an address to purge, a probe script, a diagnostic script and a cookie list. The tests then check
 * the cookies, the title bar, the loaded page, the repeated evaluation of the probe and the result
 * or error that reaches the page. The fields share one Page, the process-wide CookieManager and
 * the window that ouvrir last opened, which racine, barre and web read, so ouvrir must run before
 * any of them.
 */
package fr.jalraro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import fr.jalraro.appareil.WebViewFactice;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FenetrePronoteTest {

    /**
     * ECOLE is the address whose cookies get purged; CAS is a second origin that receives the
     * cookie list.
     */
    private static final String ECOLE = "https://ecole.fr/pronote/", CAS = "https://cas.ecole.fr/";
    private final Page page = new Page();
    private final CookieManager cookies = CookieManager.getInstance();
    private Dialog fenetre;

    /** Ouvre la fenêtre avec ces cookies, ceux d'une session passée restant sur l'adresse à purger. */
    private String ouvrir(String listeCookies) {
        // One cookie is scoped to a path and one to the whole domain, so the purge is expected to
        // clear both kinds.
        cookies.setCookie(ECOLE, "session=ancienne; path=/pronote");
        cookies.setCookie(ECOLE, "suivi=1; domain=ecole.fr; path=/");
        String appel = page.poster("FenetrePronote", "ouvrir", "{\"url\":\"" + ECOLE + "eleve.html\",\"titre\":\"Mon école\","
            + "\"purger\":\"" + ECOLE + "\",\"sondage\":\"window.jeton\",\"diagnostic\":\"document.title\",\"cookies\":" + listeCookies + "}");
        // La fenêtre s'ouvre sur le fil principal, la purge d'abord.
        Page.jusqua(() -> cookies.getCookie(ECOLE) == null);
        // The dialog is read only after the wait, so it is the window this call opened.
        fenetre = ShadowDialog.getLatestDialog();
        return appel;
    }

    private ViewGroup racine() {
        // In the window's content frame, child 0 is the bar holding the title, Infos and Annuler,
        // and child 1 is the WebView.
        return (ViewGroup) ((ViewGroup) fenetre.findViewById(android.R.id.content)).getChildAt(0);
    }

    private TextView barre(int i) {
        return (TextView) ((ViewGroup) racine().getChildAt(0)).getChildAt(i);
    }

    private WebViewFactice web() {
        return Shadow.extract(racine().getChildAt(1));
    }

    private static void attendre(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void laFenetreSeConnecteEtRendLaValeurDuSondage() throws Exception {
        // vieux is set beforehand so that the list entry with supprimer:true can be seen removing
        // it.
        cookies.setCookie(CAS, "vieux=1; path=/");
        String appel = ouvrir("[{\"nom\":\"a\",\"valeur\":\"1\",\"url\":\"" + CAS + "\"},"
            + "{\"nom\":\"ielang\",\"valeur\":\"1036\",\"url\":\"" + CAS + "\"},{\"nom\":\"vieux\",\"supprimer\":true,\"url\":\"" + CAS + "\"}]");
        assertNull(cookies.getCookie(ECOLE));
        // Only the cookies set from the list remain on CAS, in list order; vieux is gone.
        assertEquals("a=1; ielang=1036", cookies.getCookie(CAS));
        assertEquals("Mon école", barre(0).getText());
        assertEquals("Infos", barre(1).getText());
        assertEquals("Annuler", barre(2).getText());
        assertEquals(ECOLE + "eleve.html", web().getLastLoadedUrl());
        // A new session cookie appears, and after 1.5 s of main-loop time the probe script is
        // expected to have been evaluated.
        cookies.setCookie(ECOLE, "session=nouvelle; path=/pronote");
        attendre(1500);
        assertEquals("window.jeton", web().getLastEvaluatedJavascript());
        // The answer "null" means no value yet, so after another second the probe is expected to
        // run again; that second run is the second recorded script.
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        attendre(1000);
        assertEquals(2, web().scripts().size());
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"j-42\"");
        // The value reaches the page still JSON-encoded, with its quotes.
        assertEquals("\"j-42\"", page.attendre(appel, 1).get(0).getJSONObject("data").getString("resultat"));
        assertFalse(fenetre.isShowing());
        // On success the window closes and the ECOLE cookies are purged once more.
        assertNull(cookies.getCookie(ECOLE));
        // Six minutes later the cookie a is expected to be gone from CAS while ielang stays.
        attendre(Duration.ofMinutes(6).toMillis());
        assertEquals("ielang=1036", cookies.getCookie(CAS));
    }

    @Test
    public void infosListeLesLiensRefusesEtAnnulerRejette() throws Exception {
        String appel = ouvrir("[]");
        WebView vue = (WebView) racine().getChildAt(1);
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(vue, WebViewFactice.requete("intent://ouvrir?x=1")));
        assertFalse(web().getWebViewClient().shouldOverrideUrlLoading(vue, WebViewFactice.requete("https://ecole.fr/a")));
        barre(1).performClick();
        // Infos evaluates the diagnostic script. Its answer forms the first line of the dialog,
        // followed by the refused links, with the intent address shortened to its scheme and an
        // ellipsis.
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"Accueil\"");
        String infos = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
        assertTrue(infos, infos.startsWith("Page : \"Accueil\"") && infos.contains("• lien intent://… ignoré"));
        // A session cookie is set first, to show that Annuler also purges it.
        cookies.setCookie(ECOLE, "session=nouvelle; path=/pronote");
        barre(2).performClick();
        assertEquals("Connexion annulée.", page.attendre(appel, 1).get(0).getJSONObject("error").getString("message"));
        assertNull(cookies.getCookie(ECOLE));
        // An entry without nom fails with the JSON library's message, prefixed with the window's
        // label.
        JSONObject r = page.attendre(ouvrir("[{\"valeur\":\"1\",\"url\":\"" + CAS + "\"}]"), 1).get(0);
        assertEquals("Fenêtre de connexion : No value for nom", r.getJSONObject("error").getString("message"));
    }
}
