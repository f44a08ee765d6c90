/*
 * A Glide module that only sets the bitmap decode format to prefer ARGB_8888 and registers no
 * extra components.
 */
package com.mivorio.dev657132.app931897;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    // Decode images in full ARGB_8888 quality.
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default loaders and decoders.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }

}
