/*
 * Stand-in : l'appareil qui lance l'appli. Sous Robolectric, il démarre MainActivity comme le
 * lanceur du téléphone (créée, démarrée, reprise, affichée) et dit la page que le pont charge et
 * les plugins qu'il a trouvés. Commande : voir le README.
 */
package fr.jalraro.appareil;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import fr.jalraro.app.MainActivity;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        System.out.println("Page chargée : " + shadowOf(pont.getWebView()).getLastLoadedUrl());
        System.out.println("Plugins : " + new TreeSet<>(((Map<?, ?>) plugins.get(pont)).keySet()));
    }
}
