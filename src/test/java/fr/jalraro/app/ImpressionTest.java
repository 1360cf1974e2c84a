package fr.jalraro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import fr.jalraro.appareil.ImprimanteFactice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImpressionTest {

    private final Page page = new Page();

    @Test
    public void htmlVersPdfRendLePdfDeLaPageSansLaisserDeFichier() throws Exception {
        JSONObject r = page.appeler("Impression", "htmlVersPdf",
            "{\"html\":\"<h1>Cahier de textes</h1><p>Rendre l'exercice (page 12)</p>\"}");
        // ISO-8859-1 maps each byte to one char, so the binary PDF survives as a string that can
        // be searched.
        String pdf = new String(Base64.decode(r.getJSONObject("data").getString("base64"), Base64.DEFAULT),
            StandardCharsets.ISO_8859_1);
        // The heading and the paragraph come out as one text string joined by a space, with the
        // parentheses escaped by backslashes as PDF string literals require.
        assertTrue(pdf, pdf.startsWith("%PDF-") && pdf.contains("(Cahier de textes Rendre l'exercice \\(page 12\\))"));
        assertEquals(0, page.activite.getCacheDir().list((dossier, nom) -> nom.endsWith(".pdf")).length);
    }

    @Test
    public void imprimerConfieAuSpouleurLesOctetsDuFichier() throws Exception {
        File fichier = new File(page.activite.getFilesDir(), "bulletin.pdf");
        byte[] octets = "%PDF-1.4 bulletin".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(fichier.toPath(), octets);
        // Both forms of the path must lead to the same job name and the same bytes.
        for (String chemin : new String[] {fichier.getPath(), "file://" + fichier.getPath()}) {
            JSONObject r = page.appeler("Impression", "imprimer", new JSONObject().put("chemin", chemin).put("nom", "Bulletin").toString());
            assertTrue(r.getBoolean("success"));
            assertEquals("Bulletin", ImprimanteFactice.nom());
            assertArrayEquals(octets, ImprimanteFactice.document());
        }
        JSONObject r = page.appeler("Impression", "imprimer", "{\"chemin\":\"/nulle/part.pdf\"}");
        assertEquals("Fichier introuvable.", r.getJSONObject("error").getString("message"));
    }
}
