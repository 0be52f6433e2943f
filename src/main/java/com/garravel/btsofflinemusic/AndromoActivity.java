package com.garravel.btsofflinemusic;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's activities. It sets the content view through the no-arg setContentView hook,
 * installs R.id.toolbar as the support action bar, reports the toolbar colours through
 * onToolbarSwatchReady, schedules onDelayedAdLoad after the first resume and handles up
 * navigation to the first reachable parent activity.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Shared by isParentReachable and up navigation; it keeps no state.
     */
    private static final ParentChecker PARENT_CHECKER = new ParentChecker();

    /**
     * Main-thread handler for the swatch delivery and the delayed ad load. Both are removed in
     * onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Toolbar toolbar;

    /**
     * Set when the delayed ad load has been posted, so it is posted once per activity instance.
     */
    private boolean delayedAdLoadPosted;

    private final Runnable delayedAdLoadRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    private Runnable swatchRunnable;

    /**
     * Sets the layout with a call to setContentView(int).
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            setUpToolbar();
        }
    }

    /**
     * Installs R.id.toolbar as the support action bar, shows the up button when a parent is
     * reachable and schedules the swatch delivery. Nothing happens when the layout has no toolbar.
     */
    private void setUpToolbar() {
        toolbar = findViewById(R.id.toolbar);

        if (toolbar == null) {
            return;
        }

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final int swatchColor = toolbarSwatchColor(toolbar);
        final int textColor = toolbarTextColor(toolbar);

        // The colours are computed now but delivered after onCreate has returned. Subclasses look
        // up views there that only exist once their own onCreate has run; a ViewStub that is still
        // in place, for example, has the id of the layout it is replaced by.
        swatchRunnable = new Runnable() {
            @Override
            public void run() {
                swatchRunnable = null;

                if (!isFinishing()) {
                    onToolbarSwatchReady(swatchColor, textColor);
                }
            }
        };

        handler.post(swatchRunnable);
    }

    /**
     * The toolbar background when it is a plain colour, else the theme's colorPrimary. -1 when
     * neither gives a colour.
     */
    private int toolbarSwatchColor(Toolbar toolbar) {
        Drawable background = toolbar.getBackground();

        if (background instanceof ColorDrawable) {
            return ((ColorDrawable) background).getColor();
        }

        int primary = ThemeUtils.resolveAttr(this, R.attr.colorPrimary);

        return primary != 0 ? primary : -1;
    }

    /**
     * textColorPrimary of the toolbar's own theme, or -1 (the accent of the toolbar theme) when it
     * has none. Opaque white is also -1, so it selects the accent as well.
     */
    private int toolbarTextColor(Toolbar toolbar) {
        int color = ThemeUtils.resolveAttr(toolbar.getContext(), android.R.attr.textColorPrimary);

        return color != 0 ? color : -1;
    }

    /**
     * Called once after onCreate, when a toolbar was installed. swatchColor is the toolbar's
     * background colour and textColor its title colour; -1 means no colour for either. The base
     * does nothing with them.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * Sets the title of the activity, the support action bar and the toolbar.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(resId);
        }

        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Posted, so the ad load runs after the resume has finished and the first frame is queued.
        if (!delayedAdLoadPosted) {
            delayedAdLoadPosted = true;
            handler.post(delayedAdLoadRunnable);
        }
    }

    /**
     * Called once per activity instance, from the main looper after the first onResume.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoadRunnable);

        if (swatchRunnable != null) {
            handler.removeCallbacks(swatchRunnable);
            swatchRunnable = null;
        }

        super.onDestroy();
    }

    /**
     * Finishes the options menu after the subclass has added its entries. The base adds none, so
     * the inflater is not used. handled says the subclass wants the menu shown whatever the base
     * returns.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        boolean show = super.onCreateOptionsMenu(menu);

        return show || handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigateUp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the first reachable parent with FLAG_ACTIVITY_CLEAR_TOP and finishes. Without one the
     * activity only finishes.
     */
    private void navigateUp() {
        String[] names = getParentClassNamesArray();

        if (names != null) {
            for (String name : names) {
                if (PARENT_CHECKER.isActivityReachable(this, name)) {
                    Intent intent = new Intent();
                    intent.setClassName(this, name);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent);
                    finish();
                    return;
                }
            }
        }

        finish();
    }

    /**
     * True when the subclass colours the window itself. The base colours no window.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the activities up navigation may return to, in order of preference.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * True when one of getParentClassNamesArray() is a declared activity.
     */
    protected boolean isParentReachable() {
        // The flavour is ignored by the checker.
        return PARENT_CHECKER.isReachable(this, null);
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        CharSequence title = getTitle();

        return title != null ? title.toString() : "";
    }

    /**
     * True for activities that show one item of a list.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True when the layout holds R.id.toolbar and it is to be installed as the action bar.
     */
    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * Tells whether an AndromoActivity has a parent activity that up navigation can start.
     */
    public static class ParentChecker {

        /**
         * True when activity is an AndromoActivity and one of its getParentClassNamesArray() names
         * is a class that extends Activity and is declared in the manifest. The theme flavour
         * ("material") does not change which parents exist, so it is ignored.
         */
        public boolean isReachable(Activity activity, String flavor) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }

            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();

            if (names == null) {
                return false;
            }

            for (String name : names) {
                if (isActivityReachable(activity, name)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * True when className loads (without being initialised) as a subclass of Activity and the
         * package manager knows it as an activity of this package.
         */
        boolean isActivityReachable(Context context, String className) {
            if (className == null || className.length() == 0) {
                return false;
            }

            try {
                Class<?> cls = Class.forName(className, false, context.getClassLoader());

                if (!Activity.class.isAssignableFrom(cls)) {
                    return false;
                }

                context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0);

                return true;
            } catch (ClassNotFoundException e) {
                return false;
            } catch (LinkageError e) {
                return false;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
