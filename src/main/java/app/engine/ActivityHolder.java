/*
 * Carries the activity for the player's listener, which MainActivity installs before playback
 * starts.
 */
package app.engine;

import app.player.TrackerPlayer;

import com.pantuflas.baseopengl2.MainActivity;

/**
 * Hands the song's cues on to the activity.
 */
public final class ActivityHolder implements TrackerPlayer.Listener
{
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity)
    {
        this.activity = activity;
    }
}
