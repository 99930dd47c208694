/*
 * A single projectile owned by one tank. doShoot arms it, and each draw moves it when heartAction
 * permits. The move tests for opposing bullets, hostile tanks and map cells, then either paints
 * the bullet or switches to an explosion animation that ends in stopShoot. A tank hit calls
 * damage, a staff hit ends the game, and bricks, or steel when hit by a big player tank, are
 * passed to game.crashedElem.
 */
package ru.welrirex.classictank.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import ru.welrirex.classictank.ClassicTank;
import ru.welrirex.classictank.HeartAction;
import ru.welrirex.classictank.sound.PlaySound;
import ru.welrirex.classictank.utils.ResourceLoader;

public class Bullet extends MapElement {

	private ResourceLoader rl = ClassicTank.getResourceLoader();
	private PlaySound ps = PlaySound.getInstance();
	private Tank tank;
	private Game game;
	private boolean doShooting = false;
	private int direction;
	/**
	 * Distance added to x or y on each permitted tick.
	 */
	private int step = 11;
	private boolean execExplosion = false;
	private int expInd = 0;

	public Bullet(Game game, Tank tank, HeartAction heartAction) {
		super(heartAction);
		this.game = game;
		this.tank = tank;
		heartAction.register(this, 1);
	}
	
	public void doShoot(int dir, float x, float y) {
		// A shot already in flight cannot be redirected or repositioned.
		if (!doShooting) {
			this.direction = dir;
			this.x = x;
			this.y = y;	
			doShooting = true;
		}
	}

	public void stopShoot() {
		doShooting = false;
		execExplosion = false;
		expInd = 0;
	}

	public boolean isShooting() {
		return doShooting;
	}

