/*
 * Decodes, composes and caches every bitmap the game screens and the menu draw, and reads level
 * maps from the app's assets. loadMenu and loadGame each decode their resources once, guarded by a
 * flag, and return false on any later call; the getters return fields that stay null until the
 * matching load has run. Each tank sprite is first centred in a fixed frame by getAlignTank, then
 * painted twice with tread stripes in swapped colours to give two animation frames. These frames
 * go into a four-index array that getTank reads. loadLevel works apart from the bitmap loads and
 * uses only the Activity passed at construction.
 */
package ru.welrirex.classictank.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ru.welrirex.classictank.R;

public class ResourceLoader {
    /**
     * Indexed [type][direction][state][anim], the same order as getTank's parameters. Direction 0
     * holds the up sprites, 1 right, 2 down and 3 left. Anim is 0 or 1 for the two tread frames.
     * loadGame fills only types 0, 2 and 3, so every other slot stays null.
     */
    private Bitmap[][][][] tank;
    /**
     * Indexed [element][state]. Row 0 is the empty cell and row 1 holds five brick variants. Rows
     * 2 to 5 hold grass, water (two frames), sand and steel. The remaining rows stay null, and
     * getMapElem sends element 9 to the empty cell.
     */
    private Bitmap[][] mapElems;
    /**
     * Indexed by the same direction codes as tank. Slots 2 and 3 are rotated from slots 0 and 1
     * rather than decoded.
     */
    private Bitmap[] bullet;
    private Bitmap[] bulletExp;
    /**
     * Seven slots filled by index, not in decode order, and read one at a time through getBonus.
     */
    private Bitmap[] bonus;
    private Bitmap[] tankExp;
    private Bitmap[] safely;
    private Bitmap[] appearEnemyTank;
    private Bitmap staff;
    private Bitmap crashedStaff;
    private Bitmap[] panel;
    private Bitmap wintank;
    private Bitmap menuBG;
    private Bitmap ad;

    /**
     * Neither flag is ever cleared, so each load runs at most once per instance. Both are set only
     * as the last step of their load.
     */
    private boolean wasLoadGame = false;
    private boolean wasLoadMenu = false;

    /**
     * ew x eh (28x24) is the frame every tank sprite is centred in. track, hC and vC are the tread
     * strip length and stripe counts. loadGame overwrites them group by group, so they hold the
     * last group's values afterwards.
     */
    private int ew = 28, eh = 24;
    private int track = 4, hC = 9, vC = 10;
	/**
	 * Shared by the track helpers and getAlignTank. The track helpers set its colour before every
	 * line they draw, so a colour left over from an earlier call never reaches a stripe.
	 */
	private Paint paint = new Paint();
    /**
     * Used only by loadLevel, to open map files from the assets.
     */
    private Activity activity;

    /**
     * Stores the Activity and loads nothing. loadMenu or loadGame must run before the matching
     * getters return anything but null.
     */
    public ResourceLoader(Activity activity) {
        this.activity = activity;
    }

    /**
     * Draws two horizontal tread strips onto the bitmap that Bitmap.createBitmap(tank) returns.
     * Each of hC passes draws a c1 line at row y+2i and a c2 line at row y+2i+1, track pixels
     * long, once from x1 and once from x2. With hC 9, y 0, track 4, x1 4 and x2 20, stripes cover
     * rows 0-17 at x 4-8 and x 20-24. Swapping c1 and c2 shifts every stripe by one row, which is
     * the only difference between the two animation frames. It reads the fields track and hC, so
     * callers must set those first.
     */
    private Bitmap constructTrackHoriz(Bitmap tank, int c1, int c2, float x1, float x2, float y) {
        Bitmap t = Bitmap.createBitmap(tank);
        Canvas tank_c = new Canvas(t);

        for (int i = 0; i < hC; i++) {
            paint.setColor(c1);
            tank_c.drawLine(x1, y + i * 2, x1 + track, y + i * 2, paint);
            tank_c.drawLine(x2, y + i * 2, x2 + track, y + i * 2, paint);
            paint.setColor(c2);
            // The odd row of each pair takes the second colour, so every two rows form one tread
            // link. Swapping the colour arguments moves each link by one pixel.
            tank_c.drawLine(x1, 1 + y + i * 2, x1 + track, 1 + y + i * 2, paint);
            tank_c.drawLine(x2, 1 + y + i * 2, x2 + track, 1 + y + i * 2, paint);
        }

        return t;
    }

