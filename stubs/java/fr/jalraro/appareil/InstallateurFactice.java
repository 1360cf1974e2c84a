/*
 * Stand-in : l'installateur de paquets du système, pour une session d'installation. L'ombre de
 * Robolectric jette les octets écrits et rend son verdict sans statut ; celle-ci garde les octets
 * et, quand le système tranche (conclure), envoie au récepteur que l'appli a donné à commit
 * l'intent de statut que remplit le vrai installateur : EXTRA_STATUS, EXTRA_STATUS_MESSAGE et,
 * quand l'utilisateur doit confirmer, l'écran de confirmation dans EXTRA_INTENT.
 */
package fr.jalraro.appareil;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class InstallateurFactice extends ShadowPackageInstaller.ShadowSession {

    /** Écran de confirmation que l'installateur demande d'ouvrir. */
    public static final String CONFIRMER = "android.content.pm.action.CONFIRM_INSTALL";

    private static InstallateurFactice derniere;
    private final ByteArrayOutputStream octets = new ByteArrayOutputStream();
    private IntentSender recepteur;

    /** La dernière session confiée au système, ou null. */
    public static InstallateurFactice derniere() {
        return derniere;
    }

    public byte[] octets() {
        return octets.toByteArray();
    }

    @Implementation
    @Override
    protected OutputStream openWrite(String nom, long decalage, long taille) {
        return octets;
    }

    @Implementation
    @Override
    protected void commit(IntentSender recepteur) {
        this.recepteur = recepteur;
        derniere = this;
    }

    /** Le verdict du système sur cette session, envoyé à l'appli. */
    public void conclure(int statut, String message) throws IntentSender.SendIntentException {
        Intent resultat = new Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, statut)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        if (statut == PackageInstaller.STATUS_PENDING_USER_ACTION) resultat.putExtra(Intent.EXTRA_INTENT, new Intent(CONFIRMER));
        recepteur.sendIntent(RuntimeEnvironment.getApplication(), 0, resultat, null, null);
    }

    @Resetter
    public static void reset() {
        derniere = null;
    }
}
