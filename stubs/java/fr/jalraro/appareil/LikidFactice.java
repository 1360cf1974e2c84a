/*
 * Stand-in : l'appli Likid (paquet fr.likid.android), qui fait tourner des modèles de langue sur
 * l'appareil et qu'on ne peut pas avoir ici. Un ILikid.Stub écrit d'après les seuls appels de
 * LikidPlugin, qui fait un travail simple mais réel sur ce qu'on lui donne : il tient un catalogue
 * de modèles (rôle/niveau), note ceux qu'on lui demande, les « prépare », et répond à une demande
 * de chat par un texte fait du dernier message de l'utilisateur et de la taille de chaque image,
 * envoyé morceau par morceau sur son propre fil. Il ne porte pas le certificat de l'appli Likid.
 * installer() le met dans l'appareil Robolectric : paquet installé, liaison servie par ce binder.
 */
package fr.jalraro.appareil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import fr.likid.client.ILikid;
import fr.likid.client.IRappel;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LikidFactice extends ILikid.Stub {

    public static final String PAQUET = "fr.likid.android";

    /** Installe l'appli Likid factice, qui tient ces modèles ("TEXTE/LEGER"…), et rend son service. */
    public static LikidFactice installer(Application appli, String... modeles) {
        PackageInfo paquet = new PackageInfo();
        paquet.packageName = PAQUET;
        shadowOf(appli.getPackageManager()).installPackage(paquet);
        LikidFactice service = new LikidFactice(Arrays.asList(modeles));
        shadowOf(appli).setComponentNameAndServiceForBindServiceForIntent(
            new Intent("fr.likid.android.SERVICE").setPackage(PAQUET),
            new ComponentName(PAQUET, PAQUET + ".ServiceLikid"), service);
        return service;
    }

    private final List<String> catalogue;
    /** Rôle demandé → niveau, et les rôles préparés. */
    private final Map<String, String> demandes = new LinkedHashMap<>();
    private final Set<String> prets = ConcurrentHashMap.newKeySet();
    private final Set<String> annulees = ConcurrentHashMap.newKeySet();
    private final AtomicInteger compteur = new AtomicInteger();

    LikidFactice(List<String> catalogue) {
        this.catalogue = catalogue;
    }

    @Override public String acces() {
        return "{\"statut\":\"AUTORISE\",\"compte\":true}";
    }

    @Override public synchronized void demander(String role, String niveau) {
        if (catalogue.stream().noneMatch(m -> m.startsWith(role + "/")))
            throw new IllegalArgumentException("LIKID:ROLE_INCONNU:" + role);
        if (!catalogue.contains(role + "/" + niveau))
            throw new IllegalArgumentException("LIKID:MODELE_ABSENT:" + role + "/" + niveau);
        demandes.put(role, niveau);
        prets.remove(role);
    }

    @Override public synchronized void prechauffer() {
        prets.addAll(demandes.keySet());
    }

    @Override public synchronized String etat() {
        JSONObject etat = new JSONObject();
        try {
            for (Map.Entry<String, String> d : demandes.entrySet())
                etat.put(d.getKey(), new JSONObject().put("niveau", d.getValue()).put("pret", prets.contains(d.getKey())));
        } catch (Exception e) {
            throw new IllegalStateException("LIKID:ETAT:" + e.getMessage());
        }
        return etat.toString();
    }

    @Override public String modeles() {
        JSONArray modeles = new JSONArray();
        for (String m : catalogue) {
            String[] rn = m.split("/");
            try {
                modeles.put(new JSONObject().put("role", rn[0]).put("niveau", rn[1]));
            } catch (Exception e) {
                throw new IllegalStateException("LIKID:CATALOGUE:" + m);
            }
        }
        return modeles.toString();
    }

    @Override public String lancer(String requete, ParcelFileDescriptor[] descripteurs, IRappel rappel) {
        String id = "likid-" + compteur.incrementAndGet();
        // Par le binder, le service reçoit ses propres copies des descripteurs.
        ParcelFileDescriptor[] copies = new ParcelFileDescriptor[descripteurs.length];
        try {
            for (int i = 0; i < copies.length; i++) copies[i] = descripteurs[i].dup();
        } catch (Exception e) {
            throw new IllegalStateException("LIKID:DESCRIPTEUR:" + e.getMessage());
        }
        new Thread(() -> repondre(id, requete, copies, rappel), id).start();
        return id;
    }

    @Override public void annuler(String id) {
        annulees.add(id);
    }

    private void repondre(String id, String requete, ParcelFileDescriptor[] descripteurs, IRappel rappel) {
        long debut = System.currentTimeMillis();
        try {
            JSONObject demande;
            StringBuilder reponse = new StringBuilder();
            try {
                demande = new JSONObject(requete);
                JSONArray messages = demande.getJSONArray("messages");
                for (int i = messages.length() - 1; i >= 0 && reponse.length() == 0; i--) {
                    JSONObject m = messages.getJSONObject(i);
                    if ("user".equals(m.optString("role"))) reponse.append("Vous dites : ").append(m.getString("texte"));
                }
                for (int i = 0; i < descripteurs.length; i++) {
                    long taille = 0;
                    try (FileInputStream flux = new FileInputStream(descripteurs[i].getFileDescriptor())) {
                        byte[] tampon = new byte[8192];
                        for (int n; (n = flux.read(tampon)) > 0; ) taille += n;
                    }
                    reponse.append(" ; image ").append(i + 1).append(" : ").append(taille).append(" octets");
                }
            } catch (Exception e) {
                rappel.erreur(id, "REQUETE_ILLISIBLE", "Demande illisible : " + e.getMessage());
                return;
            }
            // Un morceau par mot, comme un modèle qui génère au fil de l'eau.
            for (String morceau : reponse.toString().split("(?<= )")) {
                if (annulees.remove(id)) {
                    rappel.erreur(id, "ANNULE", "Demande annulée.");
                    return;
                }
                rappel.morceau(id, morceau);
                Thread.sleep(20);
            }
            rappel.fin(id, new JSONObject().put("origine", demande.optString("execution", "LOCAL"))
                .put("totalMs", System.currentTimeMillis() - debut)
                .put("niveau", demande.optString("niveau")).toString());
        } catch (RemoteException | InterruptedException | org.json.JSONException e) {
            // Le client est parti : rien à lui dire.
        } finally {
            for (ParcelFileDescriptor d : descripteurs) try { d.close(); } catch (Exception ignore) {}
        }
    }
}
