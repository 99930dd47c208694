/*
 * Runs one Battle City style match on a grid map, drawn each frame by draw(), which handles the
 * stage title card, player fire, enemy spawning, map repaint, panels, bonus pickup and end-of-game
 * screens in that order. The map lives in the map and mapState arrays; tanks and bullets change
 * cells through crashedElem and setMapValue, which queue the cell in blocks so the next draw
 * repaints it into the off-screen buffer. notifyTankKill and setGameOver set the end flags and
 * finalTime, and draw reads them to time the transitions. init() must run before the first frame,
 * since it sets the level, the timers and the player's position.
 */
package ru.welrirex.classictank.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import ru.welrirex.classictank.ClassicTank;
import ru.welrirex.classictank.HeartAction;
import ru.welrirex.classictank.sound.PlaySound;
import ru.welrirex.classictank.utils.Const;
import ru.welrirex.classictank.utils.ResourceLoader;

public class Game implements Const {
	private Context context; 

	/**
	 * Set when a level is cleared, the game is lost or the last level is won; draw compares the
	 * elapsed time with 3000, 3300 and 6000 ms to time the following screens.
	 */
	private long finalTime;
	
	// состояния для разрушаемаемых блоков карты
	public final static int DEFAULT_STATE = 0;
	// направление взрыва разрушаемых блоков слева 
	public final static int BRICK_LEFT_CRASHED = 1;
	// направление взрыва разрушаемых блоков справа
	public final static int BRICK_RIGHT_CRASHED = 2;
	// направление взрыва разрушаемых блоков вверху
	public final static int BRICK_UP_CRASHED = 3;
	// направление взрыва разрушаемых блоков снизу
	public final static int BRICK_DOWN_CRASHED = 4;
	
	// пустой блок
	public final static int EMPTY = 0;
	// стандартный разрушаемый блок
	public final static int BRICK = 1;
	// блок травы
	public final static int GRASS = 2;
	// блок воды
	public final static int WATER = 3;
	// блок песка
	public final static int SAND = 4;
	// блок "железных" неразрушаемых стен
	public final static int STEEL = 5;
	// блок базы
	public final static int STAFF = 9;
	
	// первое состояние воды
	public final static int WATER_STATE_1 = 0;
	// второе состояние воды
	public final static int WATER_STATE_2 = 1;

	/**
	 * Supplies the key state, and through canDoAction(this) it decides on which frames an enemy
	 * may be spawned; the constructor registers this object with it, passing 500.
	 */
	private HeartAction heartAction;
	
	private ResourceLoader rl;
	private Paint paint;
	
	/**
	 * Holds the static map, frame and right panel so that they are not redrawn each frame; it is
	 * rebuilt when redrawFull is set and patched cell by cell from blocks otherwise.
	 */
	private Bitmap buffer;
	private Canvas bufferCanvas;
	/**
	 * The player fires again only once this bullet has stopped, so each press yields at most one
	 * main bullet in flight.
	 */
	private Bullet currentPlayerBullet;
	
	// отступ карты от верхней и левой стенок игрового окна
	private float leftMap,topMap;
		
	// все файлы-карты загружются в массив map как описание игровой карты
	// mapState - определяет дополнительное состояние блоков 
	private int [][]map,mapState;
	/**
	 * When true, the next draw builds a new buffer sized to the canvas and paints the whole map
	 * and panel into it.
	 */
	private boolean redrawFull;
	
	private Tank player;
	private Tank tanks[];
	
	// сколько танков противника уже появилось на карте
	private int wasBorn = 0;
	private final static int ENEMY_NEED_KILLED = 21;
	private final static int MAX_LEVEL = 1;
	
	// пары координат (cellX, cellY) элементов карты, которые нужно перерисовать
	private SparseIntArray blocks;
	/**
	 * Counts enemy deaths; the level ends when it reaches ENEMY_NEED_KILLED, whereas wasBorn
	 * counts spawns and drives the reserve icons.
	 */
	private int wasKilledEnemy;
	private boolean redrawKilledEnemies = true;
	private boolean redrawLife = true;
	private boolean redrawScore = true;
	
	
	private Bonus bonus;
	
