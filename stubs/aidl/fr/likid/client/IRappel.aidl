// Stand-in : rappel par lequel le service Likid (une autre appli, absente ici) renvoie une réponse
// morceau par morceau. Il ne porte que les méthodes que LikidPlugin implémente.
package fr.likid.client;

import android.os.ParcelFileDescriptor;

interface IRappel {
    void morceau(String id, String texte);
    void audio(String id, in ParcelFileDescriptor paquet);
    void fin(String id, String statsJson);
    void erreur(String id, String code, String message);
}
