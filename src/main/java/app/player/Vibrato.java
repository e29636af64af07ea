package app.player;

import app.audio.MathUtil;
import app.audio.SampleBuffer;

/**
 * One channel of the song: collects pending inputs and, on flush, latches them into outputs and
 * into the oscillator.
 */
public final class Vibrato
{
    public final Oscillator osc;

    // Pending sample and volume.
    public SampleBuffer source; public int pendingVolume;

    // Key off, set by key 128; the volume, and the volume that each tick starts from.
    public boolean keyOff; public int volume, baseVolume;

    // Latched fade: ticks left before it starts, and its speed.
    public int fadeCountdown; public int fadeSpeed;

    // Latch inputs: the fade for the next note, the running fade, and the pending and last key
    // and volume.
    public int phase, nextFadeCountdown, nextFadeSpeed; public int fade, pendingKey, lastKey; public int lastVolume;

    // The effect that runs on every tick of the row, and the two nibbles of its parameter.
    public int tickEffect, paramHigh, paramLow;

    public int counter, sampleCount;

    public final int[] arpeggio = new int[3];
    public int accumulator;
    public int vibratoWaveform; public int dryLevel;
    
    public int vibratoDepth, vibratoPosition, tremoloWaveform, tremoloSpeed, tremoloDepth, tremoloPosition, retriggerInterval;

    // Tone portamento speed and target key, vibrato speed, and the ticks left of a note delay.
    public int portaSpeed, portaTarget, vibratoSpeed, noteDelay;
    
    /**
     * -1 marks a field with nothing pending or latched yet.
     */
    public Vibrato(long clockStep, int leftWeight, int rightWeight)
    {
        this.osc = new Oscillator(clockStep, leftWeight, rightWeight);
        
        this.source        = null; this.pendingVolume = -1;
        this.keyOff        = false; this.volume = 0; this.baseVolume = 0;
        this.phase         =    0; this.nextFadeCountdown = -1; this.nextFadeSpeed = 0;
        this.fadeCountdown =   -1; this.fadeSpeed = 0;
        this.fade          =    0; this.pendingKey = 0; this.lastKey = 0;
        this.lastVolume    =   -1;
        this.tickEffect = -1; this.paramHigh = 0; this.paramLow = 0;
        this.counter = 0;
        this.arpeggio[0] = -1;
        this.sampleCount = 0; this.accumulator = 0;
        this.vibratoWaveform = 0; this.dryLevel = 0;

        this.vibratoDepth      = this.vibratoPosition = 0;
        this.tremoloWaveform   = this.tremoloSpeed    = 0;
        this.tremoloDepth      = 0;
        this.tremoloPosition   = 0;
        this.retriggerInterval = 0;
    }

    /**
     * Volume is kept in 0..64, so 80 becomes 64 and -5 becomes 0.
     */
    public final void setVolume(int n) { volume = baseVolume = MathUtil.clamp(n, 0, 64); }

    public final void flush()
    {
        // Latch the pending key and volume.
        this.lastKey    = this.pendingKey;
        // lastVolume keeps the pending volume, including -1, before it is invalidated below.
        this.lastVolume = this.pendingVolume;

        // A key in 1..127 restarts the oscillator.
        if (this.pendingKey > 0 && this.pendingKey < 0x80)
        {
            // The source must be set before reset, which links the oscillator's data to it; with
            // none pending, the previous source stays.
            if (this.source != null) this.osc.source = this.source;

            // Reset oscillator.
            this.osc.reset();
            // With a sample set, wrap the key into 1..127 by octaves.
            if (this.osc.source != null)
            {
                int key = this.pendingKey;
                while (key > 0x7F) key -= 12;
                while (key < 0x01) key += 12;
                this.osc.setKey(key);
            }
            else this.osc.setKey(this.pendingKey);
            // Cleared so a pending sample is applied by only one restart.
            this.source = null;

            // Clear the pending key.
            this.pendingKey = 0;

            // Latch the next note's fade and stop any running fade.
            this.fadeCountdown = this.nextFadeCountdown;
            this.fadeSpeed     = this.nextFadeSpeed;
            this.fade          = 0;

            // Apply the pending volume.
            if (this.pendingVolume >= 0) this.setVolume(this.pendingVolume);
        }
        else if (this.pendingVolume >= 0 && this.nextFadeCountdown < 0)
        {
            // Without a restart, the pending volume applies only while nextFadeCountdown is
            // negative.
            this.setVolume(this.pendingVolume);
        }

        // Invalidate the pending volume.
        this.pendingVolume = -1;
    }
}
