/*
 * Keeps the data array as given and returns that same array from getData, while the playback
 * settings stay public and mutable.
 */
package app.audio;

/**
 * A sample: signed 8-bit data, fine tune (-8..7), default volume (0..64) and loop start and
 * length in samples (length 0 is no loop).
 */
public class SampleBuffer
{
    private final byte[] data;
    public int fineTune, volume, loopStart, loopLength;

    public SampleBuffer(byte[] data, int fineTune, int volume, int loopStart, int loopLength)
    {
        this.data       = data;
        this.fineTune   = fineTune;
        this.volume     = volume;
        this.loopStart  = loopStart;
        this.loopLength = loopLength;
    }

    public final byte[] getData() { return data; }
}
