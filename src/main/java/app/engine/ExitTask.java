/*
 * A Runnable that finishes the activity, and RunApp's loop stops once the activity reports that it
 * is finishing.
 */
package app.engine;

import com.pantuflas.baseopengl2.MainActivity;

/**
 * Ends the activity.
 */
public final class ExitTask implements Runnable
{
    private final MainActivity activity;

    public ExitTask(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.finish();
    }
}
