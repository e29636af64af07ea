/*
 * Starts level 2, shown with the second sample name.
 */
package app.engine;

import com.pantuflas.baseopengl2.MainActivity;

public final class Level2Launcher extends Level1Launcher
{
    public Level2Launcher(MainActivity activity) { super(activity, 2); }
}
