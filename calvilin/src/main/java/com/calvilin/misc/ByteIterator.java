/*
 * A big-endian read/write cursor over the caller's byte array. The array is used in place, never
 * copied, so what is written is seen by the caller.
 */
package com.calvilin.misc;

public class ByteIterator
{
    private byte[] buffer;
    private int position;

    public ByteIterator(byte[] buffer)
    {
      this(buffer, false);
    }

    /**
     * @param buffer the array the cursor reads and writes
     * @param copy   true works on a copy of buffer, false on buffer itself
     */
    public ByteIterator(byte[] buffer, boolean copy)
    {
      this.buffer = copy ? buffer.clone() : buffer;
    }

    public byte[] getBuffer()
    {
      return buffer;
    }

    public void seek(int position)
    {
      this.position = position;
    }

    public void writeByte(byte b)
    {
      buffer[position++] = b;
    }

    public void writeShort(short s)
    {
      writeByte((byte) (s >> 8));
      writeByte((byte) s);
    }

    public void setLong(long l)
    {
      write(toBytes(l));
    }

    public void write(byte[] data)
    {
      System.arraycopy(data, 0, buffer, position, data.length);
      position += data.length;
    }

    /**
     * Hex dump of len bytes from offset, sixteen bytes to a line, each line led by its offset.
     */
    public String dump(int offset, int len)
    {
      StringBuffer sb = new StringBuffer();
      int end = Math.min(buffer.length, offset + len);
      for (int i = offset; i < end; i += 16)
      {
        if (i > offset)
          sb.append('\n');
        String at = Integer.toHexString(i - offset);
        sb.append("0000".substring(Math.min(4, at.length()))).append(at).append(':');
        for (int j = i; j < Math.min(end, i + 16); j++)
          sb.append(' ').append(StringUtil.toHexString(new byte[] {buffer[j]}));
      }
      return sb.toString();
    }

    public static byte[] toBytes(int i)
    {
      return new byte[] {(byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i};
    }

    public static byte[] toBytes(long l)
    {
      byte[] b = new byte[8];
      for (int i = 7; i >= 0; i--, l >>= 8)
        b[i] = (byte) l;
      return b;
    }

    public static int toInt(byte[] data, int offset)
    {
      return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
           | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }
}
