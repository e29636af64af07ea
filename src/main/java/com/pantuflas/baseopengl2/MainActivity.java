/*
 * Loads song.mod from the assets, hands it to a TrackerPlayer and plays it on a background thread
 * that keeps filling the track. Screens change only through showFragment, which posts its work to
 * the UI thread. onDestroy stops the player, and that ends the background loop.
 */
package com.pantuflas.baseopengl2;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.audio.ModuleLoader;
import app.engine.ActivityHolder;
import app.engine.AudioOutput;
import app.player.TrackerPlayer;
import reader.ByteReader;

/**
 * Plays the game's song; the song's cues show the intro, the levels and the exit.
 */
public class MainActivity extends Activity
{
    // Cues seen so far, the name shown (0 the title, 1..5 the levels) and the text's colour.
    public int cueCount, nameIndex, textColor = 0xFFFFFFFF;

    // The song's title, then its sample names.
    public List<String> trackNames = new ArrayList<>();

    TrackerPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final byte[] song;
        try (InputStream in = getAssets().open("song.mod"))
        {
            song = in.readAllBytes();
        }
        catch (IOException e)
        {
            // A missing or unreadable asset ends the activity's creation with an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
        final AudioOutput output = new AudioOutput();
        player = new TrackerPlayer(output);
        // The loader appends the title and then 31 sample names to trackNames, which the level
        // launchers index later.
        player.song = ModuleLoader.load(new ByteReader(song), trackNames);
        player.listener = new ActivityHolder(this);
        player.reset();
        player.playing = true;
        output.track.play();
        // The loop ends once playing turns false; a write to a full stream-mode track blocks, and
        // that blocking paces the loop.
        new Thread(() -> { while (player.playing) player.fillBuffer(); }).start();
    }

    @Override
    protected void onDestroy()
    {
        player.stopPlayback();
        super.onDestroy();
    }

    // Shows the fragment over the whole window; may be called from any thread.
    public void showFragment(Fragment fragment)
    {
        // commitNow applies the replacement at once on the UI thread, so the new view exists by
        // the time the posted action returns.
        runOnUiThread(() -> getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow());
    }
}
