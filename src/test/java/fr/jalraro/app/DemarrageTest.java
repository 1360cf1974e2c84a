/*
 * Starts the app through Page and checks that it comes up whole: the WebView has loaded the local
 * origin, the served page holds the expected title and the bridge script, and six plugins are
 * registered under their names. The second test gives the device known memory and storage figures
 * through Robolectric shadows, then expects the Likid plugin's "appareil" call to return exactly
 * those figures, together with the maker, model and chip read from Build.
 */
package fr.jalraro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DemarrageTest {

    @Test
    public void lAppliChargeLaPageEtSesSixPlugins() throws Exception {
        Page page = new Page();
        assertEquals("https://localhost", page.vue.getLastLoadedUrl());
        String servie = page.vue.demander("https://localhost/");
        assertNotNull("la page n'est pas servie", servie);
        assertTrue(servie, servie.contains("<title>JalraRo</title>") && servie.contains("var nativeBridge"));
        for (String nom : new String[] {"FenetrePronote", "Impression", "Verification", "MiseAJour", "Retour", "Likid"})
            assertNotNull(nom, page.activite.getBridge().getPlugin(nom));
    }

    @Test
    public void likidAppareilRepondALaPage() throws Exception {
        Page page = new Page();
        ActivityManager.MemoryInfo memoire = new ActivityManager.MemoryInfo();
        // 6L << 30 is 6 × 2^30 bytes, 6 GiB, stored as a long so it cannot overflow an int.
        memoire.totalMem = 6L << 30;
        shadowOf(page.activite.getSystemService(ActivityManager.class)).setMemoryInfo(memoire);
        // The data directory gets 1000 blocks, 400 free and 300 available. The reply must report
        // the 300 available blocks times 4096 bytes, which is 1,228,800, and not the 400 free
        // ones.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 300);
        JSONObject r = page.appeler("Likid", "appareil", "{}");
        assertTrue(r.toString(), r.getBoolean("success"));
        JSONObject d = r.getJSONObject("data");
        assertEquals(6L << 30, d.getLong("memoire"));
        assertEquals(300L * 4096, d.getLong("libre"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, d.getString("modele"));
        assertEquals(Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL, d.getString("puce"));
    }
}
