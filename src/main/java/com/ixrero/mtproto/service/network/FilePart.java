package com.ixrero.mtproto.service.network;

/**
 * One part of a file: its number, where it starts and how long it is.
 */
public class FilePart {
    private final int number;
    private final long offset;
    private final long size;

    /**
     * The values are stored as given, without checks, and cannot change afterwards.
     */
    public FilePart(int number, long offset, long size) {
        this.number = number;
        this.offset = offset;
        this.size = size;
    }

    public int getNumber() {
        return number;
    }

    public long getOffset() {
        return offset;
    }

    public long getSize() {
        return size;
    }
}
