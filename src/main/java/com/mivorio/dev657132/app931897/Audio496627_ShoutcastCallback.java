/*
 * Hands a Shoutcast lookup result, together with the item fixed at construction, to the owner's
 * showTrackInfo. An error is either kept as text in the owner or dropped, depending on its code.
 */
package com.mivorio.dev657132.app931897;

final class Audio496627_ShoutcastCallback implements ShoutcastTask.Callback
{
    final AudioItem item;
    final Audio496627 owner;

    Audio496627_ShoutcastCallback(Audio496627 activity, AudioItem audioItem)
    {
        super();
        this.owner = activity;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String response, int code)
    {
        // Only codes -3 and -1 keep the response in lastBadHtml. Every other error is ignored.
        if ((code == -3) || (code == -1))
        {
            owner.lastBadHtml = response;
        }
    }
}
