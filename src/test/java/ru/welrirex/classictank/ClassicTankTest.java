/*
 * Plays ClassicTank end to end under Robolectric: each test launches the activity through an
 * ActivityController, clicks its views or sends key, touch, trackball and focus events, then
 * checks the game state reached through the TankView's thread and the pixels of the last frame
 * posted to the shadowed surface. The game runs on its own thread in real time, so waitFor and
 * runFor poll by wall clock and drain the main looper on every round. Tests that change game
 * objects directly first take the monitor of the view's SurfaceHolder. The high score is read back
 * from the "ClassicTank_Settings" preferences, and end() tears down whatever activity a test left
 * alive.
 */
package ru.welrirex.classictank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import device.ShadowSurfaceView;
import ru.welrirex.classictank.game.Bonus;
import ru.welrirex.classictank.game.Game;
import ru.welrirex.classictank.game.Tank;

/** One test a job, each starting ClassicTank as the launcher does and playing it as a player would. */
@RunWith(RobolectricTestRunner.class)
public class ClassicTankTest {
    /**
     * The colour at pixel (5, 5) while the stage screen shows; tests wait for it to appear, or to
     * be replaced by the field.
     */
    private static final int STAGE_GRAY = 0xff888888;

    /**
     * Stays null in a test that never launches, which is how end() knows there is nothing to tear
     * down.
     */
    private ActivityController<ClassicTank> controller;
    private ClassicTank activity;

    private void launch() {
        // setup() runs create, start and resume and makes the window visible, so the menu views
        // can be found and clicked right away.
        controller = Robolectric.buildActivity(ClassicTank.class).setup();
        activity = controller.get();
    }

    @After
    public void end() {
        // Skipped when a test already destroyed the activity itself. A finished activity is not
        // yet destroyed, so it is still torn down here.
        if (controller != null && !activity.isDestroyed())
            controller.pause().stop().destroy();
    }

    /**
     * Idles the main looper before each check, so that work posted to it (dialog dismissal, layout
     * swaps) has run. Checks about every 2 ms and fails with the given name once millis of real
     * time have passed.
     */
    private void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(2);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Lets the game thread draw for millis of real time while still draining the main looper about
     * every 10 ms. Used where frames must pile up but there is no condition to wait on.
     */
    private void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private TankView view() {
        // Gives null once the game layout has been replaced by the menu, as the options-menu test
        // checks, so the helpers below fail after leaving the game.
        return activity.findViewById(R.id.tank);
    }

    private Game game() {
        return view().getThread().getGame();
    }

    private Tank player() {
        // Slot 0 of the tank array is taken as the player. The tests use slot 5 as an enemy.
        return game().getTanks()[0];
    }

    private Bitmap frame() {
        // Null until the first unlockCanvasAndPost, which is why the stage-screen wait checks for
        // null first.
        ShadowSurfaceView surface = Shadow.extract(view());
        return surface.getFrame();
    }

    /** Launches, presses Play and waits until stage 1's field is drawn. */
    private void play() throws InterruptedException {
        launch();
        activity.findViewById(R.id.play).performClick();
        // Both parts are needed: isAllowPause turns true in game state, and the gray test makes
        // sure the field has also replaced the stage screen in the posted frame.
        waitFor("the field", 5000, () -> game().isAllowPause() && frame().getPixel(5, 5) != STAGE_GRAY);
    }

    private boolean shooting(Tank tank) {
        for (int i = 0; i < tank.getBullets().length; i++)
            if (tank.getBullets()[i].isShooting())
                return true;
        return false;
    }

    /** Holds fire (key or touch) until the player's shot leaves, then waits for it to end. */
    private void fire(boolean touch) throws InterruptedException {
        if (touch)
            view().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        else
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        long end = System.currentTimeMillis() + 2000;
        while (true) {
            // Fails with "no shot" if no bullet of the player's is in flight within 2 seconds of
            // the press.
            assertTrue("no shot", System.currentTimeMillis() < end);
            synchronized (view().getHolder()) {
                // The press is released only once a bullet is seen in flight, so it is held at
                // least until the game has acted on it.
                if (shooting(player())) {
                    if (touch)
                        view().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
                    else
                        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
                    break;
                }
            }
            Thread.sleep(1);
        }
        // Waits for every bullet to stop, so the caller's map checks see what the hit left.
        waitFor("the shot to end", 2000, () -> !shooting(player()));
    }