	// счетчик созданных танков противника, определяет точку их появления
	private int countCreate = 0;
	private boolean gameOver = false;
	private boolean nextLevel = false;
	
	// если true, то все уровни пройдены
	private boolean gameFinished;
	 // если true, то можно ставить игру на паузу
	private boolean isAllowPause = false;
	
	private PlaySound ps;
	private Paint blackPaint,rightPanelPaint,lifePaint;
	private Paint killedEnemiesPaint;
	
	// очки за текущий уровень и за пройденные уровни
	private int levelScore = 0, score;
	// опорные координаты вывода GAME OVER на экран
	private float goX,goY;
	
	/**
	 * Together with newHiScore and hiScoreColor, this makes the high-score line on the game-over
	 * screen switch between red and white every 800 ms.
	 */
	private long timeUpdateHiScore;
	private boolean newHiScore;
	// цвет надписи хайскора в конце игры
	private int hiScoreColor = Color.WHITE; 
	
	// штаб
	private Staff staff;
	private boolean redrawStaff = true;
	
	// вкл./выкл. плиток, защищающих штаб
	private ArmorStaff armorStaff;
	
	/**
	 * False while the "STAGE" card is shown; draw loads the map and sets it to true once the card
	 * has been up for 2100 ms.
	 */
	private boolean wasLoadLevel;
	// в какой момент времени показывается табло "STAGE X" при начале уровня
	private long timeShowLevelScreen;
	// разрешено ли показывать меню
	private boolean allowMenu = true;
	
	private int level;
	
	/**
	 * Builds the fixed tank pool and the helper objects once; the actual level state is set later
	 * by init().
	 */
	public Game(Context ctx,HeartAction hAction) {
		context = ctx;
		ps = PlaySound.getInstance();	
		heartAction = hAction;
		rl = ClassicTank.getResourceLoader();
		
		blocks = new SparseIntArray();
		paint = new Paint();
		leftMap = 20;
		topMap = 4;
		
		redrawFull = true;
		// Slot 0 is the player and slots 1 to 5 hold reusable enemy tanks, which are revived
		// rather than allocated.
		tanks = new Tank[6]; 
		
		// массив map/mapState - описание игровой карты
		map = new int[MAP_SIZE_X][MAP_SIZE_Y];
		mapState = new int[MAP_SIZE_X][MAP_SIZE_Y];
			
		for (int i = 0; i < MAP_SIZE_X; i++) {
			for (int j = 0; j < MAP_SIZE_Y; j++) {
				mapState[i][j] = DEFAULT_STATE;
			}
		}
		
		player = new Tank(Tank.PLAYER1,this,heartAction); 
		// Cell (8,24) is the player's start cell; bornPlayer uses the same cell.
		PointF pnt = getMapElemPosition(8,24);
		player.setX(pnt.x);
		player.setY(pnt.y);
		tanks[0] = player;
		
		for (int i = 1; i < tanks.length; i++) {
			tanks[i] = new Tank(Tank.ENEMY1,this,heartAction);
		}
		
		bonus = new Bonus(this,heartAction);
		staff = new Staff(this,heartAction);
		armorStaff = new ArmorStaff(this,heartAction);
		wasLoadLevel = false;
		timeShowLevelScreen = System.currentTimeMillis();
		
		blackPaint = new Paint();
		killedEnemiesPaint = new Paint();
				
		lifePaint = new Paint();
		lifePaint.setAntiAlias(true);
		lifePaint.setStrokeWidth(1f);
		lifePaint.setTextSize(14f);
		blackPaint.setColor(Color.BLACK);
		
		rightPanelPaint = new Paint();
		rightPanelPaint.setAntiAlias(true);
		rightPanelPaint.setTextSize(14f);
		rightPanelPaint.setColor(Color.WHITE);
		
		resetScore();
		
		// регистрируем этот объект в менеджере
		heartAction.register(this,500);
	}
	
	private void resetScore() {
		score = 0;
	}
	
	/**
	 * The Context passed to the constructor must be a ClassicTank, or this cast throws.
	 */
	private int getLastHiScore() {
		return ((ClassicTank) context).getHiScore();
	}
	
