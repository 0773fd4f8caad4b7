package com.dorrinix.model;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Utility class that takes an open and locked RandomAccessFile object and
 * uses it for data storage.  The file is truncated on creation.
 */
final class RandomAccessOutputStream extends OutputStream {

    RandomAccessFile file = null;

    public RandomAccessOutputStream(EncryptedDataFile parent, RandomAccessFile f)
            throws IOException {

        if (f == null) {
            throw new IOException("Output file cannot be empty.");
        }

        this.file = f;
        this.file.seek(0);
        this.file.setLength(0);
    }

    @Override
    public final void write(byte bt[]) throws IOException {
        this.file.write(bt);
    }

    @Override
    public final void write(byte bt[], int off, int len) throws IOException {
        this.file.write(bt, off, len);
    }

    @Override
    public final void write(int v) throws IOException {
        this.file.write(v);
    }
}
