/*
 * Shows Audio264190's track-info progress dialog, id 3, while no track is pending, and expects the
 * screen to remove it.
 */
package com.mivorio.dev706481.app746394;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A slip mended in Audio264190. */
@RunWith(RobolectricTestRunner.class)
public class Audio264190SlipTest extends ScreenTest
{
    public Audio264190SlipTest()
    {
        super("Audio264190");
    }

    /** Dialog 3 shown again with no track pending (as after a recreation) goes away, with no crash. */
    @Test
    public void trackInfoProgressWithNoPendingTrackIsRemoved()
    {
        // The dialog is shown directly, with no track chosen from a menu, so nothing is pending.
        activity.showDialog(3);
        device.settle();
        // A null dialog by id means the screen removed the dialog during settle.
        assertNull(shadowOf(activity).getDialogById(3));
    }
}
