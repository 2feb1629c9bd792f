/*
 * MIDlet entry point: it creates the canvas only once, so a resume after a pause reuses the same
 * game, then shows it, and it forwards pause to the canvas and destroy to the shared music player.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameMIDlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
        this.canvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        GameCanvas.musicPlayer.stop();
    }
}
