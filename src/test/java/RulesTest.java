import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules, physics and branches that the jobs rest on. */
public class RulesTest {

    @Before
    public void start() {
        Play.fresh();
    }

    @Test
    public void nineBallOddGroupWinsWhenItsOwnBallIsHitFirstAndTheYellowDrops() {
        GameScreen game = Play.play(3);
        GameScreen.mode = GameScreen.MODE_AIM;
        GameScreen.ownTurn = true;
        GameScreen.turnDecided = true;
        GameScreen.sideFlag = false;
        // Straight up the table into ball 1, at the apex of the rack.
        game.balls[0].speed = 1000;
        for (int i = 0; i < 1000 && game.firstHitSide == -1; i++) {
            game.collideBalls();
        }
        game.balls[5].pocketed = true;
        for (int i = 0; i < 3000 && GameScreen.mode != GameScreen.MODE_OVER; i++) {
            Play.frames(1);
        }
        assertEquals(GameScreen.MODE_OVER, GameScreen.mode);
        assertTrue(!game.balls[1].pocketed || !game.balls[3].pocketed || !game.balls[7].pocketed || !game.balls[9].pocketed);
        assertTrue(game.nextTurnFlag);
    }
}
