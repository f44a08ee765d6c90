package com.mivorio.dev657132.app931897;

final class ShoutcastCallback implements Shoutcast.Callback {
    final Audio497273 activity;
    final AudioItem item;

    ShoutcastCallback(Audio497273 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onResponse(String html, int responseCode) {
        // Only response codes -3 and -1 store the html. Any other code leaves the previous
        // lastBadHtml unchanged.
        if(responseCode == -3 || responseCode == -1) {
            activity.lastBadHtml = html;
        }
    }
}
