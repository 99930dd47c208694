/*
 * Player and enemy tanks, with movement checked against other tanks and the terrain, armor levels,
 * a spawn animation, an explosion and a timed shield. draw() both updates and renders: when
 * heartAction.canDoAction allows a tick, it advances the counters and moves the tank, from the
 * last cursor key for players or from timed random choices for enemies, then paints. The flags
 * live, birth and doKill form the life cycle: setLive starts a spawn (enemy) or a shielded life
 * (player), damage lowers unDamage until doKill starts the explosion, and the last explosion frame
 * notifies the game. The tick interval registered with heartAction changes with the phase: 50 ms
 * while exploding, 200 ms while spawning, otherwise wakeUpMillis.
 */
package ru.welrirex.classictank.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.KeyEvent;

import ru.welrirex.classictank.ClassicTank;
import ru.welrirex.classictank.HeartAction;
import ru.welrirex.classictank.sound.PlaySound;
import ru.welrirex.classictank.utils.Const;
import ru.welrirex.classictank.utils.ResourceLoader;

/**
 * Танки
 */
public class Tank extends MapElement{
	
	/** Состояние обычное */
	public static final int STATE_PLAYER_DEFAULT = 0;
	/** Состояние с пушкой */
	public static final int STATE_PLAYER_MIDDLE = 1;
	/** Состояние с большой пушкой */
	public static final int STATE_PLAYER_BIG = 2;
	
	/**
	 * PLAYER1/PLAYER2 make isPlayer true and ENEMY1..ENEMY4 make isEnemy true; enemy and player
	 * state codes reuse the values 0..3, so the meaning of state depends on type.
	 */
	public static final int PLAYER1 = 0;
	public static final int PLAYER2 = 1;
	public static final int ENEMY1 = 2;
	public static final int ENEMY2 = 3;
	public static final int ENEMY3 = 4;
	public static final int ENEMY4 = 5;
	public static final int STATE_ENEMY_GRAY = 0;
	public static final int STATE_ENEMY_RED = 1;
	public static final int STATE_ENEMY_GREEN = 2;
	public static final int STATE_ENEMY_GOLD = 3;
	
	/** Шаг */
	private float step = 3;
	/** Направление */
	private int direction = 0;
	/** Состояние */
	private int state = 0;
	/** Были шаг или нет */
	private boolean wasStep = false;
	/** Жив или нет (движется или нет) */	
	private boolean live = false;
	/** Пули */
	private Bullet [] bullets = new Bullet[5];
	/** Убить */
	private boolean doKill = false;
	/** Корабль */
	private boolean ship = false;
	/** Возрождение */
	private boolean birth = false;
	/** Значение повреждений перед уничтожением */
	private int unDamage;	
	/** Время анимации */
	private int wakeUpMillis;
	private int type;
	/**
	 * Separate from the inherited rl, but filled from the same ClassicTank.getResourceLoader()
	 * call.
	 */
	private ResourceLoader rl;
	private PlaySound ps = PlaySound.getInstance();
	/**
	 * Absolute time in ms, compared against System.currentTimeMillis() in draw.
	 */
	private long nextChangeDirection;//время до смены направлении	
	private long nextShoot; //время следующего выстрела
	private Game game; // игра
	//----- Long step -----
	/** Длинный шаг. Свойственно для игрока   */
	private boolean longStep = false;
	/**
	 * Counts the extra steps taken after driving onto sand; it is reset only when a new long step
	 * starts in allowStep.
	 */
	private int longStepCount = 0;
	/** Направление длинного шага*/
	private int longStepDir = 0;
	//---------
	//----- Бомба
	private boolean useBomb = false;
	//-----
	/** Количество жизней */
	private int life;	
	//------ Появление -----
	int birthCount =0;
	/**
	 * Time setLive started a spawn; the spawn ends 1500 ms later.
	 */
	long birthTime = 0;
	// Индекс для взрыва
	int expInd = 0;	
	// Защита/Неуязвимость
	private boolean safely = false;
	private Paint	paint ;
	private long safelyTime;
	/**
	 * Advanced once per tick while shielded and used modulo the frame count to choose the shield
	 * frame.
	 */
	private int safelyBitmapCount = 0;
	//-----
	/** Кол-во шагов анализа карты для определения след шага в случае коллизии тсотолкновения с препятствием */
	private int toleranceBlockStep;
	/**
	 * Sprite frame 0 or 1, toggled on every step attempt, including blocked ones.
	 */
	private int anim;
	/**
	 * Orange 2-px outline drawn around the tank while it has a ship.
	 */
	private Paint pRect;
	/**
	 * @param type - тип
	 */
	public Tank(int type, Game game, HeartAction heartAction) {
		super(heartAction);
		paint = new Paint();
		rl = ClassicTank.getResourceLoader();		
		this.type = type;
		this.game = game;	
		// Players start live at once, with 3 lives, armor 1 and a 10 ms tick. Enemies start not
		// live, facing down and gray. setType sets a speed only for ENEMY1/ENEMY2, so
		// ENEMY3/ENEMY4 keep step 3 and wakeUpMillis stays at its default of 0.
		if (type == PLAYER1 || type == PLAYER2){
			state = STATE_PLAYER_DEFAULT;
			wakeUpMillis = 10;
			// Кол-во жизней
			life = 3;
			unDamage = 1;
			live = true;
		} else {
			direction = DIR_DOWN;
			state = STATE_ENEMY_GRAY;
			setType(type);
			life = 1;
		}
		
		// Пули
		for (int i = 0; i < bullets.length; i++) {
			// Five bullets are created up front for each tank, each bound to this tank.
			bullets[i] = new Bullet(game, this, heartAction);
		}
		
		heartAction.register(this, wakeUpMillis);
		initNextTimeChangeDirection();
		initNextShoot();
		initToleranceBlockStep();
		
		pRect = new Paint();
		pRect.setStyle(Paint.Style.STROKE);
		pRect.setStrokeWidth(2);
		pRect.setColor(Color.rgb(234, 158, 34));
	}
	
