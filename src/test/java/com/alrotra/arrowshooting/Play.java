/*
 * Manual run rather than a check: reads the taps system property as semicolon-separated x,y pairs
 * in view coordinates, taps each, and waits for the arrow and shake to settle after every tap. It
 * then prints the stage, the progress toward a clear or the boss's hit points, and the level, and
 * writes the final frame as a PNG.
 */
package com.alrotra.arrowshooting;

import org.junit.Test;

import java.io.IOException;

/**
 * The start: runs the app under Robolectric as a player would, taps the game at the points given
 * and saves its last frame as target/game.png. Run it with
 * mvn -q test -Dtest=Play -Dtaps="300,400;120,600"
 */
public class Play extends GameTest {

    @Test
    public void start() throws IOException
    {
        launchIntro();
        System.out.println("Intro: " + worldText());
        play();
        load();
        // With no taps given, the split yields one blank entry, which is skipped, so the run just
        // shows the loaded game.
        for (String point : System.getProperty("taps", "").split(";")) {
            if (point.isBlank())
                continue;
            String[] xy = point.split(",");
            tap(Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim()));
            System.out.println("Tap at " + point.trim());
            waitFor(() -> view.arrows[0].stuck && view.shakeAmount == 0, "the arrow to land");
        }
        waitFrames(20);
        // Read under the lock so every printed value comes from the same moment between frames.
        synchronized (surface) {
            System.out.println("Screen " + view.viewWidth + " x " + view.viewHeight
                + ": Stage " + view.world + "-" + view.stage + ", "
                + (view.bossStage ? "boss hit points " + view.targets[0].hits + " / " + (int) view.targets[0].maxHits
                                  : "defeated " + MainActivity.defeatedCount + " / " + 2 * view.stage)
                + ", level " + MainActivity.levelNumber);
        }
        surface.save("target/game.png");
        System.out.println("Last frame saved as target/game.png");
    }
}
