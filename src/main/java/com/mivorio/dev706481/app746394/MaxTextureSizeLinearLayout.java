/*
 * LinearLayout that, on its first draw on a hardware-accelerated canvas, records the canvas's
 * largest bitmap width and height in TextureLimits' static fields for other code to read.
 */
package com.mivorio.dev706481.app746394;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {


    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Layouts skip onDraw by default, so drawing is turned on to let onDraw read the canvas
        // limits.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }

        // Drawing is switched off again after the first pass, so the limits are read only once.
        setWillNotDraw(true);
    }

}
