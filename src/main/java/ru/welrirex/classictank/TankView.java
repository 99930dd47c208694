/*
 * Hosts the game surface and hands nearly all work to a TankThread. Key, touch and trackball
 * events go straight to the thread. Surface creation starts or wakes the thread, and surface
 * destruction calls waitRun. The thread reports back through a Handler whose messages either send
 * the activity to its menu or update the status TextView. setTextView must be called before the
 * thread posts a status message, because the handler and setVisibleStatus use mStatusText without
 * a null check.
 */
package ru.welrirex.classictank;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import ru.welrirex.classictank.sound.PlaySound;

public class TankView extends SurfaceView implements SurfaceHolder.Callback {
	
	private TankThread thread;
	private TextView mStatusText;

	public TankView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		final SurfaceHolder holder = getHolder();
		holder.setKeepScreenOn(true);
		holder.addCallback(this);
		
		// Each message carries a Bundle. If its "to" string is "menu", the status is hidden and
		// the hosting ClassicTank switches to its menu, so the context must be a ClassicTank.
		// Otherwise "viz" supplies the visibility and "text" the status string.
		thread = new TankThread(holder, context,
				new Handler() {
					@Override
					public void handleMessage(Message m) {
						if ("menu".equals(m.getData().getString("to"))) {
							setVisibleStatus(View.INVISIBLE);
							((ClassicTank)context).toMenu();
						} else {
							mStatusText.setVisibility(m.getData().getInt("viz"));
							mStatusText.setText(m.getData().getString("text"));
						}
					}
				});

		// Without focus the view would not receive the key events that onKeyDown and onKeyUp pass
		// to the thread.
		setFocusable(true); 
	}
	
	public void setVisibleStatus(int visibility) {
		mStatusText.setVisibility(visibility);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		return thread.doKeyUp(keyCode, msg);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		return thread.doKeyDown(keyCode, msg);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (!hasWindowFocus) {
			// Looping sounds are stopped on every focus loss, whether the thread then pauses or
			// hidepauses, and are unblocked again when focus returns.
			PlaySound.getInstance().stopLoopSounds();
			if (thread.isAllowPause())
				thread.pause();
			else
				thread.hidepause();
		} else {
			PlaySound.getInstance().unblockLoopSounds();
			thread.unpause();
		}
	}

	public TankThread getThread() {
		return thread;
	}

	public void setTextView(TextView textView) {
		mStatusText = textView;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A Java Thread cannot be started twice, so a thread still alive from an earlier surface
		// is woken with notifyRun instead of start.
		thread.setRunning(true);
		if (!thread.isAlive())
			thread.start();
		else
			thread.notifyRun();		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The thread is not stopped here, which lets the isAlive branch of surfaceCreated reuse
		// it.
		thread.waitRun();
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return thread.onTrackballEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return thread.onTouchEvent(event);
	}

}
