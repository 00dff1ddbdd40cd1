/*
 * Base class for the parameterized screen tests: each instance holds one screen name. start builds
 * a new Device and opens that screen before every test, and stop destroys the screen and lets the
 * Device settle before closing it. Subclasses reach the screen's rows, resource arrays and context
 * menu through the static helpers, which look everything up by the screen name.
 */
package com.mivorio.dev706481.app746394;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A screen started the way the launcher starts it, with its services run by the Device, and what
 * the screen job tests do with it.
 */
abstract class ScreenTest
{
    static final String APP = "com.mivorio.dev706481.app746394.";

    final String screen;
    Device device;
    /**
     * Replaced when a test reopens the screen, so stop always tears down the current one.
     */
    ActivityController<? extends Activity> controller;
    Activity activity;

    ScreenTest(String screen)
    {
        this.screen = screen;
    }

    /**
     * Makes one single-element array per screen, the shape the parameterized runner passes to the
     * constructor.
     */
    static List<Object[]> parameters(String... screens)
    {
        List<Object[]> parameters = new ArrayList<>();
        for (String screen : screens)
            parameters.add(new Object[] { screen });
        return parameters;
    }

    @Before
    public void start() throws Exception
    {
        device = new Device();
        controller = open(screen);
        activity = controller.get();
    }

    @After
    public void stop()
    {
        // The finally closes the Device even when tearing the screen down throws.
        try {
            controller.pause().stop().destroy();
            device.settle();
        } finally {
            device.close();
        }
    }

    /** Starts a screen as the launcher does and lets its playlist arrive. */
    ActivityController<? extends Activity> open(String name) throws ClassNotFoundException
    {
        // setup takes the activity through create, start, resume and visible. settle then lets the
        // playlist arrive, and layout gives the views their sizes.
        ActivityController<? extends Activity> started = Robolectric.buildActivity(
                Class.forName(APP + name).asSubclass(Activity.class)).setup();
        device.settle();
        Device.layout(started.get());
        return started;
    }

    static RecyclerView list(Activity activity)
    {
        return (RecyclerView)activity.findViewById(R.id.recycler);
    }

    static TextView row(Activity activity, int index)
    {
        RecyclerView list = list(activity);
        // The list binds rows only near its visible part, so the row is scrolled to and laid out
        // first. Otherwise findViewHolderForAdapterPosition would give null.
        list.scrollToPosition(index);
        Device.layout(activity);
        return (TextView)list.findViewHolderForAdapterPosition(index).itemView;
    }

    static String[] array(Context context, String screen, String name)
    {
        return context.getResources().getStringArray(context.getResources()
                .getIdentifier(screen + "_track_" + name, "array", context.getPackageName()));
    }

    /** The index of the first track of the given type code in the screen's list. */
    int indexOfType(String type)
    {
        // Gives -1 when the screen has no track of that type.
        return Arrays.asList(array(activity, screen, "types")).indexOf(type);
    }

    /** Long-presses a row and picks the context menu's item of the given group. */
    static void chooseFromRowMenu(Activity activity, int index, int group)
    {
        // Builds the row's context menu without a real long press, then passes the first item of
        // the group to the activity as if it were chosen. If there is no such item, the method
        // ends in an AssertionError.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no item of group " + group + " in the menu of row " + index);
    }
}
