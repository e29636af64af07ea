/*
 * Static helpers for the packed pattern cells, plus bounding and debug logging.
 */
package app.audio;

import android.util.Log;

/**
 * A pattern cell is a long: bits 40..51 the instrument, bits 32..39 the key, bits 16..23 the
 * effect code, bits 0..15 the parameter and bit 63 the release.
 */
public final class MathUtil
{
    // Bounds v to lo..hi, so clamp(80, 0, 64) is 64.
    public static int clamp(int v, int lo, int hi)
    {
        return v < lo ? lo : v > hi ? hi : v;
    }

    // The effect code of a cell.
    public static int command(long cell)
    {
        // The shift runs before the mask, so a cell with 20 in bits 16..23 gives 20 whatever its
        // parameter.
        return (int) (cell >> 16 & 255);
    }

    // Logs a message id as it is.
    public static void trace(long id)
    {
        Log.d("MathUtil", Long.toString(id));
    }
}