    /**
     * Vertical counterpart of constructTrackHoriz. Each of vC passes draws a c1 line at column
     * x+2i and a c2 line at x+2i+1, running track pixels down from y1 and from y2. With vC 10 and
     * x 8, stripes cover columns 8-27.
     */
    private Bitmap constructTrackVert(Bitmap tank, int c1, int c2, float x, float y1, float y2) {
        Bitmap t = Bitmap.createBitmap(tank);
        Canvas tank_c = new Canvas(t);

        for (int i = 0; i < vC; i++) {
            paint.setColor(c1);
            tank_c.drawLine(x + i * 2, y1, x + i * 2, y1 + track, paint);
            tank_c.drawLine(x + i * 2, y2, x + i * 2, y2 + track, paint);
            paint.setColor(c2);
            tank_c.drawLine(1 + x + i * 2, y1, 1 + x + i * 2, y1 + track, paint);
            tank_c.drawLine(1 + x + i * 2, y2, 1 + x + i * 2, y2 + track, paint);
        }

        return t;
    }

    /**
     * Returns a new transparent ew x eh (28x24) ARGB bitmap with sprite a drawn centred in it,
     * then moved by dx, dy. Integer division rounds the centring down, so a 25x20 sprite with dx 0
     * and dy 0 lands at (1, 2). The same sprite with dy 1 lands at (1, 3). A sprite larger than
     * the frame gets a negative offset, and its edges are cut. The result is the mutable canvas
     * base that the track helpers paint on.
     */
    private Bitmap getAlignTank(Bitmap a, int dx, int dy) {
        Bitmap b = Bitmap.createBitmap(ew, eh, Bitmap.Config.ARGB_8888);
        Canvas b_c = new Canvas(b);

        b_c.drawBitmap(a, (ew - a.getWidth()) / 2 + dx, (eh - a.getHeight()) / 2 + dy, paint);

        return b;
    }

    /**
     * Decodes the menu background with default options and returns true the first time. Every
     * later call returns false and does nothing.
     */
    public boolean loadMenu(Context context) {
        if (wasLoadMenu)
            return false;

        BitmapFactory.Options options = new BitmapFactory.Options();

        menuBG = BitmapFactory.decodeResource(context.getResources(), R.drawable.menu_bg, options);

        wasLoadMenu = true;

        return true;
    }

    /**
     * Null until loadMenu has run.
     */
    public Bitmap getMenuBG() {
        return menuBG;
    }

