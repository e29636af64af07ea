/*
 * Makes the player thread and the test thread take turns: each buffer write blocks in the shadow
 * track until the test has idled the main looper and read the screen. In that lockstep, the UI
 * posts from the song's cues run between buffers, so the list records each change in song order.
 */
package com.pantuflas.baseopengl2;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Starts the app in its host, Robolectric, with the shipped song, and prints each screen's text as
 * it changes and when the activity finishes: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunApp.PacedAudioTrack.class)
public class RunApp
{
    // A write waits for its turn, as a device's track waits for room, so the song keeps time with the UI thread.
    @Implements(AudioTrack.class)
    public static class PacedAudioTrack extends ShadowAudioTrack
    {
        /**
         * The semaphores are static, so their permits outlive a run, and screens drains written
         * before it starts.
         */
        static final Semaphore written = new Semaphore(0), turn = new Semaphore(0);

        @Implementation
        protected int write(short[] data, int offset, int size)
        {
            // Signals that a buffer is ready, then holds the player thread until the test releases
            // turn.
            written.release();
            turn.acquireUninterruptibly();
            return size;
        }
    }

    // After each buffer the song writes, runs what the UI thread was handed and notes the screen's text.
    static List<String> screens() throws InterruptedException
    {
        // Clears permits left in written by an earlier run in the same JVM.
        PacedAudioTrack.written.drainPermits();
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        final List<String> shown = new ArrayList<>();
        // The loop ends when the activity finishes or when no write comes within ten seconds, and
        // only the first of these adds finished.
        while (!activity.isFinishing() && PacedAudioTrack.written.tryAcquire(10, TimeUnit.SECONDS))
        {
            // Runs the fragment transactions that showFragment posted while the song played.
            shadowOf(Looper.getMainLooper()).idle();
            final ViewGroup content = activity.findViewById(android.R.id.content);
            // Before any fragment is shown, the empty content reads as an empty string.
            final String text = content.getChildCount() == 0 ? "" : ((TextView) content.getChildAt(0)).getText().toString().trim();
            if (shown.isEmpty() || !text.equals(shown.get(shown.size() - 1)))
            {
                shown.add(text);
                System.out.println(text);
            }
            PacedAudioTrack.turn.release();
        }
        if (activity.isFinishing())
        {
            shown.add("finished");
            System.out.println("finished");
        }
        controller.pause().stop().destroy();
        // One last permit lets a player thread still waiting in write return, so the loop that
        // stopPlayback ended can exit.
        PacedAudioTrack.turn.release();
        return shown;
    }

    @Test
    public void run() throws InterruptedException
    {
        screens();
    }
}
