/*
 * An empty sample with zero fine tune, volume and loop.
 */
package app.audio;

/**
 * A sample slot with no data.
 */
public final class NullSampleBuffer extends SampleBuffer
{
    public NullSampleBuffer() { super(new byte[0], 0, 0, 0, 0); }
}
