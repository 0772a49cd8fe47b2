/*
 * Checks the rules and physics under the screens: lone balls built by hand are rolled through
 * Ball.updatePhysics, GameScreen's collision, separation, scoring and judging methods are called
 * directly on a game Play.play loaded, and the rest is driven by painting frames and pressing
 * keys. Each test starts from Play.fresh, so no progress or saved record carries over. Several
 * tests set GameScreen's static turn fields (ownTurn, sideFlag, turnDecided, pendingSwap) by hand
 * to reach a case without playing up to it; sideFlag true means the player holds the even balls,
 * as the group test shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules, physics and branches that the jobs rest on. */
public class RulesTest {

    BilliardCanvas canvas;

    @Before
    public void start() {
        canvas = Play.fresh();
    }

    /**
     * Builds a ball with index 0 whose base point equals its start point, for tests that roll it
     * alone or swap it into a game's ball list.
     */
    private static Ball ball(int x, int y, int angle, int speed) {
        Ball ball = new Ball(0);
        ball.x = ball.baseX = x;
        ball.y = ball.baseY = y;
        ball.angle = angle;
        ball.speed = speed;
        return ball;
    }

    /**
     * One updatePhysics call is one tick.
     */
    private static void roll(Ball ball, int ticks) {
        for (int i = 0; i < ticks; i++) {
            ball.updatePhysics();
        }
    }

    @Test
    public void ballRollsAlongItsAngleAndSlowsDown() {
        // From speed 100 at 2 a tick, 15 ticks give 100 - 30 = 70; at 45 degrees x and y must grow
        // by the same amount.
        Ball ball = ball(6400, 22000, 45, 100);
        // Two off every tick above 70.
        roll(ball, 15);
        assertEquals(70, ball.speed);
        assertTrue(ball.x > 6400);
        assertEquals(ball.x - 6400, ball.y - 22000);
        // Then two off every 21 ticks.
        roll(ball, 20);
        // Twenty ticks past 70 leave the speed there; the 21st takes it to 68.
        assertEquals(70, ball.speed);
        roll(ball, 1);
        assertEquals(68, ball.speed);
    }

    @Test
    public void ballReboundsFromACushionAndDropsIntoAPocketNearIt() {
        // Rolling right at 300 from x 12000, the ball must meet the right cushion within 40 ticks
        // and come back at 180, still inside boardWidth.
        Ball ball = ball(12000, 5000, 0, 300);
        roll(ball, 40);
        assertEquals(180, ball.angle);
        assertFalse(ball.pocketed);
        assertTrue(ball.x + Ball.halfSize < Ball.boardWidth);
        // With y growing downwards, 225 heads up and left towards the corner at (0, 0), which is
        // pocket 0.
        Ball corner = ball(1000, 1000, 225, 300);
        roll(corner, 60);
        assertTrue(corner.pocketed);
        assertEquals(0, corner.pocketIndex);
        // y 12800 is the side pockets' row; rolling left along it drops the ball into pocket 2.
        Ball side = ball(1000, 12800, 180, 300);
        roll(side, 40);
        assertTrue(side.pocketed);
        assertEquals(2, side.pocketIndex);
    }

    @Test
    public void collisionSwapsTheSpeedsAlongTheLineOfCentres() {
        GameScreen game = Play.play(0);
        // Cue going straight up at 1000 into a ball 1100 above it: head-on, so the cue stops and
        // the other leaves along 270 at 998.
        Ball cue = ball(6400, 10000, 270, 1000);
        Ball headOn = ball(6400, 8900, 0, 0);
        game.balls = new Ball[] {cue, headOn};
        game.collideBalls();
        assertEquals(0, cue.speed);
        assertEquals(998, headOn.speed);
        assertEquals(270, headOn.angle);
        // A half-ball hit at 45 degrees splits the speed and sends the two apart at right angles.
        cue = ball(6400, 10000, 270, 1000);
        // After the hit the cut ball leaves at 225 and the cue at 315, 90 degrees apart; 1000 ×
        // cos 45° is about 707, and a delta of 2 around 705 allows 703 to 707.
        Ball cut = ball(6400 - 742, 9950 - 742, 0, 0);
        game.balls = new Ball[] {cue, cut};
        game.collideBalls();
        assertEquals(225, cut.angle);
        // The cue angle may come out negative, so adding 360 before the modulo maps, for example,
        // -45 to 315.
        assertEquals(315, (cue.angle + 360) % 360);
        assertEquals(705, cut.speed, 2);
        assertEquals(705, cue.speed, 2);
    }

