/*
 * Adapts an already opened RandomAccessFile to InputStream, passing every read straight to the
 * file from its start.
 */
package com.dorrinix.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Utility class that takes an open and locked RandomAccessFile object and
 * reads the data from it.
 */
final class RandomAccessInputStream extends InputStream {

    RandomAccessFile file = null;

    public RandomAccessInputStream(EncryptedDataFile parent, RandomAccessFile f)
            throws IOException {

        if (f == null) {
            throw new IOException("Input data cannot be empty.");
        }

        this.file = f;
        // Rewinds to offset 0, so reading starts at the beginning of the file wherever its pointer
        // was left by earlier use.
        this.file.seek(0);
    }

    @Override
    public final int read() throws IOException {
        return this.file.read();
    }

    @Override
    public final int read(byte bt[], int off, int len) throws IOException {
        return this.file.read(bt, off, len);
    }

    @Override
    public final int read(byte bt[]) throws IOException {
        return this.file.read(bt);
    }
}
