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

    public final Envelope envelope;

    // -- constructor --------------------------------------------------------

    public Oscillator
    (
        long clockStep, int leftWeight, int rightWeight
    )
    {
        this.envelope    = new Envelope();
        this.leftWeight  = leftWeight;
        this.rightWeight = rightWeight;
        this.source      = null;

        // Runs while source is null, so data stays null and the sample fields stay zero.
        this.reset();
        this.phaseIncrement = 0;
        this.period         = 0;
        this.basePeriod     = 0;

        this.clockStep = clockStep;
    }

    // Reads a sample value; past the end, loops over the loop section if one is set.
    public static int sampleAt(int position, byte[] data, int end, int loopStart, int loopLength)
    {
        // Example with end 100, loopStart 60, loopLength 40: sample 145 wraps to 105 and reads
        // data[65].
        if      (position <  0  ) return 0;
        else if (position <  end) return data[position];

        else if (loopLength != 0 && loopStart < end)
        {
            while (position - end >= loopLength) position -= loopLength;
            return data[loopStart + position - end];
        }
        else return 0;
    }

    // Waveform value: mode 1 is a falling ramp, mode 2 a square, anything else a sine.
    public static int waveform(int mode, int position)
    {
        // position must be 0..63. The ramp multiplies before dividing so position 63 reaches
        // -255; the square is -255 for positions below 32 and 255 from 32.
        if      (mode == 1) return 255 - position * 510/63;
        else if (mode == 2) return     - 255 + position/32*510;
        else                return SINE[position];
    }

    // -- current chip state -------------------------------------------------

    // Phase accumulator.
    public long phaseAcc;

    // Added to the phase accumulator for each output frame; derived from clockStep and the
    // current period.
    public long phaseIncrement;

    // Current period.
    public int period;

    // End of the current sample data (of its loop, once it has wrapped) and the sample's fine
    // tune.
    public int sampleEnd, sampleFineTune;

    // Current sample.
    public SampleBuffer source;

    // Data of the current sample.
    public byte[] data;

    // Left and right weights out of 256, and the period that each tick starts from.
    public int leftWeight, rightWeight, basePeriod;

    // Fine tune that tone portamento adds to its target's table index; effect 229 sets it.
    public int fineTune;

    public final long clockStep;

    // -- object functions ---------------------------------------------------

    public final void setPeriod(int r)
    {
        // r is bounded by table entries 775 and 0 before use as a divisor.
        r = MathUtil.clamp(r, PitchTable.pitchTable[775], PitchTable.pitchTable[0]);

        period = basePeriod = r;

        // Long arithmetic: a clockStep of 44100 and r 428 give 4410000 / 428 = 10303.
        phaseIncrement = clockStep * 100 / r;
    }

    // Adjusts the period by 100 * n.
    public final void adjustPeriod(int n) { setPeriod(period + 100 * n); }

    // Adjusts the period by 100 * offset, leaving basePeriod as it is.
    public final void offsetPeriod(int offset)
    {
        int r = period + 100 * offset;
        r = MathUtil.clamp(r, PitchTable.pitchTable[775], PitchTable.pitchTable[0]);
        period = r;

        phaseIncrement = clockStep * 100 / r;
    }

    // Sets the period from the pitch table; 128 and above clear the sample, 0 does nothing.
    public final void setKey(int key)
    {
        if (key >= 128) source = null; else if (key == 0); else
        {
            // Pitch table index, clamped to 0..775.
            int index = sampleFineTune + 8 * key;
            index = index < 0 ? 0 : index;
            int period = PitchTable.pitchTable[index > 775 ? 775 : index];

            this.setPeriod(period);
        }
    }

    public final void reset()
    {
        // Reset phase, sample pointers and state.
        phaseAcc  = 0L;
        sampleEnd = sampleFineTune = 0;
        this.data = null;

        // source is kept; only the oscillator's own state is cleared.
        envelope.sample = null;
        envelope.delay = envelope.delayCounter = envelope.delayValue = envelope.attack = envelope.attackCounter = envelope.attackValue = envelope.holdCounter = envelope.holdValue = 0;
        envelope.latch = -1;
        envelope.volume = 64;

        if (source instanceof NullSampleBuffer)
        {
            envelope.sample = (NullSampleBuffer) source;
            envelope.delay  = 1;
            envelope.attack = 1;
        }

        // Re-link to the current sample.
        if (this.source != null) {
            // sampleEnd follows the array returned here; sampleFineTune starts at the source's
            // fine tune.
            this.data           = this.source.getData();
            this.sampleEnd      = this.data.length;
            this.sampleFineTune = this.source.fineTune;
        }
    }
}