	/** Инициализировать следующее время смены направления движения */
	private void initNextTimeChangeDirection(){
		// (int)(random*6) is 0..5, so the next direction change comes 2 to 7 whole seconds from
		// now.
		nextChangeDirection = System.currentTimeMillis() + (2 + (int)(Math.random() * 6))*1000;
	}
	
	/** Инициализировать следующее время выстрела */
	private void initNextShoot(){
		// Next enemy shot comes 1500 to 2299 ms from now.
		nextShoot = System.currentTimeMillis() + 1500 + (int)(Math.random() * 800);
	}
	
	/**
	 * Мы игрок?
	 * @return
	 */
	public boolean isPlayer(){
		return type == Tank.PLAYER1 || type == Tank.PLAYER2;
	}
	
	/**
	 * Мы враг?
	 * @return
	 */
	public boolean isEnemy(){
		return type == Tank.ENEMY1 || type == Tank.ENEMY2 ||
		type == Tank.ENEMY3 || type == Tank.ENEMY4;
	}
	
	/**
	 * Повысить состояние
	 */
	public void stateUp(){
		// For players only, the state climbs DEFAULT→MIDDLE→BIG; only reaching BIG raises armor to
		// 2. Calls on enemies do nothing.
		if (isPlayer()){
			if (state < STATE_PLAYER_BIG){
				state++;
				if (state == STATE_PLAYER_BIG){
					unDamage = 2;
				}
			}
		}
	}
	
	public int getType() {
		return type;
	}
		
	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getStep() {
		return step;
	}

	public void setStep(float step) {
		this.step = step;
	}
	
	/** 
	 * Пересекается ли с кем-либо 
	 * @param x - X
	 * @param y - Y
	 * @return true - позволяется пересекаться
	 */
	private boolean allowStep(float x, float y){
		// Tests a single probe point. The point is rejected if it lies inside any other live
		// tank's bounds shrunk by the 1-px tolerance. Calling getBounds on each tank also
		// refreshes that tank's cached width and height.
		Tank[] tanks = game.getTanks();
		int tolerance = 1; // Допуск, пикселей
		for (Tank tank: tanks) {
			if (tank.isLive() && tank != this){
				RectF r1 = tank.getBounds();				
				if (r1.left + tolerance <= x && x <= r1.right - tolerance	&&				
							r1.top + tolerance <= y && y <= r1.bottom - tolerance ){
					return false;				
				}
			}
		}
		
		
		// A probe that lands on sand starts a long step in the current direction, even when the
		// other probe of the same move later blocks it. Callers set direction before probing.
		int elemValue = game.getMapElemValue(x, y);
		if (!longStep && elemValue == Game.SAND){
			longStep = true;
			longStepCount = 0;
			longStepDir = direction;
		}
		// Проверка на проходимость через землю
		switch (elemValue) {
			case Game.EMPTY:
			case Game.GRASS:
			case Game.SAND: {
				return true; 
			}
			case Game.WATER: { // Проходимо только с кораблем
				return ship;
			}
			default:{
				return false;
			} 
		}
	}
	
