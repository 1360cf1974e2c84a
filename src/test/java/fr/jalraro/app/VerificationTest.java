/*
 * Checks the Verification plugin against a test WorkManager. programmer enqueues the unique
 * periodic work jalraro-verification, and arreter cancels it. A run started through the TestDriver
 * sends the page a verifier event and stays RUNNING until the page calls fini. Each test gets its
 * own Page and test WorkManager from the constructor.
 */
package fr.jalraro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerificationTest {

    private final Page page = new Page();
    private final WorkManager travaux;

    public VerificationTest() {
        // La part de l'appareil : androidx.startup n'initialise pas WorkManager sous Robolectric.
        WorkManagerTestInitHelper.initializeTestWorkManager(page.activite);
        travaux = WorkManager.getInstance(page.activite);
    }

    private List<WorkInfo> travail() throws Exception {
        // The tests read the first entry for the unique name.
        return travaux.getWorkInfosForUniqueWork("jalraro-verification").get();
    }

    /** WorkManager lance une exécution, les contraintes et le délai tenus. */
    private WorkInfo.State lancer() throws Exception {
        TestDriver pilote = WorkManagerTestInitHelper.getTestDriver(page.activite);
        // The TestDriver runs periodic work only once its constraints and initial delay are both
        // marked met; the looper pass then lets the worker start.
        pilote.setAllConstraintsMet(travail().get(0).getId());
        pilote.setInitialDelayMet(travail().get(0).getId());
        Page.tourner();
        return travail().get(0).getState();
    }

    @Test
    public void programmerPuisArreter() throws Exception {
        page.appeler("Verification", "programmer", "{\"minutes\":5}");
        WorkInfo info = travail().get(0);
        assertEquals(1, travail().size());
        // Five minutes are requested, but the interval is 15 minutes, the shortest period
        // WorkManager allows for periodic work.
        assertEquals(TimeUnit.MINUTES.toMillis(15), info.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.CONNECTED, info.getConstraints().getRequiredNetworkType());
        page.appeler("Verification", "arreter", "{}");
        assertEquals(WorkInfo.State.CANCELLED, travail().get(0).getState());
        page.appeler("Verification", "programmer", "{}");
        // Without minutes the interval defaults to 60, and programming again after arreter works.
        assertEquals(TimeUnit.MINUTES.toMillis(60), travail().get(0).getPeriodicityInfo().getRepeatIntervalMillis());
    }

    @Test
    public void uneExecutionDemandeALaPageEtFinitQuandElleARepondu() throws Exception {
        String verifier = page.ecouter("Verification", "verifier");
        page.appeler("Verification", "programmer", "{}");
        // RUNNING means the worker is waiting for the page to answer.
        assertEquals(WorkInfo.State.RUNNING, lancer());
        page.attendre(verifier, 1);
        page.appeler("Verification", "fini", "{}");
        // After fini the run ends, and the periodic work returns to ENQUEUED for its next period.
        assertEquals(WorkInfo.State.ENQUEUED, travail().get(0).getState());
    }

    @Test
    public void sansPluginChargeLExecutionFinitAussitot() throws Exception {
        String verifier = page.ecouter("Verification", "verifier");
        page.appeler("Verification", "programmer", "{}");
        // With no loaded plugin instance the run ends at once and no verifier event is sent.
        VerificationPlugin.instance = null;
        assertEquals(WorkInfo.State.ENQUEUED, lancer());
        assertTrue(page.recus(verifier).isEmpty());
    }

    @Test
    public void batterieEtSonReglage() throws Exception {
        PowerManager energie = page.activite.getSystemService(PowerManager.class);
        for (boolean libre : new boolean[] {false, true}) {
            // The answer follows the package's battery-optimization exemption, false and then
            // true.
            shadowOf(energie).setIgnoringBatteryOptimizations("fr.jalraro.app", libre);
            assertEquals(libre, page.appeler("Verification", "batterie", "{}").getJSONObject("data").getBoolean("libre"));
        }
        page.appeler("Verification", "reglerBatterie", "{}");
        Intent ouvert = shadowOf(page.activite.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ouvert.getAction());
        assertEquals("package:fr.jalraro.app", ouvert.getDataString());
    }
}
