/*
 * Exercises each game behaviour end to end through GameTest's helpers: the intro, opening and
 * loading the game screen, shooting and re-aiming, a load that ends after the screen is recreated,
 * target entry and turning, stage clears, boss damage and the world change, and pause, resume and
 * destroy. Each test sends real taps, then waits on state the game thread changes, touching that
 * state only under the surface lock.
 */
package com.alrotra.arrowshooting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * One test for each job of the game, through the app as it joins itself.
 */
public class JobsTest extends GameTest {

    @Test
    public void launchShowsTheIntroWithItsFontTheWorldAndPlay()
    {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Checks the manifest: the launcher intent resolves to IntroActivity.
        assertEquals(IntroActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(pkg).getComponent().getClassName());
        launchIntro();
        assertNotNull(IntroActivity.font);
        // 3 is the last value onCreate sets, so the whole of onCreate ran.
        assertEquals(3, IntroActivity.loadProgress);
        assertEquals("World 1", worldText());
        TextView play = intro.get().findViewById(R.id.play);
        assertEquals("Play", play.getText().toString());
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    @Test
    public void playOpensTheGameScreenWhichLoadsAndDraws()
    {
        launchIntro();
        play();
        // Before load the view has no surface, so the loading view still covers the game.
        assertEquals(View.VISIBLE, MainActivity.loadingView.getVisibility());
        assertTrue(view.bgMusic.isPlaying());
        assertTrue(view.bgMusic.isLooping());
        // the loading view takes taps while the game has no arrow yet
        tap(10, 10);
        load();
        assertEquals(View.INVISIBLE, MainActivity.loadingView.getVisibility());
        // The game's text paint holds the very font instance the intro loaded.
        assertSame(IntroActivity.font, view.textPaint.getTypeface());
        waitFrames(5);
    }

    @Test
    public void aTapShootsTheArrowWhileItFliesTapsOnlyAimAndItReturnsOnceOut()
    {
        openGame(1);
        float cx = view.viewWidth/2.0f;
        holdTargets(-1);                       // all targets aside: the shot goes out of the view
        // Straight above the bow at the centre, 5 px from the top, so the arrow angle is -pi/2,
        // pointing up since y grows downward.
        tap(cx, 5);
        assertFalse(view.arrows[0].stuck);
        assertTrue(shadowOf(view.soundPool).wasResourcePlayed(R.raw.arrow));
        assertEquals(-Math.PI/2, view.arrows[0].angle, 0.01);
        assertTrue(view.hitEffectTimer > 0);
        // Kept to show that a tap during the flight leaves the arrow's speed alone.
        float dy = view.arrows[0].dy;
        assertTrue(dy < 0);

        tap(cx, view.viewHeight - 5);            // while it flies: aims down, shoots nothing
        // A tap near the bottom turns the aim positive, below the horizontal.
        waitFor(() -> view.aimer.angle > 0, "the bow to aim down");
        assertEquals(dy, view.arrows[0].dy, 0);

        waitFor(() -> view.arrows[0].stuck, "the arrow to leave the view");
        assertTrue(view.arrows[0].y < 0);
        // Stuck again after going out at the top, so the same downward tap now fires a new shot
        // with positive dy.
        tap(cx, view.viewHeight - 5);
        assertFalse(view.arrows[0].stuck);
        assertTrue(view.arrows[0].dy > 0);
    }

    @Test
    public void aTapWhileTheGameStillLoadsShootsNothing()
    {
        List<Runnable> loads = new ArrayList<>();
        // Queued AsyncTask bodies are collected instead of run, so the load is held until the test
        // releases it.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        launchIntro();
        play();
        surface = ShadowGameSurface.show(view);
        MainSurfaceView turned = view;
        game.recreate();                        // the screen turns while the game loads
        view = game.get().findViewById(R.id.game);
        loads.forEach(Runnable::run);           // the first view's load ends only now
        // Waits on the first view, since only its load was released.
        waitFor(() -> turned.loaded, "the first view to load");
        // and hides the turned screen's loading view over a game that has no arrow yet
        assertEquals(View.INVISIBLE, MainActivity.loadingView.getVisibility());
        tap(view.getWidth()/2.0f, 5);
        // No arrow sound: the new view has not loaded, so the tap is ignored even though the
        // loading view is hidden.
        assertFalse(shadowOf(view.soundPool).wasResourcePlayed(R.raw.arrow));
    }

    @Test
    public void targetsEnterFromTheEdgesWanderAndTurnAtTheEdges()
    {
        MainActivity.levelNumber = 2;            // stage 2: four targets
        launchIntro();
        play();
        game.pause();                           // the game stays still until it resumes
        // Loading while paused keeps the targets at their starting points for the checks below.
        load();
        int w = view.viewWidth, h = view.viewHeight;
        for (int i = 0; i < 4; i++) {
            Target t = view.targets[i];
            // Each of the four starts 10 px outside one edge of the view.
            assertTrue(t.x == -10 || t.x == w + 10 || t.y == -10 || t.y == h + 10);
        }
        // The fifth target is not in play in stage 2, so its x must never change.
        float fifthX = view.targets[4].x;
        game.resume();
        waitFor(() -> {
            for (int i = 0; i < 4; i++)
                if (view.targets[i].x < 0 || view.targets[i].x > w || view.targets[i].y < 0 || view.targets[i].y > h)
                    return false;
            return true;
        }, "the targets to come in");
        assertEquals(fifthX, view.targets[4].x, 0);

        synchronized (surface) {                 // heading right, at the right edge
            view.targets[0].x = w - 5;
            view.targets[0].movingLeft = false;
        }
        // A turn shows as movingLeft flipping and x moving left of where it was set.
        waitFor(() -> view.targets[0].movingLeft && view.targets[0].x < w - 5, "the target to turn");
    }

    @Test
    public void hitsDefeatTargetsAndTheLastClearsTheStage()
    {
        openGame(1);
        // Two frames, so the corner pixel sampled comes from a drawn level.
        waitFrames(2);
        int before;
        synchronized (surface) {
            before = surface.frame.getPixel(2, 2);
        }
        shootTarget(0);
        assertTrue(view.targets[0].defeated);
        assertTrue(view.targets[0].flashTimer > 0);
        assertTrue(shadowOf(view.soundPool).wasResourcePlayed(R.raw.phoenix_00));
        // One of the 2 × stage = 2 defeats that stage 1 needs.
        assertEquals(1, MainActivity.defeatedCount);
        waitFor(() -> view.targets[0].gone, "the target to float away");

        shootTarget(1);
        // The clear timer should be near 400, allowing a drift of 4 × 20 = 80 for ticks that pass
        // before the check.
        assertEquals(400, view.clearTimer, 4 * 20);
        assertTrue(shadowOf(view.soundPool).wasResourcePlayed(R.raw.complete));
        assertEquals(2, MainActivity.levelNumber);
        assertEquals(0, MainActivity.defeatedCount);
        assertEquals(1, view.world);
        assertEquals(2, view.stage);
        // Waits out the shake and the clear effect so the sampled pixel comes from the new level's
        // drawing.
        waitFor(() -> view.shakeAmount == 0 && view.clearTimer <= 0, "the clear effect to end");
        waitFrames(2);
        synchronized (surface) {
            int after = surface.frame.getPixel(2, 2);
            // orange at level 1, green at level 2
            assertTrue(Color.red(before) > Color.green(before));
            assertTrue(Color.green(after) > Color.red(after));
        }
    }

    @Test
    public void aHitTakesWorldPointsOffTheBossAndItsDefeatBeginsTheNextWorld()
    {
        // Level 5, the fifth stage of world 1, is a boss stage with 30 hit points.
        openGame(5);
        assertTrue(view.bossStage);
        assertEquals(30, view.targets[0].hits);
        shootTarget(0);
        // A world-1 hit costs 1 point, shown by a damage text of 1 in slot 0, since index was
        // reset before the test.
        assertEquals(29, view.targets[0].hits);
        DamageText text = view.targets[0].texts[0];
        assertEquals(1, text.amount);
        assertTrue(text.life > 0);
        assertFalse(view.targets[0].defeated);

        synchronized (surface) {
            view.targets[0].hits = 1;           // its last point: in world 1 no hit takes it
        }
        waitFor(() -> view.shakeAmount == 0, "the shake to end");
        assertEquals("World 1", worldText());
        shootTarget(0);
        // Level 6 is (6-1)/5 + 1 = world 2, stage 1, with no boss.
        assertEquals(6, MainActivity.levelNumber);
        assertEquals(2, view.world);
        assertEquals(1, view.stage);
        assertFalse(view.bossStage);
        // The intro's text changes through the static levelListener, not at once, so the test
        // polls for it.
        waitFor(() -> worldText().equals("World 2"), "the intro to show world 2");
    }

    @Test
    public void leavingStopsTheGameAndMusicReturningResumesThemClosingEndsTheLoop() throws Exception
    {
        openGame(1);
        game.pause();
        assertFalse(view.bgMusic.isPlaying());
        int frames = surface.frames;
        Thread.sleep(200);
        // At most one more frame: the one already being drawn when paused was set.
        assertTrue(surface.frames <= frames + 1);   // at most the frame in progress

        game.resume();
        assertTrue(view.bgMusic.isPlaying());
        waitFrames(5);

        Thread gameThread = ReflectionHelpers.getField(view, "gameThread");
        game.pause().stop().destroy();
        // onDestroy cleared the static flag the game thread loops on.
        assertFalse(MainActivity.running);
        gameThread.join(5000);
        assertFalse(gameThread.isAlive());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(view.bgMusic).getState());
    }
}