	/** Выравнивание по вертикали, чтоб исключить возможные диагональные смещения */
	private void alignToCellY(){
		// Snaps y to the nearer row line counted from getTopMap() when the tank was moving
		// vertically, so turning to horizontal keeps it inside one row. While it is already moving
		// sideways, y is left alone.
		if (direction == Tank.DIR_UP || direction == Tank.DIR_DOWN){
			float oldY = this.y;
			this.y = (((int)(this.y - game.getTopMap()+Const.ELEM_HEIGHT)) / Const.ELEM_HEIGHT * Const.ELEM_HEIGHT) + game.getTopMap();
			if (Math.abs(oldY - this.y) > Math.abs(oldY - (this.y-Const.ELEM_HEIGHT))){
				this.y-=Const.ELEM_HEIGHT;
			}
		}
	}
	
	/**
	 * Шаг влево
	 */
	public boolean stepLeft(){		
		alignToCellY();
		direction = Tank.DIR_LEFT;
		nextAnim();
		
		// Two probes on the leading left edge, at the top and 14 px down, so an obstacle covering
		// half the tank still blocks it. Direction and animation change even when the move fails.
		if (allowStep(x-step, y) &&		
				allowStep(x-step, y+14)){
			x-=step;			
			wasStep = true;
			return true;
		} else {
			wasStep = false;
			return false;
		}
	}
	
	/**
	 * Шаг вправо
	 */
	public boolean stepRight(){
		alignToCellY();
		direction = Tank.DIR_RIGHT;
		nextAnim();
		
		// The probes sit at x+28, the right edge of a 28-px-wide sprite, whatever step is; the
		// tank still moves by step.
		if (allowStep(x+28, y) &&			
				allowStep(x+28, y+14)){
			x+=step;			
			wasStep = true;
			return true;
		} else {
			wasStep = false;
			return false;
		}		
	}
	/** Выравнивание по горизонтали, чтоб исключить возможные диагональные смещения */
	private void alignToCellX(){
		if (direction == Tank.DIR_RIGHT || direction == Tank.DIR_LEFT){		
			float oldX = this.x;
			this.x = (((int)(this.x - game.getLeftMap()+Const.ELEM_WIDTH)) / Const.ELEM_WIDTH * Const.ELEM_WIDTH) + game.getLeftMap();
			if (Math.abs(oldX - this.x) > Math.abs(oldX - (this.x-Const.ELEM_WIDTH))){
				this.x-=Const.ELEM_WIDTH;
			}
		}
	}
	
	/**
	 * Шаг вверх
	 */
	public boolean stepUp(){
		alignToCellX();
		direction = Tank.DIR_UP;
		nextAnim();
		
		// The probes at x and x+14 sit one step above the top edge.
		if (allowStep(x, y - step) &&			
				allowStep(x+14, y - step)){
			y-=step;						
			wasStep = true;
			return true;
		} else {
			wasStep = false;
			return false;
		}		
	}
	
	/**
	 * Шаг вниз
	 */
	public boolean stepDown(){
		alignToCellX();
		direction = Tank.DIR_DOWN;
		nextAnim();
		
		// The probes sit at y+24, the bottom edge of a 24-px-high sprite, whatever step is.
		if (allowStep(x, y+24) &&			
				allowStep(x+14, y+24)){
			y+=step;
			
			wasStep = true;
			return true;
		} else {
			wasStep = false;
			return false;
		}		
	}
	
	/**
	 * Убить
	 */
	public void doKill(){
		// Marks the tank as exploding; the 50 ms tick sets the pace of the explosion frames in
		// draw. live drops at once, so the tank stops blocking others.
		useBomb = false;
		doKill = true;
		live = false;
		heartAction.register(this, 50);
	}
	
