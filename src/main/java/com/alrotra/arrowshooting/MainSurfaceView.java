/*
 * Runs an arrow-shooting game on a SurfaceView: a tap fires the single arrow from the screen
 * centre toward the touch point, wandering targets are hit-tested against it, and defeats advance
 * the level number kept in MainActivity. The constructor starts music and loads sounds, and the
 * first surfaceCreated launches LoadTask. LoadTask's background step decodes and scales bitmaps;
 * its onPostExecute derives world and stage, builds paints, aimer, targets and arrows, then sets
 * loaded. A separate thread running run() loops while MainActivity.running, updating and drawing
 * under the holder lock only when loaded, not paused and the surface is valid. Touch events arrive
 * on the UI thread and write the touch fields and the arrow that the game thread reads. Static
 * fields of MainActivity and IntroActivity (level number, defeat count, font, loading view,
 * listener, load progress) are read and written directly.
 */
package com.alrotra.arrowshooting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.Random;

/**
 * Implements Runnable, so this object is also the body of the game thread; the UI thread (touch,
 * surface callbacks, LoadTask's post step) and that thread share its fields.
 */
public class MainSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    // our Display frame holder
    private SurfaceHolder holder;
    /**
     * Created and started once, in the first surfaceCreated; its loop in run ends only when
     * MainActivity.running becomes false.
     */
    private Thread gameThread;
    // cleared once the first surface creation has started loading
    boolean firstStart = true;

    // used for various timers
    int hitEffectTimer  = 0;
    /**
     * clearTimer is set to 400 when a stage is cleared and drawHud takes 4 from it per drawn
     * frame, so the stage-clear burst and label last 100 frames.
     */
    int clearTimer      = 0;

    // display safe boundary
    int viewWidth;
    /**
     * viewHeight is the scale unit for every speed, spread and gravity value, so motion keeps the
     * same proportions across screen sizes; onWindowFocusChanged, surfaceChanged and
     * surfaceCreated all refresh the size.
     */
    int viewHeight;
    /**
     * While true, run neither updates nor draws, but the thread keeps looping.
     */
    boolean paused;
    /**
     * Set only at the end of onPostExecute; until then run draws nothing and taps only record the
     * touch point.
     */
    boolean loaded = false;
    /**
     * True on stage 5 of each world: one large target with hit points replaces the 2*stage small
     * ones.
     */
    boolean bossStage;

    // Bitmaps
    public Bitmap  arrowBitmap;
    /**
     * Four sizes of the heart image, from viewWidth/12 up to 1.3 times that; index 0..3 is both
     * the aimer's animation frame and a random particle size.
     */
    public Bitmap  heartBitmaps[];
    /**
     * Filled from LevelRes.ids in onPreExecute; the drawable at index (2*world-2) is the normal
     * look and the next index is the look shown while hit or after defeat.
     */
    public int levelResIds[];                  // IDs of level drawables
    public Bitmap  levelBitmaps[][];           // bitmaps of various levels (level x animation frame)
    /**
     * Scaled to viewWidth/3 wide; besides boss drawing and boss hit tests, moveTargets uses these
     * for edge bouncing on every stage.
     */
    public Bitmap  levelBitmapsLarge[][];      // bitmaps of large targets
    /**
     * Five growing sizes of the hit-effect image, picked by drawHitEffect from the countdown in
     * hitEffectTimer.
     */
    public Bitmap  targetBitmaps[];            // bitmap of hit effects

    // Paints
    Paint  backgroundPaint;             // for drawing background
    Paint  textPaint;                   // for drawing general text
    Paint  outlinePaint;                // text outline
    Paint  barBackPaint;                // background of progress bar
    Paint  barFillPaint;                // health bar fill
    Paint  borderPaint;                 // health bar border
    Paint  progressPaint;               // progress bar fill
    Paint  particlePaint;               // draw particles
    Paint  tintPaint;                   // draw tinted target bitmaps

    // Touch
    float  touchX;
    float  touchY;
    /**
     * A hit sets 10 or 15. drawFrame subtracts 1 per frame and run skips all updates while it is
     * non-zero, so every hit freezes the game for 10 or 15 frames while the view shakes.
     */
    float  shakeAmount;   // remaining screen shake, 0 = no shake
    /**
     * Copy of the tap position taken only when a shot fires, so the hit effect stays where the
     * shot was aimed while touchX and touchY keep following the finger.
     */
    PointF touchPoint   = new PointF();

    // Arrows
    Aimer   aimer;
    /**
     * With a single slot, a shot can start only after that arrow is stuck, and arrowIndex always
     * wraps back to 0.
     */
    Arrow   arrows[]    = new Arrow[1];
    int     arrowIndex  = 0;

    // Targets
    Target targets[] = new Target[8];

    // Sounds
    SoundPool soundPool;
    MediaPlayer bgMusic;
    /**
     * Index 0 plays when a target is defeated. Index 1 plays on each boss hit that does damage and
     * on hits against a target already defeated.
     */
    int[]   soundIds;
    int     shootSoundId;
    int     clearSoundId;

    // Misc.
    Context context;
    Random r;
    /**
     * Shared by all text drawing on the game thread; each use clears it with setLength(0) first.
     */
    StringBuilder   textBuilder = new StringBuilder(100);
    /**
     * world and stage come from MainActivity.levelNumber n as (n-1)/5+1 and (n-1)%5+1: n = 7 gives
     * world 2, stage 2; n = 5 gives world 1, stage 5, the boss stage.
     */
    int world;
    int stage;
    /**
     * Top colours of the vertical background gradient, which fades to white; chosen as levelNumber
     * % 20, so the colours repeat every 20 levels.
     */
    final String colorHexes[] = { "#3E49BB",
                                  "#FF9A00",
                                  "#32C12C",
                                  "#7F4FC9",
                                  "#EC4C32",
                                  "#009888",
                                  "#FFEF00",
                                  "#526EFF",
                                  "#9E9E9E",
                                  "#87C735",
                                  "#682CBF",
                                  "#7C5547",
                                  "#00A5F9",
                                  "#CDE000",
                                  "#5F7D8E",
                                  "#FFCD00",
                                  "#FF5500",
                                  "#00BCD9",
                                  "#D40C00",
                                  "#50342C" };
    /**
     * Thirty random distances in 0..29, made once in onPostExecute and reused by every stage-clear
     * burst in drawHud.
     */
    int sparkOffsets[];

    /**
     * Music begins and sounds load here, before any surface exists; bitmaps wait for
     * surfaceCreated because their sizes come from the view width. The context is later cast to
     * Activity in advanceStage, so it has to be an Activity.
     */
    public MainSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // unless the view user has focus, it won't accept any inputs to this view
        setFocusable(true);

        r = new Random();

        // start load of resources
        initSounds();

        // Registering this callback is what leads to surfaceCreated, which starts loading and the
        // game thread.
        holder = getHolder();

        // tell the system to notify us of any changes in surface state
        holder.addCallback(this);
    }

    /**
     * Replaces all eight targets with fresh ones, even on stages that use fewer. It needs loaded
     * bitmaps (levelBitmaps[0][0]) and a positive viewWidth and viewHeight, since Random.nextInt
     * throws IllegalArgumentException for a bound of 0 or less. It runs from onPostExecute on the
     * UI thread and from advanceStage on the game thread.
     */
    public void initTargets()
    {
        final float speedUnit = 0.00055f;
        for (int i=0, sz=targets.length; i<sz; i++) {
            targets[i] = new Target();

            for (int j=0; j<targets[i].texts.length; j++) {
                targets[i].texts[j] = new DamageText();
            }

            // Each target starts 10 px beyond a random edge, heading inward on the axis at right
            // angles to that edge; its direction on the other axis is random.
            int edge = r.nextInt(4);
            switch(edge) {
            case 0:         // top
                targets[i].x = r.nextInt(viewWidth);
                targets[i].y = -10;
                targets[i].movingLeft = r.nextBoolean(); // left or right
                targets[i].movingUp = false;
                break;
            case 1:         // bottom
                targets[i].x = r.nextInt(viewWidth);
                targets[i].y = (viewHeight + 10);
                targets[i].movingLeft = r.nextBoolean(); // right or left
                targets[i].movingUp = true;
                break;
            case 2:         // left
                targets[i].x = -10;
                targets[i].y = r.nextInt(viewHeight);
                // A target entering from the left moves right, and one entering from the right
                // moves left.
                targets[i].movingLeft = false;
                targets[i].movingUp = r.nextBoolean(); // down or up
                break;
            case 3:         // right
                targets[i].x = (viewWidth + 10);
                targets[i].y = r.nextInt(viewHeight);
                targets[i].movingLeft = true;
                targets[i].movingUp = r.nextBoolean(); // down or up
                break;
            default:
                break;
            }

            // set default speed
            targets[i].speedX = (r.nextInt(5) + 1)*speedUnit*viewHeight;
            targets[i].speedY = (r.nextInt(5) + 1)*speedUnit*viewHeight;
            targets[i].moveTicksX = 0;
            targets[i].moveTicksY = 0;

            // set default values
            targets[i].gone = false;
            targets[i].defeated = false;
            targets[i].flashTimer = 0;
            // Only boss stages read hits. A boss loses world hit points per arrow, so 30*world
            // points take 30 arrows: world 2 starts at 60, has 2 left after 29 hits, and the 30th
            // hit clears it.
            targets[i].hits = world*30;
            targets[i].maxHits = targets[i].hits;
            targets[i].riseSpeed = 0;

            // setup sparkles (random distances from the target)
            targets[i].sparkOffsets = new int[10];
            // Ten particle distances per target: 0..9 plus 40% of the small target width, e.g. 72
            // to 81 when that width is 180 px. drawTargets takes 1 from each per frame while the
            // defeat burst plays.
            for (int sparkle = 0; sparkle < targets[i].sparkOffsets.length; sparkle++)
                targets[i].sparkOffsets[sparkle] = r.nextInt(10) + (int) (levelBitmaps[0][0].getWidth() * 0.4f);
        }
    }

    /**
     * The aimer holds the bow angle; angle 0 points along +x, and aimBow overwrites it from the
     * touch point on every update tick.
     */
    public void initAimer()
    {
        // all facing east by default, until touch points set them
        aimer       = new Aimer();
        aimer.angle = 0f;
    }

    /**
     * MediaPlayer.create returns a prepared player, so start can follow at once. The ids returned
     * by SoundPool.load are what play needs later; SoundPool loads the sounds asynchronously.
     */
    void initSounds()
    {
        bgMusic = MediaPlayer.create(context, R.raw.barroom_ballet);
        bgMusic.setVolume(1.0f, 1.0f);
        bgMusic.setLooping(true);
        bgMusic.start();

        // Up to 10 sounds may play at once on the music stream.
        soundPool   = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundIds    = new int[2];
        soundIds[0] = soundPool.load(context, R.raw.phoenix_00, 1);
        soundIds[1] = soundPool.load(context, R.raw.phoenix_01, 1);

        shootSoundId  = soundPool.load(context,  R.raw.arrow, 1);
        clearSoundId  = soundPool.load(context,  R.raw.complete, 1);
    }

    void initPaints()
    {
        // Called from onPostExecute once the view has a size, because the background gradient
        // spans getHeight(). The font is whatever IntroActivity.font holds at that moment.
        Typeface font = IntroActivity.font;

        // text paint
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(getResources().getColor(R.color.gold));
        textPaint.setTypeface(font);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize));

        // outline
        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setColor(getResources().getColor(R.color.black));
        outlinePaint.setTypeface(font);
        outlinePaint.setTextAlign(Paint.Align.CENTER);
        outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize));
        // Every label is drawn twice at the same point, first with this stroked black paint and
        // then with textPaint, which gives outlined text.
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(5.0f);

        barFillPaint = new Paint();
        barFillPaint.setAntiAlias(true);
        barFillPaint.setColor(getResources().getColor(R.color.gold));

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(1.0f);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(getResources().getColor(R.color.gold));
        progressPaint.setAlpha(200);

        barBackPaint = new Paint();
        barBackPaint.setAntiAlias(true);
        barBackPaint.setStrokeWidth(1.0f);

        tintPaint = new Paint();
        tintPaint.setAntiAlias(true);

        particlePaint = new Paint();
        particlePaint.setAntiAlias(true);

        backgroundPaint = new Paint();
        // Vertical gradient from the level colour at the top to white at the bottom; advanceStage
        // swaps in a new shader on each level change.
        backgroundPaint.setShader(new LinearGradient(0, 0, 0, getHeight(),
            Color.parseColor(colorHexes[MainActivity.levelNumber%colorHexes.length]), Color.WHITE, Shader.TileMode.CLAMP));
    }

    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not. A
     * box whose left is not less than its right, or whose top is not less than its bottom,
     * contains nothing. For box (0,0)-(10,10), point (0,5) is inside and (10,5) is not.
     */
    public boolean isInRect(float left, float top, float right, float bottom, float x, float y)
    {
        if ((left < right) && (top < bottom)) {
            if ((x >= left) && (x < right)) {
                if ((y >= top) && (y < bottom)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Runs on the UI thread while the game thread reads the same touch fields; it returns true for
     * every event so the view keeps receiving the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        switch(e.getAction())
        {
            // arrows has one slot, so a new shot starts only after the current arrow is stuck.
            // Other taps, and taps before loading ends, only update the aim.
            case MotionEvent.ACTION_DOWN:
                // The game thread reads these in aimBow each tick, so the bow follows every touch
                // and drag, not only shots.
                touchX = e.getX();
                touchY = e.getY();

                // set the arrow flying...
                if (loaded && arrows[arrowIndex].stuck) {
                    soundPool.play(shootSoundId, 1, 1, 0, 0, 1);
                    // Restarts the 31-frame hit-effect animation at the tap point.
                    hitEffectTimer = 30;
                    touchPoint.x = touchX;
                    touchPoint.y = touchY;
                    shootArrow();
                }

                break;
            case MotionEvent.ACTION_MOVE:
                touchX = e.getX();
                touchY = e.getY();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                break;
        }

        return true;
    }

    /**
     * Takes the current view size on each focus change; this is one of three places that keep
     * viewWidth and viewHeight current.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        viewWidth   = getWidth();
        viewHeight  = getHeight();
    }

    /**
     * Fires from the screen centre toward the last tap. The arrow moves 0.018 * viewHeight px per
     * tick along the aim angle: on a 2000 px tall view, a tap straight right of centre gives dx =
     * 36, dy = 0. Screen y grows downward, so a positive angle points below centre, which matches
     * the clockwise rotation used when drawing.
     */
    public void shootArrow()
    {
        // update angle
        aimer.angle = Math.atan2(touchY - (viewHeight/2.0f), touchX - (viewWidth/2.0f));

        // set up the speed of a shot arrow
        arrows[arrowIndex].x  = viewWidth/2.0f;
        arrows[arrowIndex].y  = viewHeight/2.0f;
        arrows[arrowIndex].dx = (float)(0.018f*viewHeight*Math.cos(aimer.angle));
        arrows[arrowIndex].dy = (float)(0.018f*viewHeight*Math.sin(aimer.angle));

        // update the arrow's angle
        arrows[arrowIndex].angle = Math.atan2(touchY - (viewHeight/2.0f), touchX - (viewWidth/2.0f));
        // Clearing stuck makes the arrow visible and able to hit; arrowIndex then wraps to the
        // next slot, which with one slot is this same arrow.
        arrows[arrowIndex].stuck = false;

        // move to next arrow
        arrowIndex = (arrowIndex+1)%arrows.length;
    }

    /**
     * Called every update tick from run, so the bow turns toward the latest touchX and touchY even
     * while the arrow is in flight.
     */
    public void aimBow()
    {
        // update angle
        aimer.angle = Math.atan2(touchY - (viewHeight/2.0f), touchX - (viewWidth/2.0f));
    }

    /**
     * Advances every slot by its velocity, stuck or not. Stuck only hides the arrow in drawArrows
     * and makes checkArrowHits skip it; crossing any view edge sets it, which frees the slot for
     * the next tap.
     */
    public void moveArrows()
    {
        for (int i=0, sz=arrows.length; i<sz; i++) {
            arrows[i].x += arrows[i].dx;
            arrows[i].y += arrows[i].dy;

            // do not exceed viewport boundary
            if ((arrows[i].x < 0) || (arrows[i].x > viewWidth) || (arrows[i].y < 0) || (arrows[i].y > viewHeight))
                arrows[i].stuck = true;
        }
    }

    /**
     * Moves only the targets active on this stage. Each live target moves in straight lines and
     * re-rolls speed and direction on an axis after every 150 ticks of that axis. It then turns
     * back from the view edges.
     */
    public void moveTargets()
    {
        final float speedUnit = 0.00055f;

        // if in boss stage, only one will exist on map for this stage...
        // if not, move up to 8 targets
        int targetCount = 1;
        // Stages 1 to 4 use 2, 4, 6 and 8 targets, which fits the eight made by initTargets.
        if (!bossStage) targetCount = stage*2;

        for (int i=0; i<targetCount; i++)
        {
            // a defeated target floats away instead of moving around
            if (targets[i].defeated) {
                // make target go beyond the top of the screen and out of vision before stopping
                targets[i].riseSpeed += 0.0002f*viewHeight;
                // A defeated target rises with growing speed, gaining 0.0002 of the view height
                // per tick (0.4 px on a 2000 px view). It is marked gone once above y = -10.
                // Movement, flicker timer and edge checks are skipped for it.
                targets[i].y -= targets[i].riseSpeed;
                if (targets[i].y < -10)
                    targets[i].gone = true;
                continue;
            }

            // move right and left along x-axis
            if (targets[i].movingLeft)
            {
                // Moving left subtracts speedX; after 150 ticks the speed is re-rolled in the same
                // range as initTargets and the direction is a coin flip.
                targets[i].x -= targets[i].speedX;
                targets[i].moveTicksX++;
                if (targets[i].moveTicksX >= 150) {
                    targets[i].speedX = (r.nextInt(5) + 1)*speedUnit*viewHeight;
                    targets[i].movingLeft = r.nextBoolean();
                    targets[i].moveTicksX = 0;
                }
            }
            else
            {
                targets[i].x += targets[i].speedX;
                targets[i].moveTicksX++;
                if (targets[i].moveTicksX >= 150) {
                    targets[i].speedX = (r.nextInt(5) + 1)*speedUnit*viewHeight;
                    targets[i].movingLeft = r.nextBoolean();
                    targets[i].moveTicksX = 0;
                }
            }

            // move up and down along y-axis
            if (targets[i].movingUp)
            {
                // Speed and direction re-roll every 150 ticks, as on the x axis.
                targets[i].y -= targets[i].speedY;
                targets[i].moveTicksY++;
                if (targets[i].moveTicksY >= 150) {
                    targets[i].speedY = (r.nextInt(5) + 1)*speedUnit*viewHeight;
                    targets[i].movingUp = r.nextBoolean();
                    targets[i].moveTicksY = 0;
                }
            }
            else
            {
                targets[i].y += targets[i].speedY;
                targets[i].moveTicksY++;
                if (targets[i].moveTicksY >= 150) {
                    targets[i].speedY = (r.nextInt(5) + 1)*speedUnit*viewHeight;
                    targets[i].movingUp = r.nextBoolean();
                    targets[i].moveTicksY = 0;
                }
            }

            // flickerTimer only counts down here, and moveTargets is skipped while the screen
            // shakes. So the tint flicker from a boss hit plays after the screen shake ends.
            if (targets[i].flickerTimer > 0)
                targets[i].flickerTimer--;

            // bounce off the view edges, measured with the large bitmap
            int frame = (int)((targets[i].frame <= 3.0f) ? targets[i].frame : (6.0f-targets[i].frame));
            // The frame index above runs 0,1,2,3,2,1,0 as frame goes from 0 to 7: 4.5 mirrors to
            // 1.5, and 6.8 mirrors to -0.8, which the int cast truncates to 0. The level index
            // steps by two per world, e.g. world 3 gives 4, and wraps by the number of level
            // drawables.
            int level = (2*world-2)%levelResIds.length;
            // The edge checks form one else-if chain, so at most one direction is corrected per
            // tick. Large bitmap sizes are used even on normal stages, which keeps small targets
            // further from the edges.
            if ((targets[i].x - levelBitmapsLarge[level][frame].getWidth()/2.0f) < 0)
                targets[i].movingLeft = false;
            else if ((targets[i].x + levelBitmapsLarge[level][frame].getWidth()/2.0f) > viewWidth)
                targets[i].movingLeft = true;
            else if ((targets[i].y - levelBitmapsLarge[level][frame].getHeight()/2.0f) < 0)
                targets[i].movingUp = false;
            else if ((targets[i].y + levelBitmapsLarge[level][frame].getHeight()/2.0f) > viewHeight)
                targets[i].movingUp = true;
        }
    }

    /**
     * Tests each arrow against each active target. The first hit marks the arrow stuck, and any
     * later overlap reaches the break below, so one arrow damages at most one target per flight.
     */
    void checkArrowHits()
    {
        for(int i=0, sz=arrows.length; i<sz; i++)
        {
            Bitmap tempLevelBitmaps[][];
            int targetCount;
            // Boss stages test against the large bitmaps because those are what drawTargets shows
            // there.
            if (bossStage) {
                tempLevelBitmaps = levelBitmapsLarge;
                targetCount = 1;
            } else {
                // set pointer to bitmap for easier access
                tempLevelBitmaps = levelBitmaps;
                targetCount = stage*2;
            }

            // check collision between arrow and all targets on the screen for this stage
            for (int j=0; j<targetCount; j++)
            {
                // determine collision area
                int frame = (int) ((targets[j].frame <= 3.0f) ? targets[j].frame : (6.0f - targets[j].frame));
                int level = (2*world-2)%levelResIds.length;
                // The hit box reaches a third of the bitmap size on each side of the target
                // centre, so it covers the middle two thirds: a 180 px wide target is hit within
                // 60 px left or right of x.
                float ww = tempLevelBitmaps[level][frame].getWidth()/3.0f;
                float hh = tempLevelBitmaps[level][frame].getHeight()/3.0f;
                float left   = targets[j].x - ww;
                float top    = targets[j].y - hh;
                float right  = targets[j].x + ww;
                float bottom = targets[j].y + hh;

                // if arrow hits one of them box lines...
                if (isInRect(left, top, right, bottom, arrows[i].x, arrows[i].y))
                {
                    // if arrow has already struck, skip it
                    if (arrows[i].stuck)
                        break;

                    // for shaky effect on displayed level
                    arrows[i].stuck = true;
                    // A hit freezes updates and shakes the view: 10 frames on a boss, 15
                    // otherwise.
                    shakeAmount = (bossStage) ? 10 : 15;
                    // On a normal stage this stays true, so any hit defeats the target; on a boss
                    // stage it turns false while hit points remain.
                    boolean stageCleared = true;

                    // In world 1 the boss hit points fall 30, 29, ... 1; at 1 this block is
                    // skipped, no damage text is shown, and the 30th hit defeats the boss.
                    if (bossStage)
                        if (targets[j].hits > 1) {
                            targets[j].flickerTimer = 10;
                            targets[j].hits -= world; // damage grows with the world number
                            // DamageText.index is a static ring cursor over the target's text
                            // slots; when every slot is still alive, the slot written longest ago
                            // is overwritten.
                            targets[j].texts[DamageText.index].life = 20;
                            targets[j].texts[DamageText.index].x = arrows[i].x;
                            targets[j].texts[DamageText.index].y = arrows[i].y-hh;
                            targets[j].texts[DamageText.index].amount = world;
                            targets[j].texts[DamageText.index].dx = r.nextInt(7)-3;
                            // Damage text starts with dx of -3..3 and dy of -10..-5 units of 0.001
                            // * viewHeight, so it drifts sideways and upward, and drawTargets adds
                            // gravity each frame. On a 2000 px view dy starts between -20 and -10
                            // px.
                            targets[j].texts[DamageText.index].dx *= 0.001f*viewHeight;
                            targets[j].texts[DamageText.index].dy = r.nextInt(6)-10;
                            targets[j].texts[DamageText.index].dy *= 0.001f*viewHeight;
                            DamageText.index = (DamageText.index+1)%targets[j].texts.length;
                            soundPool.play(soundIds[1], 0.5f, 0.5f, 0, 0, 1);

                            // if still has HP left
                            if (targets[j].hits > 0) {
                                stageCleared = false;
                            }
                        }

                    if (stageCleared) {
                        // Hits on a target that is already rising away play a sound and shake the
                        // view but change no count.
                        if (!targets[j].defeated) {
                            targets[j].flashTimer = 120;
                            targets[j].defeated = true;
                            soundPool.play(soundIds[0], 0.5f, 0.5f, 0, 0, 1);
                            // The shared count rises before advanceStage checks it, so the hit on
                            // the last required target clears the stage in the same tick.
                            MainActivity.defeatedCount++;
                            advanceStage();
                        } else {
                            soundPool.play(soundIds[1], 0.5f, 0.5f, 0, 0, 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called on the game thread right after a defeat. Targets are rebuilt before levelNumber and
     * world change, so new targets get hit points from the current world; that suits the boss,
     * which is always entered from stage 4 of the same world.
     */
    public void advanceStage()
    {
        if (bossStage) {
            if (MainActivity.defeatedCount == 1) {
                // Starts the stage-clear burst and label drawn by drawHud.
                clearTimer = 400;
                soundPool.play(clearSoundId, 1, 1, 0, 0, 1);

                // reset target for new level
                initTargets();

                // move to next level
                MainActivity.levelNumber++;
                MainActivity.defeatedCount = 0;
                // Leaving a boss always lands on stage 1 of the next world: level 5 becomes 6,
                // giving world 2, stage 1.
                world = ((MainActivity.levelNumber-1)/5) + 1;
                stage = ((MainActivity.levelNumber-1)%5) + 1;
                bossStage = false;

                // change background color
                backgroundPaint.setShader(new LinearGradient(0, 0, 0, getHeight(),
                    Color.parseColor(colorHexes[MainActivity.levelNumber%colorHexes.length]), Color.WHITE, Shader.TileMode.CLAMP));

                // The listener touches UI widgets, which Android allows only on the main thread,
                // so the call is posted there from the game thread.
                if (IntroActivity.levelListener != null) {
                    // update UI widgets on the main thread
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IntroActivity.levelListener.onLevelUp();
                        }
                    });
                }
            }
        } else {
            // Normal stages end after 2*stage defeats, e.g. 6 on stage 3. Once levelNumber reaches
            // 999, which is stage 4 of world 200, stages stop advancing.
            if ((MainActivity.levelNumber < 999) && (MainActivity.defeatedCount >= 2*stage)) {
                clearTimer = 400;
                soundPool.play(clearSoundId, 1, 1, 0, 0, 1);

                // reset target for new stage
                initTargets();

                // move to next stage
                MainActivity.levelNumber++;
                MainActivity.defeatedCount = 0;
                world = ((MainActivity.levelNumber-1)/5) + 1;
                stage = ((MainActivity.levelNumber-1)%5) + 1;
                // Advancing from stage 4 turns on the boss stage.
                bossStage = (stage == 5);
                backgroundPaint.setShader(new LinearGradient(0, 0, 0, getHeight(),
                    Color.parseColor(colorHexes[MainActivity.levelNumber%colorHexes.length]), Color.WHITE, Shader.TileMode.CLAMP));
            }
        }
    }

    /**
     * Arrows start stuck, so they are not drawn or hit-tested and the first tap can fire.
     */
    public void initArrows() {
        for (int i=0, sz=arrows.length; i<sz; i++) {
            arrows[i] = new Arrow();
            arrows[i].stuck = true;
        }
    }

    /**
     * Loop body of the game thread. All motion is in pixels per pass with no time step, so game
     * speed follows how fast passes run. While the view shakes, a pass only draws; otherwise it
     * updates and then draws.
     */
    @Override
    public void run()
    {
        Canvas c;

        while(MainActivity.running)
        {
            c = null;

            try {
                // we will proceed drawing only if the manager has given us the "drawabale" signal
                if (loaded && !paused && holder.getSurface().isValid()) {
                    // API 26 and later provide a hardware-accelerated canvas; earlier versions use
                    // the software lockCanvas.
                    if (Build.VERSION.SDK_INT >= 26) {
                        c = holder.lockHardwareCanvas();
                    } else {
                        c = holder.lockCanvas();
                    }

                    // Updates and drawing run together while holding the holder's monitor.
                    synchronized(holder) {
                        // shakeAmount drops by exactly 1 from 10 or 15, so it lands on 0 and this
                        // equality test lets updates run again.
                        if (shakeAmount == 0) {
                            // update characters' positions
                            aimBow();
                            moveTargets();
                            moveArrows();
                            checkArrowHits();
                        }

                        // draw should only be done here while the manager has given us the signal to do it
                        if (c != null)
                            drawFrame(c);
                    }
                }
            }
            catch(Exception e) {
                // Any exception in an update or draw is logged, and the loop goes on with the next
                // pass.
                e.printStackTrace();
            }
            finally{
                if(c != null){
                    // Posting in finally releases the locked canvas even when drawing threw, so
                    // the next lock can succeed.
                    holder.unlockCanvasAndPost(c);
                }
            }

            // thread sleep 1
            try{
                // A 1 ms pause between passes; it also keeps the loop from spinning hard while
                // nothing is drawn.
                Thread.sleep(1);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the whole clip with the gradient shader, which erases the previous frame.
     */
    void drawBackground(Canvas c) {
        c.drawPaint(backgroundPaint);
    }

    /**
     * Draws the bow at the centre as the arrow image with a pulsing heart over it, both rotated to
     * the aim angle.
     */
    void drawBow(Canvas c) {
        double angleDegree = Math.toDegrees(aimer.angle);
        // Canvas rotation takes degrees; adding 360 to a negative angle gives the same direction
        // in the range 0..360.
        if(aimer.angle< 0)
            angleDegree += 360f;
        // aimer.frame climbs 0.3 per frame through 0..7, and this mirror maps it to heart sizes
        // 0,1,2,3,2,1,0, so the heart swells and shrinks about every 23 frames.
        int frame = (int)((aimer.frame <= 3.0f) ? aimer.frame : (6.0f-aimer.frame));
        float posX = viewWidth/2.0f;
        float posY = viewHeight/2.0f;
        c.save();
        c.rotate((float)angleDegree, posX, posY);
        c.drawBitmap(arrowBitmap, posX - (arrowBitmap.getWidth()/2.0f), posY - (arrowBitmap.getHeight()/2.0f), null);
        c.drawBitmap(heartBitmaps[frame], posX - (heartBitmaps[frame].getWidth()/2.0f), posY - (heartBitmaps[frame].getHeight()/2.0f), null);
        c.restore();
        aimer.frame = (aimer.frame + 0.3f)%7.0f;
    }

    /**
     * Draws every active target, the boss health bar, defeat hearts, damage numbers and the text
     * under defeated targets. Text sizes and colours are reset first because drawHud and earlier
     * passes change them.
     */
    void drawTargets(Canvas c) {
        Bitmap tempLevelBitmaps[][];
        int targetCount;

        // bossStage only 1 target
        textPaint.setColor(getResources().getColor(R.color.gold));

        // make the text big enough
        float textSize = 40.0f;
        outlinePaint.setTextSize(textSize);
        textPaint.setTextSize(textSize);
        outlinePaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextAlign(Paint.Align.CENTER);

        if (bossStage) {
            tempLevelBitmaps = levelBitmapsLarge;
            targetCount = 1;
        } else {
            tempLevelBitmaps = levelBitmaps;
            targetCount = stage*2;
        }

        // rotate to get a bounce side to side effect
        for (int i=0; i<targetCount; i++) {
            // Each target's frame advances by 0.3 at the end of its pass, and the mirrored index
            // picks among the four stretch frames built in LoadTask.
            int frame = (int)((targets[i].frame <= 3.0f) ? targets[i].frame : (6.0f-targets[i].frame));
            int level = (2*world-2)%levelResIds.length;
            float posX = targets[i].x - (tempLevelBitmaps[level][frame].getWidth()/2.0f);
            float posY = targets[i].y - (tempLevelBitmaps[level][frame].getHeight()/2.0f);

            if (!targets[i].defeated) {
                if (targets[i].flickerTimer > 0) {
                    // flickerTimer counts down from 10. On every fifth tick the multiply colour is
                    // white, which leaves the bitmap unchanged; on other ticks it is tinted,
                    // giving a flicker.
                    if (targets[i].flickerTimer%5 == 0)
                        tintPaint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY));
                    else
                        tintPaint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pomeGranate), PorterDuff.Mode.MULTIPLY));
                } else {
                    tintPaint.setColorFilter(null); // clear tint
                }

                c.save();

                // Targets tilt 10 degrees toward their horizontal direction while moving up; while
                // moving down they are drawn upright.
                if (targets[i].movingUp && targets[i].movingLeft)
                    c.rotate(-10.0f, targets[i].x, targets[i].y);
                else if (targets[i].movingUp && !targets[i].movingLeft)
                    c.rotate(10.0f, targets[i].x, targets[i].y);

                // in boss stage, only shake when hit, look the same otherwise
                if (bossStage && (shakeAmount > 0)) {
                    // During the hit shake the boss shows the next level drawable, its hit look.
                    c.drawBitmap(tempLevelBitmaps[level+1][frame], posX, posY, tintPaint);
                } else {
                    c.drawBitmap(tempLevelBitmaps[level][frame], posX, posY, tintPaint);
                }
                c.restore();
            } else {
                // A defeated target switches to the next level drawable and is drawn without tint
                // or tilt as it rises away.
                c.drawBitmap(tempLevelBitmaps[level+1][frame], posX, posY, null);

            }

            // for bosses, draw health bar
            if (bossStage) {
                // health bar sits right below the target
                float initX = posX;
                // The bar is 15 px high and as wide as the bitmap, placed just under it: a
                // pomeGranate background, a gold fill, then a darkGray outline, with the hit-point
                // number at the right end of the fill.
                float initY = posY + tempLevelBitmaps[level][frame].getHeight();

                // draw colored part
                borderPaint.setColor(getResources().getColor(R.color.pomeGranate));
                borderPaint.setStyle(Paint.Style.FILL);
                c.drawRect(initX, initY, initX + tempLevelBitmaps[level][frame].getWidth(),
                            initY + 15, borderPaint);
                c.drawRect(initX, initY,
                            initX + (tempLevelBitmaps[level][frame].getWidth()*(targets[i].hits/targets[i].maxHits)),
                            initY + 15, barFillPaint);

                // outline
                borderPaint.setColor(getResources().getColor(R.color.darkGray));
                borderPaint.setStyle(Paint.Style.STROKE);
                c.drawRect(initX, initY, initX + tempLevelBitmaps[level][frame].getWidth(),
                            initY + 15, borderPaint);

                // draw health numbers (outline + colored text overlay)
                textPaint.setColor(getResources().getColor(R.color.white));

                // reduce sizes of the text
                textSize = getResources().getDimensionPixelSize(R.dimen.myFontSize);
                // Health and damage numbers use the plain font size from resources, smaller than
                // the 40 px set above; later texts in this frame keep this size.
                outlinePaint.setTextSize(textSize);
                textPaint.setTextSize(textSize);
                outlinePaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textBuilder.setLength(0);
                textBuilder.append(targets[i].hits);
                c.drawText(textBuilder.toString(), initX + (tempLevelBitmaps[level][frame].getWidth()*(targets[i].hits/targets[i].maxHits)),
                            initY + 15, outlinePaint);
                c.drawText(textBuilder.toString(), initX + (tempLevelBitmaps[level][frame].getWidth()*(targets[i].hits/targets[i].maxHits)),
                            initY + 15, textPaint);
            }

            // next frame
            targets[i].frame = (targets[i].frame+0.3f)%7.0f;
        }

        // A second pass draws effects after all targets, so they lie over every target. flashTimer
        // starts at 120 and drops by 4 per frame, so the defeat burst lasts 30 frames.
        for (int i=0; i<targetCount; i++) {
            // hopefully hearts will appear on top of any character
            if (targets[i].flashTimer > 0) {
                // Ten hearts fly out at 36-degree steps. Distance is 0.00005 * viewHeight *
                // sparkOffset * (120 - flashTimer): on a 2000 px view with offset 80 and
                // flashTimer 60, that is 0.1 * 80 * 60 = 480 px. Alpha stays 255 until flashTimer
                // drops below 60, then equals flashTimer.
                for (int j=0; j<10; j++) {
                    // particles fade as they move away from the target
                    if (targets[i].flashTimer < 60)
                        particlePaint.setAlpha(targets[i].flashTimer);
                    else
                        particlePaint.setAlpha(255);

                    // scatter hearts out randomly from the center
                    double baseAngle = Math.toRadians(j*36);
                    float offsetX = (float)(targets[i].x + 0.00005f*viewHeight*targets[i].sparkOffsets[j] * (120-targets[i].flashTimer)*Math.cos(baseAngle));
                    float offsetY = (float)(targets[i].y + 0.00005f*viewHeight*targets[i].sparkOffsets[j] * (120-targets[i].flashTimer)*Math.sin(baseAngle));
                    // The offset loses 1 per burst frame, so the stored distances are used up by
                    // one burst; initTargets makes new ones.
                    targets[i].sparkOffsets[j]--;
                    c.save();
                    // Each heart gets a random turn and a random size every frame, so the
                    // particles twinkle.
                    c.rotate(r.nextInt(360), offsetX, offsetY);
                    c.drawBitmap(heartBitmaps[r.nextInt(4)], offsetX, offsetY, particlePaint);
                    c.restore();
                }

                // fade sparkles
                targets[i].flashTimer -= 4;
            }

            // draw damage texts for boss target
            if (bossStage)
            for (int j=0; j<targets[i].texts.length; j++) {
                // Damage numbers live 20 frames. They move by their velocity, and 0.0009 *
                // viewHeight px is added to dy each frame, so they rise, slow and fall.
                if (targets[i].texts[j].life > 0) {
                    // make the text big enough
                    textSize = getResources().getDimensionPixelSize(R.dimen.myFontSize);
                    outlinePaint.setTextSize(textSize);
                    textPaint.setTextSize(textSize);
                    textPaint.setColor(getResources().getColor(R.color.pomeGranate));

                    textBuilder.setLength(0);
                    textBuilder.append("-").append(targets[i].texts[j].amount);

                    targets[i].texts[j].x += targets[i].texts[j].dx;
                    targets[i].texts[j].y += targets[i].texts[j].dy;
                    targets[i].texts[j].dy += 0.0009f*viewHeight; // gravity
                    c.drawText(textBuilder.toString(), targets[i].texts[j].x, targets[i].texts[j].y, outlinePaint);
                    c.drawText(textBuilder.toString(), targets[i].texts[j].x, targets[i].texts[j].y, textPaint);
                    targets[i].texts[j].life--;
                }
            }

            // draw animated text on top
            if (targets[i].defeated) {
                // The label sits at the lower edge of the target bitmap and follows it as the
                // target rises off screen.
                int frame = (targets[i].frame <= 3.0f) ? (int)targets[i].frame : (int)(6.0f-targets[i].frame);
                int level = (2*world-2)%levelResIds.length;
                float offset = targets[i].y + tempLevelBitmaps[level][frame].getHeight()/2.0f;
                textBuilder.setLength(0);
                textBuilder.append(context.getString(R.string.thanks));
                c.drawText(textBuilder.toString(), targets[i].x, offset, outlinePaint);
                c.drawText(textBuilder.toString(), targets[i].x, offset, textPaint);
            }
        }
    }

    /**
     * Only arrows in flight are drawn, each rotated about its own centre to the angle fixed when
     * it was fired.
     */
    void drawArrows(Canvas c) {
        for(int i=0, sz=arrows.length; i<sz; i++) {
            if (!arrows[i].stuck) {
                double angleDegree = Math.toDegrees(arrows[i].angle);
                if (arrows[i].angle< 0)
                    angleDegree += 360f;
                float posX = arrows[i].x;
                float posY = arrows[i].y;
                c.save();
                c.rotate((float)angleDegree, posX, posY);
                c.drawBitmap(arrowBitmap, posX - (arrowBitmap.getWidth()/2.0f), posY - (arrowBitmap.getHeight()/2.0f), null);
                c.restore();
            }
        }
    }

    /**
     * hitEffectTimer is set to 30 per shot and counts down once per frame through 0. It then rests
     * at -1 until the next shot.
     */
    void drawHitEffect(Canvas c) {
        // if hitEffectTimer hasn't reached the end...
        if ((hitEffectTimer <= 30) && (hitEffectTimer >= 0))
        {
            // The timer bands pick larger images as the timer falls: 30..24 uses index 0, 23..18
            // index 1, and so on down to 5..0 with index 4. The ring therefore grows over 31
            // frames, centred on the tap.
            Bitmap effectBitmap = null;
            float posX = 0;
            float posY = 0;

            if(hitEffectTimer < 6) {
                posX = touchPoint.x - (targetBitmaps[4].getWidth()/2.0f);
                posY = touchPoint.y;
                effectBitmap = targetBitmaps[4];
            }
            else if(hitEffectTimer < 12){
                posX = touchPoint.x - (targetBitmaps[3].getWidth()/2.0f);
                posY = touchPoint.y;
                effectBitmap = targetBitmaps[3];
            }
            else if(hitEffectTimer < 18){
                posX = touchPoint.x - (targetBitmaps[2].getWidth()/2.0f);
                posY = touchPoint.y;
                effectBitmap = targetBitmaps[2];
            }
            else if(hitEffectTimer < 24){
                posX = touchPoint.x - (targetBitmaps[1].getWidth()/2.0f);
                posY = touchPoint.y;
                effectBitmap = targetBitmaps[1];
            }
            else if(hitEffectTimer <= 30){
                posX = touchPoint.x - (targetBitmaps[0].getWidth()/2.0f);
                posY = touchPoint.y;
                effectBitmap = targetBitmaps[0];
            }

            c.drawBitmap(effectBitmap, posX, posY - (effectBitmap.getHeight()/2.0f), null);
            hitEffectTimer--;
        }
    }

    /**
     * Draws the overlay that does not shake: the stage-clear burst while clearTimer runs, the
     * world-stage label at the top, and on normal stages a progress bar along the bottom.
     */
    void drawHud(Canvas c) {
        int w = viewWidth;
        int h = viewHeight;
        int fontSize = 0;

        outlinePaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextAlign(Paint.Align.CENTER);

        if (clearTimer > 0) {
            final float spreadUnit = 0.0001f;
            for (int i=0; i<30; i++) {
                // setColor also resets the alpha, so each circle starts opaque and fades only in
                // the last 100 timer units, with alpha equal to clearTimer.
                particlePaint.setColor((i%2 == 0) ? getResources().getColor(R.color.gold) : getResources().getColor(R.color.white));
                if (clearTimer < 100)
                    particlePaint.setAlpha(clearTimer);
                double baseAngle = Math.toRadians(i*12);
                // Thirty circles spread at 12-degree steps, at a distance of 0.0001 * viewHeight *
                // sparkOffset * (400 - clearTimer): with a 2000 px view and offset 20, at
                // clearTimer 200 that is 0.2 * 20 * 200 = 800 px from the centre.
                float offsetX = (float)((w/2.0f) + spreadUnit*viewHeight*sparkOffsets[i]*(400-clearTimer)*Math.cos(baseAngle));
                float offsetY = (float)((h/2.0f) + spreadUnit*viewHeight*sparkOffsets[i]*(400-clearTimer)*Math.sin(baseAngle));
                c.drawCircle(offsetX, offsetY, 30, particlePaint);
            }

            fontSize = getResources().getDimensionPixelSize(R.dimen.myFontSize);

            // last phase of clear effect (colored text on top)
            textPaint.setColor(getResources().getColor(R.color.sunflower));
            // Label size grows from 1 to 2 times the font size as the timer falls, e.g. clearTimer
            // 200 gives 0.01 * (200 - 50) = 1.5 times.
            outlinePaint.setTextSize(0.01f*fontSize*(200-clearTimer/4));
            textPaint.setTextSize(0.01f*fontSize*(200-clearTimer/4));

            textBuilder.setLength(0);
            textBuilder.append(context.getString(R.string.stage_clear));
            c.drawText(textBuilder.toString(), w/2.0f, h/2.0f, outlinePaint);
            c.drawText(textBuilder.toString(), w/2.0f, h/2.0f, textPaint);

            // for fade effect
            clearTimer -= 4;
        }

        // draw level (outline + colored text overlay)
        textPaint.setColor(getResources().getColor(R.color.white));
        fontSize = getResources().getDimensionPixelSize(R.dimen.myFontSize);
        outlinePaint.setTextSize(1.5f*fontSize);
        textPaint.setTextSize(1.5f*fontSize);
        textBuilder.setLength(0);
        // Shows world and stage, for example 2-3.
        textBuilder.append(context.getString(R.string.stage)).append(" ").append(world).append("-").append(stage);
        c.drawText(textBuilder.toString(), w/2.0f, fontSize*1.5f, outlinePaint);
        c.drawText(textBuilder.toString(), w/2.0f, fontSize*1.5f, textPaint);

        // progress bar
        if(!bossStage)
        {
            // draw background
            barBackPaint.setColor(getResources().getColor(R.color.cloud));
            barBackPaint.setStyle(Paint.Style.FILL);
            barBackPaint.setAlpha(200);
            // The bar is 1.5 font sizes tall at the bottom edge, with the count text inside it.
            c.drawRect(0, h - 1.5f*fontSize, w, h, barBackPaint);

            // draw completion progress (defeated targets divided by number of targets in this stage)
            int maxTargets = stage*2;
            // Fill width is the share of required defeats: 3 of 6 on stage 3 covers half the
            // width.
            c.drawRect(0, h - 1.5f*fontSize, w*(MainActivity.defeatedCount/(float)maxTargets), h, progressPaint);

            // draw progress fractional value
            textPaint.setColor(getResources().getColor(R.color.sunflower));
            textBuilder.setLength(0);
            textBuilder.append(MainActivity.defeatedCount).append(" / ").append(maxTargets);
            c.drawText(textBuilder.toString(), w/2.0f, h - 0.3f*fontSize, outlinePaint);
            c.drawText(textBuilder.toString(), w/2.0f, h - 0.3f*fontSize, textPaint);
        }
    }

    /**
     * Shakes, clips and draws the playfield, then restores the canvas so the HUD is drawn without
     * the shake offset or clip.
     */
    public void drawFrame(Canvas c)
    {
        c.save();

        // do a side to side shake when hit
        if (shakeAmount > 0) {
            float speed = 3;
            // The offset is up to ±1.5 * shakeAmount px on each axis, e.g. ±22.5 px on the first
            // frame of a 15-frame shake, shrinking as shakeAmount counts down.
            c.translate((r.nextFloat()-0.5f)*speed*shakeAmount, (r.nextFloat()-0.5f)*speed*shakeAmount);
            shakeAmount--;
        }

        // clip to the view bounds
        c.clipRect(0, 0, viewWidth, viewHeight, Region.Op.INTERSECT);

        // Call order sets layering: background, bow, targets, hit effect, arrows.
        drawBackground(c);
        drawBow(c);
        drawTargets(c);
        drawHitEffect(c); // hit effect must be above other character bitmaps
        drawArrows(c);    // arrows must be above other character bitmaps

        c.restore();

        drawHud(c);
    }

    /**
     * Zero sizes are ignored, so a 0 reported here never reaches viewWidth and viewHeight, which
     * feed Random.nextInt bounds and bitmap scaling.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
        if (w>0 && h>0) {
            viewWidth  = w;
            viewHeight = h;
        }
    }

    /**
     * Only the first creation loads and starts the thread. Later creations only refresh the size,
     * and the running thread resumes drawing once the surface is valid.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        viewWidth = getWidth();
        viewHeight = getHeight();

        // load images asynchronously and start the game thread on first creation
        if (firstStart) {
            // LoadTask reads viewWidth, set just above, to scale every bitmap.
            new LoadTask().execute();

            gameThread = new Thread(this);
            gameThread.start();
            firstStart = false;
        }
    }

    /**
     * Nothing is stopped here: run checks isValid before each lock, so it simply stops drawing
     * while no surface exists.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    }

    /**
     * Loads bitmaps in three steps: onPreExecute allocates the arrays on the UI thread,
     * doInBackground decodes and scales each image, and onPostExecute sets up game state and sets
     * loaded. Each step is skipped when the game is no longer running or is already loaded.
     */
    public class LoadTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (MainActivity.running && !loaded) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                Bitmap tempBitmap = null;

                // read in all hearts
                tempBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.heart, options);
                if (tempBitmap != null) {
                    // Heart sizes are viewWidth/12 times 1.0, 1.1, 1.2 and 1.3: on a 1080 px wide
                    // view that gives 90, 99, 108 and 117 px squares.
                    for (int i = 0; i < 4; i++) {
                        // just resize
                        heartBitmaps[i] = Bitmap.createScaledBitmap(tempBitmap,
                                (int)((viewWidth / 12) * (1.0f + (i * 0.1f))),
                                (int)((viewWidth / 12) * (1.0f + (i * 0.1f))), true);
                    }
                    tempBitmap.recycle();
                    tempBitmap = null;
                    System.gc();
                }

                // read in arrow sprite
                tempBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow, options);
                if (tempBitmap != null) {
                    // The arrow is a fifth of the view width, with its height kept in proportion:
                    // a 400x40 source on a 1000 px view gives 200x20. createScaledBitmap can
                    // return the source itself, hence the identity check before recycling.
                    arrowBitmap = Bitmap.createScaledBitmap(tempBitmap, (int)(viewWidth/5.0f),
                                   (int)(tempBitmap.getHeight()/(tempBitmap.getWidth()/(viewWidth/5.0f))), true);
                    if (!tempBitmap.isRecycled() && (tempBitmap != arrowBitmap))
                        tempBitmap.recycle();

                    tempBitmap = null;
                    System.gc();
                }

                for (int i=0; i<levelResIds.length; i++) {
                    tempBitmap  = BitmapFactory.decodeResource(context.getResources(), levelResIds[i], options);

                    if (tempBitmap != null) {
                        // first resize bitmap
                        for (int j=0; j<4; j++) {
                            // Width is viewWidth/6 and height is 1.0 to 1.3 times that, so the
                            // four frames get taller in turn, e.g. 180x180 up to 180x234 on a 1080
                            // px view.
                            Bitmap newBitmap = Bitmap.createScaledBitmap(tempBitmap, viewWidth/6,
                                (int)((viewWidth/6)*(1.0f+(j*0.1f))), true);
                            // Copying with true gives a mutable bitmap.
                            levelBitmaps[i][j] = newBitmap.copy(newBitmap.getConfig(), true);
                        }
                        tempBitmap.recycle();
                        tempBitmap = null;
                        System.gc();
                    }
                }

                // repeat for larger targets (boss stages)
                for (int i=0; i<levelResIds.length; i++) {
                    tempBitmap  = BitmapFactory.decodeResource(context.getResources(), levelResIds[i], options);

                    if (tempBitmap != null) {
                        // first resize bitmap
                        for (int j=0; j<4; j++) {
                            // The same four frames at viewWidth/3 wide, for boss targets and for
                            // edge bouncing.
                            Bitmap newBitmap = Bitmap.createScaledBitmap(tempBitmap, viewWidth/3,
                                (int)((viewWidth/3)*(1.0f+(j*0.1f))), true);
                            levelBitmapsLarge[i][j] = newBitmap.copy(newBitmap.getConfig(), true);
                        }
                        tempBitmap.recycle();
                        tempBitmap = null;
                        System.gc();
                    }
                }

                // read in all hit effects
                tempBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.target, options);
                if (tempBitmap != null) {
                    // just resize
                    for (int i = 0; i < 5; i++) {
                        // Hit effects are (viewWidth/5) times 0.5 to 0.9, e.g. 108 to 194 px on a
                        // 1080 px view.
                        Bitmap newBitmap = Bitmap.createScaledBitmap(tempBitmap, (int)((viewWidth / 5) * (0.5f + (i * 0.1f))),
                                (int)((viewWidth / 5) * (0.5f + (i * 0.1f))), true);
                        targetBitmaps[i] = newBitmap.copy(newBitmap.getConfig(), true);
                    }

                    tempBitmap.recycle();
                    tempBitmap = null;
                    System.gc();
                }

                // wait until the intro screen reports progress 3, at most 10 seconds
                int count = 0;
                // Sleeps in whole seconds, at least once, until IntroActivity.loadProgress equals
                // 3 or ten sleeps have passed.
                do {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    count++;
                } while ((IntroActivity.loadProgress != 3) && !(count == 10));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after loading; it needs the bitmaps from doInBackground and
            // the view height for the background gradient.
            if (MainActivity.running && !loaded) {
                // randomize spark effect used for the stage clear animation
                sparkOffsets = new int[30];
                for (int j=0; j<sparkOffsets.length; j++)
                    sparkOffsets[j] = r.nextInt(30);

                world = ((MainActivity.levelNumber-1)/5) + 1;
                stage = ((MainActivity.levelNumber-1)%5) + 1;
                bossStage = (stage == 5);
                initPaints();
                initAimer();
                initTargets();
                initArrows();
                // Set after every init call, so the loaded checks in run and onTouchEvent pass
                // only after all init calls.
                loaded = true;
                // Hides the loading screen held by MainActivity.
                MainActivity.loadingView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Allocates the bitmap arrays on the UI thread before doInBackground fills them.
         */
        @Override
        protected void onPreExecute() {
            if (MainActivity.running && !loaded) {
                // heart bitmaps
                heartBitmaps = new Bitmap[4];

                // level bitmap
                levelResIds = LevelRes.ids;
                // One row per level drawable, four frames per row.
                levelBitmaps = new Bitmap[levelResIds.length][4];
                levelBitmapsLarge = new Bitmap[levelResIds.length][4];

                // allow enough space for all hit effects
                targetBitmaps = new Bitmap[5];
            }
        }
    }
}