    @Test
    public void separatingPushesBallsApartAndInsideTheCushions() {
        GameScreen game = Play.play(0);
        // a and b share a point and out lies near the corner; one separation pass must part a and
        // b and put out at (550, 24850).
        Ball a = ball(6400, 10000, 0, 0);
        Ball b = ball(6400, 10000, 0, 0);
        Ball out = ball(100, 25400, 0, 0);
        game.balls = new Ball[] {a, b, out};
        game.separateBalls(0);
        assertFalse(game.isOverlapping(a.x, a.y, b.x, b.y));
        assertEquals(550, out.x);
        assertEquals(25400 - 550, out.y);
    }

    @Test
    public void runsCountEveryShotAndEveryNumberSequence() throws Exception {
        GameScreen game = Play.play(0);
        // Shots 0 and 1 pot two balls each; balls 1-2, 5-6 and 3-4 are in sequence.
        GameScreen.shotLog = new int[][] {{0, 1}, {0, 2}, {1, 5}, {1, 6}, {2, 9}, {3, 3}, {4, 4}, {5, 8}, {6, 10}, {7, 7}};
        // Shots 0 and 1 each pot two, and three pairs are in sequence: 1000 + 800 + 1200 = 3000;
        // at selectedBallA 3 no bonus is earned and the stage stays 3.
        BilliardCanvas.selectedBallA = 3;
        game.computeRuns();
        assertEquals(1000 + 4 * 200 + 6 * 200, game.score);
        assertFalse(game.bonusEarned);
        assertEquals(3, BilliardCanvas.selectedBallA);
        // At selectedBallA 1 the same log earns the bonus, and byte 1 of the saved record becomes
        // 2.
        BilliardCanvas.selectedBallA = 1;
        game.computeRuns();
        assertTrue(game.bonusEarned);
        assertEquals(2, Play.saved()[1]);
    }

    @Test
    public void challengeCostsAShotForAMissAndForThePottedCueBall() {
        GameScreen game = Play.play(0);
        // pendingSwap marks a shot that potted nothing; the next frame takes one off ballCount, 10
        // to 9.
        GameScreen.pendingSwap = true;
        Play.frames(1);
        assertEquals(9, BilliardCanvas.ballCount);
        // A potted cue ball costs a shot too, and the cue is back on the table in MODE_MOVE to be
        // placed.
        game.balls[0].pocketed = true;
        Play.frames(1);
        assertEquals(8, BilliardCanvas.ballCount);
        assertEquals(GameScreen.MODE_MOVE, GameScreen.mode);
        assertFalse(game.balls[0].pocketed);
        GameScreen.mode = GameScreen.MODE_AIM;
        // With no shots left, one more miss ends the challenge.
        BilliardCanvas.ballCount = 0;
        GameScreen.pendingSwap = true;
        Play.frames(1);
        assertEquals(GameScreen.MODE_OVER, GameScreen.mode);
    }

    @Test
    public void firstPotDecidesGroupsAndTheTurnPassesOnAMissOrAFoul() {
        GameScreen game = Play.play(1);
        GameScreen.mode = GameScreen.MODE_AIM;
        // A first pot of ball 4 settles the groups with sideFlag set and clears pendingSwap, so
        // the potter keeps the turn.
        GameScreen.pendingSwap = true;
        GameScreen.onPocketed(4);
        assertTrue(GameScreen.sideFlag);
        assertFalse(GameScreen.pendingSwap);
        GameScreen.pendingSwap = true;
        // Potting odd ball 7 does not keep the turn: after the frame, ownTurn is false.
        GameScreen.onPocketed(7);
        // Ticks 10 and 11 are no firing ticks, so the computer does not shoot in between.
        BilliardCanvas.tick = 10;
        Play.frames(1);
        assertFalse(GameScreen.ownTurn);
        // The computer's foul: ball in hand for the player.
        game.balls[0].pocketed = true;
        Play.frames(1);
        assertTrue(GameScreen.ownTurn);
        assertEquals(GameScreen.MODE_MOVE, GameScreen.mode);
        // The computer's first pot decides too: an odd ball leaves the player the evens.
        GameScreen.turnDecided = false;
        // turnDecided is cleared so the next pot counts as the first again.
        GameScreen.ownTurn = false;
        GameScreen.pendingSwap = true;
        // The computer's first pot of odd 3 gives it the odds, so sideFlag ends set just as after
        // the player's 4.
        GameScreen.onPocketed(3);
        assertTrue(GameScreen.sideFlag);
        assertFalse(GameScreen.pendingSwap);
    }

