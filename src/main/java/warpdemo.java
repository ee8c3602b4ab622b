/*
 * Puts a warpCanvas, built with this MIDlet, on screen; exitRequested ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class warpdemo extends MIDlet {

    private warpCanvas canvas;

    public void startApp() {

        // The canvas is built only once, so a resume after pauseApp shows the same canvas.
        if (canvas == null) {

            canvas = new warpCanvas(this);
        }

        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    void exitRequested() {

        notifyDestroyed();
    }
}
