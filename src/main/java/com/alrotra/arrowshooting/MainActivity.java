/*
 * Hosts the game view and ties its life to the activity: onResume and onPause flip the view's
 * paused flag together with the music, and onDestroy clears the static running flag and releases
 * both audio players. The statics carry level progress across screens and across activity
 * instances.
 */
package com.alrotra.arrowshooting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The game screen: MainSurfaceView with the loading view on top of it.
 */
public class MainActivity extends Activity {

    // level reached (5 stages a world) and targets defeated in the current stage
    static int levelNumber = 1;
    static int defeatedCount = 0;
    // the game thread runs while this is true
    static volatile boolean running;
    // hidden by MainSurfaceView once its loading ends
    static View loadingView;

    MainSurfaceView gameView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        running = true;
        setContentView(R.layout.activity_main);
        gameView    = findViewById(R.id.game);
        // Static, so a recreated screen repoints it to the new layout; JobsTest shows an older
        // view's finished load then hides this one.
        loadingView = findViewById(R.id.loading);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        gameView.paused = false;
        gameView.bgMusic.start();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // the game loop stops drawing until the screen returns
        gameView.paused = true;
        gameView.bgMusic.pause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // ends the game thread
        running = false;
        gameView.bgMusic.release();
        gameView.soundPool.release();
    }
}