	/**
	 * Replaces the map array with the loaded one and clears every crash state, so no half-broken
	 * bricks carry over.
	 */
	public void loadLevelMap(int level) {
		map = rl.loadLevel(level);
		for (int i = 0; i < MAP_SIZE_X; i++) {
			for (int j = 0; j < MAP_SIZE_Y; j++) {
				mapState[i][j] = DEFAULT_STATE;
			}
		}
	}
	
	public Bonus getBonus() {
		return bonus;
	}
	
	/**
	 * Returns true only once the game-over screen has been shown for 6000 ms; every other path
	 * returns false.
	 */
	public boolean draw(Canvas canvas) {
		// After the last level is won, the closing screen replaces the game 3000 ms after
		// finalTime.
		if (gameFinished && System.currentTimeMillis() - finalTime >= 3000) {
			ps.stopLoopSounds();
			Paint p = new Paint();
			p.setTextAlign(Paint.Align.CENTER);
			p.setTextSize(30);
			p.setColor(Color.WHITE);
			p.setFakeBoldText(true);
			p.setAntiAlias(true);
			canvas.drawText("DOWNLOAD FULL VERSION",canvas.getWidth()/2, canvas.getHeight()/2,p);
			canvas.drawBitmap(rl.getAd(),(canvas.getWidth()-rl.getAd().getWidth())/2,(canvas.getHeight()-24)/2 + 40,p);
			return false;
		}
		
		// init() sets the timer to -1, so the first frame after it restarts the title-card clock
		// and plays the entry sound once.
		if (timeShowLevelScreen <= 0) {
			timeShowLevelScreen = System.currentTimeMillis();
			ps.playEnterGame();
		}
		if (!wasLoadLevel) {
			Paint p = new Paint();
			p.setColor(0xff888888);
			canvas.drawRect(0,0,canvas.getWidth(),canvas.getHeight(), p);	
			p.setColor(0xff000000);
			p.setTextSize(20);
			p.setStrokeWidth(3);
			p.setTextAlign(Paint.Align.CENTER);
			p.setAntiAlias(true);
			canvas.drawText("STAGE "+level+" DEMO",canvas.getWidth()/2, canvas.getHeight()/2,p);
			canvas.drawBitmap(rl.getAd(),(canvas.getWidth()-rl.getAd().getWidth())/2,(canvas.getHeight()-24)/2 + 40,null);
		
			// The map is loaded only after 2100 ms; every redraw flag is raised because the buffer
			// still holds the previous level.
			if (System.currentTimeMillis() - timeShowLevelScreen >= 2100) {
				isAllowPause = true;
				loadLevelMap(level);
				redrawKilledEnemies = true;
				redrawFull = true;
				redrawLife = true;
				redrawStaff = true;
				redrawScore = true;
				wasLoadLevel = true;
				allowMenu = true;
			}
			return false;
		}
		
		// Fire is read only while playing with a live player who has lives left.
		if (!gameOver && wasLoadLevel && player.isLive() && player.getLife() > 0) {
			if (heartAction.isKeyDown(KeyEvent.KEYCODE_DPAD_CENTER)) {
				if (currentPlayerBullet == null || !currentPlayerBullet.isShooting()) {
					ps.playShoot();
					// In the middle and big states an extra bullet starts 4 px further ahead than
					// the main one (offset 3 against -1), which gives a double shot.
					if (player.getState() == Tank.STATE_PLAYER_MIDDLE || player.getState() == Tank.STATE_PLAYER_BIG) {
						doShoot(player, 3);
					}
					currentPlayerBullet = doShoot(player,-1);
				}
			}
		} 
		
		// Spawning happens only on frames that heartAction allows for this object.
		if (heartAction.canDoAction(this)) {
			Tank freeTank = null;
			boolean foundSlot = true;
			
			// busySlots counts every slot that is alive or being born, the player included. At level
			// 1 the cap is 1/10 + 5 = 5, so with the player alive at most 4 enemies are on the field
			// out of the 5 enemy slots.
			int busySlots = 0;
			for (Tank tank: tanks) {
				if (tank.isLive() || tank.isBirth()) {
					busySlots++;
				} else {
					if (freeTank == null && tank.isFree()) {
						freeTank = tank;
					}
				}
			}
			
			// чтобы на карте одновременно было не более level/10 + 5 танков
			if (busySlots >= level/10 + 5) {
				foundSlot = false;
			}
			
			// подсчитываем, сколько было создано танков
			if (foundSlot && freeTank != null && wasBorn < ENEMY_NEED_KILLED) {
				wasBorn++;
				redrawKilledEnemies = true;
				// Gives a state from 0 to 3, since random*3.9 is below 3.9.
				freeTank.setState((int) (Math.random() * 3.9));
				
				// The value lies in [1.9999, 3.9999), so the cast gives 2 or 3, and 1 only when
				// random is below 0.00005.
				freeTank.setType((int) (Math.random() * 2.0 + 1.9999));
				int cellX = 0;
				// Spawn columns rotate 0, 12, 24, 0, ... across the top row, by the count of
				// enemies created so far.
				switch (countCreate % 3) {
					case 0:
						cellX = 0;
						break;
					case 1:
						cellX = 12;
						break;
					case 2:
						cellX = 24;
						break;
				}
				PointF pnt = getMapElemPosition(cellX,0);
				freeTank.setX(pnt.x);
				freeTank.setY(pnt.y);
				freeTank.setDirection(Tank.DIR_DOWN);
				freeTank.setLive();
				countCreate++;
			}
		}
		
		// перерисовываем изменившиеся блоки карты
		int i;
		// blocks is read as a queue of (cellX, cellY) pairs: the first two values are one cell, so
		// both are removed at index 0. Each cell is blacked out first, because a crashed or empty
		// tile would otherwise leave the old pixels showing.
		while (blocks.size() > 0) {
			i = blocks.valueAt(0);
			int j = blocks.valueAt(1);
			blocks.removeAt(0);
			blocks.removeAt(0);
			Bitmap bitmap = rl.getMapElem(map[i][j],mapState[i][j]);
			bufferCanvas.drawRect(leftMap+i*ELEM_WIDTH,topMap+j*ELEM_HEIGHT,leftMap+(i+1)*ELEM_WIDTH,topMap+(j+1)*ELEM_HEIGHT, blackPaint);
			bufferCanvas.drawBitmap(bitmap,leftMap+i*ELEM_WIDTH,topMap+j*ELEM_HEIGHT, null);
		}
		
		// The buffer is cleared to transparent, so the parts of the screen it does not paint show
		// whatever the canvas already holds.
		if (redrawFull) {
			// обновляем всю карту целиком
			buffer = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
			bufferCanvas = new Canvas(buffer);
			Paint p = new Paint();
			bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			
			for (i = 0; i < MAP_SIZE_X; i++) {
				for (int j = 0; j < MAP_SIZE_Y; j++) {
					// Grass cells are left out of this pass and painted in the second pass below,
					// after the frame and panel text.
					if (map[i][j] != GRASS) {
						bufferCanvas.drawBitmap(rl.getMapElem(map[i][j],mapState[i][j]), leftMap+i*ELEM_WIDTH, topMap + j*ELEM_HEIGHT, paint);
					}
				}
			}
			
			// рамка
			p.setColor(Color.rgb(0x66,0x66,0x66));
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(3);
			bufferCanvas.drawRoundRect(new RectF(leftMap-2,topMap-2,leftMap + MAP_SIZE_X * ELEM_WIDTH + 2, topMap + MAP_SIZE_Y * ELEM_HEIGHT + 2),0,0, p);
			
			bufferCanvas.drawText("PLAYER",405,160,rightPanelPaint);
			bufferCanvas.drawBitmap(rl.getPanel()[0],409,170,null);
			
			bufferCanvas.drawBitmap(rl.getPanel()[2],415,260,null);
			bufferCanvas.drawText(""+level,440,295,rightPanelPaint);
			
			bufferCanvas.drawText("SCORE",410,215,rightPanelPaint);
						
			for (i = 0; i < MAP_SIZE_X; i++) {
				for (int j = 0; j < MAP_SIZE_Y; j++) {
					if (map[i][j] == GRASS) {
						bufferCanvas.drawBitmap(rl.getMapElem(map[i][j]), leftMap+i*ELEM_WIDTH, topMap + j*ELEM_HEIGHT, paint);
					}
				}
			}
			redrawFull = false;
		}
		
		// The old number is covered with a black box first, because text drawn on text would pile
		// up.
		if (redrawScore) {
			killedEnemiesPaint.setColor(Color.BLACK);		
			bufferCanvas.drawRect(410,220,480,240, killedEnemiesPaint);
			bufferCanvas.drawText(String.valueOf(score + levelScore),410,235,rightPanelPaint);
			redrawScore = false;
		}
		
		// Shows the enemies not yet spawned, so it is refreshed whenever wasBorn changes.
		if (redrawKilledEnemies) {
			killedEnemiesPaint.setColor(Color.BLACK);		
			bufferCanvas.drawRect(404,8,480,145, killedEnemiesPaint);
			// The icons sit in three columns of 20 px and rows of 19 px; icon 4 lands at (424,
			// 27).
			for (i = 0; i < (ENEMY_NEED_KILLED - wasBorn); i++) {
				bufferCanvas.drawBitmap(rl.getPanel()[1],404+i%3*20,8+i/3*19,null);
			}
			redrawKilledEnemies = false;
		}
		
		if (redrawLife) {
			lifePaint.setColor(Color.rgb(0x00,0x00,0x00));
			bufferCanvas.drawRect(440,160,480,190, lifePaint);
			lifePaint.setColor(Color.rgb(0xff,0xff,0xff));
			bufferCanvas.drawText("" + player.getLife(),440,183, lifePaint);
			redrawLife = false;
		}
		
		// The 28x24 staff area is blacked out before drawing, so a crashed staff replaces the
		// intact image.
		if (redrawStaff) {
			bufferCanvas.drawRect(staff.getX(),staff.getY(),staff.getX()+28, staff.getY()+24,blackPaint);
			staff.draw(bufferCanvas);
			redrawStaff = false;
		}
		// redrawFull is false here unless the map was never loaded, so the buffer normally exists
		// before it is drawn.
		if (!redrawFull) {
			canvas.drawBitmap(buffer,0,0, null);
		}
		armorStaff.draw(canvas);
				
		// отрисовка танков и снарядов
		for (Tank tank: tanks) {
			tank.draw(canvas);
			for (Bullet bullet: tank.getBullets()) {
				if (bullet.isShooting()) {
					bullet.draw(canvas);
				}
			}
		}
		
		// обрабатываем бонус, если это нужно
		if (bonus.isActive()) {
			bonus.draw(canvas);
			RectF bonusBounds = bonus.getBounds();
			PointF []pnts =  player.getBoundPoints(2);
			for (PointF pnt: pnts) {
				if (bonusBounds.left <= pnt.x && pnt.x <= bonusBounds.right && bonusBounds.top <= pnt.y && pnt.y <= bonusBounds.bottom) {
					bonus.deactivate();
					ps.playCatchBonus();
					switch (bonus.getType()) {
						// добавляет жизнь
						case Bonus.TANK: 
							player.addLife(1);
							redrawLife = true;
							break;
						// защищает от пуль
						case Bonus.HELMET:
							player.setSafely();
							break;
						// делает игрока корабликом
						case Bonus.SHIP:
							player.setShip(true);
							break;
						// укрепляет стены вокруг штаба
						case Bonus.SPADE:
							armorStaff.activate();
							break;
						// убивает всех живых врагов
						case Bonus.BOMB:
							for (Tank tank: tanks) {
								if (tank != player && tank.isLive()) {
									// Passing true marks a bomb kill, so notifyTankKill counts the
									// death but adds no points.
									tank.doKill(true);
								}
							}
							break;
						// повышает уровень танка на один
						case Bonus.STAR:
							player.stateUp();
							break;
						// повышает уровень танка на два
						case Bonus.PISTOL:
							player.stateUp();
							player.stateUp();
							break;
						// An unknown type earns nothing: this -50 cancels the +50 added after the
						// switch.
						default:
							levelScore-=50;
						break;
					}
					levelScore+=50;
					redrawScore = true;
					break;
				}
			}
		 }
		
		// The text starts at goY (row 24) and moves up 5 px per frame until it reaches half the
		// canvas height.
		if (gameOver) {
			ps.stopLoopSounds();
			Paint p = new Paint();
			p.setTextAlign(Paint.Align.CENTER);
			p.setTextSize(22);
			p.setColor(Color.rgb(181,49,32));
			p.setFakeBoldText(true);
			p.setAntiAlias(true);
			canvas.drawText("GAME",goX,goY,p);
			canvas.drawText("OVER",goX,goY+20,p);
			if (newHiScore) {
				if (System.currentTimeMillis() - timeUpdateHiScore >= 800) {
					hiScoreColor = (hiScoreColor == Color.RED) ? Color.WHITE : Color.RED;
					timeUpdateHiScore = System.currentTimeMillis();
				}
				p.setColor(hiScoreColor); 
				canvas.drawText("HiScore: " + (score + levelScore),goX,goY+40,p);
			}
			if (goY > canvas.getHeight()/2) {
				goY-=5;
			}
			if (System.currentTimeMillis()- finalTime >= 6000) {
				return true;
			}
		}
		// A cleared level switches to the next one 3300 ms after the last kill, carrying the score
		// over.
		if (!gameOver && nextLevel) {
			if (System.currentTimeMillis() - finalTime >= 3300) {
				init(level + 1,true);
				return false;
			}
		}
		return false; 
	}

