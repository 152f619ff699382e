package com.valrotra.ahmednufays;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Preferences fragment.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
    SharedPreferences.OnSharedPreferenceChangeListener {
  
  /**
   * List preference instance.
   */
  private ListPreference playModePreference;

  // Installs the preference screen and looks up the play mode preference
  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.podcast_preferences);

    // Get handle to the play mode list preference.
    playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onPause() {
    super.onPause();

    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (preferences != null) {
      // Mirrors the registration in onResume, so no change callbacks arrive while paused.
      preferences.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    // Relies on onCreatePreferences having set playModePreference, otherwise the call below throws.
    super.onResume();

    // Show the selected entry of the play mode preference.
    playModePreference.setSummary(playModePreference.getEntry()
        .toString());

    // Listen for preference changes
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (preferences != null) {
      preferences.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    final Preference pref = findPreference(key);
    // Keys that are not list preferences, including unknown keys, are ignored.
    if (pref instanceof ListPreference) {
      final ListPreference listPref = (ListPreference) pref;
      pref.setSummary(listPref.getEntry());
    }   
  }
}
