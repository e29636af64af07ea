/*
 * Builds a stream-mode AudioTrack whose buffer is the platform's minimum for this format, so the
 * player must keep writing to keep it fed.
 */
package app.engine;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * The track that TrackerPlayer writes: 44100 Hz, stereo, 16-bit.
 */
public final class AudioOutput
{
    public final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
        AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
}
