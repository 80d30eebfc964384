package unnamed;

/**
 * One packet of the table protocol. On the wire it is its whole data array after a 4-byte frame
 * length. Numbers are big-endian; the int at 0 is the packet code.
 */
public final class Packet {

    public byte[] data;

    public Packet(int size) {
        data = new byte[size];
    }

    public final void putInt(int off, int value) {
        data[off] = (byte) (value >> 24);
        data[off + 1] = (byte) (value >> 16);
        data[off + 2] = (byte) (value >> 8);
        data[off + 3] = (byte) value;
    }

    public final void putShort(int off, short value) {
        data[off] = (byte) (value >> 8);
        data[off + 1] = (byte) value;
    }

    public final void putBytes(int off, byte[] bytes, int len) {
        System.arraycopy(bytes, 0, data, off, len);
    }

    public final int getInt(int off) {
        return ((data[off] & 0xFF) << 24) | ((data[off + 1] & 0xFF) << 16)
                | ((data[off + 2] & 0xFF) << 8) | (data[off + 3] & 0xFF);
    }

    public final short getShort(int off) {
        return (short) (((data[off] & 0xFF) << 8) | (data[off + 1] & 0xFF));
    }

    public final byte[] getBytes(int off, int len) {
        byte[] bytes = new byte[len];
        readBytes(off, bytes, len);
        return bytes;
    }

    public final void readBytes(int off, byte[] dest, int len) {
        System.arraycopy(data, off, dest, 0, len);
    }

    /**
     * UTF-8 text from off up to the first 0 byte or the end of the data.
     */
    public final String getString(int off) {
        return GameUtil.readString(data, off, data.length - off);
    }
}
