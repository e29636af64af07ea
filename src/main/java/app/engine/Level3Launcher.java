/*
 * Starts level 3, shown with the third sample name.
 */
package app.engine;

import com.pantuflas.baseopengl2.MainActivity;

public final class Level3Launcher extends Level1Launcher
{
    public Level3Launcher(MainActivity activity) { super(activity, 3); }
}
