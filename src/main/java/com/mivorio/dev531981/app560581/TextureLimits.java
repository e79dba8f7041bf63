package com.mivorio.dev531981.app560581;

/**
 * The largest bitmap size the hardware canvas accepts. MaxTextureSizeLinearLayout records it on
 * its first hardware-accelerated draw; until then it holds the usual minimum of 2048.
 */
public final class TextureLimits {

    public static int maxWidth = 2048;
    public static int maxHeight = 2048;

    private TextureLimits() {
    }
}
