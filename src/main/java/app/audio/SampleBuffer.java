package app.audio;

/**
 * A sample: signed 8-bit data, fine tune (readPos, -8..7), default volume (capacity, 0..64) and
 * loop start and length in samples (length 0 is no loop).
 */
public class SampleBuffer
{
    private final byte[] data;
    public int readPos, capacity, start, length;

    public SampleBuffer(byte[] data, int readPos, int capacity, int start, int length)
    {
        this.data     = data;
        this.readPos  = readPos;
        this.capacity = capacity;
        this.start    = start;
        this.length   = length;
    }

    public final byte[] getData() { return data; }
}
