/*
 * MIDlet entry point: the constructor builds the game canvas and marks it running, startApp shows
 * it, pauseApp pauses and hides it, and destroyApp clears the static instance only when
 * unconditional.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ShinobiMidlet extends MIDlet {
    public GameCanvas2 gm;
    public static ShinobiMidlet instance;

    public ShinobiMidlet() {
        instance = this;
        this.gm = new GameCanvas2(instance);
        this.gm.running = true;
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(this.gm);
        this.gm.visible = true;
    }

    public void pauseApp() {
        this.gm.pause();
        this.gm.visible = false;
        // Key states are dropped on pause and are read afresh when the game resumes.
        ImageLoader.clearKeys();
    }

    public void destroyApp(boolean unconditional) {
        if (unconditional) {
            instance = null;
        }
    }
}
