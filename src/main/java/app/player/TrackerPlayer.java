/*
 * Mixes a tracker song into interleaved 16-bit stereo sample data and writes it to the output's
 * track in blocks of 2205 frames. fillBuffer counts down output frames to the next tick. On the
 * first tick of a row it decodes every channel's cell of the current pattern, applies per-channel
 * and song-wide effects, then moves the row and order position. On every tick it runs each
 * channel's ongoing effect and, between ticks, resamples each channel's oscillator into leftMix
 * and rightMix. song must be assigned and reset() called before fillBuffer runs with playing set,
 * since reset() builds channels and the tempo that fillBuffer divides by. scheduleJump keeps one
 * pending jump, which the row advance consumes, and tick effect 14 forwards cues to the listener's
 * activity.
 */
package app.player;

import app.audio.ChannelState;
import app.audio.LongTable;
import app.audio.MathUtil;
import app.audio.PitchTable;
import app.audio.SampleBuffer;
import app.engine.ActivityHolder;
import app.engine.AudioOutput;
import app.engine.ExitTask;
import app.engine.IntroFragment;
import app.engine.Level1Launcher;
import app.engine.Level2Launcher;
import app.engine.Level3Launcher;
import app.engine.Level4Launcher;
import app.engine.Level5Launcher;

import com.pantuflas.baseopengl2.MainActivity;

public final class TrackerPlayer
{


    /* output sample rate */
    private static final int SAMPLE_RATE = 44100;

    /* number of interleaved stereo samples written per fillBuffer() call */
    private static final int SAMPLES_WANTED = SAMPLE_RATE / 10;

    /**
     * Supplies channelCount, samples, patterns, orders and songLength. It must be assigned before
     * reset() or fillBuffer run.
     */
    public ChannelState song;
    /**
     * One entry per song channel, indexed by pattern column. reset() rebuilds every entry.
     */
    public Vibrato[] channels;
    /**
     * Set by effect 224 and cleared by reset(). When true the mixer uses the four-sample blend
     * instead of two-point linear interpolation.
     */
    public boolean fourPointBlend;
    /**
     * speed is ticks per row, since tickCounter wraps modulo speed. ticksPerSecond is ticksPerBeat
     * * bpm / 60, for example 24 * 125 / 60 = 50, which makes a tick last 44100 / 50 = 882 frames.
     */
    public int speed, ticksPerBeat, bpm, ticksPerSecond, tickCounter, rowIndex, orderIndex;
    /**
     * Target position of a scheduled jump. It is read only while jumpPending is true.
     */
    public int nextRow, nextOrder;
    public boolean jumpPending;
    /**
     * loopStartRow and loopCount drive effect 230. rowDelay counts row starts still to be skipped
     * after effect 238. samplesUntilTick is the number of frames left before the next tick is
     * processed.
     */
    public int loopStartRow, loopCount, rowDelay, samplesUntilTick;
    /**
     * Only tick effect 14 reads this, and it casts it to ActivityHolder.
     */
    public Listener listener;
    public boolean playing = false;
    public final AudioOutput output;
    /**
     * Computed once by integer division and handed to every Vibrato that reset() creates.
     */
    public final long clockStep;
    /**
     * Mix accumulators hold one int per frame, so the sum of all channels can exceed the 16-bit
     * range until the final clamp.
     */
    public final int[] leftMix;
    public final int[] rightMix;
    public final short[] outBuffer;

    /**
     * Assigns neither song nor channels, so playback needs song set and reset() called afterwards.
     */
    public TrackerPlayer(AudioOutput output)
    {

        this.output = output;
        clockStep = 23244928450560L / 4410000;
        leftMix = new int[SAMPLES_WANTED / 2];
        rightMix = new int[SAMPLES_WANTED / 2];
        outBuffer = new short[SAMPLES_WANTED];
    }


