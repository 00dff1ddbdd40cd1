/*
 * Gives the generated styleable arrays stable names, so the widgets pass these arrays to
 * obtainStyledAttributes and then read index 0.
 */
package com.mivorio.dev706481.app746394;

/** The styleable attribute arrays that the widgets read (declared in res/values/attrs.xml). */
public final class Styles
{
    public static final class Attrs
    {
        /** Index 0: the animation's duration in milliseconds. */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;

        /** Index 0: the tint, a colour or a colour state list. */
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
