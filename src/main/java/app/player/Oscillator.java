package app.player;

import app.audio.MathUtil;
import app.audio.NullSampleBuffer;
import app.audio.PitchTable;
import app.audio.SampleBuffer;

public final class Oscillator
{
    // -- Constants ----------------------------------------------------------

    public static final int[] SINE =
    {
        0,   24,  49,  74,  97,  120, 141, 161, 180, 197, 212, 224, 235, 244, 250, 253,
        255, 253, 250, 244, 235, 224, 212, 197, 180, 161, 141, 120, 97,  74,  49,  24,
        0,  -24, -49, -74, -97, -120,-141,-161,-180,-197,-212,-224,-235,-244,-250,-253,
       -255,-253,-250,-244,-235,-224,-212,-197,-180,-161,-141,-120,-97, -74, -49, -24
    };

    // -- State --------------------------------------------------------------

    public final Envelope buffer;

    // -- constructor --------------------------------------------------------

    public Oscillator
    (
        long sampleRate, int clockHigh, int clockLow
    )
    {
        this.buffer     = new Envelope();
        this.rateNum    = clockHigh;
        this.rateDen    = clockLow;
        this.source     = null;

        // Runs while source is null, so data stays null and buffer fields stay zero.
        this.reset();
        this.periodFrac = 0;
        this.rate       = 0;
        this.rateOut    = 0;

        this.sampleRate = sampleRate;
    }

    // Reads a sample value; past the end, loops over the loop section if one is set.
    public static int sampleAt(int currentSample, byte[] mem, int p0, int bufpos1, int bufpos2)
    {
        // Example with p0 100, bufpos1 60, bufpos2 40: sample 145 wraps to 105 and reads mem[65].
        if      (currentSample <  0  ) return 0;
        else if (currentSample <  p0 ) return (int) mem[currentSample];

        else if (bufpos2 != 0 && bufpos1 < p0) 
        {
            final int repeatLength = bufpos2;
            while (currentSample - p0 >= repeatLength) currentSample -= repeatLength;
            return (int) mem[bufpos1 + currentSample - p0];
        }
        else return 0;
    }

    // Waveform value: mode 1 is a falling ramp, mode 2 a square, anything else a sine.
    public static int waveform(int mode, int s)
    {
        // s must be 0..63. The ramp multiplies before dividing so s 63 reaches -255; the square is
        // -255 for s below 32 and 255 from 32.
        if      (mode == 1) return 255 - s * 510/63;
        else if (mode == 2) return     - 255 + s/32*510;
        else                return SINE[s];
    }

    // -- current chip state -------------------------------------------------

    // Phase accumulator.
    public long phaseAcc;

    // Period derived from the sample rate and the current rate.
    public long periodFrac;

    // Current rate.
    public int rate;

    // Length and read position of the current sample data.
    public int bufferLength, bufferPos;

    // Current sample.
    public SampleBuffer source;

    // Data of the current sample.
    public byte[] data;

    public int rateNum, rateDen, rateOut;

    // Fine tune that tone portamento adds to its target's table index; effect 229 sets it.
    public int fineTune;

    public final long sampleRate;

    // -- object functions ---------------------------------------------------

    public final void setPeriod(int r)
    {
        // r is bounded by table entries 775 and 0 before use as a divisor.
        r = MathUtil.clamp(r, PitchTable.pitchTable[775], PitchTable.pitchTable[0]);

        rate = rateOut = r;

        // Long arithmetic: sample rate 44100 and r 428 give 4410000 / 428 = 10303.
        periodFrac = sampleRate * 100 / r;
    }

    // Adjusts the period by 100 * n.
    public final void adjustPeriod(int n) { setPeriod(rate + 100 * n); }

    // Adjusts the rate by 100 * divider, leaving rateOut as it is.
    public final void setRate(int divider)
    {
        int r = rate + 100 * divider;
        r = MathUtil.clamp(r, PitchTable.pitchTable[775], PitchTable.pitchTable[0]);
        rate = r;

        periodFrac = sampleRate * 100 / r;
    }

    // Sets the period from the pitch table; 128 and above clear the sample, 0 does nothing.
    public final void setMode(int wf)
    {
        if (wf >= 128) source = null; else if (wf == 0); else
        {
            // Pitch table index, clamped to 0..775.
            int pIdx = bufferPos + 8 * wf;
            pIdx = pIdx < 0 ? 0 : pIdx;
            int adjustedPitch = PitchTable.pitchTable[pIdx > 775 ? 775 : pIdx];

            this.setPeriod(adjustedPitch);
        }
    }

    public final void reset()
    {
        // Reset phase, sample pointers and state.
        phaseAcc     = 0L;
        bufferLength = bufferPos = 0;
        this.data    = null;

        // source is read here and kept; only the oscillator's own state is cleared.
        final Envelope bs = this.buffer; final SampleBuffer sb = this.source;
        bs.sample = null;
        bs.delay = bs.delayCounter = bs.delayValue = bs.attack = bs.attackCounter = bs.attackValue = bs.holdCounter = bs.holdValue = 0;
        bs.latch = -1;
        bs.volume = 64;

        if (sb instanceof NullSampleBuffer)
        {
            bs.sample = (NullSampleBuffer) sb;
            // Both always become 1 for a NullSampleBuffer.
            bs.delay  = Math.max(1, 0);
            bs.attack = Math.max(1, 0);
        }

        // Re-link to current custom buffer.
        if (this.source != null) {
            // bufferLength follows the array returned here; bufferPos starts at the source's
            // fine tune.
            this.data        = this.source.getData();
            this.bufferLength = this.data.length;
            this.bufferPos    = this.source.fineTune;
        }
    }
}