	public void doKill(boolean useBomb){
		// Records whether a bomb caused the kill; the flag is passed to game.notifyTankKill after
		// the last explosion frame.
		this.useBomb = useBomb;
		doKill = true;
		live = false;
		heartAction.register(this, 50);
	}
	
	@Override
	public PointF[] getBoundPoints(int offset) {
		// Size comes from the sprite for the current type, direction, state and frame, and is
		// cached in width/height as a side effect; the ship outline in draw uses those cached
		// values.
		Bitmap bm = rl.getTank(type, direction, state, anim);		
		width = bm.getWidth();
		height = bm.getHeight();
		return super.getBoundPoints(offset);
	}

	@Override
	public RectF getBounds() {
		Bitmap bm = rl.getTank(type, direction, state, anim);		
		width = bm.getWidth();
		height = bm.getHeight();		
		return super.getBounds();
	}

	public Bullet[] getBullets() {
		return bullets;
	}
	
	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void nextAnim(){
		anim = (anim == 0)?1:0;		
	}
	
	
	public boolean isLive() {
		return live;
	}

	/**
	 * Свободен?
	 */
	public boolean isFree() {
		// True only when the tank is not alive, not exploding and not spawning, i.e. its slot can
		// be used again.
		if (!live && !doKill && !birth){
			return true;
		} else {
			return false;
		}		
	}

	/**
	 * Оживить
	 */
	public void setLive() {		
		// Enemies go through a 1500 ms spawn with a 200 ms tick; players come alive at once with a
		// shield. Any pending sand slide is cancelled.
		doKill = false;
		longStep = false;
		if (!isPlayer()){
			birth = true;
			live = true;
			birthTime = System.currentTimeMillis();
			heartAction.register(this, 200);
		} else {
			birth = false;
			live = true;
			setSafely();			
		}
	}	
	
	public void setShip(boolean ship) {
		this.ship = ship;
	}	
	
	public boolean isShip() {
		return ship;
	}
	
	/**
	 * Задать тип. Характеристики 
	 * @param type - тип
	 */
	public void setType(int type) {
		// Only ENEMY1 (2 px every 20 ms) and ENEMY2 (4 px every 5 ms) change speed; other types
		// keep their current step and wakeUpMillis.
		this.type = type;
		if (!isPlayer()){
			switch (type) {
				case Tank.ENEMY1:{
					wakeUpMillis = 20;
					step = 2;								
					break;
				}
				case Tank.ENEMY2:{
					wakeUpMillis = 5;
					step = 4;
					break;
				}	
			}
		}	
	}
	
	
	
	public int getState() {
		return state;
	}

	public void setState(int state) {
		// Maps state to armor: enemy GOLD 3, GREEN and RED 2, GRAY 1; player BIG 2, everything
		// else 1.
		this.state = state;
		if (isEnemy()){
			switch (state) {
			case Tank.STATE_ENEMY_GOLD:{
				unDamage = 3;
				break;
			}
			case Tank.STATE_ENEMY_GREEN:{
				unDamage = 2;
				break;
			}
			case Tank.STATE_ENEMY_RED:{
				unDamage = 2;
				break;
			}	
			case Tank.STATE_ENEMY_GRAY:{
				unDamage = 1;
				break;
			}
			default:{
				unDamage = 1;
				break;
			}
		}
		} else if (isPlayer()){
			switch (state) {
				case Tank.STATE_PLAYER_DEFAULT:{
					unDamage = 1;
					break;
				}
				case Tank.STATE_PLAYER_MIDDLE:{
					unDamage = 1;
					break;
				}
				case Tank.STATE_PLAYER_BIG:{
					unDamage = 2;
					break;
				}
				default:{
					unDamage = 1;
					break;
				}
			}
		}
	}

