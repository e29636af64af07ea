/*
 * Parses the module bytes in one forward pass, so every read relies on where the last one left the
 * reader. Sample headers wait in arrays indexed 1..31 until their bodies, which come after the
 * order list and the patterns. Each channel entry is repacked into a cell, and its period becomes
 * a key by searching PitchTable.
 */
package app.audio;

import java.util.Arrays;
import java.util.List;

import reader.ByteReader;

/**
 * Reads a 31-sample, four-channel module (title, sample headers, order list, 64-row patterns,
 * sample data) into a ChannelState. Words are big-endian.
 */
public final class ModuleLoader
{
    // Adds the title and then the 31 sample names to names.
    public static ChannelState load(ByteReader in, List<String> names)
    {
        names.add(in.readPrintable(20));
        final int[] size = new int[32], fineTune = new int[32], volume = new int[32], loopStart = new int[32], loopLength = new int[32];
        for (int s = 1; s < 32; s++)
        {
            names.add(in.readPrintable(22));
            // Sizes and loop fields are stored in words, so doubling gives bytes, which equal
            // samples for 8-bit data.
            size[s] = in.readUnsignedShort() * 2;
            // The low nibble is signed, so 15 is -1.
            fineTune[s] = (in.readUnsignedByte() & 15 ^ 8) - 8;
            volume[s] = MathUtil.clamp(in.readUnsignedByte(), 0, 64);
            loopStart[s] = in.readUnsignedShort() * 2;
            loopLength[s] = in.readUnsignedShort() * 2;
        }
        final int songLength = in.readUnsignedByte();
        in.skip(1);
        final int[] orders = new int[128];
        int patterns = 0;
        for (int o = 0; o < 128; o++)
        {
            orders[o] = in.readUnsignedByte();
            // All 128 entries count, not just the first songLength, so entries 0, 3, 1 followed by
            // zeros give 4 patterns.
            patterns = Math.max(patterns, orders[o] + 1);
        }
        // The signature, M.K.
        in.skip(4);
        final LongTable[] tables = new LongTable[patterns];
        for (int p = 0; p < patterns; p++)
        {
            // The bytes run row by row with four channels to a row, and these loops turn them into
            // one 64-cell column per channel.
            final long[][] columns = new long[4][64];
            for (int row = 0; row < 64; row++)
            {
                for (int channel = 0; channel < 4; channel++)
                {
                    columns[channel][row] = cell(in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
                }
            }
            tables[p] = new LongTable(columns);
        }
        final SampleBuffer[] samples = new SampleBuffer[32];
        for (int s = 1; s < 32; s++)
        {
            // A file that ends early gives its samples what it still holds.
            final int n = Math.min(size[s], in.remaining());
            final byte[] data = Arrays.copyOfRange(in.data, in.position, in.position + n);
            in.skip(n);
            // A loop of one word is no loop; a loop past the end is cut to it.
            final int length = loopLength[s] > 2 ? Math.min(loopLength[s], Math.max(0, n - loopStart[s])) : 0;
            samples[s] = n == 0 ? new NullSampleBuffer() : new SampleBuffer(data, fineTune[s], volume[s], loopStart[s], length);
        }
        return new ChannelState(tables, orders, samples, 4, songLength);
    }

    // Packs one channel's four bytes into the cell layout that MathUtil describes.
    private static long cell(int b0, int b1, int b2, int b3)
    {
        // The sample's high nibble is the top of b0 and its low nibble the top of b2, so 0x10 with
        // 0x1F gives 0x11.
        final int sample = b0 & 0xF0 | b2 >> 4;
        final int period = (b0 & 15) << 8 | b1;
        int effect = b2 & 15, param = b3;
        if (effect == 14)
        {
            // Extended effects move to 224..239 by their subcommand nibble, so effect 14 with
            // parameter 0x81 becomes effect 232 with parameter 1.
            effect = 224 + (param >> 4);
            param &= 15;
        }
        else if (effect == 4) effect = 20;
        // Pattern break's row is written in decimal digits.
        else if (effect == 13) param = (param >> 4) * 10 + (param & 15);
        return (long) sample << 40 | (long) key(period) << 32 | (long) effect << 16 | param;
    }

    // The key whose table period is nearest to period; 0 for none.
    private static int key(int period)
    {
        if (period == 0) return 0;
        int best = 1;
        for (int k = 2; k < 97; k++)
        {
            // Entries are compared at period times 100, and a tie keeps the lower key; period 320
            // lands on key 54, whose entry is about 32064.
            if (Math.abs(PitchTable.pitchTable[k * 8] - period * 100) < Math.abs(PitchTable.pitchTable[best * 8] - period * 100)) best = k;
        }
        return best;
    }
}
