/*
 * Bridges one playlist loader's callbacks to the Audio270714 screen for a fixed item: track info
 * is passed on paired with that item, and some error messages are stored in lastBadHtml.
 */
package com.valrotra.ahmednufays;

/**
 * Playback callback bound to one AudioItem that forwards track info to the activity.
 */
final class Audio270714_ShoutcastCallback implements PlaylistLoader.PlaybackCallback {

    final Audio270714 activity;
    final AudioItem item;

     Audio270714_ShoutcastCallback(Audio270714 activity, AudioItem item) {
        
        this.activity = activity;
        this.item = item;
        
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
    	
        // The item is the one given at construction, not one taken from the track info.
        activity.setTrackInfo(item, trackinfo);
    	
    }

    @Override
    public final void onError(String s, int i) {
    	
        // Only error codes -3 and -1 record the message; other codes are dropped.
        if (i == -3 || i == -1) {
        	
            activity.lastBadHtml = s;
            
        }
    }
}
