/*
 * Turns HTML into a PDF, or sends a local file to the system print dialog. htmlVersPdf loads the
 * HTML into an offscreen WebView and, once the page has loaded, hands the view to
 * PdfDepuisWebView.ecrire, which writes a PDF into the cache directory; the file is read back,
 * deleted and returned as base64. imprimer checks that a local file exists, then opens the print
 * dialog with an adapter that copies that file's bytes unchanged. Both methods run on the UI
 * thread and settle the call from callbacks.
 */
package fr.jalraro.app;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PdfDepuisWebView;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

@CapacitorPlugin(name = "Impression")
public class ImpressionPlugin extends Plugin {

    /**
     * Holding the view here keeps it referenced until ok or erreur clears it; a second call
     * overwrites the reference.
     */
    private WebView vue; // la WebView doit rester vivante pendant la conversion

    // Rend du HTML en PDF via la WebView → base64
    @PluginMethod
    public void htmlVersPdf(PluginCall call) {
        String html = call.getString("html", "");
        getActivity().runOnUiThread(() -> {
            try {
                vue = new WebView(getContext());
                // With JavaScript off, only static HTML and CSS are rendered.
                vue.getSettings().setJavaScriptEnabled(false);
                vue.setWebViewClient(new WebViewClient() {
                    private boolean fait = false;
                    @Override public void onPageFinished(WebView view, String url) {
                        // onPageFinished can fire more than once; fait makes sure only one PDF is
                        // written per call.
                        if (fait) return;
                        fait = true;
                        // The millisecond timestamp keeps the files of separate calls apart.
                        File sortie = new File(getContext().getCacheDir(), "cahier-" + System.currentTimeMillis() + ".pdf");
                        PdfDepuisWebView.ecrire(view, sortie, new PdfDepuisWebView.Fini() {
                            @Override public void ok(File fichier) {
                                try {
                                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                                    try (InputStream fis = new FileInputStream(fichier)) {
                                        byte[] buf = new byte[16384]; int n;
                                        while ((n = fis.read(buf)) > 0) bao.write(buf, 0, n);
                                    }
                                    byte[] octets = bao.toByteArray();
                                    // The whole PDF is held in memory before being deleted and
                                    // encoded.
                                    fichier.delete();
                                    JSObject ret = new JSObject();
                                    // NO_WRAP yields a single base64 line with no line breaks.
                                    ret.put("base64", Base64.encodeToString(octets, Base64.NO_WRAP));
                                    call.resolve(ret);
                                } catch (Exception e) { call.reject("PDF : " + e.getMessage()); }
                                // The reference is dropped whether reading succeeded or failed.
                                vue = null;
                            }
                            @Override public void erreur(String msg) {
                                call.reject("PDF : " + msg);
                                vue = null;
                            }
                        });
                    }
                });
                // baseUrl factice
                vue.loadDataWithBaseURL("https://ecoleapp.example/", html, "text/html", "utf-8", null);
            } catch (Exception e) {
                call.reject("PDF : " + e.getMessage());
            }
        });
    }

    // Ouvre la feuille d'impression (imprimer / PDF / enregistrer) pour un fichier local
    @PluginMethod
    public void imprimer(PluginCall call) {
        String chemin = call.getString("chemin");
        String nom = call.getString("nom", "EcoleApp");
        getActivity().runOnUiThread(() -> {
            try {
                // "file://…" → chemin brut
                File fichier = new File(chemin.replaceFirst("^file://", ""));
                if (!fichier.exists()) { call.reject("Fichier introuvable."); return; }
                PrintManager pm = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
                pm.print(nom, new PrintDocumentAdapter() {
                    @Override public void onLayout(PrintAttributes a, PrintAttributes b, CancellationSignal c,
                            LayoutResultCallback cb, Bundle d) {
                        if (c.isCanceled()) { cb.onLayoutCancelled(); return; }
                        // No page count is given, and true reports the layout as changed.
                        cb.onLayoutFinished(new PrintDocumentInfo.Builder(nom + ".pdf")
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
                    }
                    @Override public void onWrite(PageRange[] r, ParcelFileDescriptor dest, CancellationSignal c,
                            WriteResultCallback cb) {
                        try (InputStream in = new FileInputStream(fichier);
                             OutputStream out = new FileOutputStream(dest.getFileDescriptor())) {
                            byte[] buf = new byte[16384]; int n;
                            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                            // The whole file is always copied, whatever ranges were asked for, so
                            // ALL_PAGES is reported.
                            cb.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                        } catch (Exception e) { cb.onWriteFailed(e.getMessage()); }
                    }
                }, null);
                // Resolves as soon as the print dialog is launched, not when printing ends.
                call.resolve();
            } catch (Exception e) {
                call.reject("Impression : " + e.getMessage());
            }
        });
    }
}
