package com.valrotra.ahmednufays;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Activity which retrieves user's Podcast App preferences.
 */
public class PodcastPreferences extends AppCompatActivity {

  /**
   * Gets the default play mode from application preferences.
   *
   * @param context Context.
   * @return Default play mode. By default, this will be
   * PlayMode.STREAM.
   */
  public static PlayMode getDefaultPlayMode(Context context) {
    // Defaults to STREAM when nothing is stored. Stored values must be PlayMode names, or valueOf
    // throws.
    PlayMode mode = PlayMode.STREAM;
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    if (preferences != null) {
      mode =
          PlayMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE", mode.name()));
    }
    return mode;
  }

  /**
   * The toolbar.
   */
  protected Toolbar toolbar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set presentation from XML resource
    setContentView(R.layout.podcast_preferences_layout);

    // Install settings fragment
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

    // Set up the toolbar
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    // The toolbar is optional in the layout. Without it, whatever action bar the theme provides is
    // used.
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }
    ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ab.show();
      ab.setDisplayShowHomeEnabled(false);
      ab.setDisplayShowTitleEnabled(true);
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setHomeButtonEnabled(true);
      ab.setTitle(R.string.options_menu_preferences);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up closes this screen instead of navigating to a parent. The item is still passed on to
    // super.
    if (item.getItemId() == android.R.id.home) {
      finish();
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Activity is about to become visible.
  }

  @Override
  public void onStart() {
    super.onStart();

    // The activity is about to become visible.
  }

  @Override
  public void onStop() {
    super.onStop();

    // Activity is no longer visible.
    ActivityHelper.onActivityStopped(this);
  }
}
