/*
 * Stand-in : le magasin de cookies du fournisseur WebView (Chromium). Celui de Robolectric ne lit ni
 * Max-Age, ni path, ni domain ; celui-ci les suit comme un navigateur (RFC 6265) : un cookie est
 * rangé sous son nom, son domaine (l'hôte seul, ou un domaine et ses sous-domaines) et son chemin,
 * et un autre de même clé le remplace ; un Max-Age (ou Expires) échu l'efface ; getCookie rend ceux
 * qui s'appliquent à une adresse. L'heure est celle de l'appareil Robolectric.
 */
package fr.jalraro.appareil;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSystem;

@Implements(CookieManager.class)
public class CookiesFactice {

    private static Magasin magasin;

    @Implementation
    protected static CookieManager getInstance() {
        if (magasin == null) magasin = new Magasin();
        return magasin;
    }

    @Resetter
    public static void reset() {
        magasin = null;
    }

    private static final class Cookie {
        String nom, valeur, domaine, chemin;
        boolean hoteSeul = true;
        long fin = Long.MAX_VALUE; // de session

        boolean memeCle(Cookie autre) {
            return nom.equals(autre.nom) && domaine.equals(autre.domaine) && hoteSeul == autre.hoteSeul && chemin.equals(autre.chemin);
        }

        boolean pour(String hote, String chemin) {
            return (hote.equals(domaine) || !hoteSeul && hote.endsWith("." + domaine))
                && (chemin.equals(this.chemin) || chemin.startsWith(this.chemin)
                    && (this.chemin.endsWith("/") || chemin.charAt(this.chemin.length()) == '/'));
        }
    }

    static final class Magasin extends RoboCookieManager {
        private final List<Cookie> cookies = new ArrayList<>();

        @Override public synchronized void setCookie(String url, String texte) {
            Uri adresse = Uri.parse(url);
            String[] morceaux = texte.split(";");
            int egal = morceaux[0].indexOf('=');
            if (adresse.getHost() == null || egal < 0) return;
            Cookie c = new Cookie();
            c.nom = morceaux[0].substring(0, egal).trim();
            c.valeur = morceaux[0].substring(egal + 1).trim();
            c.domaine = adresse.getHost().toLowerCase(Locale.ROOT);
            String chemin = adresse.getPath() == null ? "" : adresse.getPath();
            c.chemin = chemin.lastIndexOf('/') > 0 ? chemin.substring(0, chemin.lastIndexOf('/')) : "/";
            Long age = null;
            for (int i = 1; i < morceaux.length; i++) {
                String[] attribut = morceaux[i].split("=", 2);
                String nom = attribut[0].trim().toLowerCase(Locale.ROOT), valeur = attribut.length > 1 ? attribut[1].trim() : "";
                if (nom.equals("domain") && !valeur.isEmpty()) {
                    String domaine = valeur.replaceFirst("^\\.", "").toLowerCase(Locale.ROOT);
                    if (!c.domaine.equals(domaine) && !c.domaine.endsWith("." + domaine)) return;
                    c.domaine = domaine;
                    c.hoteSeul = false;
                } else if (nom.equals("path") && valeur.startsWith("/")) {
                    c.chemin = valeur;
                } else if (nom.equals("max-age")) {
                    // Unlike a browser following RFC 6265, which ignores a non-numeric Max-Age,
                    // this stub hands the value to Long.parseLong, so setCookie throws.
                    age = Long.parseLong(valeur);
                } else if (nom.equals("expires")) {
                    try {
                        c.fin = ZonedDateTime.parse(valeur, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
                    } catch (RuntimeException illisible) {
                        // Date illisible : cookie de session.
                    }
                }
            }
            // Max-Age l'emporte sur Expires.
            if (age != null) c.fin = age <= 0 ? Long.MIN_VALUE : ShadowSystem.currentTimeMillis() + age * 1000;
            cookies.removeIf(c::memeCle);
            if (c.fin > ShadowSystem.currentTimeMillis()) cookies.add(c);
        }

        @Override public synchronized String getCookie(String url) {
            Uri adresse = Uri.parse(url);
            String chemin = adresse.getPath() == null || adresse.getPath().isEmpty() ? "/" : adresse.getPath();
            long maintenant = ShadowSystem.currentTimeMillis();
            cookies.removeIf(c -> c.fin <= maintenant);
            // Matching ignores Secure and keeps insertion order, whereas Chromium withholds Secure
            // cookies from http addresses and lists longer paths first.
            String texte = cookies.stream().filter(c -> adresse.getHost() != null && c.pour(adresse.getHost().toLowerCase(Locale.ROOT), chemin))
                .map(c -> c.nom + "=" + c.valeur).collect(Collectors.joining("; "));
            return texte.isEmpty() ? null : texte;
        }
    }
}