    @Test
    public void eightBallResultFollowsWhoPottedBallOneAndWhatWasLeft() {
        GameScreen game = Play.play(1);
        // Player on the evens and ball 1 down with all else on the table: a loss on the player's
        // turn, a win on the computer's.
        GameScreen.sideFlag = true;
        game.balls[1].pocketed = true;
        game.judgeEightBall();
        assertFalse(game.playerWon);
        GameScreen.ownTurn = false;
        game.judgeEightBall();
        assertTrue(game.playerWon);
        // i runs 3, 5, ..., 15, so every odd ball but 1 is down; now ball 1 on the computer's turn
        // loses the player the game.
        for (int i = 3; i < game.balls.length; i += 2) {
            game.balls[i].pocketed = true;
        }
        GameScreen.ownTurn = false;
        game.judgeEightBall();
        assertFalse(game.playerWon);
    }

    @Test
    public void nineBallResultFollowsWhatTheCueBallHitFirst() {
        GameScreen game = Play.play(3);
        GameScreen.sideFlag = true;
        // firstHitSide 0 on the player's turn loses, and the field is reset to -1 for the next
        // shot.
        game.firstHitSide = 0;
        game.judgeNineBall();
        assertFalse(game.playerWon);
        assertEquals(-1, game.firstHitSide);
        GameScreen.ownTurn = false;
        // On the computer's turn, 2 gives the player the win and 1 does not.
        game.firstHitSide = 2;
        game.judgeNineBall();
        assertTrue(game.playerWon);
        GameScreen.ownTurn = false;
        game.firstHitSide = 1;
        game.judgeNineBall();
        assertFalse(game.playerWon);
    }

    @Test
    public void nineBallOddGroupWinsWhenItsOwnBallIsHitFirstAndTheYellowDrops() {
        GameScreen game = Play.play(3);
        GameScreen.mode = GameScreen.MODE_AIM;
        GameScreen.turnDecided = true;
        // sideFlag false puts the player on the odds.
        GameScreen.sideFlag = false;
        // Straight up the table into ball 1, at the apex of the rack.
        game.balls[0].speed = 1000;
        // collideBalls runs until the cue's first contact sets firstHitSide, at most 1000 steps.
        for (int i = 0; i < 1000 && game.firstHitSide == -1; i++) {
            game.collideBalls();
        }
        // With ball 5 down, the game must end in a win even with some odd balls still on the
        // table.
        game.balls[5].pocketed = true;
        for (int i = 0; i < 3000 && GameScreen.mode != GameScreen.MODE_OVER; i++) {
            Play.frames(1);
        }
        assertEquals(GameScreen.MODE_OVER, GameScreen.mode);
        assertTrue(!game.balls[1].pocketed || !game.balls[3].pocketed || !game.balls[7].pocketed || !game.balls[9].pocketed);
        assertTrue(game.playerWon);
    }

    /** Lines balls up on the side pockets' row, then aims and fires through the keys. */
    private static void shoot(GameScreen game, int angle, int... levelsAndXs) {
        // levelsAndXs holds pairs of ball index and x; each named ball goes on y 12800, the side
        // pockets' row, with its base point moved too.
        for (int i = 0; i < levelsAndXs.length; i += 2) {
            Ball ball = game.balls[levelsAndXs[i]];
            ball.x = ball.baseX = levelsAndXs[i + 1];
            ball.y = ball.baseY = 12800;
        }
        game.balls[0].angle = angle;
        // Fire into charge mode, fire to start the power, fire to strike after ten frames, then
        // 300 frames for the balls to settle.
        Play.key(BilliardCanvas.KEY_FIRE);
        Play.frames(4);
        Play.key(BilliardCanvas.KEY_FIRE);
        Play.frames(10);
        Play.key(BilliardCanvas.KEY_FIRE);
        Play.frames(300);
    }