	/**
	 * Returns null outside the grid; for cell (2,3) the result is (20 + 2*ELEM_WIDTH, 4 +
	 * 3*ELEM_HEIGHT).
	 */
	public PointF getMapElemPosition(int cellX,int cellY) {
		if (cellX < 0 || cellX >= MAP_SIZE_X || cellY < 0 || cellY >= MAP_SIZE_Y) return null;
		return new PointF(leftMap+cellX*ELEM_WIDTH,topMap+cellY*ELEM_HEIGHT);
	}
		
	public Tank[] getTanks() {
		return tanks;
	}
	
	/**
	 * Returns -1 for points left of or above the map or past its far edge, and the crash state of
	 * the cell otherwise.
	 */
	public int getMapElemState(float x,float y) {
		x-= leftMap ;
		y-= topMap;
		if (x < 0 || y < 0) return -1;
		
		int cellX = (int)x/ELEM_WIDTH;
		int cellY = (int)y/ELEM_HEIGHT;
		
		if (cellX < MAP_SIZE_X && cellY < MAP_SIZE_Y) {
			return mapState[cellX][cellY];
		}
		return -1;
	}
	/**
	 * Hit test against a 28x24 box at each live tank's corner, with strict bounds, so a point on
	 * the edge misses; the lowest slot wins.
	 */
	public Tank getTank(float x,float y) {
		for (Tank tank: tanks) {
			if (tank.isLive()) {
				float tX = tank.getX();
				float tY = tank.getY();
				if (x < tX + 28 && x > tX && y < tY+24 && y > tY) {
					return tank;	
				}
			}
		}
		return null;
	}
	
