/*
 * Runs a game in which the player taps scattered shapes in order from the smallest covered area to
 * the largest. Three screens act as states switched by setGameState: 0 is the menu, 1 is the level
 * grid and 2 is play. goLevel expands a Level into shuffled shapes and adds each one to the play
 * canvas. It also records each shape in game at the same index its view gets among the canvas
 * children, and checkOrder relies on that match to judge a tap. Clearing a level stores the
 * highest unlocked index in shared preferences, which createCatalog reads to draw the grid; a
 * mistake replays the level.
 */
package com.telratro.circles;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class MainActivity extends ActionBarActivity implements View.OnClickListener, View.OnTouchListener {

    private SharedPreferences sPref;
    private AdmobLoader admobLoader;
    private SendStat WAStat;
    /**
     * Every AD_CNT-th level start calls showInterstitial; see case 2 of setGameState.
     */
    private final int AD_CNT = 4;
    private String TAG = "";
    /**
     * Counts level starts since the last interstitial and is reset to 0 when it reaches AD_CNT.
     */
    private int adcnt = 0;
    /**
     * Grows by one with each level start; once showAD has run it is parked at 100, so the window
     * between 10 and 100 in setGameState is never entered again.
     */
    private int selfAdCnt = 1;
    private SoundPool yep;
    private int yepId = 0;
    private MediaPlayer wrong, win;
    /**
     * setSound makes only the volume of the two MediaPlayers follow this flag; each yep.play call
     * checks the flag itself.
     */
    private boolean musicEnabled = true;
    /**
     * Starts at -1 so the first setGameState(0) in initApp is not skipped as a repeat of the
     * current state.
     */
    private int gameState = -1;
    private int prevGameState = 0;
    private int curLevel = 0;
    /**
     * Holds one entry per shape on the canvas, in the order the views were added, so a list index
     * is also a canvas child index.
     */
    private ArrayList<GameLevel> game = new ArrayList<GameLevel>();
    private ArrayList<Level> levels = new ArrayList<Level>();
    private ArrayList<Integer> colors = new ArrayList<Integer>();
    /**
     * Makes sure createCatalog runs on the first focus change only.
     */
    private boolean catalogCreated = false;
    private Bitmap share_pic;
    private int globalCnt = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        initApp();
    }

    private void initApp() {
        TAG = getString(R.string.tag);
        admobLoader = new AdmobLoader(MainActivity.this, R.id.adViewLayout);
        WAStat = new SendStat(this);
        WAStat.requestData();

        // Each argument position is a shape type and its value is how many shapes of that type the
        // level holds. Level(0, 0, 21) gives 21 shapes of type 2 and none of types 0 and 1; the
        // switch in goLevel maps type numbers to drawables.
        levels.add(new Level(3));
        levels.add(new Level(5));
        levels.add(new Level(7));
        levels.add(new Level(9));
        levels.add(new Level(11));
        levels.add(new Level(13));
        levels.add(new Level(15));
        levels.add(new Level(3, 3));
        levels.add(new Level(4, 4));
        levels.add(new Level(5, 5));
        levels.add(new Level(6, 6));
        levels.add(new Level(7, 7));
        levels.add(new Level(3, 3, 3));
        levels.add(new Level(4, 4, 4));
        levels.add(new Level(5, 5, 5));
        levels.add(new Level(6, 6, 6));
        levels.add(new Level(6, 7, 7));
        levels.add(new Level(6, 7, 8));
        levels.add(new Level(0, 5, 15));
        levels.add(new Level(0, 0, 21));
        levels.add(new Level(0, 10, 10));
        levels.add(new Level(0, 0, 10, 10));
        levels.add(new Level(0, 0, 0, 10, 10));
        levels.add(new Level(0, 0, 0, 0, 10, 10));
        levels.add(new Level(0, 0, 0, 0, 0, 10, 10));
        levels.add(new Level(0, 0, 0, 0, 0, 0, 10, 10));
        levels.add(new Level(0, 0, 0, 0, 0, 0, 0, 10, 10));
        levels.add(new Level(0, 0, 0, 0, 0, 0, 0, 0, 10, 10));
        levels.add(new Level(0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 10));

        levels.add(new Level(3, 3, 3, 5));
        levels.add(new Level(4, 4, 4, 4));
        levels.add(new Level(5, 5, 5, 5));
        levels.add(new Level(0, 0, 5, 5, 5, 5));
        levels.add(new Level(0, 3, 3, 3, 3, 4, 4));
        levels.add(new Level(3, 3, 3, 3, 3, 3, 2));

        levels.add(new Level(0, 0, 0, 4, 4, 4, 4, 4));
        levels.add(new Level(0, 0, 4, 4, 3, 3, 3, 3));

        levels.add(new Level(0, 2, 3, 3, 3, 3, 3, 3));
        levels.add(new Level(2, 2, 2, 3, 3, 3, 3, 3));
        levels.add(new Level(0, 0, 2, 2, 2, 2, 2, 2, 2));
        levels.add(new Level(0, 0, 0, 0, 0, 0, 4, 4, 4, 4, 4));

        levels.add(new Level(0, 0, 0, 2, 2, 2, 2, 3, 3, 3, 2));
        levels.add(new Level(0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2));
        levels.add(new Level(0, 0, 2, 2, 2, 2, 3, 3, 3, 2, 2));
        levels.add(new Level(0, 0, 2, 2, 3, 3, 3, 2, 2, 2, 2));
        levels.add(new Level(0, 0, 3, 3, 3, 2, 2, 2, 2, 2, 2));
        levels.add(new Level(0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2));
        levels.add(new Level(2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2));

        levels.add(new Level(3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2));
        levels.add(new Level(4, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2));
        levels.add(new Level(4, 4, 2, 2, 2, 2, 2, 2, 2, 2, 2));

        // Palette for shape tints; goLevel picks an entry at random for each shape, so a colour
        // can repeat within a level.
        colors.add(Color.parseColor("#0e8db0"));
        colors.add(Color.parseColor("#1c72a3"));
        colors.add(Color.parseColor("#0e6f76"));
        colors.add(Color.parseColor("#4facb4"));
        colors.add(Color.parseColor("#9acfd3"));
        colors.add(Color.parseColor("#147063"));
        colors.add(Color.parseColor("#3da081"));
        colors.add(Color.parseColor("#8cbf94"));
        colors.add(Color.parseColor("#c0d9d3"));

        colors.add(Color.parseColor("#c5d388"));
        colors.add(Color.parseColor("#b3a016"));
        colors.add(Color.parseColor("#9c8712"));

        colors.add(Color.parseColor("#dfdbc0"));
        colors.add(Color.parseColor("#eed583"));
        colors.add(Color.parseColor("#efc058"));
        colors.add(Color.parseColor("#eeac5e"));
        colors.add(Color.parseColor("#ed931b"));
        colors.add(Color.parseColor("#ea984e"));

        colors.add(Color.parseColor("#ed7425"));
        colors.add(Color.parseColor("#e84a1d"));
        colors.add(Color.parseColor("#e8a08a"));
        colors.add(Color.parseColor("#eb9057"));
        colors.add(Color.parseColor("#e77f7c"));
        colors.add(Color.parseColor("#9d5e0f"));
        colors.add(Color.parseColor("#ab5814"));
        colors.add(Color.parseColor("#8e410d"));

        colors.add(Color.parseColor("#ea7e5a"));
        colors.add(Color.parseColor("#e69881"));
        colors.add(Color.parseColor("#e8b394"));
        colors.add(Color.parseColor("#e9c9be"));
        colors.add(Color.parseColor("#e5bdb3"));



        // Pool for the short tap sound, with at most 5 streams at once; wrong and win are separate
        // players so they can be rewound with seekTo and restarted.
        yep = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        yepId = yep.load(this, R.raw.yep, 1);
        wrong = MediaPlayer.create(this, R.raw.wrong);
        win = MediaPlayer.create(this, R.raw.win);
        // Must run after both players exist, since it sets their volume.
        setSound();

        setGameState(0);
    }

    private void toggleSound() {
        musicEnabled = !musicEnabled;
        setSound();
    }

    /**
     * Mutes by setting the volume to zero rather than stopping, so wrong and win still start but
     * play silently. It also swaps the sound button icon, so the content view must already be set.
     */
    public void setSound() {
        if (musicEnabled) {
            ((ImageView) findViewById(R.id.btn_snd)).setImageResource(R.drawable.sound_on);
            wrong.setVolume(1.0F, 1.0F);
            win.setVolume(1.0F, 1.0F);
        } else {
            ((ImageView) findViewById(R.id.btn_snd)).setImageResource(R.drawable.sound_off);
            wrong.setVolume(0.0F, 0.0F);
            win.setVolume(0.0F, 0.0F);
        }
    }

    /**
     * Reads from the private preferences file named after the package. A missing key or any
     * exception returns the default, which Integer.parseInt rejects, so callers fall back to 0.
     */
    private String getVar(String key) {
        String s = "";
        try {
            sPref = getSharedPreferences("var_" + getPackageName(), MODE_PRIVATE);
            s = sPref.getString(key, "");
        } catch (Exception ex) {
        }
        return s;
    }

    /**
     * commit writes before returning; a failure is swallowed, so the stored progress simply stays
     * as it was.
     */
    private void setVar(String key, String val) {
        try {
            sPref = getSharedPreferences("var_" + getPackageName(), MODE_PRIVATE);
            SharedPreferences.Editor ed = sPref.edit();
            ed.putString(key, val);
            ed.commit();
        } catch (Exception ex) {
        }
    }


    private void setGameState(int newGameState) {
        setGameState(newGameState, false);
    }

    /**
     * The body runs only for a real change of state, or when state 2 is entered again, which
     * happens on every restart and on every move to the next level. inverse marks a backward move
     * and picks the Landing animation instead of the forward fade.
     */
    private void setGameState(int newGameState, boolean inverse) {
        if ((gameState != newGameState) || (gameState == 2)) {

            switch (newGameState) {

                case 1:
                    findViewById(R.id.screen_levels).setVisibility(View.VISIBLE);
                    if (!inverse) {
                        // Moving forward from the menu zooms the start button out and fades the
                        // menu; the menu is hidden only when the fade ends, so it stays visible
                        // while it animates.
                        YoYo.with(Techniques.ZoomOut).duration(500).playOn(findViewById(R.id.btn_start));
                        YoYo.with(Techniques.FadeOut).duration(700).withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                findViewById(R.id.screen_menu).setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        }).playOn(findViewById(R.id.screen_menu));

                    } else {
                        findViewById(R.id.screen_levels).setVisibility(View.VISIBLE);
                        if (inverse) {
                            YoYo.with(Techniques.Landing).duration(500).playOn(findViewById(R.id.screen_levels));
                        }
                    }
                    break;
                case 2:
                    // Worked count: at level start n, adcnt cycles through 1, 2, 3, 4 and
                    // selfAdCnt is n + 1. Starts 4 and 8 call showInterstitial. At start 10,
                    // selfAdCnt is 11 and adcnt is 2, so showAD(500) runs once and selfAdCnt jumps
                    // to 100.
                    adcnt++;
                    selfAdCnt++;
                    Log.d("ADDD", "" + adcnt);
                    if (adcnt % AD_CNT == 0) {
                        adcnt = 0;
                        admobLoader.showInterstitial();
                    } else {
                        if ((selfAdCnt > 10) && (selfAdCnt < 100)) {
                            WAStat.showAD(500);
                            selfAdCnt = 100;
                        }
                    }

                    // The level grid is set invisible only after its fade has finished.
                    YoYo.with(Techniques.FadeOut).duration(500).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            findViewById(R.id.screen_levels).setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    }).playOn(findViewById(R.id.screen_levels));

                    break;

                default:
                    // State 0 and any unlisted value show the menu, which animates only on a
                    // backward move.
                    findViewById(R.id.screen_menu).setVisibility(View.VISIBLE);
                    if (inverse) {
                        YoYo.with(Techniques.Landing).duration(500).playOn(findViewById(R.id.screen_menu));
                        YoYo.with(Techniques.Landing).duration(700).playOn(findViewById(R.id.btn_start));
                    }
                    break;

            }

            gameState = newGameState;
        }
    }

    /**
     * Builds the grid on the first focus because createCatalog sizes its cells from the laid-out
     * width of the grid view, and that width is still 0 in onCreate.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!catalogCreated) {
            catalogCreated = true;
            createCatalog();
        }
    }

    /**
     * Rebuilds the grid from scratch with three cells per row and unlocks every level up to the
     * stored index; clearing it first lets the win handler call this method again.
     */
    private void createCatalog() {
        final int IN_ROW = 3;
        RelativeLayout rootView = (RelativeLayout) findViewById(R.id.levels);
        rootView.removeAllViews();
        // Worked sizes: a grid 1080 wide gives size 360 and padding 36, so level i = 4 lands at
        // left 360 and top 360 (column 1, row 1).
        int size = rootView.getWidth() / IN_ROW;
        int padding = size / 10;
        int enClr = Color.parseColor("#eb9354");
        int opened = 0;
        try {
            // When nothing is stored, parseInt fails and opened stays 0, so the first level is
            // always playable.
            opened = Integer.parseInt(getVar("opened"));
        } catch (Exception ex) {
        }
        for (int i = 0; i < levels.size(); i++) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
            lp.leftMargin = (i % IN_ROW) * size;
            lp.topMargin = (i / IN_ROW) * size;
            ImageView iv = new ImageView(this);

            iv.setImageResource(R.drawable.item_0);
            iv.setPadding(padding, padding, padding, padding);
            iv.setLayoutParams(lp);

            rootView.addView(iv);
            if (i <= opened) {
                TextView tv = new TextView(this);
                tv.setTextColor(enClr);
                tv.setTextSize(size / 4);
                tv.setGravity(Gravity.CENTER);
                tv.setLayoutParams(lp);
                tv.setText("" + (i + 1));
                rootView.addView(tv);

                final int ii = i;
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        globalCnt = 0;
                        if (musicEnabled) {
                            yep.play(yepId, 1, 1, 0, 0, 1);
                        }
                        goLevel(ii);
                    }
                });
            } else {
                // A locked cell gets a lock image with double padding over the base image and no
                // click listener.
                ImageView iv2 = new ImageView(this);
                iv2.setImageResource(R.drawable.lock);
                iv2.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
                iv2.setLayoutParams(lp);

                rootView.addView(iv2);
            }

        }
    }

    /**
     * An index past the last level returns to the menu, which is how clearing the final level ends
     * the game.
     */
    public void goLevel(final int level) {
        if (levels.size() > level) {
            curLevel = level;
            // Re-enables the taps that checkOrder disabled after a mistake.
            playing = true;
            ((TextView) findViewById(R.id.cur_level)).setText((1+level) + "/" + levels.size());

            final RelativeLayout canvas = (RelativeLayout) findViewById(R.id.game);
            // Clearing the canvas and game together keeps their indices aligned.
            canvas.removeAllViews();
            game.clear();
            Random rnd = new Random();
            int cnt = 0;
            int all = 0;
            ArrayList<Integer> items = new ArrayList<Integer>();
            // Expands the counts into one type number per shape: Level(0, 5, 15) gives five 1s and
            // fifteen 2s, so all is 20.
            for (int i = 0; i < levels.get(level).counts.length; i++) {
                for (int j = 0; j < levels.get(level).counts[i]; j++) {
                    all++;
                    items.add(i);
                }
            }
            long seed = System.nanoTime();
            // The shuffle decides which types get the large early slots, since a shape's size
            // depends only on its place in this order.
            Collections.shuffle(items, new Random(seed));

            for (int i = 0; i < items.size(); i++) {
                int clr = colors.get(rnd.nextInt(colors.size()));
                final ImageView iv = new ImageView(this);

                cnt++;
                // k is the share of the bounding square the shape actually covers
                final float k;
                // A type number that no case matches falls through to default and is drawn as type
                // 0.
                switch (items.get(i)) {
                    default:
                    case 0:
                        k = 0.79F;
                        iv.setImageResource(R.drawable.item_0);
                        break;
                    case 1:
                        k = 1F;
                        iv.setImageResource(R.drawable.item_1);
                        break;
                    case 2:
                        k = 0.45F;
                        iv.setImageResource(R.drawable.item_2);
                        break;
                    case 3:
                        k = 0.65F;
                        iv.setImageResource(R.drawable.item_3);
                        break;
                    case 4:
                        k = 0.47F;
                        iv.setImageResource(R.drawable.item_4);
                        break;
                    case 5:
                        k = 0.73F;
                        iv.setImageResource(R.drawable.item_5);
                        break;
                    case 6:
                        k = 0.66F;
                        iv.setImageResource(R.drawable.item_6);
                        break;
                    case 7:
                        k = 0.5F;
                        iv.setImageResource(R.drawable.item_7);
                        break;
                    case 8:
                        k = 0.38F;
                        iv.setImageResource(R.drawable.item_8);
                        break;
                    case 9:
                        k = 0.39F;
                        iv.setImageResource(R.drawable.item_9);
                        break;
                    case 10:
                        k = 0.33F;
                        iv.setImageResource(R.drawable.item_10);
                        break;
                    case 11:
                        k = 0.51F;
                        iv.setImageResource(R.drawable.item_11);
                        break;

                }

                float radius = 1;
                int iradius = 1;
                int x = 0, y = 0;
                boolean colFlag = true;
                int cnt2 = 0;
                // try random positions until no overlap, giving up after 500 attempts
                while (colFlag) {
                    // The size shrinks linearly with placement order, from a quarter of the canvas
                    // width down to a sixteenth. With all = 3 and width 1000, cnt 1 gives 0.75 ×
                    // 250 = 187.5, cnt 2 gives 125 and cnt 3 gives 62.5. The float is kept for
                    // scoring, and the truncated value is used for the view.
                    radius = (0.25F + 0.75F * (all - cnt) / all) * canvas.getWidth() / 4;
                    Log.d("CNT", cnt + "/" + all + "," + radius + "");
                    iradius = (int) radius;
                    // Random.nextInt needs a positive bound, so the canvas must already be laid
                    // out, wider than iradius and taller than iradius + 70. The 70 keeps every
                    // shape's bottom edge above the last 70 pixels of the canvas.
                    x = rnd.nextInt(canvas.getWidth() - iradius);
                    y = rnd.nextInt(canvas.getHeight() - iradius - 70);
                    colFlag = getColl(x, y, iradius);
                    // On this final try colFlag is forced to false, so the last random position is
                    // kept even if it overlaps another shape.
                    if(cnt2>500){
                        colFlag = false;
                    }
                    cnt2++;
                }

                // The view is a square with side iradius; FIT_CENTER keeps the drawable's aspect
                // ratio, and MULTIPLY tints its pixels with clr.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(iradius, iradius);
                lp.leftMargin = x;
                lp.topMargin = y;
                iv.setLayoutParams(lp);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iv.setColorFilter(clr, PorterDuff.Mode.MULTIPLY);
                canvas.addView(iv);

                // Read before game.add, so it equals both this shape's list index and its canvas
                // child index.
                final int ii = game.size();

                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkOrder(ii);
                    }
                });
                iv.setVisibility(View.INVISIBLE);
                YoYo.with(Techniques.ZoomIn).duration(300).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        iv.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).playOn(iv);
                // Stores the float size rather than iradius, so checkOrder scores against the
                // untruncated value.
                GameLevel gl = new GameLevel();
                gl.k = k;
                gl.radius = radius;
                gl.done = false;
                gl.x = x;
                gl.y = y;
                game.add(gl);

            }
            setGameState(2);
        } else {
            setGameState(0, true);
        }
    }

    /**
     * Per-shape record: x and y are the view's top-left corner, radius is the side of the square
     * and k is the share the shape covers, so radius * radius * k is the shape's area score. done
     * marks a shape already tapped correctly.
     */
    private class GameLevel {
        public int x, y;
        public float radius = 1;
        public float k = 1;
        public boolean done = false;

    }

    /**
     * counts is copied from the varargs and count holds their total.
     */
    private class Level {
        int count = 0;
        int[] counts;

        public Level(int... counts) {
            this.counts = new int[counts.length];
            for (int i = 0; i < counts.length; i++) {
                this.counts[i] = counts[i];
                count += counts[i];
            }
        }

    }

    /**
     * False from a wrong tap until goLevel restarts the level, so taps are ignored during the
     * failure animation.
     */
    private boolean playing = false;

    // shapes must be tapped from the smallest area to the largest
    private void checkOrder(int pos) {
        // A tap is wrong when any other unfinished shape scores lower than the tapped one; equal
        // scores pass in either order. For example, a tapped type 0 with side 100 scores 7900, but
        // a type 2 with side 120 scores 6480, so the tap fails.
        GameLevel gl = game.get(pos);
        if (playing && !gl.done) {
            RelativeLayout canvas = (RelativeLayout) findViewById(R.id.game);
            // Works because child pos is the view created for game entry pos; tapped views stay on
            // the canvas after zooming out, so child positions never shift.
            final ImageView v = (ImageView) canvas.getChildAt(pos);
            boolean result = true;

            for (int i = 0; i < game.size(); i++) {
                GameLevel gll = game.get(i);
                if (i != pos && !gll.done && (gll.radius * gll.radius * gll.k < gl.radius * gl.radius * gl.k)) {

                    playing = false;
                    // The sound starts only if it is not already playing, and is rewound first so
                    // it plays from the beginning.
                    if (!wrong.isPlaying()) {
                        wrong.seekTo(0);
                        wrong.start();
                    }

                    result = false;
                    v.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                    // Finds the unfinished shape with the lowest score, the one that should have
                    // been tapped, to tint it green; on a tie the earliest index wins.
                    float kmin = 9999999;
                    int imin = 0;
                    for (int j = 0; j < game.size(); j++) {
                        if (!game.get(j).done && (game.get(j).radius * game.get(j).radius * game.get(j).k < kmin)) {
                            imin = j;
                            kmin = (game.get(j).radius * game.get(j).radius * game.get(j).k);

                        }
                    }
                    ((ImageView) canvas.getChildAt(imin)).setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);

                    // All other unfinished shapes zoom out at once. The correct shape waits 500
                    // ms, and when its animation ends the level is replayed, rebuilding every
                    // shape with new positions and colours.
                    for (int j = 0; j < canvas.getChildCount(); j++) {
                        if (j == imin) {
                            YoYo.with(Techniques.ZoomOut).delay(500).duration(1000).withListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    goLevel(curLevel);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            }).playOn(canvas.getChildAt(j));
                        } else {
                            if (!game.get(j).done) {
                                YoYo.with(Techniques.ZoomOut).duration(1000).playOn(canvas.getChildAt(j));
                            }
                        }
                    }
                    // One lower-scoring shape is enough, so the loop stops here and the failure
                    // effects run only once.
                    break;
                }
            }

            if (result) {
                gl.done = true;
                game.set(pos, gl);
                // The level is cleared once every shape is done.
                int ready = 0;
                for (int i = 0; i < game.size(); i++) {
                    if (game.get(i).done) {
                        ready++;
                    }
                }
                if (ready == game.size()) {
                    if (!win.isPlaying()) {
                        win.seekTo(0);
                        win.start();
                    }
                    YoYo.with(Techniques.ZoomOut).duration(300).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                            int opened = 0;
                            try {
                                opened = Integer.parseInt(getVar("opened"));
                            } catch (Exception ex) {
                            }
                            // Raises the stored unlock index only when this was the highest open
                            // level, and redraws the grid so the next cell opens; replaying an
                            // older level leaves progress unchanged.
                            if (curLevel + 1 > opened) {
                                setVar("opened", "" + (curLevel + 1));
                                createCatalog();
                            }
                            globalCnt = 0;
                            // Moves to the next index; past the last level, goLevel returns to the
                            // menu.
                            goLevel(++curLevel);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    }).playOn(v);
                } else {
                    if (musicEnabled) {
                        yep.play(yepId, 1, 1, 0, 0, 1);
                    }
                    YoYo.with(Techniques.ZoomOut).duration(300).playOn(v);
                }
            }




        }

    }

    /**
     * Checks a candidate square at (x, y) with side size against every placed shape, treating both
     * as axis-aligned squares. The comparisons are strict, so squares that only touch do not count
     * as overlapping: a shape at x 0 with side 100 and a candidate at x 100 give 100 > 100, which
     * is false.
     */
    private boolean getColl(int x, int y, int size) {
        for (int i = 0; i < game.size(); i++) {
            GameLevel gl = game.get(i);
            if(gl.x<x+size && gl.x+gl.radius>x && gl.y<y+size && gl.y+gl.radius>y){
                return true;

            }
        }
        return false;
    }


    @Override
    public void onClick(View view) {
        // Routes clicks by view id; ids not listed here do nothing.
        switch (view.getId()) {

            // Goes from play back to the level grid, and btn_back goes from the grid to the menu;
            // both use the backward animation.
            case R.id.btn_back2:
                setGameState(1, true);
                break;
            case R.id.btn_snd:
                toggleSound();
                break;

            case R.id.btn_back:
                setGameState(0, true);
                break;
            case R.id.btn_start:
                if (musicEnabled) {
                    yep.play(yepId, 1, 1, 0, 0, 1);
                }
                setGameState(1);
                break;
            case R.id.btn_more:
                try {
                    // Opens the store search through the market scheme and falls back to the web
                    // page when no app handles that scheme.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Telratro")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Telratro")));
                }
                break;


        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {


        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed here, so it never reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onBackPressed() {
        // Steps down one state (2 to 1, 1 to 0) with the backward animation; on the menu it runs
        // the default back handling and then calls showInterstitial.
        if (gameState > 0) {
            setGameState(gameState - 1, true);
        } else {
            super.onBackPressed();
            admobLoader.showInterstitial();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Frees the sound pool and both players before the activity goes away; none of them may be
        // used after this point.
        yep.release();
        wrong.release();
        win.release();
        super.onDestroy();
    }

}
