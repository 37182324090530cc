/* Stand-in for the remote-desktop protocol library's byte buffer: written and read at a position up to a marked end. */
package net.protocol.utils;

public class DataView {
    private final byte[] data;
    private int position;
    private int end;

    public DataView(int size) {
        this.data = new byte[size];
    }

    public int getPosition() {
        return position;
    }

    public int getEnd() {
        return end;
    }

    /** Reads length bytes from the position on. */
    public byte[] getBytes(int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(data, position, bytes, 0, length);
        position += length;
        return bytes;
    }

    /** Writes the bytes at the position. */
    public void setBytes(byte[] bytes) {
        System.arraycopy(bytes, 0, data, position, bytes.length);
        position += bytes.length;
    }

    /** The data ends at the position; reading starts again at 0. */
    public void markEnd() {
        end = position;
        position = 0;
    }
}
