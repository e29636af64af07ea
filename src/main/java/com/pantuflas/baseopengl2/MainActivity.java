package com.pantuflas.baseopengl2;

import android.app.Activity;
import android.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the game's song; the song's cues show the intro, the levels and the exit.
 */
public class MainActivity extends Activity
{
    public static final String logTag = "MainActivity";

    // Cues seen so far, the name shown (0 the title, 1..5 the levels) and the text's colour.
    public int slotCount, slotIndex, look = 0xFFFFFFFF;

    // The song's title, then its sample names.
    public List trackNames = new ArrayList();

    // Shows the fragment over the whole window; may be called from any thread.
    public void showFragment(Fragment fragment)
    {
        runOnUiThread(() -> getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow());
    }
}
