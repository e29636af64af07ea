/*
 * A Runnable that shows one level's title screen, with each subclass fixing the level number.
 */
package app.engine;

import com.pantuflas.baseopengl2.MainActivity;

/**
 * Starts a level: nameIndex becomes the level's number and the level's name is shown. The level
 * scene itself is an engine scene.
 */
public class Level1Launcher implements Runnable
{
    private final MainActivity activity;
    private final int level;

    public Level1Launcher(MainActivity activity) { this(activity, 1); }

    protected Level1Launcher(MainActivity activity, int level)
    {
        this.activity = activity;
        this.level    = level;
    }

    @Override
    public final void run()
    {
        // nameIndex is set first because the name is read through it; level 1 shows trackNames[1],
        // the first sample name, since index 0 holds the title.
        activity.nameIndex = level;
        activity.showFragment(IntroFragment.newInstance(activity.textColor, activity.trackNames.get(activity.nameIndex)));
    }
}