    /**
     * Produces exactly leftMix.length frames per call. The frame loop is split at tick boundaries,
     * and for each piece it mixes want = min(samplesUntilTick, frames left). If the song ends
     * during a tick, reset() runs and playing is cleared, but the rest of this block is still
     * mixed and written.
     */
    public final void fillBuffer()
    {
        if (!playing)
        {
            return;
        }
        int amount, i, want;
        // Channels add into these arrays, so they must start at zero on each call.
        for (i = 0; i < leftMix.length; i++)
        {
            rightMix[i] = leftMix[i] = 0;
        }
        amount = leftMix.length;
        // i is the frame offset into the mix arrays. Each pass mixes want frames and moves i
        // forward by the same amount.
        for (i = 0; amount > 0; amount -= want)
        {
            // samplesUntilTick is 0 after reset(), so the first call processes a tick before
            // mixing anything.
            if (samplesUntilTick == 0)
            {
                // Integer division drops the remainder. For example, bpm 150 gives 24 * 150 / 60 =
                // 60 ticks per second and 735 frames per tick.
                samplesUntilTick = SAMPLE_RATE / ticksPerSecond;
                // While rowDelay is positive, the row start only decrements it, and no cells are
                // decoded nor is the position moved. The per-tick work below still runs.
                if (tickCounter == 0 && rowDelay > 0)
                {
                    rowDelay--;
                }
                else if (tickCounter == 0)
                {
                    // Found through the order list. Every column of this pattern needs a matching
                    // entry in channels, which reset() sizes to song.channelCount.
                    final LongTable pattern = song.patterns[song.orders[orderIndex]];
                    for (int channel = 0; channel < pattern.columns.length; channel++)
                    {
                        final Vibrato ch = channels[channel];
                        // One packed cell: sample index in bits 40 to 51, key in bits 32 to 39,
                        // parameter in the low 16 bits, and the command taken out by
                        // MathUtil.command.
                        final long note = pattern.valueAt(channel, rowIndex);
                        final SampleBuffer[] samples = song.samples;
                        // A tickEffect of -1 means no ongoing effect. Restoring volume and period
                        // to their base values drops any per-tick modulation left from the
                        // previous row.
                        ch.tickEffect = -1;
                        ch.volume = ch.baseVolume;
                        ch.osc.period = ch.osc.basePeriod;
                        // The shifts sign-extend the 12-bit field, so field values 2048 to 4095
                        // become negative and select no sample. For example, 4095 gives -1.
                        final int sampleIndex = (int) (note >> 40 & 4095) << 20 >> 20;
                        final int effect = MathUtil.command(note);
                        final int key = (int) (note >> 32 & 255);
                        // hi is bits 4 to 15 of the parameter and lo is its low nibble. For
                        // example, 0x37 gives hi 3 and lo 7, while a parameter above 255 gives hi
                        // above 15.
                        int effectValue = (int) (note & 0xFFFF);
                        final int hi = effectValue >> 4;
                        ch.paramHigh = hi;
                        final int lo = effectValue & 15;
                        ch.paramLow = lo;
                        // -1 marks that this row supplies no new volume.
                        ch.pendingVolume = -1;
                        SampleBuffer sample = null;
                        // An out-of-range index leaves sample null, so ch.source and the pending
                        // fade values from earlier rows are kept.
                        if (sampleIndex >= 0 && sampleIndex < samples.length)
                        {
                            sample = samples[sampleIndex];
                        }
                        if (sample != null)
                        {
                            ch.source = sample;
                            // A valid sample brings its own volume and cancels any armed next fade
                            // by setting nextFadeCountdown to -1 and nextFadeSpeed to 0.
                            ch.pendingVolume = sample.volume;
                            ch.nextFadeCountdown = -1;
                            ch.nextFadeSpeed = 0;
                        }
                        ch.pendingKey = 0;
                        // A key of 128 marks the channel so that its fadeCountdown is
                        // forced to 0 after the row advance.
                        if (key == 128)
                        {
                            ch.keyOff = true;
                        }
                        // Effects 3 and 5 are the tone portamento commands. Their key becomes only
                        // a slide target below and never triggers a note.
                        if (effect != 3 && effect != 5)
                        {
                            ch.pendingKey = key;
                            // Effect 237 with a non-zero parameter defers the trigger to the tick
                            // handler (tick effect 11). Effect 253 only sets the oscillator's key.
                            if ((effect != 237 || effectValue == 0) && effect != 253)
                            {
                                // flush() is reached here and from the tick handler for delayed
                                // and retriggered notes, each time after the pending key and
                                // volume fields are set.
                                ch.flush();
                            }
                        }
                        else
                        {
                            // tone portamento keeps the playing note and only swaps the sample
                            final int volume = ch.pendingVolume;
                            // pendingVolume is non-negative only when this row named a valid
                            // sample.
                            if (volume >= 0 && ch.nextFadeCountdown < 0)
                            {
                                ch.setVolume(volume);
                            }
                            ch.pendingVolume = -1;
                            final Oscillator osc = ch.osc;
                            final SampleBuffer source = ch.source;
                            // The oscillator is restarted only when the row names a different
                            // sample from the one already playing, so a repeated sample keeps its
                            // position.
                            if (source != null && osc.source != source)
                            {
                                osc.source = source;
                                osc.reset();
                            }
                            // Cleared once the sample has gone to the oscillator on this
                            // portamento path.
                            ch.source = null;
                        }

                        /* per-channel effects of the new row */
                        switch (effect)
                        {
                            case 0:
                                if (effectValue != 0)
                                {
                                    // arpeggio holds the base key and the two offsets cycled by
                                    // tick effect 0. For example, base 48 with 0x37 gives 48, 51
                                    // and 55.
                                    if (key > 0) ch.arpeggio[0] = key;
                                    final int[] arpeggio = ch.arpeggio;
                                    // Nothing is cycled until some row has supplied a base
                                    // key.
                                    if (arpeggio[0] >= 0)
                                    {
                                        ch.tickEffect = 0;
                                        ch.counter = 0;
                                        arpeggio[1] = arpeggio[0] + hi;
                                        arpeggio[2] = arpeggio[0] + lo;
                                    }
                                }
                                break;
                            case 1:
                                // Effects 1 and 2 store no speed here. The tick handler rebuilds
                                // the slide amount from paramHigh and paramLow on every tick after
                                // the first.
                                ch.tickEffect = 1;
                                break;
                            case 2:
                                ch.tickEffect = 2;
                                break;
                            case 3:
                                ch.tickEffect = 3;
                                // A zero parameter keeps the previous speed, and only keys 1 to
                                // 127 replace the target.
                                if (effectValue != 0) ch.portaSpeed = effectValue;
                                if (key > 0 && key < 128) ch.portaTarget = key;
                                break;
                            case 4:
                                ch.tickEffect = 4;
                                break;
                            case 5:
                                ch.tickEffect = 5;
                                // Effect 5 sets only the target and keeps the stored speed. Its
                                // volume part is handled by the tick slide for effect 5.
                                if (key > 0 && key < 128) ch.portaTarget = key;
                                break;
                            case 6:
                                ch.tickEffect = 6;
                                break;
                            case 7:
                                ch.tickEffect = 7;
                                // A zero nibble keeps the previous setting. Depth is stored times
                                // four, so lo 5 gives 20.
                                if (hi != 0) ch.tremoloSpeed = hi;
                                if (lo != 0) ch.tremoloDepth = lo * 4;
                                break;
                            case 8:
                            {
                                final Oscillator osc = ch.osc;
                                // Value 164 gives left weight -128 and right weight 128, so the
                                // left side is mixed at half scale with inverted sign.
                                if (effectValue == 164)
                                {
                                    osc.leftWeight = -128;
                                    osc.rightWeight = 128;
                                    break;
                                }
                                // 0 to 128 maps onto weights that always sum to 256. For example,
                                // 64 gives 128 and 128, and 128 gives left 0 and right 256.
                                final int pan = MathUtil.clamp(effectValue, 0, 128) * 2;
                                osc.leftWeight = 256 - pan;
                                osc.rightWeight = pan;
                                break;
                            }
                            case 9:
                                // Moves the 16.16 fixed-point phase forward by effectValue * 256
                                // whole samples. For example, 2 skips 512 samples of the current
                                // source.
                                ch.osc.phaseAcc += (long) (effectValue * 256) << 16;
                                break;
                            case 10:
                                // Command 10 reuses tick effect 8, the per-tick volume slide by
                                // paramHigh minus paramLow.
                                ch.tickEffect = 8;
                                break;
                            case 12:
                                // Values of 128 and up also set the current sample's volume to
                                // value - 128, clamped to 0..64.
                                if (effectValue >= 128)
                                {
                                    final SampleBuffer source = ch.osc.source;
                                    if (source != null)
                                    {
                                        source.volume = MathUtil.clamp(effectValue - 128, 0, 64);
                                    }
                                }
                                // The channel volume is set from the full parameter in both cases.
                                ch.setVolume(effectValue);
                                break;
                            case 20:
                                // Command 20 runs the same tick effect as 4 but first loads speed
                                // and depth, while 4 alone reuses the stored ones.
                                ch.tickEffect = 4;
                                if (hi != 0) ch.vibratoSpeed = hi;
                                if (lo != 0) ch.vibratoDepth = lo * 4;
                                break;
                            case 24:
                                // hi is the fade speed and lo is the countdown in ticks. Both the
                                // current and the next copies are set, and fade 0 stops any
                                // running fade until the countdown expires.
                                ch.nextFadeSpeed = hi;
                                ch.fadeSpeed = hi;
                                ch.nextFadeCountdown = lo;
                                ch.fadeCountdown = lo;
                                ch.fade = 0;
                                break;
                            case 30:
                            {
                                final Envelope envelope = ch.osc.envelope;
                                if (envelope.shape != null)
                                {
                                    // Only a channel with an envelope shape is affected. Otherwise
                                    // the command does nothing.
                                    envelope.pitchHold = 0;
                                }
                                break;
                            }
                            case 31:
                                if (effectValue != 0)
                                {
                                    // hi 0 gives retrigger 9 every lo + 1 ticks, lo 0 gives
                                    // delayed note 11 after hi ticks, and both non-zero give 12,
                                    // which delays and then retriggers. For example, 0x23 gives 12
                                    // with noteDelay 2 and interval 3.
                                    ch.tickEffect = hi == 0 ? 9 : lo == 0 ? 11 : 12;
                                    ch.noteDelay = hi;
                                    ch.retriggerInterval = lo;
                                    ch.counter = lo;
                                }
                                break;
                            case 225:
                                // One-off period changes applied once at the row start: 225 by
                                // minus the parameter and 226 by plus it.
                                ch.osc.adjustPeriod(-effectValue);
                                break;
                            case 226:
                                ch.osc.adjustPeriod(effectValue);
                                break;
                            case 227:
                                // Tick effect 14 is handled after all other per-tick work as a cue
                                // to the listener.
                                ch.tickEffect = 14;
                                break;
                            case 228:
                                // The tick handler uses only the low two bits as the waveform.
                                // Values below 4 also restart the vibrato position, and values 4
                                // to 7 keep it running.
                                ch.vibratoWaveform = lo;
                                if (effectValue < 4) ch.vibratoPosition = 0;
                                break;
                            case 229:
                                if (effectValue > 7)
                                {
                                    effectValue -= 16;
                                }
                                // Turns a nibble into a signed value, so 8 to 15 become -8 to -1.
                                // For example, 14 gives -2. Larger parameters end up clamped to 7.
                                ch.osc.fineTune = MathUtil.clamp(effectValue, -8, 7);
                                break;
                            case 231:
                                // The whole parameter is stored, but the tick handler masks it
                                // with 3. Values below 4 restart the position.
                                ch.tremoloWaveform = effectValue;
                                if (effectValue < 4) ch.tremoloPosition = 0;
                                break;
                            case 232:
                            {
                                // Maps 0 to 15 onto 0 to 256. For example, 15 gives full right
                                // with weights 0 and 256, and 8 gives left 120 and right 136.
                                final int pan = effectValue * 256 / 15;
                                final Oscillator osc = ch.osc;
                                osc.leftWeight = 256 - pan;
                                osc.rightWeight = pan;
                                break;
                            }
                            case 233:
                                if (effectValue != 0)
                                {
                                    // Retrigger every effectValue + 1 ticks. The countdown in
                                    // counter is reloaded from retriggerInterval.
                                    ch.tickEffect = 9;
                                    ch.retriggerInterval = effectValue;
                                    ch.counter = effectValue;
                                    // Restarts the fade countdown from the armed next value and
                                    // clears any running fade.
                                    ch.fadeCountdown = ch.nextFadeCountdown;
                                    ch.fade = 0;
                                }
                                break;
                            case 234:
                                // One-off volume changes, up for 234 and down for 235, made once
                                // at the row start.
                                ch.setVolume(ch.volume + effectValue);
                                break;
                            case 235:
                                ch.setVolume(ch.volume - effectValue);
                                break;
                            case 236:
                                // Note cut. counter drops once per tick, and once it reaches 0
                                // every later tick sets volume 0. For example, 3 cuts from the
                                // row's fourth tick onwards.
                                ch.tickEffect = 10;
                                ch.counter = effectValue;
                                break;
                            case 237:
                                if (effectValue != 0)
                                {
                                    ch.tickEffect = 11;
                                    ch.noteDelay = effectValue;
                                }
                                break;
                            case 253:
                                if (key > 0 && key < 128)
                                {
                                    // Changes the oscillator's key without the trigger that
                                    // flush() performs, since the earlier branch skipped flush for
                                    // this command.
                                    ch.osc.setKey(key);
                                }
                                break;
                            default:
                                break;
                        }

                        /* song-wide effects of the new row */
                        int param = (int) (note & 0xFFFF);
                        switch (MathUtil.command(note))
                        {
                            case 11:
                            {
                                // Position jump. A parameter of 0 means the next order, and the
                                // jump always lands on row 0.
                                if (param == 0)
                                {
                                    param = orderIndex + 1;
                                }
                                scheduleJump(param, 0);
                                break;
                            }
                            case 13:
                                // Pattern break. The next order starts at row param, taken as a
                                // plain number.
                                scheduleJump(orderIndex + 1, param);
                                break;
                            case 15:
                            {
                                // Values up to 32 set speed, with 0 raised to 1. Larger values set
                                // bpm. samplesUntilTick was already reloaded for this tick, so a
                                // new tempo applies from the next tick.
                                if (param <= 32)
                                {
                                    speed = Math.max(1, param);
                                    ticksPerBeat = 24;
                                }
                                else bpm = param;
                                ticksPerSecond = ticksPerBeat * bpm / 60;
                            }
                            break;
                            case 224:
                                fourPointBlend = param != 0;
                                break;
                            case 230:
                            {
                                // Parameter 0 with no loop running marks the loop start. With
                                // parameter n, the first hit jumps back with loopCount n and later
                                // hits count down. For example, n = 2 jumps twice, so the loop
                                // body plays three times and the start then moves past this row.
                                if (loopCount == 0 && param == 0)
                                {
                                    loopStartRow = rowIndex;
                                    break;
                                }
                                if (loopCount == 0)
                                {
                                    loopCount = param;
                                    scheduleJump(orderIndex, loopStartRow);
                                    break;
                                }
                                else if (param > 0)
                                {
                                    loopCount--;
                                    if (loopCount > 0) scheduleJump(orderIndex, loopStartRow);
                                    else loopStartRow = rowIndex + 1;
                                }
                                break;
                            }
                            case 238:
                                // The next param + 1 row starts only decrement rowDelay, so the
                                // row after this one is decoded param + 1 rows later.
                                rowDelay = param + 1;
                                break;
                            default:
                                break;
                        }
                    }
                    boolean end = false;
                    if(jumpPending)
                    {
                        // With no pattern loop running, a jump to an earlier or the same position
                        // counts as the song repeating. Playback then resets and stops instead of
                        // jumping.
                        if(loopCount == 0)
                        {
                            if ((nextOrder < orderIndex) || (nextOrder == orderIndex && nextRow <= rowIndex))
                            {
                                reset();
                                playing = false;
                                end = true;
                            }
                        }

                        if(!end)
                        {
                            // Moving to another order drops any pattern-loop state from the old
                            // one.
                            if (nextOrder != orderIndex)
                            {
                                loopStartRow = 0;
                                loopCount = 0;
                            }
                            orderIndex = nextOrder;
                            rowIndex = nextRow;
                            jumpPending = false;
                        }
                    }
                    else
                    {
                        ++rowIndex;
                    }
                    if (!end)
                    {
                        // A pattern lasts as long as its longest column. Rows past that length
                        // carry into the next orders, so row 64 of a 64-row pattern becomes row 0
                        // of the next order.
                        while (orderIndex < song.songLength)
                        {
                            final LongTable current = song.patterns[song.orders[orderIndex]];
                            int duration = 0;
                            for (int ch = 0; ch < current.columns.length; ch++)
                            {
                                duration = Math.max(duration, current.columns[ch].length);
                            }
                            if (rowIndex < duration)
                            {
                                break;
                            }
                            rowIndex -= duration;
                            orderIndex++;
                            loopStartRow = 0;
                            loopCount = 0;
                        }
                        // Running past the last order resets the player and stops playback.
                        if (orderIndex >= song.songLength)
                        {
                            reset();
                            playing = false;
                        }
                    }

                    // rowIndex now names the next row. Its cell in pattern decides whether each
                    // channel's fadeCountdown is lengthened by the current speed.
                    for (int channel = 0; channel < pattern.columns.length; channel++)
                    {
                        final Vibrato ch = channels[channel];
                        final long note = pattern.valueAt(channel, rowIndex);
                        if (ch.fadeCountdown >= 0)
                        {
                            final boolean release;
                            // With the top bit set, the countdown is always lengthened. Otherwise
                            // it is lengthened only when the next cell has a key from 1 to 127
                            // together with command 3 or 5.
                            if ((note & 0x8000000000000000L) == 0)
                            {
                                final int key = (int) (note >> 32 & 255);
                                final int effect = MathUtil.command(note);
                                release = key > 0 && key < 128 && (effect == 3 || effect == 5);
                            }
                            else
                            {
                                release = true;
                            }
                            if (release)
                            {
                                ch.fadeCountdown += speed;
                            }
                        }
                        // A key-128 row zeroes the countdown, so it expires on this very
                        // tick.
                        if (ch.keyOff)
                        {
                            ch.fadeCountdown = 0;
                        }
                        ch.keyOff = false;
                    }
                }
                // Runs on every tick, including a row-start tick right after decoding. It uses the
                // position reached after this row's advance.
                for (int channel = 0; channel < song.channelCount; channel++)
                {
                    final Vibrato ch = channels[channel];
                    final boolean firstTick = tickCounter == 0;
                    // Restoring base volume and period each tick keeps the tremolo, vibrato and
                    // envelope offsets below from adding up across ticks.
                    ch.volume = ch.baseVolume;
                    final Oscillator osc = ch.osc;
                    osc.period = osc.basePeriod;
                    // When the countdown drops below zero, fadeSpeed is applied once. A channel
                    // with an envelope shape clears volumeHold instead.
                    if (ch.fadeCountdown >= 0 && --ch.fadeCountdown < 0)
                    {
                        final int fadeSpeed = ch.fadeSpeed;
                        final Envelope envelope = osc.envelope;
                        final boolean hasShape;
                        if (envelope.shape == null)
                        {
                            hasShape = false;
                        }
                        else
                        {
                            envelope.volumeHold = 0;
                            hasShape = true;
                        }
                        if (!hasShape)
                        {
                            ch.fade = fadeSpeed;
                            // A fade speed of 0 cuts the volume at once instead of fading.
                            if (fadeSpeed == 0)
                            {
                                ch.setVolume(0);
                            }
                        }
                    }
                    // fade is subtracted from the volume on every tick until it is cleared.
                    ch.setVolume(ch.volume - ch.fade);
                    final int tickEffect = ch.tickEffect;
                    if (tickEffect == 11 || tickEffect == 12)
                    {
                        if (ch.noteDelay > 0)
                        {
                            ch.noteDelay--;
                        }
                        else
                        {
                            // When the delay ends, tick effect 11 stops and 12 continues as a
                            // retrigger.
                            ch.tickEffect = tickEffect == 11 ? -1 : 9;
                            ch.flush();
                        }
                    }
                    else if (tickEffect == 9)
                    {
                        // counter counts down the ticks between retriggers. At 0 the last key and
                        // volume are replayed and the countdown reloads, so interval 3 retriggers
                        // every fourth tick.
                        if (ch.counter > 0)
                        {
                            ch.counter--;
                        }
                        else
                        {
                            ch.pendingKey = ch.lastKey;
                            ch.pendingVolume = ch.lastVolume;
                            ch.flush();
                            ch.counter = ch.retriggerInterval;
                        }
                    }
                    else if (tickEffect == 10)
                    {
                        // Once counter reaches 0, volume is cut on this and every later tick of
                        // the effect.
                        if (ch.counter > 0)
                        {
                            ch.counter--;
                        }
                        else
                        {
                            ch.setVolume(0);
                        }
                    }
                    else if (tickEffect == 0)
                    {
                        // counter cycles 0, 1, 2 through the three arpeggio entries, one per tick.
                        osc.setKey(ch.arpeggio[ch.counter]);
                        ch.counter = (ch.counter + 1) % 3;
                    }
                    else if (tickEffect == 7)
                    {
                        // The waveform value is scaled by tremoloDepth / 255 and added to the
                        // volume, which is clamped to 0..64. The position wraps modulo 63.
                        ch.volume = MathUtil.clamp(Oscillator.waveform(ch.tremoloWaveform & 3, ch.tremoloPosition) * ch.tremoloDepth / 255 + ch.volume, 0, 64);
                        ch.tremoloPosition = (ch.tremoloPosition + ch.tremoloSpeed) % 63;
                    }
                    else if ((tickEffect == 1 || tickEffect == 2) && !firstTick)
                    {
                        // paramHigh * 16 + paramLow rebuilds the parameter for values up to 255.
                        // The slide is skipped on the row's first tick.
                        final int sign = tickEffect == 1 ? -1 : 1;
                        osc.adjustPeriod((ch.paramHigh * 16 + ch.paramLow) * sign);
                    }
                    // Tick effect 6 shares this vibrato with 4 and also slides the volume below.
                    // The period offset lasts only for this tick.
                    if (ch.tickEffect == 4 || ch.tickEffect == 6)
                    {
                        osc.offsetPeriod(Oscillator.waveform(ch.vibratoWaveform & 3, ch.vibratoPosition) * ch.vibratoDepth / 255);
                        ch.vibratoPosition = (ch.vibratoPosition + ch.vibratoSpeed) % 63;
                    }
                    if ((ch.tickEffect == 8 || ch.tickEffect == 5 || ch.tickEffect == 6) && !firstTick)
                    {
                        // Slides the volume by hi minus lo each tick. For example, 0x30 adds 3 per
                        // tick.
                        ch.setVolume(ch.volume + ch.paramHigh - ch.paramLow);
                    }
                    // Tone portamento runs for 3 and for 5, and never on the row's first tick.
                    if ((ch.tickEffect == 3 || ch.tickEffect == 5) && !firstTick)
                    {
                        /* slide the period towards the target note */
                        int target = ch.portaTarget;
                        final int step = ch.portaSpeed;
                        if (target > 0 && target < 128)
                        {
                            if (osc.source != null)
                            {
                                while (target > 127) target -= 12;
                                while (target < 1) target += 12;
                            }
                            // The table index is key * 8 plus fineTune, clamped to 0..775. For
                            // example, target 48 with fineTune 0 reads entry 384.
                            final int period = PitchTable.pitchTable[MathUtil.clamp(target * 8 + osc.fineTune, 0, 775)];
                            // direction is 0 when the period already matches, and then the step
                            // adds nothing.
                            final int direction = Integer.signum(period - osc.period);
                            osc.adjustPeriod(step * direction);
                            // If the step passes the target period, the period is set exactly to
                            // the target, so the slide never overshoots.
                            if (Integer.signum(period - osc.period) == -direction)
                            {
                                osc.setPeriod(period);
                            }
                        }
                    }
                    final Envelope envelope = osc.envelope;
                    // pitchOffset is rebuilt every tick and applied by offsetPeriod after the
                    // shape block. Without a shape it stays 0.
                    envelope.pitchOffset = 0;
                    if (envelope.shape != null)
                    {
                        if (envelope.volumeTick == 0)
                        {
                            envelope.volume = MathUtil.clamp(envelope.volume, 0, 64);
                            // envelope shapes are unsupported here
                            if (envelope.volumeLoop >= 0)
                            {
                                throw new NullPointerException();
                            }
                            if (envelope.volumeHold <= 0)
                            {
                                throw new NullPointerException();
                            }
                            envelope.volumeHold--;
                        }
                        // volumeTick and pitchTick count ticks modulo their rates. The hold
                        // counters are touched only when a count wraps to 0.
                        envelope.volumeTick = (envelope.volumeTick + 1) % envelope.volumeRate;
                        final int pitchTick = envelope.pitchTick;
                        if (pitchTick == 0)
                        {
                            if (envelope.pitchHold <= 0)
                            {
                                throw new NullPointerException();
                            }
                            envelope.pitchHold--;
                        }
                        envelope.pitchTick = (pitchTick + 1) % envelope.pitchRate;
                        envelope.pitchOffset += envelope.pitchStep;
                    }
                    osc.offsetPeriod(osc.envelope.pitchOffset);
                    // Effect 227 is a cue to the activity. listener must be an ActivityHolder.
                    // Each cue increments cueCount, and particular counts start the intro, the
                    // levels or the exit.
                    if (ch.tickEffect == 14)
                    {
                        if(listener != null)
                        {
                            final MainActivity activity = ((ActivityHolder) listener).activity;
                            activity.cueCount++;
                            MathUtil.trace(913386299424571732L);

                            // Only counts 1, 5, 9, 14, 19, 24 and 27 trigger an action. Other cues
                            // only advance the count.
                            switch (activity.cueCount)
                            {
                                case 1:
                                    activity.nameIndex = 0;
                                    MathUtil.trace(913354632630698324L);
                                    activity.showFragment(IntroFragment.newInstance(activity.textColor, activity.trackNames.get(activity.nameIndex)));

                                    break;
                                case 5:
                                    activity.runOnUiThread(new Level1Launcher(activity));
                                    break;
                                case 9:
                                    activity.runOnUiThread(new Level2Launcher(activity));
                                    break;
                                case 14:
                                    activity.runOnUiThread(new Level3Launcher(activity));
                                    break;
                                case 19:
                                    activity.runOnUiThread(new Level4Launcher(activity));
                                    break;
                                case 24:
                                    activity.runOnUiThread(new Level5Launcher(activity));
                                    break;
                                case 27:
                                    activity.runOnUiThread(new ExitTask(activity));
                                    break;
                                default:
                                    break;
                            }
                            // Clearing tickEffect makes a 227 cell count once per row instead of
                            // once per tick.
                            ch.tickEffect = -1;
                        }
                    }
                }
                // Wrapping at speed makes the next row start after speed ticks.
                tickCounter = (tickCounter + 1) % speed;
            }
            // Mixes up to the next tick boundary or the end of the block, whichever is nearer.
            want = Math.min(samplesUntilTick, amount);
            for (int channel = 0; channel < song.channelCount; channel++)
            {
                final Vibrato ch = channels[channel];
                final int end = i + want;
                final Oscillator osc = ch.osc;
                // Volume 64 gives an amplitude of 1024.
                final int amplitude = ch.volume * 16;
                final SampleBuffer source = osc.source;
                if (source != null)
                {
                    final boolean hasEnvelope = osc.envelope.shape != null;
                    // A source with an envelope shape loops over its whole data. Otherwise it
                    // loops over loopStart and loopLength, and a size of 0 means the source stops
                    // at its end.
                    final int start = hasEnvelope ? 0 : source.loopStart;
                    final int size = hasEnvelope ? osc.data.length : source.loopLength;

                    int count = i;
                    while (true)
                    {
                        final long acc = osc.phaseAcc;
                        // phaseAcc is 16.16 fixed point: the upper bits are the sample index and
                        // the low 16 bits the fraction between samples.
                        final long index = acc >>> 16;
                        final int sampleEnd = osc.sampleEnd;
                        // The end check comes before the frame check, so a phase landing exactly
                        // on the end wraps even when no frames remain in this piece.
                        if (index >= sampleEnd)
                        {
                            /* wrap around to the loop start, or stop if the sample does not loop */
                            if (size != 0)
                            {
                                // The fraction is kept across the wrap. For example, start 100
                                // with fraction 0x8000 resumes at index 100.5, and sampleEnd
                                // becomes the loop end.
                                osc.phaseAcc = (long) start << 16 | acc & 0xffffL;
                                osc.sampleEnd = start + size;
                                continue;
                            }
                            // A source that does not loop adds nothing from here on, because its
                            // phase stays past sampleEnd in later blocks too.
                            break;
                        }
                        if (count >= end)
                        {
                            break;
                        }

                        final int pos = (int) index;
                        // Neighbouring samples are scaled by 4 before blending.
                        final int current = Oscillator.sampleAt(pos, osc.data, sampleEnd, start, size) * 4;
                        final int following = Oscillator.sampleAt(pos + 1, osc.data, osc.sampleEnd, start, size) * 4;
                        final int fraction = (int) (osc.phaseAcc & 0xffffL);
                        int next;
                        if (fourPointBlend)
                        {
                            final int before = Oscillator.sampleAt(pos - 1, osc.data, osc.sampleEnd, start, size) * 4 + (current * 2 + following);
                            final int after = Oscillator.sampleAt(pos + 2, osc.data, osc.sampleEnd, start, size) * 4 + (following * 2 + current);
                            // before and after are weighted sums of the four samples around the
                            // phase. When all four equal s, both are 16s, and the division by 4
                            // gives 4s, the same scale as the linear branch.
                            next = (after * fraction + (65535 - fraction) * before) / 65535 / 4;
                        }
                        else
                        {
                            // For example, a fraction of 32768 gives close to the midpoint of
                            // current and following.
                            next = (following * fraction + (65535 - fraction) * current) / 65535;
                        }
                        // For example, envelope volume 64 and channel volume 64 give
                        // 64 * 1024 * next / 4096, which is 16 * next.
                        final int scaled = osc.envelope.volume * amplitude * next / 4096;
                        // The per-channel weights leftWeight and rightWeight are out of 256.
                        leftMix[count] += osc.leftWeight * scaled / 256;
                        rightMix[count] += scaled * osc.rightWeight / 256;
                        // phaseIncrement is the per-frame step of the 16.16 phase, so it sets the
                        // playback pitch.
                        osc.phaseAcc += osc.phaseIncrement;
                        count++;
                    }
                }
            }
            // The tick countdown and the frame offset advance by the same amount.
            samplesUntilTick -= want;
            i += want;
        }
        // Each frame is clamped to the 16-bit range and written as a left and right pair.
        for (i = 0; i < leftMix.length; i++)
        {
            outBuffer[i * 2] = (short) MathUtil.clamp(leftMix[i], -32768, 32767);
            outBuffer[i * 2 + 1] = (short) MathUtil.clamp(rightMix[i], -32768, 32767);
        }
        // The whole buffer, 2205 stereo frames, is written on every call that reaches here.
        output.track.write(outBuffer, 0, outBuffer.length);
    }

