package com.valrotra.ahmednufays;

/**
 * Fallback that shows the info dialog with only title and description. The wait UI is closed
 * first, and every other field is blanked.
 */
final class Audio270714$18
  implements Runnable
{

    Audio270714$18(Audio270714 audio270714, AudioItem audioitem)
    {
    	
        this.activity = audio270714;
        item = audioitem;

    }

    @Override
    public final void run()
    {
    	
    	activity.removeDialog(3);
    	activity.cancelWaitTimer();
    	activity.dismissWaitDialog();
    
    	activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        activity.buildTrackInfoText();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final AudioItem item;
    final Audio270714 activity;

}
