/*
 * A 28×28 base placed at map cell (12, 24) through the game's cell-to-pixel conversion; draw shows
 * its normal bitmap until crash() is called, and after that the crashed bitmap.
 */
package ru.welrirex.classictank.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import ru.welrirex.classictank.HeartAction;

/**
 * Основание
 *
 */
public class Staff extends MapElement{
	/** True - разрушено. По умолчанию не разрушено */
	private boolean crash = false;
	
	private Game game;	

	/**
	 * @param game - игра
	 */
	public Staff(Game game, HeartAction heartAction) {
		super(heartAction); 
		this.game = game;
		// The game's map layout must already be set when this constructor runs, because the
		// position is read once here and never recomputed.
		PointF p = this.game.getMapElemPosition(12, 24);
		x = p.x;
		y = p.y;
		width = 28;
		height = 28;		
	}
	
	/** Разрушить */
	public void crash(){
		crash = true;
	}

	@Override
	public void draw(Canvas canvas) {
		Bitmap bm;
		if (crash) {
			bm = rl.getCrashedStaff();
		} else {
			bm = rl.getStaff();
		}
		// Drawn one pixel below y; nothing here clears the crash flag.
		canvas.drawBitmap(bm, x, y+1, null);
		
	}

}