    /**
     * Stops the output track and clears playing, so later fillBuffer calls return at once without
     * mixing.
     */
    public final synchronized void stopPlayback()
    {
        output.track.stop();
        playing = false;
    }

    /**
     * Only the first jump scheduled before the row advance takes effect. Later calls are ignored
     * until fillBuffer applies the jump and clears jumpPending. So when two channels break on the
     * same row, the lower channel decides.
     */
    public final void scheduleJump(final int order, final int row)
    {
        if (jumpPending) return;
        nextRow = row;
        nextOrder = order;
        jumpPending = true;
    }

    /**
     * Defaults are speed 6 and 125 bpm, which give 50 ticks per second and 882 frames per tick.
     * The channel array is reused when its size still matches, but every channel is replaced by a
     * new Vibrato.
     */
    public final void reset()
    {
        fourPointBlend = false;
        speed = 6;
        ticksPerBeat = 24;
        bpm = 125;
        ticksPerSecond = ticksPerBeat * bpm / 60;
        tickCounter = orderIndex = rowIndex = nextRow = nextOrder = 0;
        jumpPending = false;
        loopStartRow = 0;
        loopCount = 0;
        rowDelay = samplesUntilTick = 0;
        if (channels == null || channels.length != song.channelCount) channels = new Vibrato[song.channelCount];
        for (int i = 0; i < song.channelCount; i++)
        {
            // In each group of four channels, the first and last get the arguments 192 and 64, and
            // the middle two get them swapped.
            final boolean twins = i % 4 == 0 || i % 4 == 3;
            channels[i] = new Vibrato(clockStep, twins ? 192 : 64, twins ? 64 : 192);
        }
    }

    /**
     * Declares no methods, but fillBuffer casts any listener to ActivityHolder.
     */
    public interface Listener {}

}
