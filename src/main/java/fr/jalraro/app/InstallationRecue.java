/*
 * Relays the package installer's result broadcast to MiseAJourPlugin.instance when it is set; with
 * no instance, only the pending-user-action status is handled, by launching the confirmation
 * screen directly.
 */
package fr.jalraro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Reçu par le système quand l'installation d'une mise à jour est finie
// (ou demande la confirmation utilisateur). On relaie au plugin de mise à jour.
public class InstallationRecue extends BroadcastReceiver {
    @Override
    public void onReceive(Context contexte, Intent intentSysteme) {
        MiseAJourPlugin p = MiseAJourPlugin.instance;
        if (p != null) {
            p.retour(contexte, intentSysteme);
        } else {
            // -1 is the default when the extra is missing, so such broadcasts are ignored.
            int statut = intentSysteme.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, -1);
            if (statut == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // Pas de plugin actif : on relance la confirmation tout seul
                Intent confirmation = intentSysteme.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirmation != null) {
                    // A receiver's context is not an activity, so the new-task flag is required to
                    // start one.
                    confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    contexte.startActivity(confirmation);
                }
            }
        }
    }
}
