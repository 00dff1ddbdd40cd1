/*
 * Sets up every screen in a fixed order. onCreate lays out the subclass's views through
 * setContentView(), then shows or hides the action bar. onPostCreate, which runs after that, reads
 * the colours of the theme's toolbar_theme style and passes them to onToolbarSwatchReady. The Up
 * item goes to the first name from getParentClassNamesArray(), but only while isParentReachable()
 * is true. ParentChecker makes the same check from outside the activity and also asks the package
 * manager whether that screen can be resolved.
 */
package com.mivorio.dev706481.app746394;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every audio screen: lays out the subclass's content, shows the action bar with
 * its title and an Up button to the parent screen, and hands the toolbar theme's colours to
 * the subclass once its views exist.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /** Tells whether an activity's parent screen can be reached. */
    public static class ParentChecker
    {
        /**
         * Gives false for any activity that is not a MivorioActivity, for a null or empty name
         * array, and when no installed activity matches the first name.
         */
        public boolean isReachable(Activity activity, String style)
        {
            if (!(activity instanceof MivorioActivity))
                return false;
            String[] names = ((MivorioActivity)activity).getParentClassNamesArray();
            if (names == null || names.length == 0)
                return false;
            Intent intent = new Intent().setClassName(activity, names[0]);
            // resolveActivity gives null when no component answers the intent.
            return intent.resolveActivity(activity.getPackageManager()) != null;
        }
    }

    /** Sets the subclass's layout; called by onCreate before the subclass looks its views up. */
    protected abstract void setContentView();

    /** The class names of the screens that Up leads to, the first one first. */
    public abstract String[] getParentClassNamesArray();

    /** Called once the views exist, with the toolbar theme's colours, or -1 for none. */
    protected void onToolbarSwatchReady(int color, int textColor)
    {
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The default of false hides the Up button and makes onOptionsItemSelected ignore the home
     * item. A subclass that returns true must also return at least one parent name.
     */
    protected boolean isParentReachable()
    {
        return false;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected String getActivityTypeForAnalytics()
    {
        return null;
    }

    protected String getActivityTitleForAnalytics()
    {
        return null;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the theme and window already exist when the subclass
        // inflates its layout.
        setContentView();
        ActionBar bar = getSupportActionBar();
        // getSupportActionBar gives null when the theme has no action bar, and then neither branch
        // runs.
        if (bar != null) {
            if (isToolbarEnabled()) {
                bar.show();
                bar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else
                bar.hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Both colours stay -1 when the theme has no toolbar_theme style, or when that style lacks
        // either attribute.
        int color = -1;
        int textColor = -1;
        TypedValue value = new TypedValue();
        // resourceId is 0 when the attribute resolves to a plain value rather than to a style, so
        // only a style reference is read.
        if (getTheme().resolveAttribute(R.attr.toolbar_theme, value, true) && value.resourceId != 0) {
            TypedArray colors = obtainStyledAttributes(value.resourceId,
                    new int[] { R.attr.colorPrimary, android.R.attr.textColorPrimary });
            // Indexes follow the attribute array: 0 is colorPrimary and 1 is textColorPrimary.
            color = colors.getColor(0, -1);
            textColor = colors.getColor(1, -1);
            // Returns the TypedArray to the framework, so it must not be read after this line.
            colors.recycle();
        }
        onToolbarSwatchReady(color, textColor);
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    /** The subclass's menu is already inflated; the base adds nothing to it. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP reuses a parent instance already in the task and closes the screens above
            // it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Finishes this screen so that Back does not return to it after Up.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
