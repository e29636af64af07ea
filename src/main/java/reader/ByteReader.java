/*
 * Reads values from a byte array through one shared cursor that every read advances; skip moves it
 * without reading, and remaining reports bytes left, never below zero.
 */
package reader;

public final class ByteReader
{
	public final byte[] data;
	public int position = 0;

	public ByteReader(byte[] data)
	{
		this.data = data;
	}

	public final int remaining()
	{
		return Math.max(0, data.length - position);
	}

	public final void skip(int n)
	{
		position += n;
	}
	
	/**
	 * Yields one character per byte: zero becomes '×', 0x20..0x7F stay as themselves, any other
	 * byte becomes '·'.
	 */
	public final String readPrintable(int n)
	{
        final StringBuilder builder = new StringBuilder(n);
        for (int i=0; i<n; i++)
        {
            final int b = this.readUnsignedByte();
            builder.append
            (
                b==0 ? '\u00d7' :
                b>=0x20 && b<=0x7F ? (char) b :
                '\u00b7'
            );
        }
        return builder.toString();
	}

	public final int readUnsignedByte()
	{
		return 0xff & data[position++];
	}

	// Big-endian.
	public final int readUnsignedShort()
	{
	    final int a = this.readUnsignedByte();
	    final int b = this.readUnsignedByte();
	    // Bytes 0x12 then 0x34 give 0x1234.
	    return a<<8 | b;
	}
}
