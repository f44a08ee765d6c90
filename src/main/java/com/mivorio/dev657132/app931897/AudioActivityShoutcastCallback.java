/*
 * Sends a ShoutcastTask's outcome for one fixed item to Audio496631. A result goes to
 * showTrackInfo, and on error the first argument may be kept in lastBadHtml.
 */
package com.mivorio.dev657132.app931897;

final class AudioActivityShoutcastCallback implements ShoutcastTask.Callback {
    final Audio496631 audio;
    final AudioItem item;
    
    AudioActivityShoutcastCallback(Audio496631 audio, AudioItem item){
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onShoutcastInfo(ShoutcastInfo result) {
        // Uses the item given at construction, not one looked up now.
        audio.showTrackInfo(item, result);
    }
    @Override
    public final void onError(String url, int reason) {
        // Only these two reason codes keep the URL in lastBadHtml; for any other code it
        // is dropped.
        if(reason == -3
           || reason == -1) {
            audio.lastBadHtml = url;
        }
    }
}
