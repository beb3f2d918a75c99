// Stand-in for the legacy Apache HTTP client's ByteArrayBuffer (org.apache.http.util, not in
// android-all): a growable byte array. buffer() is the backing array itself, which can be longer
// than length().
package org.apache.http.util;

public final class ByteArrayBuffer {
    private byte[] buffer;
    private int len;

    public ByteArrayBuffer(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("Buffer capacity may not be negative");
        }
        buffer = new byte[capacity];
    }

    private void ensureCapacity(int needed) {
        if (needed > buffer.length) {
            byte[] bigger = new byte[Math.max(buffer.length << 1, needed)];
            System.arraycopy(buffer, 0, bigger, 0, len);
            buffer = bigger;
        }
    }

    public void append(byte[] b, int off, int count) {
        if (b == null) {
            return;
        }
        // Unlike Apache's check, this one does not catch off plus count overflowing int, so such
        // input fails later in the array copy.
        if (off < 0 || count < 0 || off + count > b.length) {
            throw new IndexOutOfBoundsException("off: " + off + " len: " + count + " b.length: " + b.length);
        }
        ensureCapacity(len + count);
        System.arraycopy(b, off, buffer, len, count);
        len += count;
    }

    public void append(int b) {
        ensureCapacity(len + 1);
        buffer[len++] = (byte) b;
    }

    public void clear() {
        len = 0;
    }

    public byte[] toByteArray() {
        byte[] copy = new byte[len];
        System.arraycopy(buffer, 0, copy, 0, len);
        return copy;
    }

    public int length() {
        return len;
    }

    public int capacity() {
        return buffer.length;
    }

    public byte[] buffer() {
        return buffer;
    }
}
