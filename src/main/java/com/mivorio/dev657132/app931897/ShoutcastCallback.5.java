package com.mivorio.dev657132.app931897;

final class ShoutcastCallback implements ShoutcastTask.Callback {
    final Audio496634 audio;
    final AudioItem item;
    ShoutcastCallback(Audio496634 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo returnInfo) {
        // Passes along the item that was requested, so the info is attributed to that item.
        Audio496634.onTrackInfoReady(audio, item, returnInfo);
    }

    @Override
    public final void onError(String html, int error) {
        // Keep the response text for these error codes
        if (error == -3 ||
                error == -1) {
            // Any other code leaves lastBadHtml as it was. It is not cleared.
            audio.lastBadHtml = html;
        }
    }
}
