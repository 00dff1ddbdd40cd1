/*
 * Opens one activity, lets it settle and lays it out, then prints the window's visible texts and
 * renders the decor view into a PNG. The Device stays open around the whole run through
 * try-with-resources.
 */
package com.mivorio.dev706481.app746394;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (the host): starts the launcher, or the screen named by
 * -Dscreen=Audio2641xx, prints the texts on screen and writes target/<name>.png. The Device runs
 * the app's services and the stand-in stream and file host meanwhile.
 * Run: mvn -q test -Dtest=StartExample [-Dscreen=Audio264163]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample
{
    @Test
    public void start() throws Exception
    {
        try (Device device = new Device()) {
            // An unset screen property gives an empty name, which opens Activity000 instead.
            show(device, System.getProperty("screen", ""));
        }
    }

    private void show(Device device, String screen) throws Exception
    {
        Class<? extends Activity> type = screen.isEmpty() ? Activity000.class
                : Class.forName("com.mivorio.dev706481.app746394." + screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, new Intent()).setup().get();
        device.settle();
        Device.layout(activity);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle());
        printTexts(root);
        // Drawing produces real pixels only because the class sets NATIVE graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file is named after the activity class and written under target, relative to the
        // working directory.
        String file = "target/" + type.getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== wrote " + file);
    }

    private static void printTexts(View view)
    {
        // Anything not VISIBLE, whether INVISIBLE or GONE, is skipped along with its whole
        // subtree. The rest is walked depth-first, printing the text of each non-empty TextView.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView)view).getText().length() > 0)
            System.out.println(((TextView)view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                printTexts(((ViewGroup)view).getChildAt(i));
    }
}
