/*
 * Starts level 4, shown with the fourth sample name.
 */
package app.engine;

import com.pantuflas.baseopengl2.MainActivity;

public final class Level4Launcher extends Level1Launcher
{
    public Level4Launcher(MainActivity activity) { super(activity, 4); }
}
