package com.zentalia.game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The game's start (README): MainActivity launched as Android launches it, not part of the test suite.
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    /**
     * Only launches MainActivity and asserts nothing, so it fails only if the launch throws.
     */
    @Test
    public void start() {
	Robolectric.buildActivity(MainActivity.class).setup();
    }
}
