package com.mivorio.dev531981.app560581;

/**
 * How the radio screens play their tracks; every radio plays them as a stream.
 */
public enum PlayerType {
    STREAM
}
