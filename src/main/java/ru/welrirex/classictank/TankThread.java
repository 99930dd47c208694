package ru.welrirex.classictank;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import ru.welrirex.classictank.game.Game;
import ru.welrirex.classictank.utils.ResourceLoader;

/**
 * Этот класс является непосредственно наследником класса Thread и содержит в 
 * себе объект игры
 */
public class TankThread extends Thread {
	/**
	 * Текущий режим игры в данный момент
	 */
	private int mMode;

	/**
	 * Состояния игры
	 */
	public static final int STATE_HIDE_PAUSE = 3;
	/**
	 * Only STATE_RUNNING and STATE_HIDE_PAUSE hide the status text. STATE_PAUSE shows it, and
	 * STATE_READY sends no message.
	 */
	public static final int STATE_PAUSE = 2;
	public static final int STATE_READY = 4;
	public static final int STATE_RUNNING = 5;

	private boolean hideLoading = false;

	// некие ресурсы игры
	private ResourceLoader rl;
	// поверхность
	private SurfaceHolder mSurfaceHolder;
	// хэндлер контекста где создан экземпляр
	private Handler mHandler;
	// запускается ли потоковый цикл
	private boolean mRun = false;
	// контекст где создан экземпляр
	private Context mContext;
	// "сердце" игры
	private HeartAction heartAction;
	// собственно сам игровой объект
	private Game game;

	// для захвата потока и возможности вызывать wait и notify
	private final Object waitObject = new Object();
	// предпринимающий ожидание работы потока
	private boolean isWaitRun = false;
	
	// конструктор
	public TankThread(SurfaceHolder surfaceHolder, Context context, Handler handler) {
		rl = ClassicTank.getResourceLoader();
		// получаем в распоряжение холст и контект
	    mSurfaceHolder = surfaceHolder;
	    mHandler = handler;
	    mContext = context;
	    // создаём "сердце" для пассивной работы потока
	    heartAction = new HeartAction();
	    // создаём игровой объект
	    game = new Game(context, heartAction);

		// переводим в состояние активности
	    doStart();
	}

	public void reinitGame() {
		this.hideLoading = false;

	    game.init();
	}

	// перевод игры в состояние активности
	public void doStart() {
	    synchronized (mSurfaceHolder) {
	    	// переводим поток в состояние активности
	    	setState(TankThread.STATE_RUNNING);
	    }
	}
	
	// ставим поток на паузу, сначала сбрасываем все нажатые клавиши эмуляторов
	public void pause() {
    	if (mMode == STATE_RUNNING) {
        	// сброс всех нажатых эмуляторов клавиш
    		getHeartAction().clearAllKeys();
    		
		    setState(STATE_PAUSE);
    	}
	}

	// поставлен ли поток на паузу
	public boolean isPause() {
	    return mMode == STATE_PAUSE;
	}

	// ставим поток на паузу, но скрываем надпись "пауза"
	public void hidepause() {
    	if (mMode == STATE_RUNNING) {
		    setState(STATE_HIDE_PAUSE);
    	}
	}

	// получение "сердца" игрового действия
	public HeartAction getHeartAction() {
		return heartAction;
	}

	/**
	 * Функция цикла жизни потока
	 */
	public void run() {
	    while (mRun) {
	    	// если поток должен ожидать, то..
	        if (isWaitRun) {
	        	// ждём сигнала
	        	try {
	        		// isWaitRun is read again under the lock. notifyRun clears it before notify, so a
	        		// woken loop does not wait again, and a notify sent before the wait is not lost.
	        		synchronized (waitObject) {
	        			if (isWaitRun)
	        				waitObject.wait();
	        		}
				} catch (InterruptedException e) {
					// An interrupt (see onDestroy) skips the frame so that mRun is checked again.
					continue;
				}
	        }

	    	Canvas c = null;

			// Resources load on this thread during the first pass, before anything is drawn.
			if (!rl.isWasLoadGame()) {
				rl.loadGame(mContext);
			}

			// Runs once after each reinitGame. It removes the loading dialog and forces the game
			// to run.
			if (!hideLoading) {
				((Activity) mContext).removeDialog(ClassicTank.LOADING);
				// переводим поток в состояние активности
				setState(TankThread.STATE_RUNNING);
				hideLoading = true;
			}

			try {
				// пауза в 5 миллисекунд 
				sleep(5);

				// получение холста
			    c = mSurfaceHolder.lockCanvas();
			    // The beat is fixed only while running. A paused game freezes every canDoAction
			    // timer.
			    synchronized (mSurfaceHolder) {
			        // фиксация времени обработки
			    	// в связи с которой потом будем определять, можно ли перемещать фигуру
			    	if (mMode == STATE_RUNNING)
			    		heartAction.beat();

			    	if (c != null) {
			        	// рисование холста
			            doDraw(c);
			    	}
			    }
			} catch (InterruptedException ex) {
			} finally {
			    // The canvas is unlocked only if lockCanvas returned one.
			    if (c != null)
				    // освобождение холста
			    	mSurfaceHolder.unlockCanvasAndPost(c);
			}
	    }
	}