    /**
     * Builds all in-game graphics in one pass. It fills tank sprites group by group, then map
     * cells, bullets, explosions, bonuses, the base, the shield and spawn frames, the panel icons
     * and the win and ad images. wasLoadGame is set only at the end, so if a decode throws
     * partway, the flag stays false. The next call then starts over and replaces the arrays.
     */
    public boolean loadGame(Context context) {
        if (wasLoadGame)
            return false;

        BitmapFactory.Options options = new BitmapFactory.Options();

        // Allocated with ten types and ten directions, though only directions 0 to 3 and states 0
        // to 3 are ever filled.
        tank = new Bitmap[10][10][4][2];

        // yellow tank
        int c1 = Color.rgb(107, 109, 0);
        // The two tread colours of this group. Each pair of calls below passes them once in order
        // and once swapped, giving anim frames 0 and 1.
        int c2 = Color.rgb(234, 158, 34);

        // 1st
        Bitmap normal_player1_u = BitmapFactory.decodeResource(context.getResources(), R.drawable.player1u, options);
        Bitmap normal_player1_d = BitmapFactory.decodeResource(context.getResources(), R.drawable.player1d, options);
        Bitmap normal_player1_l = BitmapFactory.decodeResource(context.getResources(), R.drawable.player1l, options);
        Bitmap normal_player1_r = BitmapFactory.decodeResource(context.getResources(), R.drawable.player1r, options);

        // Up-facing player sprite goes to direction 0, state 0. Its treads are two horizontal
        // strips starting at row 7: x 4 to 8 and x 20 to 24.
        Bitmap t_player1_u = getAlignTank(normal_player1_u, 0, 0);
        tank[0][0][0][0] = constructTrackHoriz(t_player1_u, c1, c2, 4, 20, 7);
        tank[0][0][0][1] = constructTrackHoriz(t_player1_u, c2, c1, 4, 20, 7);
        // The down-facing sprite is centred and then moved one row lower (dy 1). Its treads start
        // at row 0 instead of 7, so each facing gets its own tread rows.
        Bitmap t_player1_d = getAlignTank(normal_player1_d, 0, 1);
        tank[0][2][0][0] = constructTrackHoriz(t_player1_d, c1, c2, 4, 20, 0);
        tank[0][2][0][1] = constructTrackHoriz(t_player1_d, c2, c1, 4, 20, 0);
        Bitmap t_player1_l = getAlignTank(normal_player1_l, 0, 0);
        // Left-facing sprite, direction 3. With vC 10, the stripes cover columns 8 to 27, reaching
        // the frame's right edge. With track 4, they run over rows 2 to 6 and 17 to 21.
        tank[0][3][0][0] = constructTrackVert(t_player1_l, c1, c2, 8, 2, 17);
        tank[0][3][0][1] = constructTrackVert(t_player1_l, c2, c1, 8, 2, 17);
        Bitmap t_player1_r = getAlignTank(normal_player1_r, 0, 0);
        // Right-facing sprite, direction 1. The same stripes start at column 0, so they cover
        // columns 0 to 19.
        tank[0][1][0][0] = constructTrackVert(t_player1_r, c1, c2, 0, 2, 17);
        tank[0][1][0][1] = constructTrackVert(t_player1_r, c2, c1, 0, 2, 17);

        // 2nd
        Bitmap mega_player1_u = BitmapFactory.decodeResource(context.getResources(), R.drawable.player1u_m, options);
        Bitmap mega_player1_d = BitmapFactory.decodeResource(context.getResources(), R.drawable.player1d_m, options);
        Bitmap mega_player1_l = BitmapFactory.decodeResource(context.getResources(), R.drawable.player1l_m, options);
        Bitmap mega_player1_r = BitmapFactory.decodeResource(context.getResources(), R.drawable.player1r_m, options);

        // constructTrackHoriz and constructTrackVert read track, hC and vC from fields. Each group
        // must therefore set them before its calls, and the values carry into later groups until
        // reset. Moving a group elsewhere changes the look of its treads.
        track = 2;
        hC = 9;
        vC = 10;

        // With track 2 and hC 9 from y 5, each strip covers rows 5 to 22 at x 4 to 6 and x 22 to
        // 24. The links are shorter than in the first group.
        Bitmap t_mega_player1_u = getAlignTank(mega_player1_u, 0, 0);
        tank[0][0][1][0] = constructTrackHoriz(t_mega_player1_u, c1, c2, 4, 22, 5);
        tank[0][0][1][1] = constructTrackHoriz(t_mega_player1_u, c2, c1, 4, 22, 5);
        Bitmap t_mega_player1_d = getAlignTank(mega_player1_d, 0, 1);
        tank[0][2][1][0] = constructTrackHoriz(t_mega_player1_d, c1, c2, 4, 22, 1);
        tank[0][2][1][1] = constructTrackHoriz(t_mega_player1_d, c2, c1, 4, 22, 1);
        Bitmap t_mega_player1_l = getAlignTank(mega_player1_l, 0, 0);
        tank[0][3][1][0] = constructTrackVert(t_mega_player1_l, c1, c2, 6, 3, 18);
        tank[0][3][1][1] = constructTrackVert(t_mega_player1_l, c2, c1, 6, 3, 18);
        Bitmap t_mega_player1_r = getAlignTank(mega_player1_r, 0, 0);
        tank[0][1][1][0] = constructTrackVert(t_mega_player1_r, c1, c2, 1, 3, 18);
        tank[0][1][1][1] = constructTrackVert(t_mega_player1_r, c2, c1, 1, 3, 18);

        // 3rd
        Bitmap big_player1_u = BitmapFactory.decodeResource(context.getResources(), R.drawable.player1u_b, options);
        Bitmap big_player1_d = BitmapFactory.decodeResource(context.getResources(), R.drawable.player1d_b, options);
        Bitmap big_player1_l = BitmapFactory.decodeResource(context.getResources(), R.drawable.player1l_b, options);
        Bitmap big_player1_r = BitmapFactory.decodeResource(context.getResources(), R.drawable.player1r_b, options);

        // This larger sprite needs longer strips. hC 11 gives 22 rows, so the up and down frames
        // from y 1 cover rows 1 to 22. vC 12 gives 24 columns, so the left frame from x 3 covers
        // columns 3 to 26.
        track = 2;
        hC = 11;
        vC = 12;

        Bitmap t_big_player1_u = getAlignTank(big_player1_u, 0, 0);
        // Here the up and down frames both start their treads at row 1, unlike the first two
        // groups, where the two facings use different rows.
        tank[0][0][2][0] = constructTrackHoriz(t_big_player1_u, c1, c2, 4, 22, 1);
        tank[0][0][2][1] = constructTrackHoriz(t_big_player1_u, c2, c1, 4, 22, 1);
        Bitmap t_big_player1_d = getAlignTank(big_player1_d, 0, 1);
        tank[0][2][2][0] = constructTrackHoriz(t_big_player1_d, c1, c2, 4, 22, 1);
        tank[0][2][2][1] = constructTrackHoriz(t_big_player1_d, c2, c1, 4, 22, 1);
        Bitmap t_big_player1_l = getAlignTank(big_player1_l, 0, 0);
        tank[0][3][2][0] = constructTrackVert(t_big_player1_l, c1, c2, 3, 3, 19);
        tank[0][3][2][1] = constructTrackVert(t_big_player1_l, c2, c1, 3, 3, 19);
        Bitmap t_big_player1_r = getAlignTank(big_player1_r, 0, 0);
        tank[0][1][2][0] = constructTrackVert(t_big_player1_r, c1, c2, 1, 3, 19);
        tank[0][1][2][1] = constructTrackVert(t_big_player1_r, c2, c1, 1, 3, 19);

        // dark tank
        hC = 9;
        vC = 10;
        track = 4;

        c1 = Color.rgb(173, 173, 173);
        c2 = Color.rgb(0, 64, 77);

        // 2nd
        Bitmap normal_gray_u = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank1gray_u, options);
        Bitmap normal_gray_d = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank1gray_d, options);
        Bitmap normal_gray_l = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank1gray_l, options);
        Bitmap normal_gray_r = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank1gray_r, options);

        // Type 2 starts here. This group fills state 0, and the next three fill states 1, 3 and 2
        // in that order. The state index follows the slot written, not the order of decoding.
        Bitmap t_gray_u = getAlignTank(normal_gray_u, 0, 0);
        tank[2][0][0][0] = constructTrackHoriz(t_gray_u, c1, c2, 4, 20, 5);
        tank[2][0][0][1] = constructTrackHoriz(t_gray_u, c2, c1, 4, 20, 5);
        Bitmap t_gray_d = getAlignTank(normal_gray_d, 0, 1);
        tank[2][2][0][0] = constructTrackHoriz(t_gray_d, c1, c2, 4, 20, 2);
        tank[2][2][0][1] = constructTrackHoriz(t_gray_d, c2, c1, 4, 20, 2);
        Bitmap t_gray_l = getAlignTank(normal_gray_l, 0, 0);
        // Left-facing frames start at column 6, so with vC 10 they cover columns 6 to 25. The
        // matching right-facing frames start at column 2 and cover columns 2 to 21.
        tank[2][3][0][0] = constructTrackVert(t_gray_l, c1, c2, 6, 2, 17);
        tank[2][3][0][1] = constructTrackVert(t_gray_l, c2, c1, 6, 2, 17);
        Bitmap t_gray_r = getAlignTank(normal_gray_r, 0, 0);
        tank[2][1][0][0] = constructTrackVert(t_gray_r, c1, c2, 2, 2, 17);
        tank[2][1][0][1] = constructTrackVert(t_gray_r, c2, c1, 2, 2, 17);

        // red tank
        c1 = Color.rgb(181, 49, 32);
        c2 = Color.rgb(92, 0, 126);

        Bitmap normal_red_u = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank1red_u, options);
        Bitmap normal_red_d = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank1red_d, options);
        Bitmap normal_red_l = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank1red_l, options);
        Bitmap normal_red_r = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank1red_r, options);

        Bitmap t_red_u = getAlignTank(normal_red_u, 0, 0);
        tank[2][0][1][0] = constructTrackHoriz(t_red_u, c1, c2, 4, 20, 5);
        tank[2][0][1][1] = constructTrackHoriz(t_red_u, c2, c1, 4, 20, 5);
        Bitmap t_red_d = getAlignTank(normal_red_d, 0, 1);
        tank[2][2][1][0] = constructTrackHoriz(t_red_d, c1, c2, 4, 20, 2);
        tank[2][2][1][1] = constructTrackHoriz(t_red_d, c2, c1, 4, 20, 2);
        Bitmap t_red_l = getAlignTank(normal_red_l, 0, 0);
        tank[2][3][1][0] = constructTrackVert(t_red_l, c1, c2, 6, 2, 17);
        tank[2][3][1][1] = constructTrackVert(t_red_l, c2, c1, 6, 2, 17);
        Bitmap t_red_r = getAlignTank(normal_red_r, 0, 0);
        tank[2][1][1][0] = constructTrackVert(t_red_r, c1, c2, 2, 2, 17);
        tank[2][1][1][1] = constructTrackVert(t_red_r, c2, c1, 2, 2, 17);

        // gold tank
        c1 = Color.rgb(107, 109, 0);
        c2 = Color.rgb(234, 158, 34);

        Bitmap normal_gold_u = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank1gold_u, options);
        Bitmap normal_gold_d = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank1gold_d, options);
        Bitmap normal_gold_l = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank1gold_l, options);
        Bitmap normal_gold_r = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank1gold_r, options);

        Bitmap t_gold_u = getAlignTank(normal_gold_u, 0, 0);
        // Gold is written to state 3 and the green group below to state 2, so getTank's state
        // argument picks the colour by this slot mapping.
        tank[2][0][3][0] = constructTrackHoriz(t_gold_u, c1, c2, 4, 20, 5);
        tank[2][0][3][1] = constructTrackHoriz(t_gold_u, c2, c1, 4, 20, 5);
        Bitmap t_gold_d = getAlignTank(normal_gold_d, 0, 1);
        tank[2][2][3][0] = constructTrackHoriz(t_gold_d, c1, c2, 4, 20, 2);
        tank[2][2][3][1] = constructTrackHoriz(t_gold_d, c2, c1, 4, 20, 2);
        Bitmap t_gold_l = getAlignTank(normal_gold_l, 0, 0);
        tank[2][3][3][0] = constructTrackVert(t_gold_l, c1, c2, 6, 2, 17);
        tank[2][3][3][1] = constructTrackVert(t_gold_l, c2, c1, 6, 2, 17);
        Bitmap t_gold_r = getAlignTank(normal_gold_r, 0, 0);
        tank[2][1][3][0] = constructTrackVert(t_gold_r, c1, c2, 2, 2, 17);
        tank[2][1][3][1] = constructTrackVert(t_gold_r, c2, c1, 2, 2, 17);

        // green tank
        c1 = Color.rgb(0, 82, 0);
        c2 = Color.rgb(0, 143, 50);

        Bitmap normal_green_u = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank1green_u, options);
        Bitmap normal_green_d = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank1green_d, options);
        Bitmap normal_green_l = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank1green_l, options);
        Bitmap normal_green_r = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank1green_r, options);

        Bitmap t_green_u = getAlignTank(normal_green_u, 0, 0);
        tank[2][0][2][0] = constructTrackHoriz(t_green_u, c1, c2, 4, 20, 5);
        tank[2][0][2][1] = constructTrackHoriz(t_green_u, c2, c1, 4, 20, 5);
        Bitmap t_green_d = getAlignTank(normal_green_d, 0, 1);
        tank[2][2][2][0] = constructTrackHoriz(t_green_d, c1, c2, 4, 20, 2);
        tank[2][2][2][1] = constructTrackHoriz(t_green_d, c2, c1, 4, 20, 2);
        Bitmap t_green_l = getAlignTank(normal_green_l, 0, 0);
        tank[2][3][2][0] = constructTrackVert(t_green_l, c1, c2, 6, 2, 17);
        tank[2][3][2][1] = constructTrackVert(t_green_l, c2, c1, 6, 2, 17);
        Bitmap t_green_r = getAlignTank(normal_green_r, 0, 0);
        tank[2][1][2][0] = constructTrackVert(t_green_r, c1, c2, 2, 2, 17);
        tank[2][1][2][1] = constructTrackVert(t_green_r, c2, c1, 2, 2, 17);

        // enemy tank
        hC = 9;
        vC = 9;
        track = 3;

        c1 = Color.rgb(173, 173, 173);
        c2 = Color.rgb(0, 64, 77);

        // gray tank
        Bitmap normal_gray2_u = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank2gray_u, options);
        Bitmap normal_gray2_d = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank2gray_d, options);
        Bitmap normal_gray2_l = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank2gray_l, options);
        Bitmap normal_gray2_r = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank2gray_r, options);

        Bitmap t_gray2_u = getAlignTank(normal_gray2_u, 0, 0);
        // The up frames start their treads at row 4, so with hC 9 they cover rows 4 to 21. The
        // down frames start at row 2 and cover rows 2 to 19.
        tank[3][0][0][0] = constructTrackHoriz(t_gray2_u, c1, c2, 4, 20, 4);
        tank[3][0][0][1] = constructTrackHoriz(t_gray2_u, c2, c1, 4, 20, 4);
        Bitmap t_gray2_d = getAlignTank(normal_gray2_d, 0, 1);
        tank[3][2][0][0] = constructTrackHoriz(t_gray2_d, c1, c2, 4, 20, 2);
        tank[3][2][0][1] = constructTrackHoriz(t_gray2_d, c2, c1, 4, 20, 2);
        Bitmap t_gray2_l = getAlignTank(normal_gray2_l, 0, 0);
        tank[3][3][0][0] = constructTrackVert(t_gray2_l, c1, c2, 7, 3, 18);
        tank[3][3][0][1] = constructTrackVert(t_gray2_l, c2, c1, 7, 3, 18);
        Bitmap t_gray2_r = getAlignTank(normal_gray2_r, 0, 0);
        tank[3][1][0][0] = constructTrackVert(t_gray2_r, c1, c2, 3, 3, 18);
        tank[3][1][0][1] = constructTrackVert(t_gray2_r, c2, c1, 3, 3, 18);

        // red tank
        c1 = Color.rgb(181, 49, 32);
        c2 = Color.rgb(92, 0, 126);

        Bitmap normal_red2_u = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank2red_u, options);
        Bitmap normal_red2_d = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank2red_d, options);
        Bitmap normal_red2_l = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank2red_l, options);
        Bitmap normal_red2_r = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank2red_r, options);

        Bitmap t_red2_u = getAlignTank(normal_red2_u, 0, 0);
        tank[3][0][1][0] = constructTrackHoriz(t_red2_u, c1, c2, 4, 20, 4);
        tank[3][0][1][1] = constructTrackHoriz(t_red2_u, c2, c1, 4, 20, 4);
        Bitmap t_red2_d = getAlignTank(normal_red2_d, 0, 1);
        tank[3][2][1][0] = constructTrackHoriz(t_red2_d, c1, c2, 4, 20, 2);
        tank[3][2][1][1] = constructTrackHoriz(t_red2_d, c2, c1, 4, 20, 2);
        Bitmap t_red2_l = getAlignTank(normal_red2_l, 0, 0);
        tank[3][3][1][0] = constructTrackVert(t_red2_l, c1, c2, 7, 3, 18);
        tank[3][3][1][1] = constructTrackVert(t_red2_l, c2, c1, 7, 3, 18);
        Bitmap t_red2_r = getAlignTank(normal_red2_r, 0, 0);
        tank[3][1][1][0] = constructTrackVert(t_red2_r, c1, c2, 3, 3, 18);
        tank[3][1][1][1] = constructTrackVert(t_red2_r, c2, c1, 3, 3, 18);

        // gold tank
        c1 = Color.rgb(107, 109, 0);
        c2 = Color.rgb(234, 158, 34);

        Bitmap normal_gold2_u = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank2gold_u, options);
        Bitmap normal_gold2_d = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank2gold_d, options);
        Bitmap normal_gold2_l = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank2gold_l, options);
        Bitmap normal_gold2_r = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank2gold_r, options);

        Bitmap t_gold2_u = getAlignTank(normal_gold2_u, 0, 0);
        tank[3][0][3][0] = constructTrackHoriz(t_gold2_u, c1, c2, 4, 20, 4);
        tank[3][0][3][1] = constructTrackHoriz(t_gold2_u, c2, c1, 4, 20, 4);
        Bitmap t_gold2_d = getAlignTank(normal_gold2_d, 0, 1);
        tank[3][2][3][0] = constructTrackHoriz(t_gold2_d, c1, c2, 4, 20, 2);
        tank[3][2][3][1] = constructTrackHoriz(t_gold2_d, c2, c1, 4, 20, 2);
        Bitmap t_gold2_l = getAlignTank(normal_gold2_l, 0, 0);
        tank[3][3][3][0] = constructTrackVert(t_gold2_l, c1, c2, 7, 3, 18);
        tank[3][3][3][1] = constructTrackVert(t_gold2_l, c2, c1, 7, 3, 18);
        Bitmap t_gold2_r = getAlignTank(normal_gold2_r, 0, 0);
        tank[3][1][3][0] = constructTrackVert(t_gold2_r, c1, c2, 3, 3, 18);
        tank[3][1][3][1] = constructTrackVert(t_gold2_r, c2, c1, 3, 3, 18);

        // green tank
        c1 = Color.rgb(0, 82, 0);
        c2 = Color.rgb(0, 143, 50);

        Bitmap normal_green2_u = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank2green_u, options);
        Bitmap normal_green2_d = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank2green_d, options);
        Bitmap normal_green2_l = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank2green_l, options);
        Bitmap normal_green2_r = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank2green_r, options);

        Bitmap t_green2_u = getAlignTank(normal_green2_u, 0, 0);
        tank[3][0][2][0] = constructTrackHoriz(t_green2_u, c1, c2, 4, 20, 4);
        tank[3][0][2][1] = constructTrackHoriz(t_green2_u, c2, c1, 4, 20, 4);
        Bitmap t_green2_d = getAlignTank(normal_green2_d, 0, 1);
        tank[3][2][2][0] = constructTrackHoriz(t_green2_d, c1, c2, 4, 20, 2);
        tank[3][2][2][1] = constructTrackHoriz(t_green2_d, c2, c1, 4, 20, 2);
        Bitmap t_green2_l = getAlignTank(normal_green2_l, 0, 0);
        tank[3][3][2][0] = constructTrackVert(t_green2_l, c1, c2, 7, 3, 18);
        tank[3][3][2][1] = constructTrackVert(t_green2_l, c2, c1, 7, 3, 18);
        Bitmap t_green2_r = getAlignTank(normal_green2_r, 0, 0);
        tank[3][1][2][0] = constructTrackVert(t_green2_r, c1, c2, 3, 3, 18);
        tank[3][1][2][1] = constructTrackVert(t_green2_r, c2, c1, 3, 3, 18);

        mapElems = new Bitmap[10][10];

        Bitmap brick1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.brick1, options);
        Bitmap brick2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.brick2, options);

        // The brick cell is a 2x2 grid of the two brick images. The right column and bottom row
        // start at brick1's width and height, so w x h is exact only when both images share a
        // size.
        int bw1 = brick1.getWidth(), bw2 = brick2.getWidth();
        int w = bw1 + bw2;
        int bh1 = brick1.getHeight(), bh2 = brick2.getHeight();
        int h = bh1 + bh2;
        Paint mPaint = new Paint();

        // The empty cell is a blank ew/2 x eh/2 (14x12) ARGB bitmap. getMapElem returns it for
        // element 0 and for element 9.
        mapElems[0][0] = Bitmap.createBitmap(ew / 2, eh / 2, Bitmap.Config.ARGB_8888);
		Bitmap brick = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas bc = new Canvas(brick);

        // brick1 goes top-left and bottom-right and brick2 the other two corners, giving a
        // checkerboard. This full cell is state 0 of element 1.
        bc.drawBitmap(brick1, 0, 0, mPaint);
        bc.drawBitmap(brick2, bw1, 0, mPaint);
        bc.drawBitmap(brick2, 0, bh1, mPaint);
        bc.drawBitmap(brick1, bw1, bh1, mPaint);
        mapElems[1][0] = brick;

        // Each partial brick below uses the same w x h canvas and leaves the missing quadrants
        // transparent, so every state lines up over the same cell. State 4 keeps the top row.
        brick = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bc = new Canvas(brick);

        bc.drawBitmap(brick1, 0, 0, mPaint);
        bc.drawBitmap(brick2, bw1, 0, mPaint);
        mapElems[1][4] = brick;

        brick = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bc = new Canvas(brick);

        // State 3 keeps only the bottom row, with the same quadrant images as the full cell.
        bc.drawBitmap(brick2, 0, bh1, mPaint);
        bc.drawBitmap(brick1, bw1, bh1, mPaint);
        mapElems[1][3] = brick;

        brick = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bc = new Canvas(brick);

        // State 1 keeps only the right column.
        bc.drawBitmap(brick2, bw1, 0, mPaint);
        bc.drawBitmap(brick1, bw1, bh1, mPaint);
        mapElems[1][1] = brick;

        brick = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bc = new Canvas(brick);

        // State 2 keeps only the left column.
        bc.drawBitmap(brick1, 0, 0, mPaint);
        bc.drawBitmap(brick2, 0, bh1, mPaint);
        mapElems[1][2] = brick;

        mapElems[2][0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.grass, options);
        mapElems[4][0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.sand, options);
        // Water has two frames at states 0 and 1. The other terrain elements have a single frame
        // at state 0.
        mapElems[3][0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.water1, options);
        mapElems[3][1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.water2, options);
        mapElems[5][0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.steel, options);

        bullet = new Bitmap[4];

        bullet[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.bullet_up, options);
		// The scale of 1 leaves the size unchanged, and the 180-degree turn alone flips the image.
		// The same matrix makes down from up and left from right.
		Matrix matrix = new Matrix();
		matrix.postScale(1f, 1f);
		matrix.postRotate(180f);

        // Down (direction 2) is the up bullet turned 180 degrees. The filter flag asks for
        // bilinear sampling during the transform.
        bullet[2] = Bitmap.createBitmap(bullet[0], 0, 0, bullet[0].getWidth(), bullet[0].getHeight(), matrix, true);

        bullet[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.bullet_r, options);

        // Left (direction 3) is the right bullet turned 180 degrees, matching the tank direction
        // codes.
        bullet[3] = Bitmap.createBitmap(bullet[1], 0, 0, bullet[1].getWidth(), bullet[1].getHeight(), matrix, true);

        bulletExp = new Bitmap[3];

        // The three bullet explosion frames are stored in playback order by their resource
        // numbering. The six tank explosion frames below follow the same rule.
        bulletExp[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.bullet_exp1, options);
        bulletExp[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.bullet_exp2, options);
        bulletExp[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.bullet_exp3, options);

        tankExp = new Bitmap[6];

        tankExp[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank_exp1, options);
        tankExp[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank_exp2, options);
        tankExp[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank_exp3, options);
        tankExp[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank_exp4, options);
        tankExp[4] = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank_exp5, options);
        tankExp[5] = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank_exp6, options);

        bonus = new Bitmap[7];

        // Each slot is written by explicit index, so reordering these lines does not change which
        // image a bonus number gets.
        bonus[4] = BitmapFactory.decodeResource(context.getResources(), R.drawable.bonus_bomb, options);
        bonus[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.bonus_helmet, options);
        bonus[6] = BitmapFactory.decodeResource(context.getResources(), R.drawable.bonus_pistol, options);
        bonus[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.bonus_ship, options);
        bonus[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.bonus_spade, options);
        bonus[5] = BitmapFactory.decodeResource(context.getResources(), R.drawable.bonus_star, options);
        bonus[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.bonus_tank, options);

        staff = BitmapFactory.decodeResource(context.getResources(), R.drawable.staff, options);
        crashedStaff = BitmapFactory.decodeResource(context.getResources(), R.drawable.crashed_staff, options);

        safely = new Bitmap[2];

        // The two frames of the shield effect drawn over a tank.
        safely[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank_safely1, options);
        safely[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank_safely2, options);

        appearEnemyTank = new Bitmap[3];

        // Three frames of the spawn effect for enemy tanks.
        appearEnemyTank[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.appear_tank1, options);
        appearEnemyTank[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.appear_tank2, options);
        appearEnemyTank[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.appear_tank3, options);

        panel = new Bitmap[3];

        // Slot 0 is the life icon, 1 the enemy icon and 2 the level icon, as named by their
        // resources.
        panel[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.life, options);
        panel[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.enemy, options);
        panel[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.level, options);

        wintank = BitmapFactory.decodeResource(context.getResources(), R.drawable.win, options);


        ad = BitmapFactory.decodeResource(context.getResources(), R.drawable.ad, options);


        // Set only after every decode above has returned.
        wasLoadGame = true;
        return true;
    }

    /**
     * Like every getter below, this returns null until loadGame has run. The array getters return
     * the cached array itself, not a copy.
     */
    public Bitmap getAd() {
		return ad;
	}

    public boolean isWasLoadGame() {
        return wasLoadGame;
    }

    public Bitmap getWinTank() {
        return wintank;
    }

    public Bitmap[] getPanel() {
        return panel;
    }

    public Bitmap[] getAppearEnemyTank() {
        return appearEnemyTank;
    }

    public Bitmap[] getSafely() {
        return safely;
    }

    public Bitmap getStaff() {
        return staff;
    }

    public Bitmap getCrashedStaff() {
        return crashedStaff;
    }

    public Bitmap[] getTankExp() {
        return tankExp;
    }

    /**
     * No range check. An index past the array's size throws ArrayIndexOutOfBoundsException. A
     * type, direction or state loadGame never fills returns null, for example type 1.
     */
    public Bitmap getTank(int type, int direction, int state, int anim) {
        return tank[type][direction][state][anim];
    }

    /**
     * Element 9 ignores state and returns the empty cell, because row 9 of mapElems is never
     * filled. Any other element reads mapElems[elem][state] directly, so element 1 with state 3
     * gives the bottom-half brick.
     */
    public Bitmap getMapElem(int elem, int state) {
        if (elem == 9) {
            return mapElems[0][0];
        } else {
            return mapElems[elem][state];
        }
    }

    /**
     * Same as the two-argument form with state 0, so water always returns its first frame here.
     */
    public Bitmap getMapElem(int elem) {
        if (elem == 9) {
            return mapElems[0][0];
        } else {
            return mapElems[elem][0];
        }
    }

    /**
     * Direction uses the tank codes 0 to 3, for example 2 returns the rotated down bullet.
     */
    public Bitmap getBullet(int direction) {
        return bullet[direction];
    }

    public Bitmap[] getBulletExp() {
        return bulletExp;
    }

    /**
     * Index 0 to 6, matching the slots assigned in loadGame.
     */
    public Bitmap getBonus(int bonus) {
        return this.bonus[bonus];
    }

    /**
     * Reads the asset named after the level number, for example level 3 opens "3.map". It returns
     * a MAP_SIZE_X by MAP_SIZE_Y grid of single-digit cell codes. It returns null if the file
     * cannot be opened or read.
     */
    public int[][] loadLevel(int level) {
        InputStream istr = null;
        try {
			istr = activity.getAssets().open(level + ".map");

            BufferedReader bf = new BufferedReader(new InputStreamReader(istr));

            String str;
			// Every cell starts at 0, so a file with too few digits leaves the rest of the map as
			// empty cells.
			int[][] map = new int[Const.MAP_SIZE_X][Const.MAP_SIZE_Y];

			int ind = 0;
			// Line breaks carry no meaning. Only the running count of kept characters decides
			// where each digit goes, so one long line gives the same map as many short ones.
			while ((str = bf.readLine()) != null) {
				for (int i = 0; i < str.length(); i++) {
					char charAt = str.charAt(i);
					// Spaces, newlines and NUL characters are skipped and do not advance the cell
					// index. Every other character must be a single digit.
					if (charAt != '\n' && charAt != ' ' && charAt != '\0') {
						// Fills row by row: x is ind mod MAP_SIZE_X and y is ind divided by it.
						// With MAP_SIZE_X of 10, the eleventh digit (ind 10) lands at [0][1]. A
						// non-digit throws NumberFormatException, which escapes the method. Too
						// many digits push y past the grid and throw
						// ArrayIndexOutOfBoundsException.
						map[ind % Const.MAP_SIZE_X][ind / Const.MAP_SIZE_X] = Byte.parseByte(String.valueOf(charAt));
						ind++;
					}

				}
			}
			return map;
        } catch (IOException e) {
            // Only IOException is caught here. Parse or bounds errors escape, and in every case
            // the stream is still closed below.
            return null;
        } finally {
        	// Closing the asset stream also releases what the reader wraps. A failure to close is
        	// ignored, so it never replaces the result or the exception in flight.
        	if (istr != null)
				try {
					istr.close();
				} catch (IOException e) {
				}
		}
    }
}
