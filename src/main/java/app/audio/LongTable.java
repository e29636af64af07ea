/*
 * A pattern stored as one long array per channel, read as columns[channel][row], where columns may
 * differ in length.
 */
package app.audio;

/**
 * A pattern: one column of cells a channel. A row past a column's end reads as an empty cell.
 */
public final class LongTable
{
    public final long[][] columns;

    public LongTable(long[][] columns)
    {
        this.columns = columns;
    }

    public final long valueAt(int channel, int row)
    {
        final long[] column = columns[channel];
        // A short column pads itself with 0, the empty cell.
        return row < column.length ? column[row] : 0L;
    }
}
