/*
 * Runs on an Audio270714 screen. Unlike the other track-info runnables, it cancels no wait timer
 * and changes no track-info field, so the screen keeps its previous values.
 */
package com.valrotra.ahmednufays;

import android.widget.Toast;

final class Audio270714_TrackInfoFailed
  implements Runnable
{

    /**
     * Closes the wait dialog and shows a long toast.
     */
    Audio270714_TrackInfoFailed(Audio270714 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {

        activity.removeDialog(Audio270714.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio270714 activity;
}
