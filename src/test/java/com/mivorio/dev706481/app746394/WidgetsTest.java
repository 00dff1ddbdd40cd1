/*
 * Robolectric tests for TintableImageView and the app's Glide setup. The first renders the view,
 * tinted through an attribute set, into a small bitmap and checks that the tint replaces the
 * drawable's colour. The second reads the decode format of the Glide singleton through reflection.
 */
package com.mivorio.dev706481.app746394;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest
{
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tintableImageViewIsDrawnInItsTint()
    {
        TintableImageView view = new TintableImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#FF00FF00").build());
        view.setImageDrawable(new ColorDrawable(Color.RED));
        view.measure(View.MeasureSpec.makeMeasureSpec(8, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 8, 8);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The centre pixel is opaque green (0xFF00FF00, equal to Color.GREEN) even though the
        // drawable is red. This shows the tint fully covers the drawable instead of blending with
        // it.
        assertEquals(Color.GREEN, bitmap.getPixel(4, 4));
    }

    @Test
    public void glideStartsWithTheModulesDecodeFormat() throws Exception
    {
        // Glide.get builds the singleton on its first call, applying any GlideModule the app
        // declares, so the format read below comes from that setup.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide 3 keeps the format it was built with behind a package-private getter.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