    @Test
    public void nineBallJudgesTheYellowByWhatTheCueBallHitFirstInThatShot() {
        GameScreen game = Play.play(3);
        // Past the breaker draw, with the player to shoot.
        Play.key(BilliardCanvas.KEY_FIRE);
        // Ten frames after fire on the breaker menu bring MODE_AIM, and ownTurn is then forced to
        // the player.
        Play.frames(10);
        GameScreen.ownTurn = true;
        // Cue at 6400 shoots left into ball 1 at 3000, which drops into the left side pocket; an
        // odd first pot gives the player the odds and keeps the turn.
        shoot(game, 180, 0, 6400, 1, 3000);
        assertTrue(game.balls[1].pocketed);
        assertFalse(GameScreen.sideFlag);
        assertTrue(GameScreen.ownTurn);
        // Ball 2, the opponent's, sends the yellow into the right side pocket.
        shoot(game, 0, 0, 5000, 2, 7800, 5, 10800);
        // The yellow went down with ball 3 still up, but the first ball hit was the opponent's, so
        // the game ends lost.
        assertTrue(game.balls[5].pocketed && !game.balls[3].pocketed);
        assertEquals(GameScreen.MODE_OVER, GameScreen.mode);
        assertFalse(game.playerWon);
    }

    @Test
    public void cueBallIsNotPlacedOnAnotherBallAndTheComputerSlidesItClear() {
        GameScreen game = Play.play(1);
        // The cue is put 500 below ball 1, too close to it, so fire must not place it and
        // MODE_MOVE stays.
        GameScreen.mode = GameScreen.MODE_MOVE;
        Ball cue = game.balls[0];
        cue.x = game.balls[1].x;
        cue.y = game.balls[1].y + 500;
        Play.frames(1);
        Play.key(BilliardCanvas.KEY_FIRE);
        assertEquals(GameScreen.MODE_MOVE, GameScreen.mode);
        // On the computer's turn the cue is slid clear, more than 900 left of ball 1, and aiming
        // starts within 300 frames.
        GameScreen.ownTurn = false;
        for (int i = 0; i < 300 && GameScreen.mode == GameScreen.MODE_MOVE; i++) {
            Play.frames(1);
        }
        assertEquals(GameScreen.MODE_AIM, GameScreen.mode);
        assertTrue(cue.x < game.balls[1].x - 900);
    }

    @Test
    public void computerAimSendsItsBallTowardsThePocketOnItsSide() {
        GameScreen game = Play.play(1);
        // Every object ball but 3 is pocketed, then the cue and ball 3 are swapped for lone balls
        // 10000 apart on x 6400.
        for (int i = 1; i < game.balls.length; i++) {
            game.balls[i].pocketed = i != 3;
        }
        Ball cue = ball(6400, 20000, 0, 0);
        Ball target = ball(6400, 10000, 0, 0);
        game.balls[0] = cue;
        game.balls[3] = target;
        // With sideFlag set the player holds the evens, so odd ball 3 is the computer's to pot.
        GameScreen.sideFlag = true;
        cue.angle = game.findAimAngle();
        cue.speed = 1600;
        // Cue fired along the chosen angle at 1600; collideBalls steps until ball 3 picks up
        // speed, at most 1000 steps.
        for (int i = 0; i < 1000 && target.speed == 0; i++) {
            game.collideBalls();
        }
        // From the ball to the top-left pocket at (0, 0): 180 + atan(10000 / 6400) = 237, within
        // what whole degrees and the contact step allow.
        assertEquals(237, target.angle, 5);
    }

    @Test
    public void oneShotClearEndsWhenAShotLeavesABall() {
        GameScreen game = Play.play(2);
        // A shot that potted nothing with an object ball still up ends mode 2 lost, and
        // selectedBallB stays 0.
        game.balls[1].pocketed = true;
        GameScreen.pendingSwap = true;
        Play.frames(1);
        assertEquals(GameScreen.MODE_OVER, GameScreen.mode);
        assertFalse(game.playerWon);
        assertEquals(0, BilliardCanvas.selectedBallB);
    }

    @Test
    public void introKeysSkipToTheWaitAndTheSoundPromptCanSayNo() {
        BilliardCanvas.setState(BilliardCanvas.STATE_SOUND_PROMPT);
        // Soft-right declines sound: musicOn stays false, no player is made, and the intro runs
        // again.
        Play.key(BilliardCanvas.KEY_SOFT_RIGHT);
        assertFalse(BilliardCanvas.musicOn);
        assertEquals(null, canvas.music.player);
        assertEquals(BilliardCanvas.STATE_INTRO, BilliardCanvas.state);
        // Fire jumps the intro step to 7; after four frames a second fire jumps it to 21, the step
        // the intro reaches on its own in JobsTest.
        Play.key(BilliardCanvas.KEY_FIRE);
        assertEquals(7, BilliardCanvas.stepCount);
        Play.frames(4);
        Play.key(BilliardCanvas.KEY_FIRE);
        assertEquals(21, BilliardCanvas.stepCount);
    }
}
