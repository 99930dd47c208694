/*
 * Wraps one SoundPool that preloads the game's effect clips and plays them at a volume worked out
 * once at load time. The shared instance comes from getInstance, and initSounds must run on it
 * first, since every play, stop and release call uses the pool it creates. One-shot effects play
 * once and store their stream id; the movement sound loops and is tracked so it can be stopped,
 * and a block flag keeps it from starting.
 */
package ru.welrirex.classictank.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import ru.welrirex.classictank.R;

public class PlaySound {

    private SoundPool soundPool;
    private static PlaySound instance;

    private int enterGame;
    private int enterGameId;

    private int pause;

    private int showBonus;
    private int catchBonus;

    private int crashBrick;
    private int crashBrickId;

    private int crashSteel;
    private int crashSteelId;

    private int crashSteel2;
    private int crashSteel2Id;

    private int crashTank;
    private int crashTankId;

    private int crashStaff;
    private int crashStaffId;

    private int showBonusId;

    private int catchBonusId;

    private int shoot;
    private int move;
    private float streamVolume;
    private int shootId;

    /**
     * Stream id of the looping movement sound, or -1 when none is playing.
     */
    private int streamIdTrack = -1;

    private boolean block = false;


	public void initSounds(Context context) {
        // Allows up to five sounds at once on the music stream.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 100);
        AudioManager mgr= (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        float streamVolumeCurrent= mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax= mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Fraction of the music stream's maximum, e.g. 6 of 15 gives 0.4, used as both left and
        // right volume; it is read only here, so later changes to the system volume are not picked
        // up.
        streamVolume = streamVolumeCurrent/streamVolumeMax;
        // Each load returns a sound id that the play methods later pass back to the pool.
        enterGame = soundPool.load(context, R.raw.enter_game, 1);
        pause = soundPool.load(context, R.raw.pause, 1);
        showBonus = soundPool.load(context, R.raw.show_bonus, 1);
        catchBonus = soundPool.load(context, R.raw.catch_bonus, 1);
        crashBrick = soundPool.load(context, R.raw.crash_brick, 1);
        crashSteel = soundPool.load(context, R.raw.crash_steel, 1);
        crashSteel2 = soundPool.load(context, R.raw.crash_steel2, 1);
        crashTank = soundPool.load(context, R.raw.crash_tank, 1);
        crashStaff = soundPool.load(context, R.raw.crash_staff, 1);
        shoot = soundPool.load(context, R.raw.shoot, 1);
        move = soundPool.load(context, R.raw.move, 1);
    }
    
	/**
	 * Creates the shared instance on the first call; its pool stays null until initSounds is
	 * called.
	 */
	public static PlaySound getInstance() {
    	if (instance == null) {
    		instance = new PlaySound();
    	}
    	return instance;
    }

    public void playEnterGame() {
        // Priority 1, loop 0 plays once, rate 1f is normal speed; the returned stream id is kept.
        enterGameId = soundPool.play(enterGame, streamVolume, streamVolume, 1, 0, 1f);
    }
    public void playPause() {
        soundPool.play(pause, streamVolume, streamVolume, 1, 0, 1f);
    }

    public void playCatchBonus() {
        catchBonusId = soundPool.play(catchBonus, streamVolume, streamVolume, 1, 0, 1f);
    }
    public void playShowBonus() {
        showBonusId = soundPool.play(showBonus, streamVolume, streamVolume, 1, 0, 1f);
    }

    public void playCrashBrick() {
        crashBrickId = soundPool.play(crashBrick, streamVolume, streamVolume, 1, 0, 1f);
    }

    public void playCrashSteel() {
        crashSteelId = soundPool.play(crashSteel, streamVolume, streamVolume, 1, 0, 1f);
    }
    public void playCrashSteel2() {
        crashSteel2Id = soundPool.play(crashSteel2, streamVolume, streamVolume, 1, 0, 1f);
    }
    public void playCrashTank() {
        crashTankId = soundPool.play(crashTank, streamVolume, streamVolume, 1, 0, 1f);
    }

    public void playShoot() {
        shootId = soundPool.play(shoot, streamVolume, streamVolume, 1, 0, 1f);
    }
    public void playCrashStaff() {
        crashStaffId = soundPool.play(crashStaff, streamVolume, streamVolume, 1, 0, 1f);
    }


    public void startPlayMovePlayer() {
        if (streamIdTrack <= 0 && !block) {
            // Loop -1 repeats until stopped; starting only when no stream is recorded keeps
            // repeated calls during movement from stacking copies.
            streamIdTrack = soundPool.play(move,streamVolume, streamVolume, 1, -1, 1f);
        }
    }

    public void stopPlayMovePlayer() {
        if (streamIdTrack >= 0) {
            soundPool.stop(streamIdTrack);
            // Resetting lets the next start call play the loop again.
            streamIdTrack = -1;
        }
    }
    
    public void stopLoopSounds() {
        stopPlayMovePlayer();
    }
    public void blockLoopSounds() {
        // Only stops new loops from starting; a loop already playing continues until stopped.
        block = true;
    }
    public void unblockLoopSounds() {
        block = false;
    }

    public void stopSounds() {
        stopPlayMovePlayer();
    }
    
    public void release() {
        // After this the pool cannot play; initSounds must run again to create a new one.
        soundPool.release();
    }
}
