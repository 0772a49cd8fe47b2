import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Plays the game behind the licence check in MicroEmulator's headless mode: keys go to
 * BilliardCanvas.keyPressed and frames are painted into an off-screen image.
 */
final class Play {

    static Image screen;
    static BilliardCanvas canvas;

    /** A new canvas with no saved progress, as a first start behind the check builds it. */
    static BilliardCanvas fresh() {
        if (GameMIDlet.instance == null) {
            GameMIDlet.startCount = 0;
            Headless.main(new String[] {"--usesystemclassloader", "TestMIDlet"});
            // Frames are painted by the tests alone.
            GameMIDlet.renderTimer.cancel();
            screen = Image.createImage(BilliardCanvas.SCREEN_WIDTH, BilliardCanvas.SCREEN_HEIGHT);
        }
        GameScreen.deleteSaves();
        BilliardCanvas.maxLevelA = BilliardCanvas.selectedBallA = BilliardCanvas.selectedBallB = BilliardCanvas.maxLevelB = 0;
        BilliardCanvas.selectedSlotA = BilliardCanvas.selectedSlotB = 0;
        BilliardCanvas.selectedMode = 0;
        BilliardCanvas.musicOn = false;
        GameMIDlet.instance.restartGame();
        canvas = BilliardCanvas.instance;
        return canvas;
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.paint(screen.getGraphics());
        }
    }

    static void key(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    /** Paints until the screen is state, failing after max frames. */
    static void until(byte state, int max) {
        for (int i = 0; i < max && BilliardCanvas.state != state; i++) {
            frames(1);
        }
        assertEquals(state, BilliardCanvas.state);
    }

    /** Whether the next frame draws image id. */
    static boolean drawn(int id) {
        SpriteRenderer.resetImages(new int[0]);
        frames(1);
        return SpriteRenderer.images.containsKey(new Integer(id));
    }

    /** Opens screen state from screen from, so that "back" returns to from. */
    static void open(byte from, byte state) {
        BilliardCanvas.state = from;
        BilliardCanvas.setState(state);
    }

    /** Opens main menu item after the shot animation. */
    static void choose(int item) {
        BilliardCanvas.setState(BilliardCanvas.STATE_MAIN_MENU);
        BilliardCanvas.selectedIndex = item;
        key(BilliardCanvas.KEY_FIRE);
        frames(11);
    }

    /** Loads a game in the mode through the loading screen. */
    static GameScreen play(int mode) {
        BilliardCanvas.selectedMode = mode;
        BilliardCanvas.setState(BilliardCanvas.STATE_LOADING);
        until(BilliardCanvas.STATE_GAME, 21);
        return BilliardCanvas.game;
    }

    static byte[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("DLM", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }
}
