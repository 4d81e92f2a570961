/*
 * Tests SplashScreen, which starts MainActivity from its own thread after splashDelay, or earlier
 * on a touch. Because that start comes from another thread, awaitNextActivity polls the activity's
 * shadow instead of running a looper. Start reuses that helper.
 */
package com.selvilia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    // Waits for the splash's own thread to start the next activity, touching the splash meanwhile if asked.
    static Intent awaitNextActivity(SplashScreen splash, boolean touch, long timeoutMillis) throws InterruptedException {
        // The loop stops at this deadline and returns null, so a caller's next.getComponent() then
        // fails the test.
        long end = System.currentTimeMillis() + timeoutMillis;
        Intent next;
        // getNextStartedActivity takes the intent off Robolectric's list, so a later call would
        // not see it again.
        while ((next = shadowOf(splash).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            if (touch) {
                // Sends a fresh ACTION_DOWN on every 20 ms pass until the start shows up.
                splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            }
            Thread.sleep(20);
        }
        return next;
    }

    @Test
    public void launchShowsTheSplashThenOpensMainActivity() throws InterruptedException {
        // Confirms that the manifest's application class is MyApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertTrue(shadowOf(splash).getContentView() instanceof ImageView);
        Intent next = awaitNextActivity(splash, false, 10_000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void touchSkipsTheWait() throws InterruptedException {
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class);
        // Set before setup so that onCreate sees a 60-second delay; the 10-second wait can then
        // pass only if the touch cuts the delay short.
        controller.get().splashDelay = 60_000;
        SplashScreen splash = controller.setup().get();
        Intent next = awaitNextActivity(splash, true, 10_000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
