/*
 * Glide module that only sets the default bitmap decode format to ARGB_8888; registerComponents
 * adds nothing, so Glide keeps its standard components.
 */
package com.mivorio.dev531981.app560581;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        // Request best quality (32 bpp) as the default
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
    }
}
