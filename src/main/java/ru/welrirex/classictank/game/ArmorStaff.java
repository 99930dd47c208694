/*
 * Turns a ring of eight map cells to steel for a while and later back to brick. activate writes
 * STEEL into each cell and registers itself with heartAction using 15000. draw is called every
 * frame and does the revert once canDoAction allows it.
 */
package ru.welrirex.classictank.game;

import android.graphics.Canvas;

import ru.welrirex.classictank.HeartAction;

public class ArmorStaff extends MapElement {
	
	private Game game;
	private boolean active = false;
	
	/**
	 * Flat list of x,y cell pairs read two at a time, for example (11,25), then (11,24).
	 */
	private int[] cells = { 11, 25, 11, 24, 11, 23, 12, 23,
					13, 23, 14, 23, 14, 24, 14, 25 };
	
	public ArmorStaff(Game game, HeartAction heartAction) {
		super(heartAction);
		this.game = game;
	}
	
	public void activate() {	
		for (int i = 0; i < cells.length; i+=2) {
			game.setMapValue(cells[i], cells[i+1], Game.STEEL);
		}
		heartAction.register(this, 15000);
		active = true;
	}
	
	@Override
	public void draw(Canvas c) {
		if (active && heartAction.canDoAction(this))
			try {
				for (int i = 0; i < cells.length; i+=2) {
					// Cells that are no longer steel are left as they are.
					if (game.getMapElemValueByCellXY(cells[i], cells[i+1]) == Game.STEEL) {
						game.setMapValue(cells[i], cells[i+1], Game.BRICK);
					}
				}
			} finally {
				active = false;
			}
	}
	
}
