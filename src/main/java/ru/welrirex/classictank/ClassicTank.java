/*
 * Runs the game's single activity, swapping between a menu screen and a game screen by replacing
 * the content view. toMenu builds the menu layout and wires its buttons, and toGame loads the game
 * layout, takes the TankThread owned by the TankView, then reinitializes and starts it behind a
 * loading dialog. The options menu (resume, restart, back to menu) opens only on the game screen;
 * opening it clears held keys and stops looping sounds. The high score is kept in
 * SharedPreferences, and onDestroy stops and joins the game thread.
 */
package ru.welrirex.classictank;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import ru.welrirex.classictank.sound.PlaySound;
import ru.welrirex.classictank.utils.ResourceLoader;

public class ClassicTank extends Activity {

	// Menu item Ids
    public static final int LOADING = 0;
    /**
     * Ids start at Menu.FIRST so the three items are distinct; onOptionsItemSelected dispatches on
     * them.
     */
    private static final int MENU_RESUME = Menu.FIRST;
    private static final int MENU_AGAIN = Menu.FIRST + 1;
    private static final int MENU_BACK_TO_MENU = Menu.FIRST + 2;

	private static final String PREFS_NAME = "ClassicTank_Settings";

	/**
	 * Static so TankThread can reach it through getResourceLoader; onCreate assigns it before any
	 * game screen, and so any thread, exists.
	 */
	private static ResourceLoader resourceLoader;

    private TankView mTankView;
    private TankThread mTankThread;

	private Menu menu;
	private boolean wasSelectedItem;
	/**
	 * True while the menu screen is shown, which makes onPrepareOptionsMenu refuse to open the
	 * options menu.
	 */
	private boolean stateMenu = false;
	private int hiScore;

	
	private PlaySound ps = PlaySound.getInstance();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		
		this.menu.add(0, MENU_RESUME, 0, R.string.menu_resume);
		this.menu.add(0, MENU_AGAIN, 0, R.string.menu_again);
		this.menu.add(0, MENU_BACK_TO_MENU, 0, R.string.menu_exit_to_menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	boolean isSelectMenu = false;

    	// Before the first toGame mTankThread is null, so only stateMenu decides; afterwards the
    	// game itself must allow the menu.
    	if (!stateMenu && (mTankThread == null || mTankThread.getGame().isAllowMenu())) {
			
	        // меню можно показать
	    	isSelectMenu = true;
	        
	        // Clearing held keys here stops the tank from acting on a key that was down when the
	        // menu opened.
	        if (mTankView != null && mTankView.getThread() != null)
	        	// сброс всех нажатых эмуляторов клавиш
	        	mTankThread.getHeartAction().clearAllKeys();

	        // прекращаем проигрывание циклических звуков 
			ps.blockLoopSounds();
			// Order matters: loop sounds are blocked, then stopped, and only then is the pause
			// sound played; the block is lifted when the menu closes or an item is chosen.
			ps.stopLoopSounds();
			// после остановки циклических звуков проигрываем звук паузы
			ps.playPause();
		};
		return isSelectMenu;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		ps.unblockLoopSounds();

		if (wasSelectedItem)
			wasSelectedItem = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The result is true for restart and back to menu and false for resume.
		wasSelectedItem = false;
		ps.unblockLoopSounds();

		switch (item.getItemId()) {
		case MENU_RESUME:
			wasSelectedItem = false;

			//Stay on current screen, continue playing
			mTankThread.unpause();
			break;
		case MENU_AGAIN:
			wasSelectedItem = true;

			//Restart current level
			mTankThread.restartLevel();

			mTankThread.unpause();
			break;
		case MENU_BACK_TO_MENU:
			wasSelectedItem = true;

			if (mTankView != null && mTankThread != null)
			{
				// The game view is hidden before toMenu replaces the layout.
				mTankView.setVisibleStatus(View.INVISIBLE);
    	  
				// переход в экран меню
				toMenu();
			}
			break;
		}
		return wasSelectedItem;
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
    	// Created before toMenu, so the TankThread built later in toGame finds it.
    	resourceLoader = new ResourceLoader(this);

        ps.initSounds(this);

        // requesting to turn the title OFF
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // making it full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
    	// Falls back to 0 when no score has been saved yet.
    	hiScore = settings.getInt("hiScore", 0);

    	toMenu();
    }
    