	/**
	 * Флаг, говорящий на сколько поток должен жить
	 *
	 * @param running True, если живёт
	 */
	public void setRunning(boolean running) {
	    mRun = running;
	}

	public void setState(int mode) {
	    setState(mode, null);
	}

	public void setState(int mode, CharSequence message) {
        mMode = mode;

        if (mMode != STATE_RUNNING && mMode != STATE_HIDE_PAUSE) {
            Resources res = mContext.getResources();
            CharSequence str = "";

            if (mMode == STATE_PAUSE) {
                str = res.getText(R.string.mode_pause_demo);

                if (message != null) {
                    str = message + "\n" + str;
                }
                // The handler reads "text" and "viz" from the bundle. The pause message puts the
                // caller's text above the pause string.
                Message msg = mHandler.obtainMessage();
                Bundle b = new Bundle();
                b.putString("text", str.toString());
                b.putInt("viz", View.VISIBLE);
                msg.setData(b);
                mHandler.sendMessage(msg);
            }
        } else {
        	Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putString("text", "");
            b.putInt("viz", View.INVISIBLE);
            msg.setData(b);
            mHandler.sendMessage(msg);
        }
	}

	public void unpause() {
	    synchronized (mSurfaceHolder) {
		    setState(STATE_RUNNING);
	    }
	}

	boolean doKeyUp(int keyCode, KeyEvent msg) {
        // сброс данного эмулятора клавиш всего процесса 
        heartAction.setKeyUp(keyCode);
        
		// DPAD keys are reported as handled. Other keys are still released in HeartAction but are
		// not consumed.
		return (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
				|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
				|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keyCode == KeyEvent.KEYCODE_DPAD_UP);		
	}

	boolean doKeyDown(int keyCode, KeyEvent msg) {
        // фиксация нажатия некой клавиши в "сердце" игры
		if (!heartAction.isUseTrackBall())
			heartAction.setKeyDown(keyCode);
		else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			// надо сбросить флаги направляющих клавиш
			heartAction.clearDirectionKeys();
		}

		return (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
				|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
				|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keyCode == KeyEvent.KEYCODE_DPAD_UP);
	}

	public boolean onTrackballEvent(MotionEvent event) {
		boolean toCursorKey = false;

		// получим значения от сенсора положения трекбола
		float trackBallX = event.getX();
		float trackBallY = event.getY();
		// переключаемся на управление трекболом
		heartAction.setUseTrackBall(true);

		int keyCursor = 0;

		// чуствительность в 7%
		float senseKey = 0.07f;
		
		// так будем определять следует ли ворочать трек-бол
		if (Math.abs(trackBallX) < Math.abs(trackBallY)
				&& Math.abs(trackBallY) > senseKey) {
			
			if (trackBallY > 0) {
				// потянули его вниз
				keyCursor = KeyEvent.KEYCODE_DPAD_DOWN;
			} else {
				// потянули его вверх
				keyCursor = KeyEvent.KEYCODE_DPAD_UP;
			}
		} else if (Math.abs(trackBallX) > Math.abs(trackBallY)
				&& Math.abs(trackBallX) > senseKey) {
			if (trackBallX > 0) {
				// потянули его вправо
				keyCursor = KeyEvent.KEYCODE_DPAD_RIGHT;
			} else {
				// потянули его влево
				keyCursor = KeyEvent.KEYCODE_DPAD_LEFT;
			}
		}

		// The trackball holds at most one direction. The key stays down until the next move or
		// CENTER, because nothing here releases it.
		if (keyCursor != 0) {
        	// сброс нажатых клавиш направления
    		heartAction.clearDirectionKeys();

			heartAction.setKeyDown(keyCursor);
			toCursorKey = true;
		}
		return toCursorKey;
	}

	public boolean onTouchEvent(MotionEvent event) {
    	boolean isDown = false;

    	// касание экрана эмулирует центральную клавишу
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
        	heartAction.setKeyDown(KeyEvent.KEYCODE_DPAD_CENTER);
        	isDown = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
        	heartAction.setKeyUp(KeyEvent.KEYCODE_DPAD_CENTER);
        	isDown = true;
        }
        return isDown;
	}

	/**
	 * Draws the game to the provided Canvas.
	 */
	private void doDraw(Canvas canvas) {
	    // Wipe the canvas with a black background
		canvas.drawColor(Color.BLACK);

	    // A true result from game.draw asks the handler to return to the menu, using "to"="menu".
	    if (game.draw(canvas)) {
	    	Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("to", "menu");
			msg.setData(b);
			mHandler.sendMessage(msg);
	    }
	}

	public boolean isAllowPause() {
		boolean isAllow = false;
		if (game != null)
			isAllow = game.isAllowPause(); 

		return isAllow;
	}

	/**
	 * Перезапуск текущего уровня
	 */
	public void restartLevel() {
		game.restartLevel();
	}

	public Game getGame() {
		return game;
	}

	public void notifyRun() {
		this.isWaitRun = false;

		synchronized (waitObject) {
			waitObject.notify();
		}
	}

	public void waitRun() {
		// The loop parks at the start of its next pass, and notifyRun resumes it.
		this.isWaitRun = true;
	}

}
