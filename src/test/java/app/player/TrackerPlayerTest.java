/*
 * Drives TrackerPlayer directly with hand-built patterns and checks its buffer and state after a
 * set number of fillBuffer calls. A buffer is 2205 stereo frames and a tick is 882 frames, so one
 * buffer covers two and a half ticks, and most expected values come from counting ticks that way.
 */
package app.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.AudioTrack;

import app.audio.ChannelState;
import app.audio.LongTable;
import app.audio.SampleBuffer;
import app.engine.AudioOutput;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerPlayerTest
{
    static long cell(int sample, int key, int effect, int param)
    {
        // Packs a cell in MathUtil's layout without ModuleLoader's remapping, so effect numbers
        // here are the remapped ones, such as 20 for vibrato.
        return (long) sample << 40 | (long) key << 32 | (long) effect << 16 | param;
    }

    // One pattern per array of columns, played in the given order; sample 1 is a looped square wave
    // of 32 samples at volume 64.
    static TrackerPlayer start(int[] orders, long[][]... patterns)
    {
        final byte[] square = new byte[32];
        for (int i = 0; i < 32; i++) square[i] = (byte) (i < 16 ? 100 : -100);
        final LongTable[] tables = new LongTable[patterns.length];
        for (int p = 0; p < patterns.length; p++) tables[p] = new LongTable(patterns[p]);
        final TrackerPlayer player = new TrackerPlayer(new AudioOutput());
        // Slot 0 is null and slot 1 holds the square; the channel count is the number of columns
        // in the first pattern, and every order plays.
        player.song = new ChannelState(tables, orders, new SampleBuffer[] {null, new SampleBuffer(square, 0, 64, 0, 32)}, patterns[0].length, orders.length);
        player.reset();
        player.playing = true;
        return player;
    }

    // Each column is filled out to 64 rows with empty cells.
    static TrackerPlayer play(int buffers, long[]... columns)
    {
        for (int c = 0; c < columns.length; c++) columns[c] = Arrays.copyOf(columns[c], 64);
        final TrackerPlayer player = start(new int[] {0}, columns);
        for (int i = 0; i < buffers; i++) player.fillBuffer();
        return player;
    }

    @Test
    public void loopedNoteSoundsAtItsKeysPitchLouderOnTheLeft()
    {
        final TrackerPlayer player = play(0, new long[] {cell(1, 49, 0, 0)});
        player.playing = false;
        player.fillBuffer();
        // With playing false, fillBuffer leaves the buffer silent and the row where it was.
        assertArrayEquals(new short[player.outBuffer.length], player.outBuffer);
        assertEquals(0, player.rowIndex);

        player.playing = true;
        player.fillBuffer();
        // Envelope and channel volume 64 give 16 * 400, weighted 192 left and 64 right.
        assertEquals(4800, player.outBuffer[0]);
        assertEquals(1600, player.outBuffer[1]);
        // Key 49 is period 428, about 8287 Hz: 12.95 cycles of 32 samples in 2205 frames.
        int rises = 0;
        // Counts rises of the left channel from non-positive to positive; the first frame is
        // already high, so 12.95 cycles hold 12 rises.
        for (int i = 2; i < player.outBuffer.length; i += 2)
        {
            if (player.outBuffer[i - 2] <= 0 && player.outBuffer[i] > 0) rises++;
        }
        assertEquals(12, rises);

        // Pan E81 weights the channel 239 left and 17 right, and sets no retrigger.
        final Vibrato panned = play(1, new long[] {cell(1, 49, 232, 1)}).channels[0];
        // Effect 232 is subcommand 8 plus 224, with parameter 1.
        assertEquals(17, panned.osc.rightWeight);
        assertEquals(-1, panned.tickEffect);
    }

    @Test
    public void volumeAndPitchEffects()
    {
        // Volume, and a slide of 2 down on each of the row's five later ticks.
        assertEquals(2400, play(1, new long[] {cell(1, 49, 12, 32)}).outBuffer[0]);
        // Three buffers reach row 1, so all five slides are done: 64 - 5 * 2 = 54.
        assertEquals(54, play(3, new long[] {cell(1, 49, 10, 0x02)}).channels[0].volume);
        // Portamento up by 16 a tick, and fine portamento up by 4 at once.
        assertEquals(42800 - 5 * 1600, play(3, new long[] {cell(1, 49, 1, 0x10)}).channels[0].osc.period);
        assertEquals(42800 - 400, play(1, new long[] {cell(1, 49, 225, 4)}).channels[0].osc.period);
        // Tone portamento towards key 61 stops at its period.
        assertEquals(21400, play(3, new long[] {cell(1, 49, 0, 0), cell(0, 61, 3, 0xFF)}).channels[0].osc.period);
        // Vibrato of speed 4 and depth 8 moves the pitch by the sine at position 8 on tick 2.
        final Oscillator vibrato = play(1, new long[] {cell(1, 49, 20, 0x48)}).channels[0].osc;
        // 180 * 32 / 255 truncates to 22, so the period reads 42800 + 2200 = 45000, while
        // basePeriod keeps the note's period.
        assertEquals(42800 + 100 * (180 * 32 / 255), vibrato.period);
        assertEquals(42800, vibrato.basePeriod);
    }

    @Test
    public void speedTempoAndTheSongsFlow()
    {
        // 882 frames a tick: two buffers hold five ticks, so speed 3 reaches row 2 where 6 stays at 1.
        assertEquals(2, play(2, new long[] {cell(0, 0, 15, 3)}).rowIndex);
        // At 60 ticks a second and 44100 Hz, a tick is 735 frames.
        assertEquals(60, play(1, new long[] {cell(0, 0, 15, 150)}).ticksPerSecond);

        final long[] pattern = new long[64];
        pattern[0] = cell(0, 0, 11, 2);
        TrackerPlayer player = start(new int[] {0, 1, 1}, new long[][] {pattern}, new long[][] {new long[64]});
        player.fillBuffer();
        assertEquals(2, player.orderIndex);

        // Pattern break to row 5 of the next order.
        pattern[0] = cell(0, 0, 13, 5);
        player = start(new int[] {0, 0}, new long[][] {pattern});
        player.fillBuffer();
        assertEquals(1, player.orderIndex);
        assertEquals(5, player.rowIndex);

        // At speed 1, eight ticks: rows 0 and 1 three times over, then rows 2 and 3.
        assertEquals(4, play(3, new long[] {cell(0, 0, 230, 0), cell(0, 0, 230, 2)}, new long[] {cell(0, 0, 15, 1)}).rowIndex);
        // A delay of 1 skips the next two row starts.
        assertEquals(6, play(3, new long[] {cell(0, 0, 238, 1)}, new long[] {cell(0, 0, 15, 1)}).rowIndex);

        // Running past the last order ends the song, as does a jump back.
        player = start(new int[] {0}, new long[][] {{cell(0, 0, 15, 1), 0}});
        player.fillBuffer();
        assertFalse(player.playing);
        assertEquals(0, player.rowIndex);
        pattern[0] = cell(0, 0, 11, 1);
        // Both orders play the pattern that jumps to order 1, so order 1 jumps to itself, and six
        // buffers should end play.
        player = start(new int[] {0, 0}, new long[][] {pattern});
        for (int i = 0; i < 6; i++) player.fillBuffer();
        assertFalse(player.playing);
    }

    @Test
    public void stopPlaybackStopsTheTrackAndTheSong()
    {
        final TrackerPlayer player = play(1, new long[] {cell(1, 49, 0, 0)});
        player.output.track.play();
        // Kept so the check below shows that a fillBuffer after stopping writes nothing new.
        final short[] last = player.outBuffer.clone();
        player.stopPlayback();
        player.fillBuffer();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, player.output.track.getPlayState());
        assertFalse(player.playing);
        assertArrayEquals(last, player.outBuffer);
    }
}
