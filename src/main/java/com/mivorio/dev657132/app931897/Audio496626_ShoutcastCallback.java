/*
 * Carries the result of a Shoutcast lookup back to the owner. A successful result goes to the
 * owner's showTrackInfo, paired with the item fixed at construction. A failure is only recorded,
 * and only for two error codes. Nothing here touches dialogs, so any dialog change on success is
 * up to showTrackInfo.
 */
package com.mivorio.dev657132.app931897;

final class Audio496626_ShoutcastCallback implements ShoutcastTask.Callback
{
    final Audio496626 owner;

    /**
     * The item is fixed when the callback is created, and every result is passed on with that
     * item.
     */
    final AudioItem item;

	Audio496626_ShoutcastCallback(Audio496626 owner, AudioItem item)
	{
	    this.owner = owner;
        this.item = item;
	}

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Keep the returned text for error codes -3 and -1
        if (code == -3 || code == -1)
        {
            // Other error codes are dropped. Only the most recent text is kept, overwritten by
            // each later -3 or -1 error.
            owner.lastBadHtml = html;
        }
    }
}
