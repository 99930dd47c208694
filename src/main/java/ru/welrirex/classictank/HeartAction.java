package ru.welrirex.classictank;

import android.util.SparseArray;
import android.view.KeyEvent;

/**
 * A fixed table of five key slots, plus per-object timers that limit how often an action may run.
 */
public class HeartAction {
	private SparseArray<ItemReg> regs = new SparseArray<ItemReg>();
	private long beat;
	// флаг того, что управление идёт трекболом
	private boolean useTrackBall = false;
	private int[] keys = new int[5];
	private boolean[] keyBusy = new boolean[5];
	private int lastCursorKeyDown = 0;

	/**
	 * регистрация объекта, которому доступен анализ доступного целевого действия.
	 * Целевым действием является действие, которое происходит через 
	 * определённый интервал времени.
	 * 
	 * @param reg
	 *            Регистрируемый объект
	 * @param timeIntervalAction
	 *            Интервал времени между целевыми действиями
	 */
	public void register(Object reg, long timeIntervalAction) {
		// Entries are keyed by hashCode. Registering an object with the same hash code replaces
		// the entry and restarts its timer.
		regs.put(reg.hashCode(), new ItemReg(reg, timeIntervalAction));
	}

	/**
	 * Фиксация события, что можно осуществить работу
	 */
	public void beat() {
		// установка текущей метки времени (пульса)
		this.beat = System.currentTimeMillis();
	}

	/**
	 * проверка на возможность осуществления целевого действия.
	 * беря во внимание базовый интервал времени, текущий пульс и 
	 * пульс последней обработки в этом объекте.
	 * 
	 * @return true, если пора осуществить работу 
	 */
	public boolean canDoAction(Object reg) {
		ItemReg itm = regs.get(reg.hashCode());
		boolean isTimeAction;

		// An object that was never registered can never act.
		if (itm == null) {
			isTimeAction = false;
		} else {
			// разница между текущим пульсом и пульсом последней 
			// активности выполнения действия в объекте
			if (this.beat - itm.getOwnBeat() > itm.getTimeIntervalAction()) {
				// пора выполнять действие; запоминаем пульс его выполнения
				itm.setOwnBeat(this.beat);
				isTimeAction = true;
			} else {
				isTimeAction = false;
			}
		}
		return isTimeAction;
	}

	/**
	 * Отпускание клавиши; если это была последняя нажатая клавиша направления,
	 * последней становится другая ещё нажатая клавиша направления
	 */
	public void setKeyUp(int key) {
		// If the released key was the last direction key, the most recent direction key in an
		// earlier slot takes its place. Otherwise the first direction key in a later slot does, or
		// 0 if none is found. Example: slots [UP, CENTER, LEFT], releasing LEFT makes UP the last
		// key.
		int potentialBusyKey = 0;
		boolean toLastDownDirectionKey = false;
		for(int index=0; index<keys.length; index++) {
			if (key == keys[index]) {
				if (key == lastCursorKeyDown) {
					if (potentialBusyKey == 0) {
						lastCursorKeyDown = 0;
						toLastDownDirectionKey = true;
					} else {
						lastCursorKeyDown = potentialBusyKey;
					}
				}
				keyBusy[index] = false;
				keys[index] = 0;
				if (!toLastDownDirectionKey)
					break;
			}
			if (isDirectionKey(keys[index])) {
				potentialBusyKey = keys[index];
				if (toLastDownDirectionKey) {
					lastCursorKeyDown = potentialBusyKey;
					break;
				}
			}
		}
	}

	public boolean isDirectionKey(int key) {
		return 	key == KeyEvent.KEYCODE_DPAD_LEFT ||
				key == KeyEvent.KEYCODE_DPAD_RIGHT ||
				key == KeyEvent.KEYCODE_DPAD_UP ||
				key == KeyEvent.KEYCODE_DPAD_DOWN;
	}

	public void clearDirectionKeys() {
		for(int index=0; index<keys.length; index++) {
			if (isDirectionKey(keys[index])) {
				keyBusy[index] = false;
				keys[index] = 0;
			}
		}
		lastCursorKeyDown = 0;
	}

	public void clearAllKeys() {
		for(int index=0; index<keys.length; index++) {
			keyBusy[index] = false;
			keys[index] = 0;
		}
		lastCursorKeyDown = 0;
	}

	public int getLastCursorKeyDown() {
		return lastCursorKeyDown;
	}

	public boolean isKeyDown(int key) {
		boolean isDown = false;

		for(int index=0; index<keys.length; index++) {
			if (keyBusy[index] && keys[index] == key) {
				isDown = true;
				break;
			}
		}
		return isDown;
	}

	/**
	 * Returns the slot index. A key that is already held keeps its slot and leaves
	 * lastCursorKeyDown unchanged. The result is -1 when all five slots are busy, and the key is
	 * then ignored.
	 */
	public int setKeyDown(int keyDown) {
		int freeKeyIndex = -1;

		// сначала делаем проверку на то, не ранее ли была нажата такая клавиша
		for(int index=0; index<keys.length; index++) {
			if (keyBusy[index] && keyDown == keys[index]) {
				freeKeyIndex = index;
				break;
			}
		}

		if (freeKeyIndex == -1) {
			// ищем первое свободное место в таблице
			for(int index=0; index<keys.length; index++) {
				if (!keyBusy[index]) {
					freeKeyIndex = index;

					keys[freeKeyIndex] = keyDown;
					keyBusy[freeKeyIndex] = true;
					
					if (isDirectionKey(keyDown)) {
						lastCursorKeyDown = keyDown;
					}
					break;
				}
			}
		}
		return freeKeyIndex;
	}

	public boolean isUseTrackBall() {
		return useTrackBall;
	}

	public void setUseTrackBall(boolean useTrackBall) {
		this.useTrackBall = useTrackBall;
	}

	private class ItemReg {
		private Object reg;
		private long timeIntervalAction; // интервал времени между обработками
		private long ownBeat;

		public ItemReg(Object reg, long timeIntervalAction) {
			this.reg = reg;
			this.timeIntervalAction = timeIntervalAction;
			this.ownBeat = System.currentTimeMillis();
		}

		public Object getReg() {
			return reg;
		}

		public void setReg(Object reg) {
			this.reg = reg;
		}

		public long getTimeIntervalAction() {
			return timeIntervalAction;
		}

		public void setTimeIntervalAction(long timeIntervalAction) {
			this.timeIntervalAction = timeIntervalAction;
		}

		public long getOwnBeat() {
			return ownBeat;
		}

		public void setOwnBeat(long ownBeat) {
			this.ownBeat = ownBeat;
		}

	}
}