    /** What a kill of this enemy scores (the field shows the slow and the fast kind only). */
    private int killScore(Tank enemy) {
        // Lets a test predict the saved high score of a kill without relying on which enemy type
        // appeared.
        return enemy.getType() == Tank.ENEMY1 ? 100 : 200;
    }

    private SharedPreferences settings() {
        // Mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("ClassicTank_Settings", 0);
    }

    private int savedHiScore() {
        // Gives -1 when no high score was ever saved, so a missing save is not mistaken for a
        // score of 0.
        return settings().getInt("hiScore", -1);
    }

    private boolean showsColour(Bitmap frame, int colour, int left, int top, int right, int bottom) {
        // Scans the half-open box [left, right) × [top, bottom) for an exact ARGB match. This
        // finds drawn text by its colour without knowing its exact pixels.
        for (int x = left; x < right; x++)
            for (int y = top; y < bottom; y++)
                if (frame.getPixel(x, y) == colour)
                    return true;
        return false;
    }

    @Test
    public void launchShowsTheMenuAndReadsTheSavedHiScore() {
        // Written before launch so that creating the activity reads it. commit() writes
        // synchronously.
        settings().edit().putInt("hiScore", 700).commit();
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.helpbg).getVisibility());
        assertEquals(700, activity.getHiScore());
    }

    @Test
    public void helpShowsThePictureAndBackRestoresTheMenu() {
        launch();
        activity.findViewById(R.id.help).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.helpbg).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.back).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.play).getVisibility());
        activity.findViewById(R.id.back).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.helpbg).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.back).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.welrirex).getVisibility());
    }

    @Test
    public void exitFinishesTheActivity() {
        launch();
        activity.findViewById(R.id.exit).performClick();
        // finish() only marks the activity as finishing; end() still destroys it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playClosesTheLoadingDialogShowsTheStageThenTheFieldOfTheMap() throws InterruptedException {
        launch();
        activity.findViewById(R.id.play).performClick();
        // The click shows the loading dialog synchronously, so it is the latest dialog right away.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        waitFor("the loading dialog to close", 3000, () -> !loading.isShowing());
        waitFor("the stage screen", 3000, () -> frame() != null && frame().getPixel(5, 5) == STAGE_GRAY);
        waitFor("the field", 4000, () -> game().isAllowPause());
        // Gives the game thread time to post a frame of the field after isAllowPause turns true.
        runFor(100);
        Bitmap field = frame();
        // Cell (cx, cy) starts at pixel (20 + 14·cx, 4 + 12·cy): brick cell (2, 4) is read at (49,
        // 53), steel cell (12, 10) at (193, 129), and water cell (0, 12) at (25, 153).
        assertEquals(0xffbe461e, field.getPixel(20 + 2 * 14 + 1, 4 + 4 * 12 + 1));   // brick, cell (2, 4)
        assertEquals(0xffc8cde1, field.getPixel(20 + 12 * 14 + 5, 4 + 10 * 12 + 5)); // steel, cell (12, 10)
        assertEquals(0xff1e50dc, field.getPixel(20 + 5, 4 + 12 * 12 + 5));           // water, cell (0, 12)
    }

    @Test
    public void dpadAndTrackballMoveThePlayerAndAWallStopsIt() throws InterruptedException {
        play();
        // Key events are dispatched through the activity, so the game view must hold focus to get
        // them.
        view().requestFocusFromTouch();
        // 292 = 4 + 24·12, the top of row 24.
        assertEquals(292f, player().getY(), 0f);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        // the bricks of row 20 stop it at the top of row 21
        waitFor("the tank to reach the bricks", 3000, () -> player().getY() == 256f);
        // Checking again after 200 ms shows the tank stopped at the wall rather than passing
        // through 256.
        runFor(200);
        assertEquals(256f, player().getY(), 0f);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));

        float x = player().getX();
        // A tiny trackball move is not handled; a full unit to the left is, and it moves the tank
        // left.
        assertFalse(view().dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -0.05f, 0, 0)));
        assertTrue(view().dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -1f, 0.2f, 0)));
        waitFor("the tank to go left", 2000, () -> player().getX() < x - 20);
        // Moving left keeps the tank on the same row.
        assertEquals(256f, player().getY(), 0f);
    }

    @Test
    public void centreAndTouchFireABrickTakesTwoHitsAndSteelStays() throws InterruptedException {
        play();
        view().requestFocusFromTouch();
        // The player starts over columns 8 and 9 (x 132 = 20 + 8·14), so its shots hit cells (8,
        // 20) and (9, 20). One shot leaves both bricks standing, the second clears them, and the
        // third reaches steel at row 18, which a shot from a player not in the big state does not
        // break.
        fire(false);
        assertEquals(Game.BRICK, game().getMapElemValueByCellXY(8, 20));
        assertEquals(Game.BRICK, game().getMapElemValueByCellXY(9, 20));
        fire(true);
        assertEquals(Game.EMPTY, game().getMapElemValueByCellXY(8, 20));
        assertEquals(Game.EMPTY, game().getMapElemValueByCellXY(9, 20));
        fire(false);
        assertEquals(Game.STEEL, game().getMapElemValueByCellXY(8, 18));
        assertEquals(Game.STEEL, game().getMapElemValueByCellXY(9, 18));
    }

    @Test
    public void enemiesAppearAtTheTopAndAKillAddsItsScore() throws InterruptedException {
        play();
        // An array, because the lambda can only assign into an effectively final holder.
        Tank[] enemy = new Tank[1];
        waitFor("an enemy", 3000, () -> {
            for (Tank tank : game().getTanks())
                if (tank.isBirth())
                    enemy[0] = tank;
            return enemy[0] != null;
        });
        assertEquals(4f, enemy[0].getY(), 0f);
        float x = enemy[0].getX();
        // 20, 188 and 356 are the left edges of columns 0, 12 and 24.
        assertTrue(x == 20f || x == 188f || x == 356f);
        waitFor("the enemy to come alive", 3000, () -> !enemy[0].isBirth());
        int score = killScore(enemy[0]);
        synchronized (view().getHolder()) {
            // Gray is the colour a single hit kills (see GameRulesTest), so the one damage() call
            // destroys the tank.
            enemy[0].setState(Tank.STATE_ENEMY_GRAY);
            enemy[0].damage();
        }
        waitFor("the explosion", 2000, () -> enemy[0].isFree());
        synchronized (view().getHolder()) {
            // Ending the game is what saves the score. The previous saved value cannot exceed it,
            // since the preferences start empty in each test.
            game().setGameOver(false);
        }
        assertEquals(score, savedHiScore());
    }

    @Test
    public void aCaughtBonusAppliesItsEffectAndAdds50() throws InterruptedException {
        play();
        Bonus bonus = game().getBonus();
        synchronized (view().getHolder()) {
            // activate() is repeated until it happens to pick the TANK kind. The player is then
            // placed on the bonus so the game thread picks it up on its next step.
            do {
                bonus.activate();
            } while (bonus.getType() != Bonus.TANK);
            player().setX(bonus.getX());
            player().setY(bonus.getY());
        }
        waitFor("the bonus to give a life", 2000, () -> player().getLife() == 4);
        assertFalse(bonus.isActive());
        synchronized (view().getHolder()) {
            game().setGameOver(false);
        }
        // The bonus alone scores 50, the whole score of this game.
        assertEquals(50, savedHiScore());
        // a new game saves its own better score
        int score;
        synchronized (view().getHolder()) {
            game().init();
            Tank enemy = game().getTanks()[5];
            // Any kill scores 100 or 200, more than the 50 already saved, so the save below
            // overwrites it.
            score = killScore(enemy);
            game().notifyTankKill(enemy, false);
            game().setGameOver(false);
        }
        assertEquals(score, savedHiScore());
    }

    @Test
    public void aHitOnTheBaseEndsTheGameSavesABetterScoreAndReturnsToTheMenu() throws InterruptedException {
        play();
        int score;
        synchronized (view().getHolder()) {
            Tank enemy = game().getTanks()[5];
            score = killScore(enemy);
            game().notifyTankKill(enemy, false);
            // Clears the two bricks above the base, which stands at cell (12, 24), then puts the
            // player on column 12, row 21, facing down, so its shot reaches the base.
            game().setMapValue(12, 23, Game.EMPTY);
            game().setMapValue(13, 23, Game.EMPTY);
            player().setX(20 + 12 * 14);
            player().setY(4 + 21 * 12);
            player().setDirection(Tank.DIR_DOWN);
        }
        fire(true);
        // The shot counts as ended only after the base was hit, so the game is already over.
        assertTrue(game().isGameOver());
        assertEquals(score, savedHiScore());
        runFor(200);
        assertTrue("GAME OVER", showsColour(frame(), 0xffb53120, 150, 150, 250, 320));
        // The play button exists only once the menu layout is back. The 8 s allow for the
        // game-over screen.
        waitFor("the menu", 8000, () -> activity.findViewById(R.id.play) != null);
    }

    @Test
    public void theTwentyFirstKillEndsOnTheDemoScreen() throws InterruptedException {
        play();
        synchronized (view().getHolder()) {
            // Each call counts one more kill against slot 5's tank, so 21 calls reach the count
            // that finishes the game.
            for (int i = 0; i < 21; i++)
                game().notifyTankKill(game().getTanks()[5], true);
        }
        assertTrue(game().isGameFinished());
        // Gives the end screen time to be drawn before the frame is read.
        runFor(3600);
        Bitmap end = frame();
        assertTrue(game().isGameFinished());
        assertEquals(0xff000000, end.getPixel(5, 5));
        assertTrue("DOWNLOAD FULL VERSION", showsColour(end, 0xffffffff, 60, 130, 420, 165));
    }

    @Test
    public void optionsMenuResumesRestartsAndLeavesItIsRefusedOnTheMenuScreen() throws InterruptedException {
        play();
        // Gives true while a game is on and false on the menu screen, as checked at the end.
        assertTrue(activity.onPrepareOptionsMenu(new RoboMenu()));
        TextView status = activity.findViewById(R.id.text);

        // Losing focus pauses the game on the field and shows the status text. The first menu item
        // resumes it.
        controller.windowFocusChanged(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, status.getVisibility());
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        waitFor("the game to resume", 1000, () -> status.getVisibility() == View.INVISIBLE);
        controller.windowFocusChanged(true);

        player().setX(300);
        // Restarting puts the player back at x 132 and the stage screen shows again, so pausing is
        // not allowed until the field returns.
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        assertFalse(game().isAllowPause());
        assertEquals(132f, player().getX(), 0f);
        waitFor("the stage screen", 1000, () -> frame().getPixel(5, 5) == STAGE_GRAY);

        // Leaving removes the game view and brings the menu back.
        shadowOf(activity).clickMenuItem(Menu.FIRST + 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertNull(activity.findViewById(R.id.tank));
        assertFalse(activity.onPrepareOptionsMenu(new RoboMenu()));
    }

    @Test
    public void losingFocusPausesWithThePauseTextAndFocusResumes() throws InterruptedException {
        launch();
        // There is no wait here, so the stage screen is still showing, and a focus loss there
        // neither pauses the game nor shows the text.
        activity.findViewById(R.id.play).performClick();
        TextView status = activity.findViewById(R.id.text);
        // on the stage screen a pause is hidden
        controller.windowFocusChanged(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view().getThread().isPause());
        assertEquals(View.INVISIBLE, status.getVisibility());
        controller.windowFocusChanged(true);

        waitFor("the field", 5000, () -> game().isAllowPause());
        controller.windowFocusChanged(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view().getThread().isPause());
        assertEquals(View.VISIBLE, status.getVisibility());
        // The text shown is the pause string of the app's resources.
        assertEquals(activity.getText(R.string.mode_pause_demo), status.getText().toString());
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view().getThread().isPause());
        assertEquals(View.INVISIBLE, status.getVisibility());
    }

    @Test
    public void aSurfaceMadeAgainRightAfterItWentResumesTheGame() throws Exception {
        play();
        TankThread thread = view().getThread();
        Field waitObject = TankThread.class.getDeclaredField("waitObject");
        waitObject.setAccessible(true);
        // the surface comes back while the loop stands between its check and its wait
        synchronized (waitObject.get(thread)) {
            view().surfaceDestroyed(view().getHolder());
            // BLOCKED is taken as the thread standing at the entry of the monitor held here.
            waitFor("the loop to reach the wait", 2000, () -> thread.getState() == Thread.State.BLOCKED);
            view().surfaceCreated(view().getHolder());
        }
        Bitmap last = frame();
        // Each post copies the surface into a new bitmap, so a different object means a frame was
        // drawn after the surface came back.
        waitFor("a new frame", 2000, () -> frame() != last);
    }

    @Test
    public void destroyingTheActivityEndsTheGameThread() throws InterruptedException {
        play();
        TankThread thread = view().getThread();
        assertTrue(thread.isAlive());
        controller.pause().stop().destroy();
        // Checked with no wait, so the thread must have ended by the time destroy() returns.
        assertFalse(thread.isAlive());
    }
}
