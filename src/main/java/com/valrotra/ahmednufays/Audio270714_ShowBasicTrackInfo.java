/*
 * Runs against an Audio270714 screen and one item, and ends with the info dialog shown and
 * showingTrackInfo set.
 */
package com.valrotra.ahmednufays;

/**
 * Fallback that shows the info dialog with only title and description. The wait UI is closed
 * first, and every other field is blanked.
 */
final class Audio270714_ShowBasicTrackInfo
  implements Runnable
{

    Audio270714_ShowBasicTrackInfo(Audio270714 activity, AudioItem item)
    {
    	
        this.activity = activity;
        this.item = item;

    }

    @Override
    public final void run()
    {
    	
    	activity.removeDialog(Audio270714.DIALOG_GETTING_TRACK_INFO);
    	activity.cancelWaitTimer();
    	activity.dismissWaitDialog();
    
    	activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        // The text is built only after all six fields hold this item's values, so the dialog
        // cannot show another item's artist or album.
        activity.buildTrackInfoText();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio270714.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
    final Audio270714 activity;

}
