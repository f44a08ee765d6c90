package com.mivorio.dev657132.app931897;

/**
 * Passes shoutcast results to the owner. A load shows track info for this item, and an error only
 * stores the returned text for some statuses.
 */
final class ShoutcastCallback implements ShoutcastTask.Callback {

    /** The owner. */
    final Audio496625 owner;

    /** The item. */
    final AudioItem item;

    /**
     * Instantiates a new shoutcast callback. Created using owner and item.
     *
     * @param owner     the owner
     * @param item      the item
     */
    ShoutcastCallback(Audio496625 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String error, int status) {
        // only these status codes keep the returned text
        if (status == -3 || status == -1) {
            owner.lastBadHtml = error;
        }
    }
}
