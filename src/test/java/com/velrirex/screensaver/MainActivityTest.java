/*
 * Checks the launch path under Robolectric. The activity is created from the package's launch
 * intent, and the service intent it queues is captured. That intent is then handed to a service
 * controller by hand, and the resulting window is checked with the helpers from MainServiceTest.
 */
package com.velrirex.screensaver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.velrirex.screensaver.service.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher does, then the service start that the activity sends. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsTheBlackOverlay() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(MainActivity.class, launch).create();

        // Robolectric records started services instead of running them, so the test builds and
        // starts the service itself from the captured intent.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), sent.getComponent().getClassName());
        Robolectric.buildService(MainService.class, sent).create().startCommand(0, 1);
        // Runs anything queued on the main looper before the windows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, MainServiceTest.overlays(app).size());
        MainServiceTest.assertBlackWithIcon(MainServiceTest.bitmap(MainServiceTest.overlays(app).get(0)));
    }
}
