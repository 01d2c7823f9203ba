/*
 * MIDlet entry point: the constructor publishes itself as in.midlet, starts Uni once and builds
 * the Game canvas, whose appStart runs on each startApp.
 */
import javax.microedition.midlet.MIDlet;

public class in extends MIDlet {
    public static Game canvas;
    public static in midlet = null;
    public in() 
    {
        midlet = this;
        if(Uni.uni == null) Uni.uni_start();
        canvas = new Game();
    }
    
    protected void destroyApp(boolean param) 
    {
    }

    protected void pauseApp() 
    {}

    /**
     * Shuts Uni down before notifying the platform, then clears midlet.
     */
    public static void quitApp() 
    {
        Uni.uni_end();
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        midlet = null;
    }

    protected void startApp() 
    {
        canvas.appStart();
    }
}
