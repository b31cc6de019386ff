/*
 * Gives every screen one shared start-up path. onCreate lets the subclass set its layout, then
 * installs the toolbar as the action bar. onPostCreate reports the toolbar colour and queues the
 * ad hook. The up arrow's visibility and the up navigation in onOptionsItemSelected both rest on
 * getParentClassName, which combines the subclass's parent array with isParentReachable.
 * ParentChecker is a separate helper that looks up a platform theme by its resource name.
 */
package id.pelrerio.rohman;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the screens: sets their layout and toolbar, offers up navigation to the parent screen
 * and calls the hooks the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a parent screen can be reached with the given platform theme family.
     */
    public static class ParentChecker {
        /** True when the platform has the family's theme (e.g. "material": android:style/Theme.Material). */
        public boolean isReachable(Context context, String family) {
            // Upper-cases only the first letter, so "material" gives
            // "android:style/Theme.Material". family needs at least one character, or charAt(0)
            // throws.
            String name = "android:style/Theme." + Character.toUpperCase(family.charAt(0)) + family.substring(1);
            // With the package and type written into the full name, getIdentifier needs no other
            // arguments. It returns 0 when no such resource exists.
            return context.getResources().getIdentifier(name, null, null) != 0;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Called once the toolbar's background and text colours are known (-1 for one not known). */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before findViewById so the subclass's layout, which holds the toolbar, is already
        // in place.
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        // A layout without a toolbar, or a screen that turns it off, keeps the theme's own action
        // bar setup.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            // getSupportActionBar is set by the line above. The up arrow shows only when a parent
            // screen resolves.
            getSupportActionBar().setDisplayHomeAsUpEnabled(getParentClassName() != null);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass has built its views by now, so the swatch can colour them.
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Only a plain colour background has a single colour to report. A gradient or image
        // background skips the callback.
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            onToolbarSwatchReady(((ColorDrawable) toolbar.getBackground()).getColor(), -1);
        }
        // Posting to the decor view delays ad loading until the current start-up work on the main
        // thread has finished.
        getWindow().getDecorView().post(new Runnable() {
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Loads ads once the screen is up; the screens add theirs. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Ends the screens' options menu; this base adds no items of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String parent = getParentClassName();
        if (item.getItemId() == android.R.id.home && parent != null) {
            // CLEAR_TOP brings an existing instance of the parent forward and drops the screens
            // above it. finish() also closes this one, so back does not return here.
            startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The parent is the first screen of the array, when it is reachable and not this screen.
     */
    private String getParentClassName() {
        String[] names = getParentClassNamesArray();
        // Example: names {"x.Main"} on screen x.Detail gives "x.Main", but on screen x.Main itself
        // gives null. A null or empty array, or an unreachable parent, also gives null.
        if (isParentReachable() && names != null && names.length > 0 && !names[0].equals(getClass().getName())) {
            return names[0];
        }
        return null;
    }
}
