/**
 * Starts the game behind the licence check: the first start does what GameScreen.runApp does once
 * the check has passed, later starts go through GameMIDlet.startApp. Counts the canvas showings.
 */
public class TestMIDlet extends GameMIDlet {

    static int shown;

    public void startApp() {
        if (startCount == 0) {
            startCount++;
            restartGame();
            resumeGame();
        } else {
            super.startApp();
        }
    }

    public void showCanvas() {
        shown++;
        super.showCanvas();
    }
}
