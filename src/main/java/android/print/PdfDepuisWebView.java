/*
 * Writes what a WebView shows into a PDF file without the print dialog: it takes the view's print
 * adapter, lays it out for an A4 page, then has it write all pages into the file. The result
 * arrives through Fini, with the file once written, or with the reason when layout or writing
 * fails. It lives in android.print because the constructors of LayoutResultCallback and
 * WriteResultCallback are not visible outside this package.
 */
package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;

import java.io.File;

public final class PdfDepuisWebView {

    /** Issue de l'écriture : le fichier écrit, ou la raison de l'échec. */
    public interface Fini {
        void ok(File fichier);
        void erreur(String message);
    }

    private PdfDepuisWebView() {}

    // Met en page pour l'A4 puis écrit toutes les pages dans fichier.
    public static void ecrire(WebView vue, File fichier, Fini fini) {
        PrintAttributes attributs = new PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build();
        PrintDocumentAdapter adaptateur = vue.createPrintDocumentAdapter(fichier.getName());
        adaptateur.onStart();
        adaptateur.onLayout(null, attributs, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean change) {
                ParcelFileDescriptor sortie;
                try {
                    sortie = ParcelFileDescriptor.open(fichier, ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
                } catch (Exception e) {
                    terminer(adaptateur, null, fini, null, "fichier : " + e.getMessage());
                    return;
                }
                adaptateur.onWrite(new PageRange[]{PageRange.ALL_PAGES}, sortie, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override public void onWriteFinished(PageRange[] pages) {
                            terminer(adaptateur, sortie, fini, fichier, null);
                        }
                        @Override public void onWriteFailed(CharSequence erreur) {
                            terminer(adaptateur, sortie, fini, null, "écriture : " + erreur);
                        }
                        @Override public void onWriteCancelled() {
                            terminer(adaptateur, sortie, fini, null, "écriture annulée");
                        }
                    });
            }
            @Override public void onLayoutFailed(CharSequence erreur) {
                terminer(adaptateur, null, fini, null, "mise en page : " + erreur);
            }
            @Override public void onLayoutCancelled() {
                terminer(adaptateur, null, fini, null, "mise en page annulée");
            }
        }, null);
    }

    // Ferme le descripteur, libère l'adaptateur, puis rend le fichier ou l'erreur.
    private static void terminer(PrintDocumentAdapter adaptateur, ParcelFileDescriptor sortie, Fini fini,
            File fichier, String erreur) {
        try {
            if (sortie != null) sortie.close();
        } catch (Exception e) {
            if (erreur == null) erreur = "fichier : " + e.getMessage();
        }
        adaptateur.onFinish();
        if (erreur == null) fini.ok(fichier);
        else fini.erreur(erreur);
    }
}
