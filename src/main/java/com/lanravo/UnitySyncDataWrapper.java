package com.lanravo;

/**
 * The data another player sent, handed to a Unity sync delegate instead of a raw byte[].
 */
public class UnitySyncDataWrapper {

    private final byte[] data;

    /**
     * Keeps the caller's array itself; getData returns that same array.
     */
    public UnitySyncDataWrapper(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