	@Override
	public void draw(Canvas canvas) {
		if (doShooting) {
			if (execExplosion) {
				// Frames are centred on the impact point and advance one per permitted tick; after
				// the last frame stopShoot resets the bullet for reuse.
				Bitmap[] bulletExp = rl.getBulletExp();
				canvas.drawBitmap(bulletExp[expInd],
						x - bulletExp[expInd].getWidth() / 2,
						y - bulletExp[expInd].getHeight() / 2, null);
				if (heartAction.canDoAction(this)) {
					expInd++;
					if (expInd >= bulletExp.length) {
						stopShoot();
					}
				}
			} else {
				Bitmap bulletBitmap = rl.getBullet(direction);
				if (heartAction.canDoAction(this)) {
					int xCheck = 0, yCheck = 0;
					// Checking before and after the move catches an opposing bullet whether it
					// already shares this cell or is reached by the step.
					if (!checkBulletIntersection())
						return;
					// directions: 0 - up, 1 - right, 2 - down, 3 - left
					switch (direction) {
					case DIR_UP:
						y = y - step;
						// xCheck and yCheck set two probe points on either side of the path: 7 px
						// sideways when moving vertically, 6 px when moving horizontally. This way
						// a bullet grazing a cell edge still hits it.
						xCheck = 7;
						yCheck = 0;
						break;
					case DIR_RIGHT:
						x = x + step;
						xCheck = 0;
						yCheck = 6;
						break;
					case DIR_DOWN:
						y = y + step;
						xCheck = 7;
						yCheck = 0;
						break;
					case DIR_LEFT:
						x = x - step;
						xCheck = 0;
						yCheck = 6;
						break;
					}
					if (!checkBulletIntersection())
						return;
					float[] checkPnts;
					if (direction != DIR_LEFT &&
							direction != DIR_RIGHT) {
						// Tanks are tested at the bullet's two edges across the direction of
						// travel.
						checkPnts = new float[] { x - bulletBitmap.getWidth() 
							/ 2, y, x + bulletBitmap.getWidth() / 2, y };
					} else {
						checkPnts = new float[] { x, y + bulletBitmap.getHeight() 
								/ 2, x, y - bulletBitmap.getHeight() / 2 };
					}
					for (int i = 0; i < checkPnts.length; i+=2) {
						Tank tankEnemy = game.getTank(checkPnts[i], checkPnts[i+1]);
						// Only player–enemy pairs count, so a bullet passes through tanks on its
						// own side.
						if (tankEnemy != null && tank != null &&
								(tankEnemy.isEnemy() && tank.isPlayer() ||
										tank.isEnemy() && tankEnemy.isPlayer())) {
							tankEnemy.damage();
							// The bullet disappears with no explosion animation.
							doShooting = false;
							return;
						}
					}
					int crashedElem1 = game.getMapElemValue(x + xCheck, y + yCheck);
					int crashedElem2 = game.getMapElemValue(x - xCheck, y	- yCheck);
					// -1 ORed with anything stays -1, so a -1 from either probe just triggers the
					// explosion and skips all crash handling. For example, 0|3 is 3, which is
					// examined, but -1|3 is -1.
					int value = crashedElem1 | crashedElem2;
					boolean brickWasPlayed = false;
					boolean steelWasPlayed = false;
					boolean staffWasPlayed = false;
					if (value == -1 || value > 0) {
						if (value != -1) {
							Point cellXY;
							// Grass, water and sand do not stop the bullet.
							if (crashedElem1 > 0 && crashedElem1 != Game.GRASS
									&& crashedElem1 != Game.WATER
									&& crashedElem1 != Game.SAND) {
								execExplosion = true;
								cellXY = game.getMapElemCellXY(x + xCheck	, y +	yCheck);
								if (crashedElem1 == Game.STAFF) {
									ps.playCrashStaff();
									staffWasPlayed = true;
									game.setGameOver(true);
								} else if (crashedElem1 != Game.STEEL) {
									// Enemy bullets still crash bricks, silently; only player
									// bullets play the sound.
									if (crashedElem1 == Game.BRICK && tank.isPlayer()) {
										brickWasPlayed = true;
										ps.playCrashBrick();
									}
									game.crashedElem(cellXY.x, cellXY.y, direction);
								} else {
									// Steel is crashed only by a big player tank; for any other
									// tank the bullet just explodes, and only player bullets make
									// a sound.
									if (tank.isPlayer() && tank.getState() == Tank.STATE_PLAYER_BIG) {
										ps.playCrashSteel2();
										steelWasPlayed = true;
										game.crashedElem(cellXY.x, cellXY.y, direction);
									} else if (tank.isPlayer()) {
										ps.playCrashSteel();
										steelWasPlayed = true;
									}
								}
							}
							if (crashedElem2 > 0 && crashedElem2 != Game.GRASS
									&& crashedElem2 != Game.WATER && crashedElem2 != Game.SAND) {
								execExplosion = true;
								cellXY = game.getMapElemCellXY(x - xCheck, y - yCheck);
								if (crashedElem2 == Game.STAFF) {
									// The played flags keep the second probe from repeating a
									// sound the first probe already played.
									if (!staffWasPlayed) 
										ps.playCrashStaff();
									game.setGameOver(true);
								} else if (crashedElem2 != Game.STEEL) {
									if (crashedElem2 == Game.BRICK && tank.isPlayer() && !brickWasPlayed) 
										ps.playCrashBrick();
									game.crashedElem(cellXY.x, cellXY.y, direction);
								} else {
									if (tank.isPlayer() && tank.getState() == Tank.STATE_PLAYER_BIG) {
										if (!steelWasPlayed) 
											ps.playCrashSteel2();
										game.crashedElem(cellXY.x, cellXY.y, direction);
									} else if (tank.isPlayer()) {
										if (!steelWasPlayed) 
											ps.playCrashSteel();
									}
								}
							}
						} else {
							execExplosion = true;
						}
						// When an explosion starts, the coordinate along the travel axis is
						// aligned with toCellXAlign or toCellYAlign, passing whether the bullet
						// moves left or up.
						if (execExplosion)
							if (direction == DIR_LEFT ||
									direction == DIR_RIGHT) {
								x = game.toCellXAlign(x, direction == DIR_LEFT);
							} else if (direction == DIR_UP ||
									direction == DIR_DOWN) {
								y = game.toCellYAlign(y, direction == DIR_UP);
							}	
					}
				}
				// A bullet that began exploding on this tick is not painted; its first explosion
				// frame appears on the next draw.
				if (!execExplosion) {
					bulletBitmap = rl.getBullet(direction);
					canvas.drawBitmap(bulletBitmap,
							x - bulletBitmap.getWidth() / 2, y
									- bulletBitmap.getHeight() / 2, null);
				}
			}
		}
	}
	
	/**
	 * Only player bullets run this test, against the flying bullets of every other tank. A shared
	 * map cell stops both bullets without an explosion and returns false, so draw returns before
	 * painting. A null cell for either bullet skips the comparison.
	 */
	private boolean checkBulletIntersection() {
		if (tank.isPlayer()) {
			Point currCellXY = game.getMapElemCellXY(x, y);
			Tank tanks[] = game.getTanks();
			if (currCellXY != null) {
				for (Tank tank : tanks) {
					if (tank != this.tank) {
						Bullet bullets[] = tank.getBullets();
						for (Bullet bullet: bullets) {
							if (bullet.isShooting() && bullet != this) {
								Point bulletCellXY = game.getMapElemCellXY(bullet.getX(), bullet.getY());
								if (bulletCellXY != null && currCellXY.x == bulletCellXY.x &&
										currCellXY.y == bulletCellXY.y) {
									doShooting = false;
									bullet.stopShoot();
									return false;
								}
							}
						}
					}
				}
			}
		}
		return true;
	}

}
