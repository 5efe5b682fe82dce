/*
 * Drives MainActivity under Robolectric as a player would and checks screens, the level catalog,
 * saved progress, sounds and ads. The main looper and frame clock are paused and only move through
 * idle and settle in 10 ms steps. Private state is read by reflection, and ads through log lines
 * tagged Ads.
 */
package com.telratro.circles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        // Gives every MediaPlayer data source a default media info, so the activity's players can
        // be prepared under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        // SendStat's request runs at once, so that its reply is in before the test goes on
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // frames wait for the clock, so that animations take the time they are given
        ShadowChoreographer.setPaused(true);
        activity = launch();
    }

    /**
     * nineoldandroids keeps its running animations in statics of the main thread, which outlive
     * the test; ones cut off by the end of a test would stall the next test's animations.
     */
    @After
    public void tearDown() {
        settle();
    }

    static MainActivity launch() {
        // Settling after setup and again after focus lets anything either step posts or animates
        // finish before a test looks at the views.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        controller.windowFocusChanged(true);
        settle();
        return controller.get();
    }

    /** Runs the main looper for ms of clock time, in steps short enough for every frame. */
    static void idle(long ms) {
        // The first idle runs what is already due; the clock then moves in 10 ms steps, so
        // idle(25) advances 30 ms and idle(0) none.
        shadowOf(Looper.getMainLooper()).idle();
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Lets every animation run to its end. */
    static void settle() {
        idle(2000);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs the tasks the click posted for now without moving the clock.
        idle(0);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int drawableRes(View view) {
        // The resource id the drawable was loaded from is how tests tell sound_on from sound_off
        // and tiles from locks.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        // The cast to T is unchecked, so a wrong expected type fails only where the caller uses
        // the value.
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(activity);
    }

    /** Shape indices from the smallest visible area (radius squared times k) to the largest. */
    private List<Integer> order() throws Exception {
        List<Float> areas = new ArrayList<>();
        List<Integer> order = new ArrayList<>();
        // An index here is the element's index in game, which the tests use as the child index in
        // the game canvas.
        for (Object gl : this.<List<Object>>field("game")) {
            Field radius = gl.getClass().getDeclaredField("radius");
            Field k = gl.getClass().getDeclaredField("k");
            // Example: radius 2 with k 1.5 gives 6, which sorts before radius 3 with k 1, giving
            // 9.
            areas.add(radius.getFloat(gl) * radius.getFloat(gl) * k.getFloat(gl));
            order.add(order.size());
        }
        order.sort(Comparator.comparing(areas::get));
        return order;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("var_" + activity.getPackageName(), Context.MODE_PRIVATE);
    }

    private RelativeLayout canvas() {
        return activity.findViewById(R.id.game);
    }

    private RelativeLayout catalog() {
        return activity.findViewById(R.id.levels);
    }

    /** Taps the catalog tile of level n (from 0), as the player does. */
    private void openLevel(int n) {
        RelativeLayout levels = catalog();
        // tile counts only ImageViews showing item_0, and the && order makes tile++ run only for
        // them; for children item_0, text, item_0, openLevel(1) clicks the third.
        for (int i = 0, tile = 0; i < levels.getChildCount(); i++) {
            View child = levels.getChildAt(i);
            if (child instanceof ImageView && drawableRes(child) == R.drawable.item_0 && tile++ == n) {
                child.performClick();
                idle(0);
                return;
            }
        }
        // Thrown when fewer than n + 1 item_0 tiles exist, as when level n is locked.
        throw new AssertionError("no tile " + n);
    }

    /** Each catalog tile in order: its number where it is open, else "lock". */
    private List<String> openedTiles() {
        List<String> open = new ArrayList<>();
        for (int i = 0; i < catalog().getChildCount(); i++) {
            View child = catalog().getChildAt(i);
            // An open tile yields its number TextView and a locked one its lock image; item_0
            // images match neither branch.
            if (child instanceof TextView) {
                open.add(((TextView) child).getText().toString());
            } else if (drawableRes(child) == R.drawable.lock) {
                open.add("lock");
            }
        }
        return open;
    }

    private String curLevel() {
        return ((TextView) activity.findViewById(R.id.cur_level)).getText().toString();
    }

    private boolean interstitialShown() {
        // InterstitialAd.show logs a line starting "interstitial shown"; the banner's "banner
        // loaded" line does not match.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            if (item.msg.startsWith("interstitial shown")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startShowsMenuWithSoundOnBannerAndCatalog() {
        assertEquals(View.VISIBLE, visibility(R.id.screen_menu));
        assertEquals(View.INVISIBLE, visibility(R.id.screen_levels));
        assertEquals(R.drawable.sound_on, drawableRes(activity.findViewById(R.id.btn_snd)));
        // One open tile and 50 locks: 51 levels, matching the /51 in the level counter.
        List<String> tiles = new ArrayList<>(List.of("1"));
        tiles.addAll(Collections.nCopies(50, "lock"));
        assertEquals(tiles, openedTiles());
        assertTrue(catalog().getChildAt(0).getWidth() > 0);
        // AdmobLoader's banner is the first child of adViewLayout and shows "Ad" once loadAd has
        // run.
        TextView banner = (TextView) ((ViewGroup) activity.findViewById(R.id.adViewLayout)).getChildAt(0);
        assertEquals("Ad", banner.getText().toString());
    }

    @Test
    public void soundButtonMutesPlayersAndTapClip() throws Exception {
        MediaPlayer wrong = field("wrong");
        SoundPool yep = field("yep");
        click(R.id.btn_snd);
        assertEquals(R.drawable.sound_off, drawableRes(activity.findViewById(R.id.btn_snd)));
        // Muting sets the MediaPlayer's volume to 0 and unmuting back to 1.
        assertEquals(0f, shadowOf(wrong).getLeftVolume(), 0f);
        click(R.id.btn_start);
        assertFalse(shadowOf(yep).wasResourcePlayed(R.raw.yep));

        click(R.id.btn_snd);
        assertEquals(R.drawable.sound_on, drawableRes(activity.findViewById(R.id.btn_snd)));
        assertEquals(1f, shadowOf(wrong).getLeftVolume(), 0f);
        openLevel(0);
        assertTrue(shadowOf(yep).wasResourcePlayed(R.raw.yep));
    }

    @Test
    public void playShowsCatalogAndOpenTileStartsLevel() {
        click(R.id.btn_start);
        assertEquals(View.VISIBLE, visibility(R.id.screen_levels));
        // The catalog shows at once, but the menu turns INVISIBLE only after its fade-out runs.
        settle();
        assertEquals(View.INVISIBLE, visibility(R.id.screen_menu));

        openLevel(0);
        assertEquals("1/51", curLevel());
        // Level 1 puts three shapes on the canvas; level 2 puts five.
        assertEquals(3, canvas().getChildCount());
        settle();
        assertEquals(View.INVISIBLE, visibility(R.id.screen_levels));
        assertEquals(View.VISIBLE, canvas().getChildAt(0).getVisibility());
    }

    @Test
    public void tappingByAreaWinsSavesAndStartsNextLevel() throws Exception {
        click(R.id.btn_start);
        openLevel(0);
        SoundPool yep = field("yep");
        // Clears earlier plays, so the check below sees only the first correct tap.
        shadowOf(yep).clearPlayed();
        List<Integer> order = order();
        for (int i = 0; i < order.size(); i++) {
            canvas().getChildAt(order.get(i)).performClick();
            if (i == 0) {
                assertTrue(shadowOf(yep).wasResourcePlayed(R.raw.yep));
            }
        }
        assertTrue(((MediaPlayer) field("win")).isPlaying());
        settle();
        // opened holds the index of the highest opened level: "1" after beating level 1, which
        // opens tile 2.
        assertEquals("1", prefs().getString("opened", ""));
        assertEquals(List.of("1", "2", "lock"), openedTiles().subList(0, 3));
        assertEquals("2/51", curLevel());
        assertEquals(5, canvas().getChildCount());
    }

    @Test
    public void winningTheLastLevelFallsBackToMenu() throws Exception {
        // Index 50 is the last of 51 levels; relaunching builds the catalog from it in place of
        // setUp's activity.
        prefs().edit().putString("opened", "50").commit();
        activity = launch();
        click(R.id.btn_start);
        settle();
        openLevel(50);
        assertEquals("51/51", curLevel());
        for (int i : order()) {
            canvas().getChildAt(i).performClick();
        }
        settle();
        assertEquals(View.VISIBLE, visibility(R.id.screen_menu));
        // the menu faded out on the way to the catalog, so it must come back in
        assertEquals(1f, activity.findViewById(R.id.screen_menu).getAlpha(), 0f);
        assertEquals(1f, activity.findViewById(R.id.btn_start).getAlpha(), 0f);
    }

    @Test
    public void wrongTapMarksShapesAndRestartsLevel() throws Exception {
        click(R.id.btn_start);
        openLevel(0);
        List<Integer> order = order();
        // order.get(2) is the largest of level 1's three shapes and order.get(0) the smallest.
        ImageView largest = (ImageView) canvas().getChildAt(order.get(2));
        ImageView smallest = (ImageView) canvas().getChildAt(order.get(0));
        largest.performClick();
        // The wrong shape is tinted red and the one due next green, both with MULTIPLY filters
        // compared with equals.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY), largest.getColorFilter());
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY), smallest.getColorFilter());
        assertTrue(((MediaPlayer) field("wrong")).isPlaying());
        // further taps are ignored until the level starts again
        smallest.performClick();
        settle();
        assertEquals("1/51", curLevel());
        assertEquals(3, canvas().getChildCount());
        // The restarted level has new shape views, so the old one is gone from its index.
        assertNotEquals(largest, canvas().getChildAt(order.get(2)));
        assertEquals(List.of("1", "lock"), openedTiles().subList(0, 2));
    }

    @Test
    public void savedProgressOpensLevelsOnNextStart() {
        prefs().edit().putString("opened", "5").commit();
        activity = launch();
        // "5" opens levels 1 to 6 and leaves 7 locked.
        assertEquals(List.of("1", "2", "3", "4", "5", "6", "lock"), openedTiles().subList(0, 7));
    }

    @Test
    public void backStepsDownToMenuThenLeavesWithInterstitial() {
        click(R.id.btn_start);
        openLevel(0);
        click(R.id.btn_back2);
        assertEquals(View.VISIBLE, visibility(R.id.screen_levels));
        click(R.id.btn_back);
        assertEquals(View.VISIBLE, visibility(R.id.screen_menu));

        click(R.id.btn_start);
        // Lets the menu finish fading out, so the back presses below start from a finished screen
        // change.
        settle();
        openLevel(0);
        settle();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        pressBack();
        assertEquals(View.VISIBLE, visibility(R.id.screen_levels));
        pressBack();
        assertEquals(View.VISIBLE, visibility(R.id.screen_menu));
        // Only the back press that leaves the menu and ends the activity shows an interstitial.
        assertFalse(interstitialShown());
        pressBack();
        assertTrue(activity.isFinishing());
        assertTrue(interstitialShown());
    }

    private void pressBack() {
        // Sends a full press, down then up, as a device would; idle(0) runs what it posted.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(0);
    }

    @Test
    public void moreGamesOpensStoreAppOrWebPage() {
        click(R.id.btn_more);
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        // With activity checks on, an intent nothing resolves fails to start, so the market link
        // fails and the web search page, made resolvable here, is opened instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Telratro"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        click(R.id.btn_more);
        assertEquals("http", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void interstitialShowsOnEveryFourthLevelStart() {
        click(R.id.btn_start);
        for (int start = 1; start <= 4; start++) {
            openLevel(0);
            assertEquals(start == 4, interstitialShown());
            click(R.id.btn_back2);
        }
    }

    /**
     * Ten level starts: nine opened and left, then a tenth that stays open.
     */
    private void startLevelTenTimes() {
        click(R.id.btn_start);
        for (int start = 1; start < 10; start++) {
            openLevel(0);
            click(R.id.btn_back2);
        }
        openLevel(0);
    }

    @Test
    public void statReachesServerAndOwnAdShowsOnTenthLevelStart() throws Exception {
        // Uses the test's own java; stderr is merged into stdout so readLine sees the server's
        // lines in order.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StatServer.java")
                .redirectErrorStream(true).start();
        try {
            BufferedReader printed = new BufferedReader(new InputStreamReader(server.getInputStream()));
            assertTrue(printed.readLine().startsWith("stat server on"));
            activity = launch();
            // With AsyncTask run inline, the server has printed the stat before launch returns.
            assertEquals("stat: app=com.telratro.circles", printed.readLine());
        } finally {
            server.destroy();
        }

        startLevelTenTimes();
        // The own-ad dialog appears between 490 and 510 ms after the tenth start.
        idle(490);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idle(20);
        assertEquals(Files.readAllLines(Paths.get("stubs", "ad.txt")).get(0),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void withoutStatServerTenthLevelStartShowsNoAd() {
        // Nothing answers stat_url here, so adText stays null and the tenth start shows no dialog.
        startLevelTenTimes();
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("1/51", curLevel());
        assertEquals(3, canvas().getChildCount());
    }
}
