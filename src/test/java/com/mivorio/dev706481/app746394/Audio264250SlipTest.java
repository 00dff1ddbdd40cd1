/*
 * Starts playback on Audio264250 and leaves it. It then plays and pauses on Audio264163, so the
 * shared player is left paused on that screen's list. On return it advances the clock three times
 * by the timer interval and checks each time that the current-time view is still visible.
 */
package com.mivorio.dev706481.app746394;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The slips mended in Audio264250. */
@RunWith(RobolectricTestRunner.class)
public class Audio264250SlipTest extends ScreenTest
{
    public Audio264250SlipTest()
    {
        super("Audio264250");
    }

    /** Back on the screen while the player holds another screen's list paused: its time stays still. */
    @Test
    public void theTimeDoesNotBlinkForAnotherScreensPause() throws Exception
    {
        activity.findViewById(R.id.play).performClick();
        device.settle();
        // Pausing and stopping leaves this activity alive behind the other screen.
        controller.pause().stop();
        ActivityController<? extends Activity> other = open("Audio264163");
        other.get().findViewById(R.id.play).performClick();
        device.settle();
        other.get().findViewById(R.id.pause).performClick();
        device.settle();
        // The other screen is destroyed, so only this one is running when it restarts.
        other.pause().stop().destroy();
        controller.restart().resume();
        device.settle();
        // The player is paused, but on the other screen's list.
        assertTrue(device.player.isPaused());

        View time = activity.findViewById(R.id.time_current);
        for (int i = 0; i < 3; i++) {
            // Each step lets one tick of a RepeatingTimer pass. If the view were hidden on any
            // tick, the assertion after that step would catch it.
            device.pass(RepeatingTimer.INTERVAL_MILLIS);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }
}