	// выравнивание по сетке игрового поля по оси X
	public float toCellXAlign(float x,boolean right) {
		// With leftMap 20 and x = 20 + 2.5*ELEM_WIDTH the result is 20 + 2*ELEM_WIDTH, or 20 +
		// 3*ELEM_WIDTH when right is true; points left of the map snap to leftMap.
		if (x-leftMap < 0) return leftMap;
		return (int)((x-leftMap)/ELEM_WIDTH)*ELEM_WIDTH +  (right ? ELEM_WIDTH:0) + leftMap;
	}
	
	// выравнивание по сетке игрового поля по оси Y
	public float toCellYAlign(float y,boolean bottom) {
		// Like toCellXAlign, except that the cast applies before the division.
		if (y-topMap < 0) return topMap;
		return (int)(y-topMap)/ELEM_HEIGHT*ELEM_HEIGHT + (bottom ? ELEM_HEIGHT:0) + topMap;
	}
	
	// получение значения объекта поля игрового поля по его координатам
	public int getMapElemValue(float x,float y) {
		// Returns -1 when the point lies outside the grid.
		Point point = getMapElemCellXY(x,y);
		return (point != null) ? map[point.x][point.y] : -1;
	}
	
	// узнаём, какое значение хранится в элементе карты
	public int getMapElemValueByCellXY(int sx,int sy) {
		return (sx < 0 || sy < 0 || sx >= MAP_SIZE_X || sy >= MAP_SIZE_Y) ? -1: map[sx][sy];
	}
	
