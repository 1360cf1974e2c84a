/*
 * Stand-in : le spouleur d'impression du système, absent sous Robolectric. Quand l'appli appelle
 * PrintManager.print, il fait tourner l'adaptateur comme le spouleur : mise en page (A4 si l'appli
 * ne dit rien), puis écriture de toutes les pages dans un fichier ; il garde le document obtenu.
 */
package fr.jalraro.appareil;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(PrintManager.class)
public class ImprimanteFactice {

    private static String nom;
    private static byte[] document;

    /** Nom du dernier travail d'impression, et le document que son adaptateur a écrit (null sinon). */
    public static String nom() {
        return nom;
    }

    public static byte[] document() {
        return document;
    }

    @Implementation
    protected PrintJob print(String nomTravail, PrintDocumentAdapter adaptateur, PrintAttributes attributs) {
        nom = nomTravail;
        document = null;
        PrintAttributes mise = attributs != null ? attributs : new PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
        adaptateur.onStart();
        adaptateur.onLayout(null, mise, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean change) {
                try {
                    File fichier = File.createTempFile("impression", ".pdf");
                    try (ParcelFileDescriptor sortie = ParcelFileDescriptor.open(fichier, ParcelFileDescriptor.MODE_READ_WRITE)) {
                        adaptateur.onWrite(new PageRange[] {PageRange.ALL_PAGES}, sortie, new CancellationSignal(),
                            new PrintDocumentAdapter.WriteResultCallback() {
                                @Override public void onWriteFinished(PageRange[] pages) {
                                    try {
                                        document = Files.readAllBytes(fichier.toPath());
                                    } catch (Exception e) {
                                        throw new IllegalStateException(e);
                                    }
                                }
                            });
                    } finally {
                        fichier.delete();
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }, new Bundle());
        adaptateur.onFinish();
        return null;
    }

    @Resetter
    public static void reset() {
        nom = null;
        document = null;
    }
}
