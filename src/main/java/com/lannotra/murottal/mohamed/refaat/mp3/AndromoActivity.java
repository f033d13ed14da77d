package com.lannotra.murottal.mohamed.refaat.mp3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen's content, sets up its toolbar from the
 * toolbar_theme style with the screen's title and an Up arrow when a parent screen is reachable,
 * hands the toolbar's colours to onToolbarSwatchReady once the screen is built, and calls
 * onDelayedAdLoad a moment after the screen shows.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long DELAYED_AD_LOAD_MILLIS = 1000L;

    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    private Toolbar toolbar;

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** True when the screen colours the status bar itself from colorPrimaryDark. */
    protected abstract boolean getHandleCustomWindowColor();

    /** A detail screen always shows the Up arrow. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.getColor(this, R.attr.colorPrimaryDark));
        }
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The swatch is the toolbar's background colour, -1 when there is no toolbar; the colour
        // is its text colour, -1 to let the screen take it from the toolbar theme.
        int swatch = -1;
        int color = -1;
        if (toolbar != null) {
            swatch = ThemeUtils.getColor(this, R.attr.colorPrimary);
            Integer textColor = getToolbarTextColor();
            if (textColor != null) {
                color = textColor;
            }
        }
        onToolbarSwatchReady(swatch, color);
    }

    /** The toolbar_theme style's text colour, null when the theme sets no toolbar style. */
    private Integer getToolbarTextColor() {
        int styleResId = ThemeUtils.getStyleResId(this, R.attr.toolbar_theme);
        return (styleResId != 0) ? Integer.valueOf(ThemeUtils.getTextColor(ThemeUtils.getStyle(this, styleResId))) : null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        adHandler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    @Override
    protected void onPause() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /** Called a moment after the screen shows, to load an ad that waited for the layout. */
    public void onDelayedAdLoad() {
    }

    /** The toolbar's background (swatch, -1 for none) and text colour are known. */
    protected void onToolbarSwatchReady(int swatch, int color) {
    }

    /**
     * Finishes a screen's options menu: the icons take the toolbar's text colour so they show on
     * its background, unless the screen keeps their own colours.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        Integer color = keepIconColors ? null : getToolbarTextColor();
        if (color != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                Drawable icon = item.getIcon();
                if (icon != null) {
                    icon = icon.mutate();
                    icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    item.setIcon(icon);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether any of a screen's parent screens is one of this app's activities. */
    static class ParentChecker {
        /**
         * The style names the navigation style; only a "material" screen navigates Up through
         * the toolbar, so only then does a parent count as reachable.
         */
        boolean isReachable(Activity activity, String style) {
            if (!"material".equals(style) || !(activity instanceof AndromoActivity)) {
                return false;
            }
            PackageManager packageManager = activity.getPackageManager();
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app
                }
            }
            return false;
        }
    }
}
