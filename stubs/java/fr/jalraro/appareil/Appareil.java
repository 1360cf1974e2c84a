/*
 * Stand-in : l'appareil qui lance l'appli. Sous Robolectric, il démarre MainActivity comme le
 * lanceur du téléphone (créée, démarrée, reprise, affichée) et dit la page que le pont charge, le
 * titre de ce que son serveur local sert pour elle, et les plugins qu'il a trouvés. Commande : voir le README.
 */
package fr.jalraro.appareil;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import fr.jalraro.app.MainActivity;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class Appareil {

    /** Démarre l'appli comme le lanceur : l'activité principale affichée. */
    public static MainActivity demarrer() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void lancer() throws Exception {
        Bridge pont = demarrer().getBridge();
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        String adresse = shadowOf(pont.getWebView()).getLastLoadedUrl();
        String page = ((WebViewFactice) Shadow.extract(pont.getWebView())).demander(adresse + "/");
        Matcher titre = Pattern.compile("(?s)<title>(.*?)</title>").matcher(page == null ? "" : page);
        System.out.println("Page chargée : " + adresse + " ; titre : " + (titre.find() ? titre.group(1) : "(aucune page servie)"));
        System.out.println("Plugins : " + new TreeSet<>(((Map<?, ?>) plugins.get(pont)).keySet()));
    }
}
