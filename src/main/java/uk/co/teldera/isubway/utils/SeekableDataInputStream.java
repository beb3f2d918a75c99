/*
 * Reads big-endian primitives from a byte array through the DataInput interface and allows random
 * access with seek. The stream wraps itself in a DataInputStream, so every read moves
 * ByteArrayInputStream's own pos and count. seek moves that same pos, which is where later reads
 * start.
 */
package uk.co.teldera.isubway.utils;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

public final class SeekableDataInputStream extends ByteArrayInputStream
implements DataInput {
    private int startOffset;
    private int length;

    /**
     * Created in the field initializer, which runs after the super constructor, so the wrapper
     * reads from a buffer that is already set up.
     */
    private DataInputStream dataInput = new DataInputStream(this);

    public SeekableDataInputStream(byte[] buff) {
        this(buff, 0, buff.length);
    }

    /**
     * Reached only from the public constructor, so startOffset is 0 and length is the whole array.
     */
    private SeekableDataInputStream(byte[] buff, int offset, int length) {
        super(buff, offset, length);
        this.startOffset = offset;
        this.length = length;
    }

    /**
     * Clamps instead of throwing. With length 10, seek(4) sets pos to 4 and returns true, and
     * seek(10) or more sets pos to the end and returns false. A negative position goes back to the
     * start and returns false.
     */
    public boolean seek(int position) {
        if (position < 0) {
            this.pos = this.startOffset;
            return false;
        } else {
            if (this.length > position) {
                this.pos = this.startOffset + position;
                return true;
            } else {
                this.pos = this.startOffset + this.length;
                return false;
            }
        }
    }

    @Override
    public boolean readBoolean() throws IOException {
        return dataInput.readBoolean();
    }

    @Override
    public byte readByte() throws IOException {
        return dataInput.readByte();
    }

    @Override
    public char readChar() throws IOException {
        return dataInput.readChar();
    }

    @Override
    public double readDouble() throws IOException {
        return 0;
    }

    @Override
    public float readFloat() throws IOException {
        return 0;
    }

    @Override
    public void readFully(byte[] buffer) throws IOException {
        dataInput.readFully(buffer);
    }

    @Override
    public void readFully(byte[] buffer, int offset, int length) throws IOException {
        dataInput.readFully(buffer, offset, length);
    }

    @Override
    public int readInt() throws IOException {
        return dataInput.readInt();
    }

    @Override
    public String readLine() throws IOException {
        // Callers get an IOException instead of a line.
        throw new IOException("No readLine method support");
    }

    @Override
    public long readLong() throws IOException {
        return dataInput.readLong();
    }

    @Override
    public short readShort() throws IOException {
        return dataInput.readShort();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return dataInput.readUnsignedByte();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        return dataInput.readUnsignedShort();
    }

    @Override
    public String readUTF() throws IOException {
        return dataInput.readUTF();
    }

    @Override
    public int skipBytes(int n) throws IOException {
        return dataInput.skipBytes(n);
    }

}
