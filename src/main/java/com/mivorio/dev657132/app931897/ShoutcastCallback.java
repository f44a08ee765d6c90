package com.mivorio.dev657132.app931897;

final class ShoutcastCallback implements ShoutcastTask.Callback {

	final Audio496632 audio;
	final AudioItem item;
	
	ShoutcastCallback(Audio496632 _audio, AudioItem _item)
	{
		audio = _audio;
		item = _item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {

		audio.showTrackInfo(item, info);
    }
	
	@Override
	public final void onError(String url, int errorType) {
    	// Only error types -3 and -1 are recorded in lastBadHtml. Other types leave it
    	// unchanged.
    	if (errorType == -3 || errorType == -1) {
	        audio.lastBadHtml = url;
    	}
	}
}
