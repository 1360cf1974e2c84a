/*
 * Stand-in : le fournisseur WebView (le moteur Chromium d'un appareil), que Robolectric n'a pas.
 * Ombre de WebView, bâtie sur celle de Robolectric : elle annonce un paquet WebView installé, que
 * le pont de Capacitor lit avant de charger la page, et garde dans l'ordre chaque script que
 * l'appli fait évaluer, comme la page les recevrait (l'ombre de Robolectric ne garde que le dernier).
 * En guise de moteur de rendu : du HTML chargé par loadDataWithBaseURL finit de se charger
 * (onPageFinished du client), et son adaptateur d'impression écrit un PDF simple, une page qui
 * porte le texte de ce HTML. Comme un vrai WebView, la vue prend la taille que son parent lui donne,
 * et demande chaque adresse à charger au client de la vue (shouldInterceptRequest).
 */
package fr.jalraro.appareil;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class WebViewFactice extends ShadowWebView {

    @RealObject private WebView vraie;
    private final List<String> scripts = new ArrayList<>();
    private String html = "";

    /** Les scripts évalués jusqu'ici, du premier au dernier. */
    public List<String> scripts() {
        return scripts;
    }

    /** La requête que Chromium fait pour ouvrir cette adresse dans la vue. */
    public static WebResourceRequest requete(String adresse) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(adresse); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Ce que le client de la vue sert pour cette adresse, demandée comme Chromium la demande ; null s'il ne sert rien. */
    public String demander(String adresse) throws IOException {
        WebResourceResponse reponse = getWebViewClient().shouldInterceptRequest(vraie, requete(adresse));
        if (reponse == null || reponse.getData() == null) return null;
        return new String(reponse.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> rappel) {
        super.evaluateJavascript(script, rappel);
        scripts.add(script);
    }

    @Implementation
    protected void onMeasure(int largeur, int hauteur) {
        reflector(Vue.class, vraie).setMeasuredDimension(View.getDefaultSize(0, largeur), View.getDefaultSize(0, hauteur));
    }

    @Implementation
    protected boolean setFrame(int gauche, int haut, int droite, int bas) {
        return reflector(Vue.class, vraie).setFrame(gauche, haut, droite, bas);
    }

    /** Ce que Chromium demande à View pour prendre sa taille et sa place. */
    @ForType(View.class)
    interface Vue {
        void setMeasuredDimension(int largeur, int hauteur);

        @Direct
        boolean setFrame(int gauche, int haut, int droite, int bas);
    }

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo paquet = new PackageInfo();
        paquet.packageName = "com.android.webview";
        paquet.versionName = "130.0.6723.102";
        return paquet;
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String base, String donnees, String type, String codage, String historique) {
        super.loadDataWithBaseURL(base, donnees, type, codage, historique);
        html = donnees == null ? "" : donnees;
        // Comme dans un WebView, la page finit de se charger plus tard, sur le fil principal.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getWebViewClient() != null) getWebViewClient().onPageFinished(vraie, base);
        });
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String nom) {
        String texte = html.replaceAll("(?s)<(script|style)\\b.*?</\\1>|<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        return new PrintDocumentAdapter() {
            private PrintAttributes attributs;

            @Override public void onLayout(PrintAttributes anciens, PrintAttributes nouveaux, CancellationSignal signal,
                    LayoutResultCallback rappel, Bundle extras) {
                attributs = nouveaux;
                rappel.onLayoutFinished(new PrintDocumentInfo.Builder(nom).setPageCount(1)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }

            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor sortie, CancellationSignal signal,
                    WriteResultCallback rappel) {
                try {
                    new FileOutputStream(sortie.getFileDescriptor()).write(pdf(texte, attributs.getMediaSize()));
                    rappel.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
                } catch (Exception e) {
                    rappel.onWriteFailed(e.getMessage());
                }
            }
        };
    }

    /** Un PDF d'une page au format donné : le texte en Helvetica, par lignes de 90 caractères. */
    static byte[] pdf(String texte, PrintAttributes.MediaSize format) {
        int largeur = format.getWidthMils() * 72 / 1000, hauteur = format.getHeightMils() * 72 / 1000;
        StringBuilder contenu = new StringBuilder("BT /F1 11 Tf 14 TL 40 " + (hauteur - 50) + " Td");
        for (int i = 0; i < texte.length(); i += 90) {
            String ligne = texte.substring(i, Math.min(texte.length(), i + 90));
            contenu.append(" (").append(ligne.replaceAll("([\\\\()])", "\\\\$1")).append(") '");
        }
        contenu.append(" ET");
        String[] objets = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + largeur + " " + hauteur + "]"
                + " /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length " + contenu.length() + " >>\nstream\n" + contenu + "\nendstream",
        };
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        ecrire(pdf, "%PDF-1.4\n");
        for (int i = 0; i < objets.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.size()));
            ecrire(pdf, (i + 1) + " 0 obj\n" + objets[i] + "\nendobj\n");
        }
        int debutXref = pdf.size();
        ecrire(pdf, xref + "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" + debutXref + "\n%%EOF\n");
        return pdf.toByteArray();
    }

    private static void ecrire(ByteArrayOutputStream pdf, String texte) {
        pdf.writeBytes(texte.getBytes(StandardCharsets.ISO_8859_1));
    }
}
