/*
 * Builds the period table once, when the class loads; ModuleLoader reads it at key * 8 for keys
 * 1..96, up to index 768.
 */
package app.audio;

/**
 * Amiga periods times 100, eight entries a semitone and indexed by key * 8 + fine tune. Key 49
 * (index 392) is period 428, and each 96 entries halve the period.
 */
public final class PitchTable
{
    public static final int[] pitchTable = new int[776];

    static
    {
        for (int i = 0; i < pitchTable.length; i++)
        {
            pitchTable[i] = (int) Math.round(42800 * Math.pow(2, (392 - i) / 96.0));
        }
    }
}