	// находим клетку карты по координатам точки
	public Point getMapElemCellXY(float x,float y) {
		if (x < 0 || y < 0) {
			return null;
		}
		
		// Points between 0 and the map offset give negative tX or tY and are rejected by the check
		// below.
		float tX = (x-leftMap)/ELEM_WIDTH;
		float tY = (y-topMap)/ELEM_HEIGHT;
		
		if (tX < 0 || tY < 0 || tX >= MAP_SIZE_X || tY >= MAP_SIZE_Y) {
			return null;
		}
		
		return new Point((int)tX,(int)tY);
	}
	
	// установить занчение для элемента карты, а так же добавить его в очередь для перерисовки
	public void setMapValue(int cellX, int cellY, int value) {
		// Any crash state is reset with the new value, and the cell is queued for repaint on the
		// next draw.
		map[cellX][cellY] = value;
		mapState[cellX][cellY] = DEFAULT_STATE;	
		blocks.put(blocks.size(),cellX);
		blocks.put(blocks.size(),cellY);
	}
	
	// установить состояние для элемента карты
	public void setMapState(int cellX, int cellY, int state) {
		// Nothing is queued for repaint here; the change shows only when the cell is next
		// repainted.
		mapState[cellX][cellY] = state;
	}
	
	public float getLeftMap() {
		return leftMap;
	}
	public float getTopMap() {
		return topMap;
	}
	
