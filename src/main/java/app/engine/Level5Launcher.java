/*
 * Starts level 5, shown with the fifth sample name.
 */
package app.engine;

import com.pantuflas.baseopengl2.MainActivity;

public final class Level5Launcher extends Level1Launcher
{
    public Level5Launcher(MainActivity activity) { super(activity, 5); }
}
