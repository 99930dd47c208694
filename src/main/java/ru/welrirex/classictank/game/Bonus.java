/*
 * A blinking pickup placed at a random cell. activate picks a type, a position and a size taken
 * from the type's bitmap, then plays a sound. draw toggles visibility each time heartAction allows
 * it (registered with 100) and paints only while visible. deactivate only clears active, which
 * stops drawing.
 */
package ru.welrirex.classictank.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import ru.welrirex.classictank.HeartAction;
import ru.welrirex.classictank.sound.PlaySound;

public class Bonus extends MapElement {
	
	public static final int TANK = 0;
	public static final int HELMET = 1;
	public static final int SHIP = 2;
	public static final int SPADE = 3;
	public static final int BOMB = 4;
	public static final int STAR = 5;
	public static final int PISTOL = 6;
	
	private Game game;
	private int type = TANK;
	private boolean visible = false;
	private boolean active = false;
	private PlaySound ps = PlaySound.getInstance();
	
	public Bonus(Game game, HeartAction heartAction) {
		super(heartAction);
		this.game = game;
		heartAction.register(this, 100);
	}

	public void activate() {
		// 6.99 truncates to 0..6, covering all seven constants; for example 0.999 × 6.99 gives 6
		// (PISTOL).
		type = (int)(Math.random()*6.99);
		// Each axis gives a cell index from 0 to 24, which getMapElemPosition converts to
		// coordinates.
		PointF pos = game.getMapElemPosition((int)(Math.random()*24.99999),
				(int)(Math.random()*24.99999));
		x = pos.x;
		y = pos.y;
		Bitmap bonus = rl.getBonus(type);
		width = bonus.getWidth();
		height = bonus.getHeight();
		visible = true;
		active = true;
		ps.playShowBonus();
	}
	
	public void deactivate() {
		active = false;
	}
	
	public int getType() {
		return type;
	}
	
	public boolean isVisible() {
		return visible;
	}

	public boolean isActive() {
		return active;
	}

	@Override
	public void draw(Canvas c) {
		if (active) {
			if (heartAction.canDoAction(this)) { 
				visible = !visible;
			}	
			if (isVisible())
				c.drawBitmap(rl.getBonus(type), x, y, null);
		}
	}
	
}