	public boolean isGameOver() {
		return gameOver;
	}
	
	public boolean isGameFinished() {
		return gameFinished;
	}

	/**
	 * Uses the tank's first bullet that is not in flight and returns null if all are busy. Facing
	 * up with offset -1, the bullet starts at (x+14, y+4); with offset 3 it starts at (x+14, y+0).
	 */
	public Bullet doShoot(Tank tank,int offset) {
		Bullet bullet = null;
		for (Bullet b: tank.getBullets()) {
			if (!b.isShooting()) {
				bullet = b;
				break;
			}
		}
		if (bullet != null) {
			float x = tank.getX();
			float y = tank.getY();
			
			// смещение точки вылета снаряда относительно танка: 0 - вверх, 1 - вправо, 2 - вниз, 3 - влево
			int aX = 0,aY = 0;
			switch (tank.getDirection()) {
				case Tank.DIR_UP:
					aX = 14;
					aY = 3 - offset;
					break; 
				case Tank.DIR_RIGHT:
					aX = 25 + offset;
					aY = 12;
					break;
				case Tank.DIR_DOWN:
					aX = 14;
					aY = 21 + offset;
					break;
				case Tank.DIR_LEFT:
					aX = 3 - offset;
					aY = 12;
					break;
			}
			bullet.doShoot(tank.getDirection(), x + aX, y + aY);
		}
		return bullet;
	}

	/**
	 * The first hit on an intact brick records which side was knocked away, and a second hit
	 * clears it. Any other value, steel included, is set to EMPTY at once. The cell is then queued
	 * for repaint. A hit travelling up, for example, gives BRICK_DOWN_CRASHED.
	 */
	public void crashedElem(int cx, int cy, int dirCrash) {
		if (map[cx][cy] == BRICK) {
			if (mapState[cx][cy] == DEFAULT_STATE) {
				int state = DEFAULT_STATE;
				switch (dirCrash) {
					case Tank.DIR_UP: 
						state = BRICK_DOWN_CRASHED; 
						break;
					case Tank.DIR_RIGHT: 
						state = BRICK_LEFT_CRASHED; 
						break;
					case Tank.DIR_DOWN: 
						state = BRICK_UP_CRASHED; 
						break;
					case Tank.DIR_LEFT: 
						state = BRICK_RIGHT_CRASHED; 
						break;
				}
				mapState[cx][cy] = state; 
			} else {
				map[cx][cy] = EMPTY;
				mapState[cx][cy] = DEFAULT_STATE; 
			}
		} else {
			map[cx][cy] = EMPTY;
		}	
		int size = blocks.size();
		blocks.put(size, cx);
		blocks.put(size + 1, cy);
	}

