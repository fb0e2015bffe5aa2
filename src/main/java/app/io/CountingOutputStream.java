/*
 * Throws away every byte written to it and only keeps a running total, which code in the same
 * package reads back through getByteCount.
 */
package app.io;

import java.io.OutputStream;

final class CountingOutputStream extends OutputStream {
    private long byteCount = 0;

    @Override // java.io.OutputStream
    public void write(int b) {
        this.byteCount++;
    }

    @Override // java.io.OutputStream
    public void write(byte[] bytes) {
        this.byteCount += bytes.length;
    }

    @Override // java.io.OutputStream
    public void write(byte[] bytes, int off, int len) {
        // The off + len < 0 test catches int overflow: off 1 with len Integer.MAX_VALUE wraps
        // negative and would pass the length check alone.
        if (off < 0 || off > bytes.length || len < 0 || off + len > bytes.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        }
        this.byteCount += len;
    }

    long getByteCount() {
        return this.byteCount;
    }
}
