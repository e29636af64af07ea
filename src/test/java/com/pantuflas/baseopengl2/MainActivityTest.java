/*
 * Runs the whole app with the shipped song through RunApp and expects the title, the five level
 * names in order, then the activity finishing.
 */
package com.pantuflas.baseopengl2;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunApp.PacedAudioTrack.class)
public class MainActivityTest
{
    @Test
    public void songShowsTheIntroEachLevelAndExits() throws InterruptedException
    {
        assertEquals(Arrays.asList("Road of Rhythm", "Level 1", "Level 2", "Level 3", "Level 4", "Level 5", "finished"), RunApp.screens());
    }
}
