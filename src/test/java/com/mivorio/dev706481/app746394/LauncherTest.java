/*
 * Checks that the launcher Activity000 shows one row per entry of Activity000.SCREENS, with each
 * row titled by the string resource named after its screen, and that tapping row 3 starts the
 * Audio264190 screen.
 */
package com.mivorio.dev706481.app746394;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
    @Test
    public void listsTheTenScreensAndOpensTheOneTapped()
    {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView)((android.view.ViewGroup)launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(10, list.getAdapter().getCount());
        for (int i = 0; i < 10; i++) {
            String name = Activity000.SCREENS[i];
            // The resource is looked up by name at run time. A screen without a matching title
            // string gets id 0, and getString then throws, failing the test.
            int title = launcher.getResources().getIdentifier(name + "_activity_title", "string", launcher.getPackageName());
            assertEquals(launcher.getString(title), list.getAdapter().getItem(i));
        }
        // The click goes to position 3 with id 3 and no view, which opens the fourth entry of
        // SCREENS.
        list.performItemClick(null, 3, 3);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.mivorio.dev706481.app746394.Audio264190", started.getComponent().getClassName());
    }
}
