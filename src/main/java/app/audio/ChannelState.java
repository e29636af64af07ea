package app.audio;

/**
 * The song: patterns, the order list, the samples (index 0 is no sample), the number of channels
 * and the number of orders played.
 */
public final class ChannelState
{
    public LongTable[] tables;
    public int[] lookup;
    public SampleBuffer[] buffers;
    public int bufferSize, bufferCount;

    public ChannelState(LongTable[] tables, int[] lookup, SampleBuffer[] buffers, int bufferSize, int bufferCount)
    {
        this.tables      = tables;
        this.lookup      = lookup;
        this.buffers     = buffers;
        this.bufferSize  = bufferSize;
        this.bufferCount = bufferCount;
    }
}
