/*
 * Holds a loaded song for the player; the constructor stores each array as given, and every field
 * stays public and can be changed.
 */
package app.audio;

/**
 * The song: patterns, the order list, the samples (index 0 is no sample), the number of channels
 * and the number of orders played.
 */
public final class ChannelState
{
    public LongTable[] patterns;
    public int[] orders;
    public SampleBuffer[] samples;
    /**
     * songLength counts the orders that play, so orders may hold more entries than are ever
     * reached.
     */
    public int channelCount, songLength;

    public ChannelState(LongTable[] patterns, int[] orders, SampleBuffer[] samples, int channelCount, int songLength)
    {
        this.patterns     = patterns;
        this.orders       = orders;
        this.samples      = samples;
        this.channelCount = channelCount;
        this.songLength   = songLength;
    }
}
