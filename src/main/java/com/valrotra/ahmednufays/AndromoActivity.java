/*
 * Sets up each screen in onCreate. The subclass supplies the layout. A toolbar becomes the action
 * bar when it is present and enabled. On every screen that is not a detail screen, the layout's
 * drawer, if it has one, lists the top-level screens. Detail screens get the Up arrow instead, and
 * Up restarts the parent with CLEAR_TOP and closes this screen. After each resume, onDelayedAdLoad
 * runs one second later, and onStop hands the screen to ActivityHelper. Subclasses change the flow
 * by overriding the small boolean hooks.
 */
package com.valrotra.ahmednufays;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Base of the app's screens: the layout from setContentView(), the toolbar, the drawer that lists
 * the top-level screens (activity_000_classes), and Up on detail screens.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A parent is reachable when the manifest names one for the activity; "material" themes show
     * it as the toolbar's Up arrow.
     */
    static class ParentHelper {
        public ParentHelper() {
        }

        /**
         * Any theme string other than "material" gives false, whatever the manifest names.
         */
        boolean isParentReachable(Activity activity, String theme) {
            return "material".equals(theme) && NavUtils.getParentActivityName(activity) != null;
        }
    }

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Must install a layout; onCreate looks up toolbar, drawer_layout and drawer_list right after
     * this call, so those views are used only if this layout has them.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Entries are class names relative to the package. Entry n must match title n in
     * activity_000_titles, because the drawer shows the titles but starts the class at the same
     * position.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // Always passes "material", so here reachability depends only on the manifest's parent
        // entry.
        return new ParentHelper().isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Toolbar colours: background, foreground, -1 for the theme's own.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /**
     * Ads load a moment after the screen shows.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Up is set only on detail screens that have an action bar and a reachable parent; a
        // non-detail screen without a drawer gets neither a drawer nor Up.
        if (!isDetailActivity() && drawerLayout != null) {
            // Both description strings are the app name; the toggle links the toolbar's navigation
            // icon to the drawer.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
            drawerLayout.addDrawerListener(drawerToggle);
            final String[] classes = getParentClassNamesArray();
            ListView list = (ListView) findViewById(R.id.drawer_list);
            list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                    getResources().getStringArray(R.array.activity_000_titles)));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    // Example: package p and entry "Audio270714" give "p.Audio270714". Tapping the
                    // entry for the current screen only closes the drawer.
                    String name = getPackageName() + "." + classes[position];
                    if (!name.equals(getClass().getName())) {
                        startActivity(new Intent().setClassName(AndromoActivity.this, name));
                    }
                }
            });
        } else if (actionBar != null && isDetailActivity() && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // Syncing here, after any saved state is restored, makes the toggle icon match the
            // drawer's restored open or closed state.
            drawerToggle.syncState();
        }
        // Runs after onCreate, so the toolbar set up there is in place when the hook receives the
        // colours.
        onToolbarSwatchReady(ScreenUtils.getPrimaryColor(this), -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on the decor view at every resume, so onDelayedAdLoad runs about 1000 ms later on
        // the main thread, once per resume.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        }, 1000);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The inflater and the detail flag are not used; only the base menu handling runs.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle sees the item first, so on screens with a drawer the home button opens
        // or closes the drawer.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Home on a screen that is not a detail screen and has no drawer falls through to the
        // default handling.
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            // The parent comes back to the front with this screen and any above it closed.
            startActivity(NavUtils.getParentActivityIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityHelper.onActivityStopped(this);
    }
}
