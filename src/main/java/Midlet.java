/*
 * Entry point: the constructor publishes the instance and its Display through static fields, and
 * startApp shows a SmsPayCanvas and runs it on a new thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
   
    public static Midlet instance;
    public static SmsPayCanvas canvas;
    public static Display display;

    public Midlet() {
        instance = this;
        display = Display.getDisplay(this);
    }

    public void startApp() {
        // Guarded so that a resume after pauseApp keeps the existing canvas and thread; destroyApp
        // clears it.
        if (canvas == null) {
            canvas = new SmsPayCanvas();
            display.setCurrent(canvas);
            new Thread(canvas).start();
        }
       
    }

    public void pauseApp() {
        notifyPaused();
    }

    
    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        notifyDestroyed();
        canvas = null;
    }
}
