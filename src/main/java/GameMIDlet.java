/*
 * Runs the game's lifecycle and frame loop. The first startApp creates a GameScreen and starts its
 * thread; later calls only show the canvas. initGame builds the BilliardCanvas, records the static
 * instance used by exit, and only then starts a timer that repaints the canvas every frameInterval
 * milliseconds.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    BilliardCanvas canvas;
    static GameMIDlet instance;
    public static Timer renderTimer;
    public static Timer auxTimer;

    /**
     * Repaint period in milliseconds, about 14 frames a second.
     */
    static short frameInterval = 70;

    public static int startCount = 0;

    private void startTimer() {
        if (renderTimer == null) {
            renderTimer = new Timer();
            // The timer is created only once, yet a canvas rebuilt by restartGame is still
            // repainted, because RepaintTask reads midlet.canvas on each run.
            renderTimer.schedule(new RepaintTask(this), 0L, frameInterval);
        }
    }

    public void startApp() {
        if (startCount == 0) {
            new GameScreen(this).startThread();
            startCount++;
        } else {
            showCanvas();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void initGame() {
        canvas = new BilliardCanvas();
        instance = this;
        startTimer();
    }

    public void showCanvas() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void restartGame() {
        initGame();
    }

    public void resumeGame() {
        showCanvas();
    }

    public static class RepaintTask extends TimerTask {

        private final GameMIDlet midlet;

        public RepaintTask(GameMIDlet midlet) {
            this.midlet = midlet;
        }

        public void run() {
            this.midlet.canvas.repaint();
        }

    }

}
