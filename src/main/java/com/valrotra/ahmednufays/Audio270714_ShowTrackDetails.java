/*
 * Called with the details fetched for one item; it ends the screen's wait state and opens the info
 * dialog with whatever details came back.
 */
package com.valrotra.ahmednufays;

/**
 * Fills the activity's track-info fields for one item, then swaps the wait UI for the info
 * dialog.
 */
final class Audio270714_ShowTrackDetails
  implements TrackDetailsCallback
{

    Audio270714_ShowTrackDetails(Audio270714 activity, AudioItem item)
    {
        
        this.activity = activity;
        this.item = item;
        
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        
        // The wait dialog and its timer are cleared before any field changes.
        activity.removeDialog(Audio270714.DIALOG_GETTING_TRACK_INFO);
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
        // The Shoutcast text is always blank here, and the description comes from the item rather
        // than from the details.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        // The text is built only after every field is set, and before the info dialog is shown.
        activity.buildTrackInfoText();
        // showingTrackInfo is set before the dialog opens, and dismissWaitDialog runs only after
        // every field is filled.
        activity.showingTrackInfo = true;
        activity.dismissWaitDialog();
        activity.showDialog(Audio270714.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
    final Audio270714 activity;
}
