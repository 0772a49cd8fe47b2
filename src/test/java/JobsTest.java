import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** One test for each job in shared/JOBS.md, played behind the licence check. */
public class JobsTest {

    @Before
    public void start() {
        Play.fresh();
    }

    @Test
    public void startBehindTheCheckReachesTheMainMenu() {
        int shown = TestMIDlet.shown;
        GameMIDlet.instance.restartGame();
        GameMIDlet.instance.resumeGame();
        Play.canvas = BilliardCanvas.instance;
        assertNotNull(GameMIDlet.renderTimer);
        assertEquals(shown + 1, TestMIDlet.shown);
        BilliardCanvas.setState(BilliardCanvas.STATE_INTRO);
        Play.until(BilliardCanvas.STATE_QUIT_CONFIRM, 20);
        Play.key(BilliardCanvas.KEY_SOFT_RIGHT);
        Play.frames(30);
        assertEquals(21, BilliardCanvas.stepCount);
        Play.key(BilliardCanvas.KEY_FIRE);
        Play.until(BilliardCanvas.STATE_MAIN_MENU, 15);
    }
}