	/** Попали. Сколько повреждений? */
	public void damage(){
		// Hits do nothing while the tank is spawning, exploding, not alive or shielded. A ship
		// absorbs one hit. Otherwise armor drops, and the enemy's color follows the remaining
		// armor; e.g. a gold enemy (3) becomes GREEN (2), then GRAY (1), then explodes on the
		// third hit.
		if (!birth && !doKill && live && !safely){
			if (ship){
				ship = false;
			} else {
				// A red enemy activates the bonus when hit; because the downgrade below never sets
				// RED again, only the first hit on it does this.
				if (isEnemy() && state == Tank.STATE_ENEMY_RED)
					game.getBonus().activate();
				
				if (unDamage <= 1){	// Уничтожаем
					unDamage = 0;
					ps.playCrashTank();
					doKill();			
				} else {	// повреждаем
					unDamage--;			
					if (isEnemy()) {
						switch (unDamage) {
							case 1:{
								state = Tank.STATE_ENEMY_GRAY;
								break;
							}
							case 2:{
								state = Tank.STATE_ENEMY_GREEN;
								break;
							}
							case 3:{
								state = Tank.STATE_ENEMY_GOLD;
								break;
							}	
							default:{
								break;
							}
						}
					} else if (isPlayer()){
						// A BIG player (armor 2) drops to MIDDLE with armor 1 on a hit.
						switch (unDamage) {
						case 1:{
							state = Tank.STATE_PLAYER_MIDDLE;
							break;
						}
						default:{
							break;
						}
					}
					}
				}
			}
		}
	}

	/** Иницилаизировать */
	private void initToleranceBlockStep(){
		// An enemy may fail 1 to 5 moves in a row before it picks a new direction.
		toleranceBlockStep = (int)(Math.random()*5) + 1;
	}
	
	/** Включить защиту */
	public void setSafely(){
		// The shield lasts 10000 ms from this call; draw checks the expiry.
		safely = true;
		safelyTime = System.currentTimeMillis();
	}

	/** Добавить жизни */
	public void addLife(int val) {		
		life += val;	
	}
	
	public int getLife(){
		return life;
	}

	public void setLife(int life) {
		this.life = life;
	}

	/** Уничтожить принудительно */
	public void kill() {
		// Clears every flag at once, with no explosion, no life loss and no notify to the game.
		doKill = false;
		live = false;
		birth = false;
	}
	