	/**
	 * Puts the tank at cell (8,24) facing up and makes it live; its state is reset only when
	 * initialBorn is true.
	 */
	public void bornPlayer(Tank p,boolean initialBorn) {
		PointF pnt = getMapElemPosition(8,24);
		p.setX(pnt.x);
		p.setY(pnt.y);
		if (initialBorn) {
			p.setState(Tank.STATE_PLAYER_DEFAULT);
		}
		p.setDirection(Tank.DIR_UP);
		p.setLive();
	}
	
	// обработка уничтожения танка: начисление очков, возрождение игрока или конец игры
	public void notifyTankKill(Tank tank,boolean bomb) {
		// Held keys are cleared so that a respawned player does not keep moving or firing.
		if (tank.isPlayer()) {
			redrawLife = true;
			heartAction.clearAllKeys();
			if (tank.getLife() > 0) {
				// A respawn always passes true, so the player loses any upgrades.
				bornPlayer(tank,true);
			} else {
				setGameOver(false);
			}
		} else {
			if (!bomb) {
				switch (tank.getType()) {
					case Tank.ENEMY1: levelScore+=100; break;
					case Tank.ENEMY2: levelScore+=200; break;
					case Tank.ENEMY3: levelScore+=300; break;
				} 
			}
			redrawScore = true;
			// When the last enemy is killed on the last level the game is finished; on any earlier
			// level, nextLevel starts the 3300 ms delay in draw.
			if (++wasKilledEnemy >= ENEMY_NEED_KILLED) {
				finalTime = System.currentTimeMillis();
				if (level >= MAX_LEVEL) {	
					checkHiScore();
					gameFinished = true;
					finalTime = System.currentTimeMillis();	
				} else {
					allowMenu = false;
					nextLevel = true;
				}
			}
		}
	}
	
	/**
	 * crashedStaff true also shows the staff as destroyed; the final score is checked before any
	 * flags change.
	 */
	public void setGameOver(boolean crashedStaff) {
		checkHiScore();
		if (crashedStaff) {
			staff.crash();
		}
		redrawStaff = true;
		gameOver = true;
		allowMenu = false;
		finalTime = System.currentTimeMillis();
	}
	
	private void checkHiScore() {
		// newHiScore latches, so the score is saved at most once per game until init clears it.
		if (!newHiScore) {
			newHiScore = (score + levelScore > getLastHiScore());
			if (newHiScore) {
				timeUpdateHiScore =System.currentTimeMillis();
				((ClassicTank) context).saveHiScore(score+levelScore);
			}
		}
	}

	// старт игры с первого уровня
	public void init() {
		score = 0;
		levelScore = 0;
		init(1,false);
	}
	
	/**
	 * loadMap true means advancing a level: the level score is folded into score. false resets
	 * both and also resets the player's state.
	 */
	private void init(int level,boolean loadMap) {
		ps.stopLoopSounds();
		if (!loadMap) {
			score = 0;
			levelScore = 0;
		} else {
			score+=levelScore;
			levelScore = 0;
		}
		// -1 makes the next draw restart the title-card clock.
		timeShowLevelScreen = -1;
		wasLoadLevel = false;
		allowMenu = false;
		this.level = level;
		wasKilledEnemy = 0;
		wasBorn = 0;
		gameOver = false;
		newHiScore = false;
		nextLevel = false;
		gameFinished = false;
		isAllowPause = false;
		// The game-over text is centered at column 13 and starts from the bottom row, 24.
		goX = getMapElemPosition(13,0).x;
		goY = getMapElemPosition(0,24).y;
		// A new game resets the player's state; moving to the next level keeps the upgrades.
		bornPlayer(player,!loadMap);
		bonus.deactivate();
						
		// Enemies are removed and every bullet, the player's included, is stopped so nothing from
		// the last level is left in flight.
		for (Tank tank: tanks) {
			if (tank != player) {
				tank.kill();
			}
			for (Bullet b: tank.getBullets()) {
				b.stopShoot();
			}
		}
	}
	
	public boolean isAllowPause() {
		return isAllowPause;
	}
	
	public Context getContext() {
		return context;
	}

	/**
	 * Restarts the current level with the scores reset, and only if the player has lives left.
	 */
	public void restartLevel() {
		if (player.getLife() > 0) {
			levelScore = 0;
			init(level, false);
		}
	}

	public boolean isAllowMenu() {
		return allowMenu;
	}
}