    public int getHiScore() {
        return this.hiScore;
    }

    public void saveHiScore(int newHiScore) {
        this.hiScore = newHiScore;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("hiScore", newHiScore);
        // commit writes synchronously, so the score is stored when this method returns.
        editor.commit();
    }

    public void toMenu() {
		stateMenu = true;

		wasSelectedItem = true;

		closeOptionsMenu();

		// hidepause changes state only if the thread is running; the run loop then stops calling
		// beat, so the game stops advancing without showing the pause text.
		if (mTankThread != null)
			mTankView.getThread().hidepause();
        // прячем пункты игрового меню
		if (menu != null)
			menu.setGroupVisible(Menu.NONE, false);

        // создание экрана меню
		setContentView(R.layout.menu);

        final View playButton = findViewById(R.id.play);
		final Button btHelp = (Button) findViewById(R.id.help);
		final Button backButton = (Button) findViewById(R.id.back);
		final View exitButton = findViewById(R.id.exit);
		final View welrirexText = findViewById(R.id.welrirex);

		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toGame();
			}
        });
		btHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		// Help hides the main menu widgets and shows the help background and back button;
        		// the back listener reverses exactly these six changes.
        		playButton.setVisibility(View.INVISIBLE);
        		btHelp.setVisibility(View.INVISIBLE);
        		exitButton.setVisibility(View.INVISIBLE);
        		welrirexText.setVisibility(View.INVISIBLE);
        		
            	findViewById(R.id.helpbg).setVisibility(View.VISIBLE);
            	findViewById(R.id.back).setVisibility(View.VISIBLE);
            }
        });
		backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		playButton.setVisibility(View.VISIBLE);
        		btHelp.setVisibility(View.VISIBLE);
        		exitButton.setVisibility(View.VISIBLE);
        		welrirexText.setVisibility(View.VISIBLE);
            	findViewById(R.id.helpbg).setVisibility(View.INVISIBLE);
            	findViewById(R.id.back).setVisibility(View.INVISIBLE);
            }
        });
		exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    /**
     * экран с самой игрой
     */
    public void toGame() {
        stateMenu = false;
        
        // The run loop of TankThread removes this dialog by the LOADING id once resources are
        // loaded.
        showDialog(LOADING);

        // создание картинки с игровым полем
        setContentView(R.layout.main);

        if (menu != null)
        	menu.setGroupVisible(Menu.NONE, true);

        // получаем ссылку на созданный экран
        mTankView = (TankView) findViewById(R.id.tank);

        // The thread comes from the TankView, whose constructor already calls doStart.
        mTankThread = mTankView.getThread();

        mTankView.setTextView((TextView) findViewById(R.id.text));

        // reinitGame clears hideLoading, so the run loop dismisses the dialog again and sets the
        // RUNNING state.
        mTankThread.reinitGame();
        mTankThread.doStart();
    }    

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public static ResourceLoader getResourceLoader() {
    	return resourceLoader;
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case LOADING:
            ProgressDialog loadingDialog = new ProgressDialog(this);
            loadingDialog.setTitle("Loading");
            loadingDialog.setMessage("Please wait ...");
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(true);
            
            dialog = loadingDialog;
        }
        return dialog;
    }

    @Override
	protected void onStop() {
		ps.stopSounds();

		// Same reset as in onPrepareOptionsMenu, so no key stays pressed while the activity is not
		// visible.
		if (mTankView != null && mTankView.getThread() != null)
        	// сброс всех нажатых эмуляторов клавиш
        	mTankThread.getHeartAction().clearAllKeys();
		
    	super.onStop();
    }

	@Override
	protected void onDestroy() {
		// освобождение звуков
		ps.release();

	    if (mTankView != null && mTankView.getThread() != null) {
        	TankThread thread = mTankView.getThread();
	        boolean retry = true;
	        // setRunning(false) ends the run loop after its current pass; interrupt wakes it from
	        // sleep or wait, and join is retried until it returns even if this thread is
	        // interrupted.
	        thread.setRunning(false);
	        thread.interrupt();
	        while (retry) {
	            try {
	                thread.join();
	                retry = false;
	            } catch (InterruptedException e) {
	            }
	        }
	    }
		super.onDestroy();
	}

}
