/*
 * Plays numbered sounds through MMAPI players held in one static array of Game.kvo_zv + 1 slots.
 * Each slot loads '/<n>.mid', or '.amr' when the MIDI resource is missing, and the last slot loads
 * '/mm.mid'. soundStart(Game) must run first, since it creates the instance the playback thread
 * runs. When runnable is set, sound() only stores the request in nextSound, and the thread started
 * by createSound() plays it; otherwise it plays at once. soundOld holds the last sound passed to
 * soundStart, which the next start stops first, and soundClose ends the thread and releases every
 * player.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Snd2 implements Runnable {
    /**
     * -1 means no request; sound() writes it and run() consumes it.
     */
    static volatile int nextSound;
    // settings
    static boolean optimizeSounds = false;
    static boolean runnable = true;
    
    static boolean minSound = true;
    static boolean autoDeallocate = false;
    static boolean motor = false;

// main
    static Game gameInst;
    static Snd2 snd2;
    static Player player[];
    
    public Snd2(Game g) {
        gameInst = g;
        // With minSound the table size is fixed at 6, giving players 0–6.
        if(minSound) Game.kvo_zv = 6;
    }

    public static void createSound(String sndName, int i) 
    {
        player[i] = null;
        InputStream is = null;
        try { is = gameInst.getClass().getResourceAsStream(sndName); 
        } catch(Exception e) {}

        try { if(is == null) {
            // Falls back from '/3.mid' to '/3.amr' when the MIDI resource is absent.
            if (sndName.endsWith(".mid")) {
                sndName = sndName.substring(0, sndName.length()-4) + ".amr";
                is = gameInst.getClass().getResourceAsStream(sndName); 
            }}
        } catch(Exception e) {}

        try 
        {
            String type = "audio/midi";
            if (sndName.endsWith(".amr"))
            {
                type = "audio/amr";
            }            
            player[i] = Manager.createPlayer(is, type);
            player[i].realize();
            // With motor set, players are only realized here and are prefetched just before they
            // start.
            if(!motor) {
                player[i].prefetch();
            }            
        } catch(Exception e) {
            // A stream that no player took is closed here.
            if(player[i] == null) try { is.close(); } catch(Exception e1) {}
        }
    }

    public static void createSound(int i) {
        if(minSound) Game.kvo_zv = 6;
        if(player == null) player = new Player[Game.kvo_zv + 1];
        // Slots that are already loaded are kept.
        if(player[i] != null) return;
        String snd = "/"+i+".mid";
        // The last slot loads '/mm.mid'; with kvo_zv 6 that is slot 6, after '/0.mid' to '/5.mid'.
        if(i == Game.kvo_zv) snd = "/mm.mid";
        createSound(snd, i);
    }

    public static void createSound() {
        if(player == null) createSound1();
        // cikl_rn is set back to true here so that run keeps looping after soundClose has cleared
        // it.
        if(runnable) {
            cikl_rn = true;
            if(thread == null) {
                thread = new Thread(snd2);
                thread.start();
            }
            // Playback polling runs at minimum priority.
            if(thread.getPriority() != Thread.MIN_PRIORITY) thread.setPriority(Thread.MIN_PRIORITY);
        }
    }

    public static void createSound1() {
        if(player == null) player = new Player[Game.kvo_zv + 1];
        for(int i = 0; i<player.length; i++) {
            if(player[i] == null) createSound(i);
        }
    }
    
    static int soundDefault = -1;
    
    static boolean cikl;
    static volatile boolean cikl_rn = true;
    
    public void run() {
        int gotSnd = -1;
        cikl = true;
        if(player == null) {
            createSound1();
        }
        
        // Each pass sleeps about 20 ms. A request left in nextSound is played here, so of several
        // requests made within one pass only the last is played.
        while(cikl_rn) {
            // Once a different sound has stopped, soundStart with flag false stops it, prefetches
            // the default sound and records it in soundOld, without starting it. gotSnd then
            // equals soundDefault, so this happens once per request.
            if(soundDefault >= 0 && gotSnd >= 0 && gotSnd != soundDefault && !Snd2.soundStarted()) {
                Snd2.soundStart(soundDefault, false);
                gotSnd = soundDefault;
                soundOld = gotSnd;
            }
            
            // When motor and autoDeallocate are both set and no default is set, a finished sound
            // is deallocated once.
            if (motor && autoDeallocate) {
                if(soundDefault < 0 && gotSnd >= 0 && !Snd2.soundStarted()) {
                    Snd2.soundDeallocate(gotSnd);
                    gotSnd = -1;
                }
            }
            
            try { Thread.sleep(3); } catch(Exception e) {}
            if(nextSound >= 0) {
                gotSnd = nextSound;
                nextSound = -1;
                Snd2.sound1(gotSnd);
            }
            try { Thread.sleep(17); } catch(Exception e) {}
        }
        cikl = false;
    }

    public final static void sound(int i) {
        if(player == null) createSound();
        if(runnable) {
            // Overwrites any request the thread has not taken yet.
            nextSound = i;
        } else {
            sound1(i);
        }
    }

    public final static void sound1(int i) {
        if(player == null) createSound();
        soundStart(i, true);
    }
    
    public final static void soundClose(int i) {
        try { 
            // Stops the player before closing it; the slot is cleared even if stop or close
            // throws.
            if (player[i].getState() == Player.STARTED) player[i].stop();
            player[i].close(); 
        } catch(Exception e) {}
        player[i] = null;
    }
    
    public static void soundClose() {
        nextSound = -1;
        soundDefault = -1;
        if(runnable) {
            cikl_rn = false;
            // Waits 33 ms, longer than one pass of run, before dropping the thread reference; the
            // thread is not joined.
            try { Thread.sleep(33); } catch(Exception e) {}
            if(thread != null) thread = null;
        }
        if(player != null) {
            try {
                for(int i = 0; i<player.length; i++) {
                    soundClose(i);
                }
            } catch(Exception e0) {}
        }
        // Clearing the array makes the next sound() call load every player again.
        player = null;
    }
    
    public final static void soundDeallocate(int i) {
        try {
            if(player[i] != null && player[i].getState() == Player.PREFETCHED) player[i].deallocate(); 
        } catch(Exception e) {}
    }
    
    static int soundOld = -1;
    public final static void soundOldStop() {
        if (soundOld >= 0) soundStop(soundOld);
    }
    public final static void soundPrefetch(int i) {
        try {
            if(player[i] == null) createSound(i);
            if(player[i] != null) {
                // Each check rereads the state, so one call moves a closed or unrealized player
                // all the way to PREFETCHED.
                if (player[i].getState() == Player.CLOSED) {player[i] = null; createSound(i);}
                if (player[i].getState() == Player.UNREALIZED) player[i].realize();
                if (player[i].getState() == Player.REALIZED) player[i].prefetch();
            }
        } catch (Exception e) {}
    }
    
    /**
     * Stops the previous sound, deallocates it under motor when switching, then prefetches i. With
     * flag true it sets the loop count and starts playback: the last slot plays 3 times, and the
     * others loop (-1) until stopped. A failed start leaves soundOld unchanged.
     */
    public final static void soundStart(int i, boolean flag) {
        // With optimizeSounds set, asking for the sound already playing does not restart it.
        if (optimizeSounds 
                && soundStarted() && i == soundOld)
            return;
        //stop previous sound
        soundOldStop();
        //prefetch new sound
        if(motor && i != soundOld) 
            soundDeallocate(soundOld);
        soundPrefetch(i);
        try 
        {
            if(i == Game.kvo_zv) 
                player[i].setMediaTime(-1);
        } 
        catch(Exception e) { }
        if(flag) try
        {
            if(i == Game.kvo_zv) 
                player[i].setLoopCount(3);
            else 
                player[i].setLoopCount(-1);
        } catch (Exception e) { }
        try 
        {
            if(flag)
                player[i].start();
            soundOld = i;
        } catch (Exception e) {} 
    }
    
    static Thread thread;  
    public final static void soundStart(Game gi) {
        snd2 = new Snd2(gi);
        if(minSound) Game.kvo_zv = 6;
    }
    
    public final static boolean soundStarted() {
       boolean otv = false;
       try 
       {
           // Also false when the array or the slot is null, since the exception is caught.
           otv = soundOld >= 0 
                && player[soundOld] != null 
                && player[soundOld].getState() == Player.STARTED;
       } catch(Exception e) {}
       return(otv);
    }
    
    public static void soundStop(int i) {
        if(i < 0) return;
        if(player[i] == null) 
            return;
        try 
        {
            if(player[i].getState() == Player.STARTED) 
                player[i].stop();
        } catch(Exception e) {}
    }
    
    public static void soundStop() {
        if(player == null) 
            return;
        try 
        {
            for(int i = 0; i<player.length; i++) 
                soundStop(i);
        } catch(Exception e) { }        
    }
    
    static long vibroTimeNew = 0;
    /**
     * Ignores calls until the previous vibration plus 7 ms has passed: at t=1000 with tm 110, the
     * next call is accepted from 1117. The first argument is not read.
     */
    public static void vibro(int someInt, int tm) {
        long tim = System.currentTimeMillis();
        if(tim < vibroTimeNew) return;
        try {Display.getDisplay(in.midlet).vibrate(tm);} catch(Exception e0) {}
        vibroTimeNew = tim + tm + 7;
    }
    public static void vibro() {
        vibro(35, 110);
    }
    
}
