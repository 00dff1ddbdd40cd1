/*
 * A LinearLayout that reads an animation duration from its XML attributes, loads a fade animation,
 * and keeps a listener that hides the view once an animation ends. Its SavedState carries one int
 * through a Parcel, written after the superclass state and read back in that same order.
 */
package com.mivorio.dev706481.app746394;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	static class SavedState extends BaseSavedState {
		int value;
		
		private SavedState(Parcel source) {
			super(source);
			// The int must be read after super has consumed the base state, matching the order
			// used in writeToParcel.
			value = source.readInt();
		}
		
		// Used by CREATOR; the byte only tells this constructor apart from the private one
		SavedState(Parcel source, byte ignored) {
			this(source);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(value);
		}
		
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in, (byte)0);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };		
	}
	
	private int duration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray values = context.obtainStyledAttributes(attrs, Styles.Attrs.SlidingPanel, 0, 0);
		// Index 0 is the first entry of the Styles.Attrs.SlidingPanel array; when the attribute is
		// absent the 300 default is kept.
		duration = values.getInt(0, 300);
		// Recycling returns the TypedArray to its pool, so it must not be read after this.
		values.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			// GONE removes the panel from layout, so its siblings take back its space once the
			// animation finishes.
			setVisibility(View.GONE);
		}
		@Override
		public void onAnimationRepeat(Animation animation) { }
		@Override
		public void onAnimationStart(Animation animation) { }
	};
}
