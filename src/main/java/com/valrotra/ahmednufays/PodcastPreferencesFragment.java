package com.valrotra.ahmednufays;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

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
  public final void a() {
    // The preference manager exists only after super.onCreate, so calling this earlier fails here.
    if (this.a == null) {
      throw new RuntimeException("This should be called after super.onCreate.");
    }

    final PreferenceScreen screen = this.a.a(this.d_3, this.b());
    final PreferenceManager manager = this.a;
    boolean result;
    // Installs the screen only if it differs from the current one. Re-installing the same screen
    // leaves result false, and nothing is posted.
    if (screen != manager.c) {
      if (manager.c != null) {
        manager.c.l();
      }

      manager.c = screen;
      result = true;
    } else {
      result = false;
    }

    if (result && (screen != null)) {
      this.b = true;
      // Posts at most one pending message of type 1.
      if (this.c && !this.e.hasMessages(1)) {
        this.e.obtainMessage(1).sendToTarget();
      }
    }

    // Get handle to the play mode list preference.
    playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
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
    // Relies on a() having set playModePreference, otherwise the call below throws.
    super.onResume();

    // Show the selected entry of the play mode preference.
    playModePreference.a((CharSequence) playModePreference.f()
        .toString());

    // Listen for preference changes
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (preferences != null) {
      preferences.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    final Preference pref = a(key);
    // Keys that are not list preferences, including unknown keys, are ignored.
    if (pref instanceof ListPreference) {
      final ListPreference listPref = (ListPreference) pref;
      pref.a(listPref.f());
    }   
  }
}
