package com.valrotra.ahmednufays;

import android.widget.Toast;

final class Audio270714$19
  implements Runnable
{

    /**
     * Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
     */
    Audio270714$19(Audio270714 audio270714)
    {
        this.activity = audio270714;
    }

    @Override
    public final void run()
    {

        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio270714 activity;
}
