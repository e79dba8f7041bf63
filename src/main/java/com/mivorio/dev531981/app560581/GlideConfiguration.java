package com.mivorio.dev531981.app560581;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide module that sets the default decode format for loaded images.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Request best quality (32 bpp) as the default
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
