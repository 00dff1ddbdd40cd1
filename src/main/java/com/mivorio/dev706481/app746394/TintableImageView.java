/*
 * An ImageView that applies a ColorStateList tint as a color filter, using the color for the
 * current drawable state. The tint comes from the first styled attribute at construction or from
 * setImageTintList. Whenever the drawable state changes and the tint is stateful, the filter is
 * recomputed so that state-specific colors follow. The filter mode defaults to SRC_IN.
 */
package com.mivorio.dev706481.app746394;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private ColorStateList tint;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	
	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFromAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFromAttributes(context, attrs, defStyle);
	}
	
	public final void setImageTintList(ColorStateList tint, PorterDuff.Mode tintMode) {
		this.tint = tint;
		this.tintMode = tintMode;
		if (this.tint != null) {
			// getColorForState falls back to 0, a fully transparent color, when no state in the
			// list matches.
			super.setColorFilter(this.tint.getColorForState(getDrawableState(), 0), tintMode);
	        invalidate();
		} else {
			// A null tint removes any filter, while the passed mode is still stored.
			super.clearColorFilter();
		}
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
        // A non-stateful tint has a single color that is already applied, so only a stateful tint
        // needs recomputing here.
        if(tint != null && tint.isStateful()) {
        	updateTint();
        }
	}
	
	private void updateTint() {
		if (this.tint != null) {
            setColorFilter(this.tint.getColorForState(getDrawableState(), 0), this.tintMode);
        }			
	}
	
	private void initFromAttributes(Context context, AttributeSet attrs, int defStyle) {
		// A missing color resource is swallowed, and the tint then keeps its prior value, which is
		// null during construction.
		try {
			if (context != null) {
				final TintTypedArray values = TintTypedArray.obtainStyledAttributes(context, attrs, Styles.Attrs.TintableImageView, defStyle, 0);
	            final int tintId = values.getResourceId(0, 0);
	            // A resource id is tried first so that selector resources load through
	            // AppCompatResources. Otherwise the attribute is read directly as a color or color
	            // list, which may be null.
	            if (tintId != 0) {
	            	this.tint = AppCompatResources.getColorStateList(context, tintId);
	            } else {
	            	this.tint = values.getColorStateList(0);
	            }
	            values.recycle();
	            updateTint();
			}
        } catch (Resources.NotFoundException e) {
        }
	}
}
