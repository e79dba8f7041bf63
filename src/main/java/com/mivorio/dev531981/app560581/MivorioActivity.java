package com.mivorio.dev531981.app560581;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate sets the screen's layout through the setContentView() hook, and
 * the action bar shows Up when a parent screen from getParentClassNamesArray() can be loaded.
 * There is no ad or analytics library: onDelayedAdLoad and the analytics getters do nothing here.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to go Up to. The navigation style ("material") is not
     * used: there is one style only.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * True when one of the activity's parent class names loads and is not the activity itself.
         */
        public boolean isReachable(MivorioActivity activity, String navigationStyle) {
            return findParentClass(activity) != null;
        }
    }

    /**
     * The first class of getParentClassNamesArray() that loads and differs from the activity's
     * own class, else null.
     */
    private static Class<?> findParentClass(MivorioActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        for (String name : names) {
            if (name == null || name.length() == 0) {
                continue;
            }
            try {
                Class<?> parent = Class.forName(name);
                if (parent != activity.getClass()) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // Names that do not load are skipped.
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses look their views up right after super.onCreate, so the layout is set here.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, once its views exist. The theme's colorPrimary is the
     * only swatch there is; -1 means no colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int primaryColor = -1;
        TypedArray a = obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        try {
            primaryColor = a.getColor(0, -1);
        } finally {
            a.recycle();
        }
        onToolbarSwatchReady(primaryColor, -1);
    }

    /**
     * Up starts the parent screen, reusing it when it is already in the task.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = findParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called with the menu the subclass has already inflated. The flag is always false and not
     * used.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Called once after onCreate. -1 for either colour means none.
     */
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Analytics stand-in: nothing reads it.
     */
    protected String getActivityTitleForAnalytics() {
        return null;
    }

    /**
     * Analytics stand-in: nothing reads it.
     */
    protected String getActivityTypeForAnalytics() {
        return null;
    }

    /**
     * Ad stand-in: there is no ad library, so nothing calls this and the base does nothing.
     */
    public void onDelayedAdLoad() {
    }
}
