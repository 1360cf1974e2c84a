/*
 * Opens a full-screen dialog holding a WebView in which the user signs in to a web page, then
 * repeatedly evaluates a caller-supplied JavaScript probe until it returns a non-empty value,
 * which resolves the plugin call with that value. ouvrir does all the work on the UI thread: it
 * erases cookies for the "purger" URL, seeds the cookies passed in, builds the WebView and its
 * action bar, loads the URL and schedules the probe on a main-thread Handler. The fini flag is
 * shared by the probe callback, the dismiss listener and the error path, so only the first of them
 * settles the call. arreter then purges the cookies again, stops the probe and destroys the
 * WebView.
 */
package fr.jalraro.app;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;

import org.json.JSONObject;

@CapacitorPlugin(name = "FenetrePronote")
public class FenetrePronotePlugin extends Plugin {

    /**
     * The sign-in WebView; it is null after arreter destroys it, and the probe and the Infos
     * button check for that before using it.
     */
    private WebView web;
    /**
     * Set to null by arreter, so pressing Annuler after teardown does nothing.
     */
    private Dialog dialog;
    /**
     * Runs the probe on the main thread; arreter clears every pending callback here, which ends
     * the probe chain.
     */
    private final Handler gestionnaire = new Handler(Looper.getMainLooper());
    /**
     * Becomes true once the call is settled or torn down; every path that resolves or rejects
     * checks it first.
     */
    private boolean fini;
    private String purgeUrl; // domaine à purger avant chaque ouverture et à la fermeture
    /**
     * noter trims it so it never holds more than eight entries.
     */
    private final java.util.List<String> parcours = new java.util.ArrayList<>(); // étapes de la connexion (pour "Infos")

