/*
 * Launcher screen: onCreate inflates the layout, loads the asset font into a static that the
 * game's text paint later shares, and registers a static LevelListener that refreshes the world
 * text when the game reports a level-up. loadProgress steps from 0 to 3 as these steps finish, and
 * Play starts MainActivity with an explicit intent.
 */
package com.alrotra.arrowshooting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The intro screen, the launcher: loads the game's font, shows the world reached and opens the
 * game with Play.
 */
public class IntroActivity extends Activity {

    /**
     * Told by the game when a boss is beaten and the next world begins.
     */
    interface LevelListener {
        void onLevelUp();
    }

    static Typeface font;
    // 3 once the intro's loading is done; the game's LoadTask waits for it
    static int loadProgress = 0;
    static LevelListener levelListener;

    TextView worldText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Reset first because the static outlives an earlier instance; a new intro must not report
        // done before its own font is loaded.
        loadProgress = 0;
        setContentView(R.layout.activity_intro);
        worldText = findViewById(R.id.world);
        loadProgress = 1;

        font = Typeface.createFromAsset(getAssets(), "font.ttf");
        loadProgress = 2;

        levelListener = new LevelListener() {
            @Override
            public void onLevelUp() {
                showWorld();
            }
        };
        showWorld();

        findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IntroActivity.this, MainActivity.class));
            }
        });
        loadProgress = 3;
    }

    void showWorld()
    {
        // Five levels a world: level 5 gives (5-1)/5 + 1 = 1, level 6 gives 2, and level 11 gives
        // 3.
        worldText.setText(getString(R.string.world, ((MainActivity.levelNumber-1)/5) + 1));
    }
}
