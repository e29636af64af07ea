package app.player;

import app.audio.MathUtil;
import app.audio.SampleBuffer;

/**
 * Collects pending inputs and, on flush, latches them into outputs and into the oscillator.
 */
public final class Vibrato
{
    public final Oscillator osc;

    // Pending sample and depth.
    public SampleBuffer source; public int pendingDelay;

    // Controller state.
    public boolean active; public int depth, lastDepth;

    // Latched output.
    public int phaseOut; public int levelOut;

    // Latch inputs.
    public int phase, nextPhase, phaseStep; public int levelIn, lengthIn, lengthOut; public int delayOut;

    public int rate, rateIndex, rateOut;

    public int sync, sampleCount;

    public final int[] history = new int[3];
    public int accumulator;
    public int wetLevel; public int dryLevel;
    
    public int fadeIn, fadeOut, gainTarget, gainCurrent, pitchBend, pitchBendTarget, modDepth;

    // Tone portamento speed and target key, vibrato speed, and the ticks left of a note delay.
    public int portaSpeed, portaTarget, fadeStep, noteDelay;
    
    /**
     * -1 marks a field with nothing pending or latched yet.
     */
    public Vibrato(long clockStep, int leftWeight, int rightWeight)
    {
        this.osc = new Oscillator(clockStep, leftWeight, rightWeight);
        
        this.source     = null; this.pendingDelay = -1;
        this.active     = false; this.depth  = 0; this.lastDepth = 0;
        this.phase      =    0; this.nextPhase = -1; this.phaseStep   = 0;
        this.phaseOut   =   -1; this.levelOut  = 0;  
        this.levelIn    =    0; this.lengthIn   =  0; this.lengthOut = 0;
        this.delayOut   =   -1;
        this.rate = -1; this.rateIndex = 0; this.rateOut = 0;
        this.sync = 0;
        this.history[0] = -1;  
        this.sampleCount = 0; this.accumulator = 0;
        this.wetLevel = 0; this.dryLevel = 0;
        
        this.fadeIn        = this.fadeOut    = 0;
        this.gainTarget    = this.gainCurrent= 0;
        this.pitchBend                       = 0;
        this.pitchBendTarget= 0;
        this.modDepth =0;
    }

    /**
     * Depth is kept in 0..64, so 80 becomes 64 and -5 becomes 0.
     */
    public final void setDepth(int n) { depth = lastDepth = MathUtil.clamp(n, 0, 64); }

    public final void flush()
    {
        // Latch the pending length and delay.
        this.lengthOut = this.lengthIn;
        // delayOut keeps the pending delay, including -1, before it is invalidated below.
        this.delayOut  = this.pendingDelay;

        // A length in 1..127 restarts the oscillator.
        if (this.lengthIn > 0 && this.lengthIn < 0x80)
        {
            // Set Oscillator's custom SampleBuffer.
            final Oscillator o = this.osc; final SampleBuffer sb = this.source;
            // The source must be set before reset, which links the oscillator's data to it; with
            // none pending, the previous source stays.
            if (sb!=null) o.source = sb;

            // Reset oscillator.
            o.reset();
            // With a sample set, wrap the length into 1..127 by octaves.
            if (o.source != null)
            {
                int adjustedPitch = this.lengthIn + 0x0; for (; adjustedPitch > 0x7F; adjustedPitch -= 12) ; for (; adjustedPitch < 0x01; adjustedPitch += 12) ;
                o.setKey(adjustedPitch);
            }
            else o.setKey(this.lengthIn);
            // Cleared so a pending sample is applied by only one restart.
            this.source = null;

            // Clear the pending length.
            this.lengthIn = 0;

            // Copy modulation state to output.
            this.phaseOut  = this.nextPhase;
            this.levelOut  = this.phaseStep;
            this.levelIn   = 0;

            // Apply the pending depth.
            if (this.pendingDelay >= 0) this.setDepth(this.pendingDelay);
        }
        else if (this.pendingDelay >= 0 && this.nextPhase < 0)
        {
            // Without a restart, the pending depth applies only while nextPhase is negative.
            this.setDepth(this.pendingDelay);
        }

        // Invalidate delay.
        this.pendingDelay = -1;
    }
}
