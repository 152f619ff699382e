package com.valrotra.ahmednufays;

/**
 * Fills the activity's track-info fields for one item, then swaps the wait UI (dialog 3) for the
 * info dialog (2).
 */
final class Audio270714$17
  implements TrackDetailsCallback
{

    Audio270714$17(Audio270714 audio270714, AudioItem audioitem)
    {
        
        this.activity = audio270714;
        item = audioitem;
        
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        
        activity.removeDialog(3);
        activity.cancelWaitTimer();
        activity.trackInfoTitle = item.title;
        // Null details blank artist, album and year, so values from a previously shown item never
        // remain.
        if (trackdetails != null)
        {
            activity.trackInfoArtist = trackdetails.artist;
            activity.trackInfoAlbum = trackdetails.album;
            activity.trackInfoYear = trackdetails.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        // The text is built only after every field is set, and before dialog 2 is shown.
        activity.buildTrackInfoText();
        activity.showingTrackInfo = true;
        activity.dismissWaitDialog();
        activity.showDialog(2);
    }

    final AudioItem item;
    final Audio270714 activity;
}
