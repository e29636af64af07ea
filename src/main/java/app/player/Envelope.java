/*
 * Plain data with no methods: every field starts at zero or null, and only code that holds the
 * object changes them.
 */
package app.player;

import app.audio.NullSampleBuffer;

/**
 * An oscillator's own state: its volume, which the mix multiplies by, and the envelope counters.
 * shape stays null, so the envelope counters are not stepped.
 */
public final class Envelope
{
    public NullSampleBuffer sample;
    public int delay, delayCounter, delayValue, attack, attackCounter, attackValue, holdCounter, holdValue, latch, volume;
    public int[] shape;
    public int volumeHold, volumeTick, volumeRate, volumeLoop, pitchTick, pitchRate, pitchHold, pitchOffset, pitchStep;
}
