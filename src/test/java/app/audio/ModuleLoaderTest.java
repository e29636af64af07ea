/*
 * Builds a small module in memory, loads it and plays one buffer, checking the header, cell and
 * sample decoding through what the player makes of the result.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import app.engine.AudioOutput;
import app.player.TrackerPlayer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import reader.ByteReader;

@RunWith(RobolectricTestRunner.class)
public class ModuleLoaderTest
{
    // A module of two orders of one pattern, whose sample 1 declares 32 bytes with a loop of
    // 16 from 8 and holds dataBytes of them; row 0 holds the given cells of four bytes a channel.
    static byte[] module(int dataBytes, int... row0)
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("Test Song".getBytes());
        // Pads the 9-byte title to its 20-byte field with zeros, which the first test expects back
        // as eleven × characters.
        out.writeBytes(new byte[11]);
        for (int s = 1; s < 32; s++)
        {
            out.writeBytes(String.format("%-22s", "Sample " + s).getBytes());
            // Sample 1's header gives 16 words, fine tune 0, volume 64, a loop start of 4 words
            // and a loop length of 8 words; the other samples are empty.
            out.writeBytes(s == 1 ? new byte[] {0, 16, 0, 64, 0, 4, 0, 8} : new byte[8]);
        }
        // Song length 2, then the byte that is skipped; the 128 zero orders that follow mean only
        // one pattern.
        out.writeBytes(new byte[] {2, 127});
        out.writeBytes(new byte[128]);
        out.writeBytes("M.K.".getBytes());
        // One pattern is 64 rows of four 4-byte cells, 1024 bytes, and row0 fills its first row.
        final byte[] pattern = new byte[1024];
        for (int i = 0; i < row0.length; i++) pattern[i] = (byte) row0[i];
        out.writeBytes(pattern);
        // A square wave: 16 bytes of 100, then bytes of -100.
        for (int i = 0; i < dataBytes; i++) out.write(i < 16 ? 100 : -100);
        return out.toByteArray();
    }

    static TrackerPlayer playOneBuffer(ChannelState song)
    {
        final TrackerPlayer player = new TrackerPlayer(new AudioOutput());
        player.song = song;
        player.reset();
        player.playing = true;
        player.fillBuffer();
        return player;
    }

    @Test
    public void loadedModulePlays()
    {
        final List<String> names = new ArrayList<>();
        // Channel 0: sample 1 at period 320; 1: vibrato 0x48 at period 428; 2: break to row 12.
        final ChannelState song = ModuleLoader.load(new ByteReader(module(32,
            0x01, 0x40, 0x10, 0x00, 0x01, 0xAC, 0x14, 0x48, 0, 0, 0x0D, 0x12, 0, 0, 0, 0)), names);
        assertEquals("Test Song\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7", names.get(0));
        assertEquals(String.format("%-22s", "Sample 31"), names.get(31));

        final TrackerPlayer player = playOneBuffer(song);
        // Period 320 becomes key 54, whose table period is about 32064, within 100 of 32000.
        assertEquals(32000, player.channels[0].osc.period, 100);
        assertNotEquals(player.channels[1].osc.basePeriod, player.channels[1].osc.period);
        // The break in order 0 moves play to order 1 at row 12, with parameter 0x12 read as
        // decimal.
        assertEquals(1, player.orderIndex);
        assertEquals(12, player.rowIndex);
    }

    @Test
    public void sampleDataThatEndsEarlyCutsTheLoop()
    {
        final ChannelState song = ModuleLoader.load(new ByteReader(module(12, 0x01, 0xAC, 0x10, 0x00)), new ArrayList<>());
        assertEquals(12, song.samples[1].getData().length);
        assertEquals(8, song.samples[1].loopStart);
        assertEquals(4, song.samples[1].loopLength);

        final TrackerPlayer player = playOneBuffer(song);
        // The last frame's left sample still sounds because the 4-byte loop keeps repeating after
        // the 12 bytes run out.
        assertNotEquals(0, player.outBuffer[player.outBuffer.length - 2]);
    }
}