	public boolean isBirth(){
		return birth;
	}	
	@Override
	public void draw(Canvas canvas) {		
		// Tanks that are fully idle are neither updated nor drawn.
		if (doKill || isLive() || birth){		
			// Обработка действий 
			if (heartAction.canDoAction(this)){
				// Updates run only when heartAction says this tank's tick is due; painting below
				// happens on every call.
				if (birth){
					birthCount++;
				} else {								
					if (safely)
						safelyBitmapCount++;
					if (doKill) {
						// On each tick the explosion frame advances. After the last frame, life
						// drops (never below 0), the game is told, and the tick goes back to
						// wakeUpMillis.
						expInd++;
						
						if (expInd >= rl.getTankExp().length){
							expInd = 0;
							doKill = false;
							if (life > 0)
								life--;	
							game.notifyTankKill(this, useBomb);
							useBomb = false;
							heartAction.register(this, wakeUpMillis);
						}
					} else if (!game.isGameOver()){
						// Any cursor key overrides and cancels a sand slide; move sound plays only
						// while a key is held.
						if (isPlayer()){
							boolean cursorKeyDown = false;
							int key = heartAction.getLastCursorKeyDown();
							if (key == KeyEvent.KEYCODE_DPAD_UP){
								longStep = false;
								cursorKeyDown = true;
								stepUp();
							} else if (key == KeyEvent.KEYCODE_DPAD_DOWN){
								longStep = false;
								cursorKeyDown = true;
								stepDown();
							} else if (key == KeyEvent.KEYCODE_DPAD_LEFT){
								longStep = false;
								cursorKeyDown = true;
								stepLeft();
							} else if (key == KeyEvent.KEYCODE_DPAD_RIGHT){
								longStep = false;
								cursorKeyDown = true;
								stepRight();
							}
							
							if (cursorKeyDown){
								ps.startPlayMovePlayer();
							} else {
								ps.stopPlayMovePlayer();
							}
							
							// After driving onto sand with no key held, the tank slides up to 6
							// more steps in the entry direction. longStep stays true after that
							// until a key press or setLive, so more sand does not start a new
							// slide.
							if (longStep && longStepCount < 6 && !cursorKeyDown){							
								switch (longStepDir) {
									case DIR_UP: {
										stepUp();
										break;
									}
									case DIR_RIGHT:{
										stepRight();
										break;
									}
									case DIR_DOWN:{
										stepDown();
										break;
									}
									case DIR_LEFT:{
										stepLeft();
										break;
									}							
								}							
								longStepCount++;
							}
						} else {
							//Определение времени выстрела						
							if (nextShoot < System.currentTimeMillis()){
								// The 0 passed to doShoot is forwarded unchanged; the next shot is
								// scheduled right after.
								game.doShoot(this, 0);										
								initNextShoot();
							}
							
							//Определение времени сменты направления				
							if ((nextChangeDirection >= System.currentTimeMillis()) &&
									(wasStep || toleranceBlockStep > 0)){
								// The current direction is kept while the change time has not
								// passed and either the last step worked or tolerance remains;
								// each blocked tick uses up one tolerance.
								if (!wasStep)
									toleranceBlockStep--;
								
								switch (direction) {
									case DIR_UP: {
										stepUp();
										break;
									}
									case DIR_RIGHT:{
										stepRight();
										break;
									}
									case DIR_DOWN:{
										stepDown();
										break;
									}
									case DIR_LEFT:{
										stepLeft();
									}							
								}
							} else {
								// Случайное направление
								int dir = (int)(Math.random()*3.28);
								switch (dir) {
									case 0:{
										stepDown();
										break;	
									}
									case 1:{
										stepLeft();
										break;	
									}
									case 2:{
										stepRight();	
										break;
									}
									case 3:{
										stepUp();
										break;
									}
								}
								// Setting nextShoot to now makes the enemy fire on its next tick
								// after changing direction.
								nextShoot = System.currentTimeMillis();
								initNextTimeChangeDirection();
								initToleranceBlockStep();
							}
						}
					}		
				}
			}
			
			// Завершение появлении
			if (birth && (System.currentTimeMillis() - birthTime) >= 1500){
				// Checked on every call rather than per tick, so a spawn ends 1500 ms after
				// setLive whatever the 200 ms tick does.
				birth = false;
				heartAction.register(this, wakeUpMillis);	
				
			}
			
			// OutPut
			if (birth && !isPlayer()){
				// The appear frame is centred in a 28×24 area and advances once per tick.
				Bitmap[] tb = rl.getAppearEnemyTank();
				int idx = birthCount % tb.length;
				canvas.drawBitmap(tb[idx], x+(28-tb[idx].getWidth())/2, y+(24-tb[idx].getHeight())/2,null);
				live = true;
			} else {			
				if (doKill){
					Bitmap[] texp = rl.getTankExp();				
					canvas.drawBitmap(texp[expInd], x+14-texp[expInd].getWidth()/2, y+12-texp[expInd].getHeight()/2, paint);
				}				
				// With safelyTime still 0 this is already past, so the shield only holds for 10 s
				// after setSafely.
				if (System.currentTimeMillis() - safelyTime >= 10000){
					safely = false;
				}		
				
				if (isLive()){
					canvas.drawBitmap(rl.getTank(type, direction, state, anim), x, y, paint);
					if (safely){
						Bitmap[] lbm = rl.getSafely();	
						float sx, sy;
						sx = x;
						sy = y;
						// Only the default player sprite gets a per-direction shield offset; the
						// other states draw the shield at x, y.
						if (state == Tank.STATE_PLAYER_DEFAULT){
							switch (direction) {
							case DIR_LEFT: {
								sy = y;
								sx = x + 4;
								break;								
							}
							case DIR_RIGHT: {
								sy = y;
								sx = x - 4;
								break;								
							}
							case DIR_UP: {
								sy = y + 3;
								sx = x;
								break;	
							}
							case DIR_DOWN: {
								sy = y - 2;
								sx = x;
								break;
							}
							default: {
								sx = 0;
								sy = 0;
								break;
							}
							}
						}
						canvas.drawBitmap(lbm[(safelyBitmapCount) % lbm.length], sx, sy, paint);
					}
					if (ship){
						int offset = 0;
						// The outline uses the width and height cached by the last getBounds or
						// getBoundPoints call.
						canvas.drawRoundRect(new RectF(x-offset, y-offset, x+width+offset, y+height+offset), 3, 3, pRect);
					}
				}
			}
		}
	}		
}