    @PluginMethod
    public void ouvrir(PluginCall call) {
        String url = call.getString("url");
        // With no "agent", the WebView keeps its default user agent.
        String agent = call.getString("agent");
        String script = call.getString("script", "");
        // A probe that evaluates to null counts as not signed in, so without "sondage" the window
        // keeps polling until it is cancelled.
        String sondage = call.getString("sondage", "null");
        String titre = call.getString("titre", "Connexion");
        com.getcapacitor.JSArray cookies = call.getArray("cookies", new com.getcapacitor.JSArray());

        // runOnUiThread returns at once; the call is settled later, from the probe, dismiss or
        // error callbacks.
        getActivity().runOnUiThread(() -> {
            try {
                fini = false;
                CookieManager mgr = CookieManager.getInstance();
                mgr.setAcceptCookie(true);

                // PURGE AVANT tout : on repart d'une ardoise vierge
                purgeUrl = call.getString("purger", null);
                // purgeUrl is replaced on every opening, so when "purger" is absent nothing is
                // erased now or at close.
                purgerCookies();

                // Each entry needs "nom" and "url", plus "valeur" unless "supprimer" is set; a
                // missing key throws, and the catch block rejects the call before any window is
                // shown.
                for(int i=0; i<cookies.length(); i++) {
                    JSONObject cObj = cookies.getJSONObject(i);
                    if (cObj.optBoolean("supprimer", false)) {
                        // Effacer un cookie résiduel : Max-Age=0 sur path=/
                        String effacement = cObj.getString("nom") + "=; Max-Age=0; path=/";
                        mgr.setCookie(cObj.getString("url"), effacement);
                    } else {
                        // ielang (préférence de langue) vit un an ; le reste 5 min
                        boolean preferenceLangue = cObj.getString("nom").equals("ielang");
                        // For example {nom:"a", valeur:"b"} becomes "a=b; Max-Age=300; path=/".
                        String c = cObj.getString("nom") + "=" + cObj.getString("valeur") + "; Max-Age=" + (preferenceLangue ? "31536000" : "300") + "; path=/";
                        mgr.setCookie(cObj.getString("url"), c);
                    }
                }
                // Cookies are flushed before the WebView is created, so the first request already
                // carries them.
                mgr.flush();

                web = new WebView(getContext());
                WebSettings s = web.getSettings();
                s.setJavaScriptEnabled(true);
                s.setDomStorageEnabled(true);
                s.setJavaScriptCanOpenWindowsAutomatically(true);
                s.setSupportMultipleWindows(false);
                // Cleared on each opening so Infos shows only this session's pages.
                parcours.clear();
                if (agent != null) { s.setUserAgentString(agent); }

                // Lets frames from other domains inside the page keep their own cookies.
                mgr.setAcceptThirdPartyCookies(web, true);

                // Injection du script dès le début du document, si supporté
                if (!script.isEmpty() && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    // The "*" rule injects the script into every origin; where the feature is
                    // missing, only the run in onPageFinished happens.
                    WebViewCompat.addDocumentStartJavaScript(web, script, Collections.singleton("*"));
                }

                web.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                        String scheme = req.getUrl().getScheme();
                        // startsWith("http") accepts both http and https; returning true cancels
                        // the navigation, while a null scheme falls through to normal loading.
                        if (scheme != null && !scheme.startsWith("http")) {
                            noter("lien " + scheme + "://… ignoré");
                            return true; // lien non web : ignoré
                        }
                        return false;
                    }

                    @Override public void onPageStarted(WebView view, String u, android.graphics.Bitmap f) {
                        // Every page start is recorded, redirects included, so the Infos list
                        // shows the whole route taken.
                        noter(u);
                    }

                    @Override
                    public void onPageFinished(WebView view, String u) {
                        // Where document-start injection is supported, the script therefore runs
                        // twice on each page.
                        if (!script.isEmpty()) {
                            // Réexécute le script une fois la page chargée
                            view.evaluateJavascript(script, null);
                        }
                    }
                });

                // Barre d'actions : titre, Infos, Annuler
                LinearLayout racine = new LinearLayout(getContext());
                racine.setOrientation(LinearLayout.VERTICAL);
                racine.setBackgroundColor(0xFFFFFFFF);

                LinearLayout barre = new LinearLayout(getContext());
                barre.setOrientation(LinearLayout.HORIZONTAL);
                barre.setGravity(android.view.Gravity.CENTER_VERTICAL);
                barre.setPadding(32, 24, 16, 16);
                barre.setBackgroundColor(android.graphics.Color.parseColor("#14243D"));

                android.widget.TextView intitule = new android.widget.TextView(getContext());
                intitule.setText(titre);
                intitule.setTextColor(0xFFFFFFFF);
                intitule.setTextSize(16);
                // Zero width with weight 1 lets the title take all the free space and pushes both
                // buttons to the right edge.
                barre.addView(intitule, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                // Like the probe, this diagnostic script defaults to "null", which Infos then
                // shows as the page value.
                String sondageInfos = call.getString("diagnostic", "null");
                android.widget.Button infos = new android.widget.Button(getContext());
                infos.setText("Infos");
                infos.setOnClickListener(v -> {
                    if (web == null) return;
                    web.evaluateJavascript(sondageInfos, res -> {
                        StringBuilder sb = new StringBuilder();
                        // evaluateJavascript returns JSON text; only escaped quotes are turned
                        // back into plain ones, and the outer quotes of a string result stay.
                        sb.append("Page : ").append(res == null ? "?" : res.replace("\\\"", "\"")).append("\n\n");
                        sb.append("Parcours :\n");
                        for (String p : parcours) sb.append("• ").append(p).append("\n");
                        new android.app.AlertDialog.Builder(getActivity())
                            .setTitle("Infos (à envoyer à EcoleApp)")
                            .setMessage(sb.toString())
                            .setPositiveButton("OK", null)
                            .show();
                    });
                });
                barre.addView(infos);

                android.widget.Button annuler = new android.widget.Button(getContext());
                annuler.setText("Annuler");
                // Dismissing triggers the dismiss listener, which rejects the call if it is not
                // yet settled.
                annuler.setOnClickListener(v -> { if (dialog != null) dialog.dismiss(); });
                barre.addView(annuler);

                racine.addView(barre, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // Zero height with weight 1 makes the WebView fill everything below the bar.
                racine.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

                dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_NoActionBar);
                dialog.setContentView(racine);

                // Bord-à-bord : repousser titre et boutons sous la barre d'état (haut)
                // et sous la barre système (bas) — sinon le bouton Annuler est inatteignable
                androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(racine, (v, insets) -> {
                    androidx.core.graphics.Insets ib = insets.getInsets(
                        androidx.core.view.WindowInsetsCompat.Type.systemBars()
                            | androidx.core.view.WindowInsetsCompat.Type.displayCutout());
                    androidx.core.graphics.Insets ime = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.ime());
                    // le clavier (IME) pousse la page
                    v.setPadding(ib.left, ib.top, ib.right, Math.max(ib.bottom, ime.bottom));
                    // Consuming the insets stops child views from applying the same padding a
                    // second time.
                    return androidx.core.view.WindowInsetsCompat.CONSUMED;
                });
                // Annulation (bouton retour ou Annuler) : on nettoie et on rejette l'appel
                dialog.setOnDismissListener(d -> {
                    // This also fires after a successful probe dismisses the dialog, but fini is
                    // already true then, so nothing is rejected.
                    if (!fini) {
                        fini = true;
                        arreter();
                        call.reject("Connexion annulée.");
                    }
                });
                dialog.show();

                web.loadUrl(url);

                // Sondage périodique : premier essai après 1,5 s, puis toutes les secondes
                Runnable sonder = new Runnable() {
                    @Override
                    public void run() {
                        // Stops the chain once the call is settled or the WebView is gone.
                        if (fini || web == null) return;

                        web.evaluateJavascript(sondage, result -> {
                            if (fini) return; // garde anti-double-callback
                            // Résultat non vide : connexion réussie
                            boolean reussi = result != null && !result.isEmpty()
                                && !result.equals("null") && !result.equals("\"\"");
                            if (reussi) {
                                // fini is set before dismiss so the dismiss listener does not
                                // reject the call that is being resolved.
                                fini = true;
                                if (dialog != null) dialog.dismiss();
                                arreter();
                                JSObject ret = new JSObject();
                                // The result is the raw JSON text, so a string value keeps its
                                // quotes.
                                ret.put("resultat", result);
                                call.resolve(ret);
                            } else {
                                // The next attempt is only posted from inside the callback, so
                                // evaluations never overlap and exactly one chain runs.
                                gestionnaire.postDelayed(this, 1000);
                            }
                        });
                    }
                };
                gestionnaire.postDelayed(sonder, 1500);

            } catch (Exception e) {
                // Setting fini first stops a scheduled probe or a later dismiss from settling the
                // call a second time.
                fini = true;
                arreter();
                call.reject("Fenêtre de connexion : " + e.getMessage());
            }
        });
    }

    // Mémorise l'URL atteinte (sans query ni fragment) pour le diagnostic "Infos"
    private void noter(String u) {
        String court = u == null ? "?" : u.split("[?#]")[0];
        parcours.add(court);
        while (parcours.size() > 8) parcours.remove(0);
    }

    // Efface les cookies de l'URL à purger par toutes les voies connues :
    // chemins courants, chemin de l'URL, avec/sans domaine — Android
    // n'expose pas les attributs d'un cookie existant, on les efface tous.
    private void purgerCookies() {
        // Nothing is done when there is no purge URL or it currently has no cookies.
        if (purgeUrl == null) return;
        CookieManager mgr = CookieManager.getInstance();
        String cookies = mgr.getCookie(purgeUrl);
        if (cookies == null) { return; }
        String cheminAuth = android.net.Uri.parse(purgeUrl).getPath();
        String domaine = android.net.Uri.parse(purgeUrl).getHost();
        // A path "/a/b/" gives "/", "/a/b/" and "/a/b" plus the two fixed paths; an empty path or
        // "/" strips to "", which the loop skips.
        String[] chemins = new String[] { "/", cheminAuth != null ? cheminAuth : "/",
            cheminAuth != null ? cheminAuth.replaceAll("/+$", "") : "/", "/pronote", "/pronote/" };
        for (String morceau : cookies.split(";")) {
            // getCookie returns "a=1; b=2", so the name is the text before the first '='.
            String nom = morceau.split("=")[0].trim();
            if (nom.isEmpty()) continue;
            for (int i = 0; i < chemins.length; i++) {
                String ch = chemins[i];
                if (ch.isEmpty()) continue;
                // A stored cookie is only replaced when name, path and domain all match, so each
                // path is tried with both expiry forms.
                String base = nom + "=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; path=" + ch;
                mgr.setCookie(purgeUrl, base);
                if (domaine != null) {
                    // The bare host targets host-only cookies, the leading dot targets cookies set
                    // for the domain.
                    mgr.setCookie(purgeUrl, base + "; domain=" + domaine);
                    mgr.setCookie(purgeUrl, base + "; domain=." + domaine);
                }
            }
        }
        mgr.flush();
    }

    // À la fermeture (même annulée) : purge des cookies, arrêt du sondage, libération de la WebView
    private void arreter() {
        purgerCookies();
        // A null token removes every callback and message on this handler, including the pending
        // probe.
        gestionnaire.removeCallbacksAndMessages(null); // coupe tous les postDelayed
        if (web != null) {
            web.stopLoading();
            web.destroy();
            web = null;
        }
        // The dialog is only forgotten here; dismissing it is left to the caller.
        dialog = null;
    }
}
