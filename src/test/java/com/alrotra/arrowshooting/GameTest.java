/*
 * Base for the Robolectric game tests: drives IntroActivity and MainActivity through their
 * controllers, hands the game view a surface through ShadowGameSurface, and sends touches through
 * the window. Tests call openGame, or launchIntro, then play, then load, in that order. The game
 * runs on its own thread, so tests read and write its state inside synchronized(surface), the
 * holder lock the game draws under; waitFor polls under that lock against a real-time limit, and
 * closeGame tears the screen down and joins the game thread.
 */
package com.alrotra.arrowshooting;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a player does: the intro, Play, the game screen with its surface, taps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowGameSurface.class)
public abstract class GameTest {

    ActivityController<IntroActivity> intro;
    ActivityController<MainActivity> game;
    MainSurfaceView view;
    ShadowGameSurface.Holder surface;

    @Before
    public void resetStatics()
    {
        // statics outlive a test
        MainActivity.levelNumber = 1;
        MainActivity.defeatedCount = 0;
        DamageText.index = 0;
        IntroActivity.loadProgress = 0;
        IntroActivity.levelListener = null;
        // the device decoder's part: every sound lasts a minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void closeGame() throws InterruptedException
    {
        // Skips tests that never opened the game or already destroyed it, so the lifecycle is not
        // driven twice.
        if (game != null && !game.get().isDestroyed()) {
            game.pause().stop().destroy();
            // A private field, read by reflection; joining keeps the game thread from running into
            // the next test's freshly reset statics.
            Thread gameThread = ReflectionHelpers.getField(view, "gameThread");
            if (gameThread != null)
                gameThread.join(5000);
        }
    }

    void launchIntro()
    {
        intro = Robolectric.buildActivity(IntroActivity.class).setup();
    }

    /** The intro's text with the world reached. */
    String worldText()
    {
        return ((TextView) intro.get().findViewById(R.id.world)).getText().toString();
    }

    /** Presses Play and opens the game screen that it asks for. */
    void play()
    {
        intro.get().findViewById(R.id.play).performClick();
        // Robolectric records a started activity instead of launching it, so the intent is fetched
        // here and built by hand.
        Intent next = shadowOf(intro.get()).getNextStartedActivity();
        // Paused and stopped first, as the intro would be once the game screen covers it.
        intro.pause().stop();
        game = Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        view = game.get().findViewById(R.id.game);
    }

    /** Gives the laid-out game view its surface and waits for the game to load. */
    void load()
    {
        surface = ShadowGameSurface.show(view);
        waitFor(() -> view.loaded, "the game to load");
    }

    void openGame(int levelNumber)
    {
        MainActivity.levelNumber = levelNumber;
        launchIntro();
        play();
        load();
    }

    /** Holds target i still to the right of the bow and the others still in a column at the left. */
    void holdTargets(int i)
    {
        // Three quarters across and halfway down, the very point shootTarget taps, so the shot
        // lands on target i.
        float x = 0.75f*view.viewWidth, y = 0.5f*view.viewHeight;
        synchronized (surface) {
            for (int j = 0; j < view.targets.length; j++) {
                Target t = view.targets[j];
                // Passing -1 matches no index, so every target moves to the left column and the
                // line of fire is clear.
                t.x = (j == i) ? x : 0.1f*view.viewWidth;
                t.y = (j == i) ? y : 0.1f*(j+1)*view.viewHeight;
                t.speedX = t.speedY = 0;
                // Zeroed speeds and move ticks are what the tests rely on to keep the targets
                // where they were put.
                t.moveTicksX = t.moveTicksY = 0;
            }
        }
    }

    /** Holds the targets as holdTargets does, taps target i and waits for the arrow to stop. */
    void shootTarget(int i)
    {
        holdTargets(i);
        tap(0.75f*view.viewWidth, 0.5f*view.viewHeight);
        // Stuck comes back after a hit or after the arrow leaves the view, so this waits for the
        // shot to end either way.
        waitFor(() -> view.arrows[0].stuck, "the arrow to stop");
    }

    /** A finger down and up at (x, y) in the game view, through the screen's window. */
    void tap(float x, float y)
    {
        int[] at = new int[2];
        // Events go to the decor view, which uses window coordinates, so the view's offset in the
        // window is added to (x, y).
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            MotionEvent e = MotionEvent.obtain(now, now, action, x + at[0], y + at[1], 0);
            game.get().getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** Waits, with a time limit, until the condition holds between two of the game's frames. */
    void waitFor(BooleanSupplier condition, String what)
    {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs queued main-thread work between checks, so conditions on UI state can become
            // true.
            shadowOf(Looper.getMainLooper()).idle();
            // Before a surface exists there is no game lock, so the test object serves as the
            // monitor.
            synchronized (surface != null ? surface : this) {
                if (condition.getAsBoolean())
                    return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            LockSupport.parkNanos(5000000);        // real time: the clock of Robolectric stays
        }
    }

    void waitFrames(int count)
    {
        // Counted from the frames already posted, so the wait covers count new frames rather than
        // a total.
        int until = surface.frames + count;
        waitFor(() -> surface.frames >= until, count + " frames");
    }
}
