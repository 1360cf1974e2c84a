// Stand-in : interface binder du service Likid, une autre appli (fr.likid.android) qu'on ne peut
// pas avoir ici. Elle ne porte que les méthodes que LikidPlugin appelle, sous la forme où il les
// appelle ; les chaînes sont du JSON.
package fr.likid.client;

import android.os.ParcelFileDescriptor;
import fr.likid.client.IRappel;

interface ILikid {
    String acces();
    String etat();
    void demander(String role, String niveau);
    void prechauffer();
    String modeles();
    // Rend l'identifiant de la demande ; la réponse arrive ensuite par le rappel.
    String lancer(String requete, in ParcelFileDescriptor[] descripteurs, IRappel rappel);
    void annuler(String id);
}
