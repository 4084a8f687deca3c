/*
 * MIDlet entry point that creates a single GameCanvas, held in a static field, and shows it when
 * the app starts. Pausing forwards to the canvas's hideNotify, and destroying clears the display
 * before notifying the platform.
 */
package gamePackage;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
    static cMIDlet instance;

    private static GameCanvas gameCanvas;

    public cMIDlet() {
        instance = this;
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas();
        }
    }

    public void startApp() {
        if (gameCanvas != null) {
            Display.getDisplay(instance).setCurrent(gameCanvas);
        }
    }

    public void pauseApp() {
        gameCanvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(instance).setCurrent(null);
        notifyDestroyed();
    }

    /**
     * Asks the platform to open a web address and ignores any failure. It then destroys the app
     * and clears instance.
     */
    public final void openSiteAndExit()
    {
        try{
            instance.platformRequest("http://portal.example/gamecms/go/jpgd");
        }
        catch(Exception j)
        {

        }
        destroyApp(true);
        instance = null;
    }
}
