/*
 * Checks single game rules on a Game that no thread drives: each test builds a fresh activity,
 * loads the game's resources into the shared loader, and builds a Game over stage 1 with its own
 * HeartAction. Time moves only when a test calls heart.beat() or draws game objects onto an
 * offscreen 480×320 canvas. This keeps the key table, action timing, damage, brick, shot and
 * level-loading rules checkable step by step.
 */
package ru.welrirex.classictank;

import static android.view.KeyEvent.KEYCODE_A;
import static android.view.KeyEvent.KEYCODE_B;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.welrirex.classictank.game.Bullet;
import ru.welrirex.classictank.game.Game;
import ru.welrirex.classictank.game.Tank;
import ru.welrirex.classictank.utils.ResourceLoader;

/** The rules the jobs rest on, on a Game of stage 1 that no thread runs. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
    private ActivityController<ClassicTank> controller;
    /**
     * The tests call beat() on this clock and read its key table directly.
     */
    private final HeartAction heart = new HeartAction();
    private Game game;
    /**
     * Drawing onto it is what advances tanks and bullets, since no game thread runs here.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888));

    @Before
    public void start() {
        controller = Robolectric.buildActivity(ClassicTank.class).setup();
        // Resources go into the shared loader before the Game that uses them is built.
        ClassicTank.getResourceLoader().loadGame(controller.get());
        game = new Game(controller.get(), heart);
        game.loadLevelMap(1);
    }

    @After
    public void end() {
        controller.pause().stop().destroy();
    }

    @Test
    public void keyTableHoldsFiveKeysAndFallsBackToAnotherHeldDirection() {
        assertEquals(0, heart.setKeyDown(KEYCODE_DPAD_UP));
        assertEquals(1, heart.setKeyDown(KEYCODE_DPAD_CENTER));
        assertEquals(2, heart.setKeyDown(KEYCODE_DPAD_LEFT));
        assertEquals(2, heart.setKeyDown(KEYCODE_DPAD_LEFT));
        heart.setKeyUp(KEYCODE_DPAD_LEFT);
        assertFalse(heart.isKeyDown(KEYCODE_DPAD_LEFT));
        assertEquals(KEYCODE_DPAD_UP, heart.getLastCursorKeyDown());

        assertEquals(2, heart.setKeyDown(KEYCODE_DPAD_RIGHT));
        assertEquals(3, heart.setKeyDown(KEYCODE_DPAD_DOWN));
        assertEquals(4, heart.setKeyDown(KEYCODE_A));
        assertEquals(-1, heart.setKeyDown(KEYCODE_B));
        assertFalse(heart.isKeyDown(KEYCODE_B));
        heart.setKeyUp(KEYCODE_DPAD_UP);
        assertEquals(KEYCODE_DPAD_DOWN, heart.getLastCursorKeyDown());
        heart.setKeyUp(KEYCODE_DPAD_DOWN);
        assertEquals(KEYCODE_DPAD_RIGHT, heart.getLastCursorKeyDown());
        // a direction held in a later slot takes over
        assertEquals(0, heart.setKeyDown(KEYCODE_DPAD_DOWN));
        heart.setKeyUp(KEYCODE_DPAD_DOWN);
        assertEquals(KEYCODE_DPAD_RIGHT, heart.getLastCursorKeyDown());

        heart.clearDirectionKeys();
        assertFalse(heart.isKeyDown(KEYCODE_DPAD_RIGHT));
        assertTrue(heart.isKeyDown(KEYCODE_DPAD_CENTER));
        assertEquals(0, heart.getLastCursorKeyDown());
        heart.clearAllKeys();
        assertFalse(heart.isKeyDown(KEYCODE_DPAD_CENTER));
    }

    @Test
    public void anActionWaitsForItsIntervalFromTheLastBeat() throws InterruptedException {
        Object walker = new Object();
        heart.beat();
        assertFalse(heart.canDoAction(walker));
        heart.register(walker, 200);
        heart.beat();
        assertFalse(heart.canDoAction(walker));
        Thread.sleep(250);
        assertFalse(heart.canDoAction(walker));
        heart.beat();
        assertTrue(heart.canDoAction(walker));
        assertFalse(heart.canDoAction(walker));
    }

    @Test
    public void hitsStepEnemyColoursDownAndSpareAppearingShieldedAndShipTanks() throws InterruptedException {
        Tank gold = game.getTanks()[1];
        Tank red = game.getTanks()[2];
        gold.setState(Tank.STATE_ENEMY_GOLD);
        red.setState(Tank.STATE_ENEMY_RED);
        gold.setLive();
        red.setLive();
        // A hit on a tank still appearing changes nothing.
        gold.damage();
        assertEquals(Tank.STATE_ENEMY_GOLD, gold.getState());
        // a tank killed while it appears stays dead
        Tank green = game.getTanks()[3];
        green.setLive();
        green.kill();
        green.draw(canvas);
        assertFalse(green.isLive());
        // After 1.6 s of real time, the next draw ends the appearance.
        Thread.sleep(1600);
        gold.draw(canvas);
        red.draw(canvas);
        assertFalse(gold.isBirth());

        // A gold enemy steps down to green, then to gray, then dies on the next hit. A red one
        // drops to gray and sets the bonus active.
        gold.damage();
        assertEquals(Tank.STATE_ENEMY_GREEN, gold.getState());
        gold.damage();
        assertEquals(Tank.STATE_ENEMY_GRAY, gold.getState());
        assertTrue(gold.isLive());
        gold.damage();
        assertFalse(gold.isLive());
        assertFalse(game.getBonus().isActive());
        red.damage();
        assertEquals(Tank.STATE_ENEMY_GRAY, red.getState());
        assertTrue(game.getBonus().isActive());

        Tank player = game.getTanks()[0];
        // A hit on a player with the ship set only takes the ship away. A big player drops to
        // middle, and setSafely makes the next hit harmless.
        player.setShip(true);
        player.damage();
        assertFalse(player.isShip());
        player.setState(Tank.STATE_PLAYER_BIG);
        player.damage();
        assertEquals(Tank.STATE_PLAYER_MIDDLE, player.getState());
        player.setSafely();
        player.damage();
        assertTrue(player.isLive());
    }

    private int stateAt(int cellX, int cellY) {
        // The +1 puts the pixel inside the cell: cell (2, 2) is read at (49, 29).
        return game.getMapElemState(20 + cellX * 14 + 1, 4 + cellY * 12 + 1);
    }

    @Test
    public void aBrickBreaksOnTheSideHitThenGoesOtherBlocksGoAtOnce() {
        // The first hit marks a brick as crashed on one side while keeping it a BRICK, and the
        // second hit empties it and resets its state. crashedElem empties steel at (12, 10) on the
        // first call. Pixel (5, 5) lies left of the field's x of 20, so its state is -1.
        game.crashedElem(2, 2, Tank.DIR_UP);
        game.crashedElem(3, 2, Tank.DIR_RIGHT);
        game.crashedElem(2, 3, Tank.DIR_DOWN);
        game.crashedElem(3, 3, Tank.DIR_LEFT);
        assertEquals(Game.BRICK_DOWN_CRASHED, stateAt(2, 2));
        assertEquals(Game.BRICK_LEFT_CRASHED, stateAt(3, 2));
        assertEquals(Game.BRICK_UP_CRASHED, stateAt(2, 3));
        assertEquals(Game.BRICK_RIGHT_CRASHED, stateAt(3, 3));
        assertEquals(Game.BRICK, game.getMapElemValueByCellXY(2, 2));
        game.crashedElem(2, 2, Tank.DIR_UP);
        assertEquals(Game.EMPTY, game.getMapElemValueByCellXY(2, 2));
        assertEquals(Game.DEFAULT_STATE, stateAt(2, 2));
        game.crashedElem(12, 10, Tank.DIR_UP);
        assertEquals(Game.EMPTY, game.getMapElemValueByCellXY(12, 10));
        game.crashedElem(22, 14, Tank.DIR_UP);
        assertEquals(Game.BRICK_DOWN_CRASHED, stateAt(22, 14));
        assertEquals(-1, game.getMapElemState(5, 5));
    }

    @Test
    public void shotsLeaveAlongTheTankDirectionAndAtMostFiveFly() {
        Tank player = game.getTanks()[0];
        float x = player.getX(), y = player.getY();
        // For directions 0 to 3, with the second doShoot arguments given in offsets, the bullet
        // starts at (x+14, y+4), (x+28, y+12), (x+14, y+20) and (x, y+12) from the tank's
        // position.
        float[][] expected = { { 14, 4 }, { 28, 12 }, { 14, 20 }, { 0, 12 } };
        int[] offsets = { -1, 3, -1, 3 };
        for (int dir = 0; dir < 4; dir++) {
            player.setDirection(dir);
            Bullet bullet = game.doShoot(player, offsets[dir]);
            assertEquals(x + expected[dir][0], bullet.getX(), 0f);
            assertEquals(y + expected[dir][1], bullet.getY(), 0f);
        }
        // This fifth bullet still flies; a sixth is refused with null.
        assertTrue(game.doShoot(player, 0).isShooting());
        assertNull(game.doShoot(player, 0));
    }

    @Test
    public void onlyABigPlayersShotBreaksSteel() throws InterruptedException {
        Tank player = game.getTanks()[0];
        // Clearing the bricks of row 20 lets the shot reach the steel of row 18.
        game.setMapValue(8, 20, Game.EMPTY);
        game.setMapValue(9, 20, Game.EMPTY);
        player.setState(Tank.STATE_PLAYER_BIG);
        Bullet bullet = game.doShoot(player, -1);
        // Each round beats the clock and draws the bullet, which moves it, until it stops at the
        // steel.
        while (bullet.isShooting()) {
            Thread.sleep(2);
            heart.beat();
            bullet.draw(canvas);
        }
        assertEquals(Game.EMPTY, game.getMapElemValueByCellXY(8, 18));
        assertEquals(Game.EMPTY, game.getMapElemValueByCellXY(9, 18));
    }

    @Test
    public void levelsLoadAsColumnsOfRowsAndAMissingOneIsNull() {
        ResourceLoader loader = ClassicTank.getResourceLoader();
        // The map is indexed [column][row]: map[0][12] is the water cell (0, 12) and map[12][24]
        // is the base. Stage 2 does not exist, so loading it gives null.
        int[][] map = loader.loadLevel(1);
        assertEquals(Game.WATER, map[0][12]);
        assertEquals(Game.EMPTY, map[12][0]);
        assertEquals(Game.STAFF, map[12][24]);
        assertNull(loader.loadLevel(2));
    }
}
