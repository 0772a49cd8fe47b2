/*
 * Drives the whole game through Play, one test per screen or rule: each test starts from the
 * canvas Play.fresh builds with saves deleted and progress zeroed, reaches a screen by setting
 * BilliardCanvas fields or pressing keys, paints frames by hand, and checks state fields, the
 * MMAPI player state, the images a frame draws and the record Play.saved reads back. The render
 * timer is cancelled, so nothing moves between calls unless a test paints frames, and frame counts
 * in the assertions are exact. A test that ends the MIDlet leaves GameMIDlet.instance null, so the
 * next Play.fresh launches TestMIDlet again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/** One test for each job in shared/JOBS.md, played behind the licence check. */
public class JobsTest {

    /**
     * Used where a test calls canvas methods or reads canvas fields directly.
     */
    BilliardCanvas canvas;

    @Before
    public void start() {
        // Play.fresh deletes the saves and zeroes progress, mode and musicOn before restarting, so
        // no test sees what another left behind.
        canvas = Play.fresh();
    }

    /**
     * STARTED while playing, PREFETCHED once a started player is stopped; the player is made
     * lazily by MusicPlayer.play, so this needs music to have been played at least once.
     */
    private int music() {
        return canvas.music.player.getState();
    }

    @Test
    public void startWithoutTheAssetEndsAtTheLicenceCheck() {
        // Clearing both lets the asserts see whether GameMIDlet started at all, and makes the next
        // Play.fresh launch TestMIDlet anew.
        GameMIDlet.instance = null;
        GameMIDlet.startCount = 0;
        // Launches GameMIDlet itself rather than TestMIDlet; it must never reach its start,
        // leaving the launcher as the current MIDlet.
        Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
        assertEquals(0, GameMIDlet.startCount);
        assertNull(GameMIDlet.instance);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void startBehindTheCheckBuildsTimesAndShowsTheCanvas() {
        // TestMIDlet counts the times it shows a display; a restart followed by a resume must
        // raise the count by exactly one.
        int shown = TestMIDlet.shown;
        GameMIDlet.instance.restartGame();
        GameMIDlet.instance.resumeGame();
        // restartGame builds a new canvas, so the one from Play.fresh must no longer be the
        // instance.
        assertNotSame(canvas, BilliardCanvas.instance);
        assertSame(BilliardCanvas.instance, GameMIDlet.instance.canvas);
        assertTrue(GameMIDlet.renderTimer != null);
        assertEquals(shown + 1, TestMIDlet.shown);
    }

    @Test
    public void introAsksForSoundThenWaitsForAKeyBeforeTheMainMenu() {
        // Play.drawn empties the image cache and paints one frame, so it reports whether this
        // intro frame queued image 77.
        BilliardCanvas.setState(BilliardCanvas.STATE_INTRO);
        assertTrue(Play.drawn(77));
        // The intro reaches the sound prompt on its own within 20 frames.
        Play.until(BilliardCanvas.STATE_SOUND_PROMPT, 20);
        // Fire answers yes: musicOn is set and the player is made and started.
        Play.key(BilliardCanvas.KEY_FIRE);
        assertTrue(BilliardCanvas.musicOn);
        assertEquals(Player.STARTED, music());
        Play.frames(40);
        // After 40 more frames the intro step is 21, the same step a fire press jumps to in
        // RulesTest.
        assertEquals(21, BilliardCanvas.stepCount);
        Play.key(BilliardCanvas.KEY_FIRE);
        Play.until(BilliardCanvas.STATE_MAIN_MENU, 15);
    }

    /**
     * Gives the ring three painted frames after each press before the index is read.
     */
    private static void turn(int key) {
        Play.key(key);
        Play.frames(3);
    }

    @Test
    public void mainMenuRingTurnsBothWaysAndOpensItsItemAfterTheShot() {
        BilliardCanvas.setState(BilliardCanvas.STATE_MAIN_MENU);
        // The ring has seven items, 0 to 6: left from 0 wraps to 6, and right comes back to 0.
        turn(BilliardCanvas.KEY_LEFT);
        assertEquals(6, BilliardCanvas.selectedIndex);
        turn(BilliardCanvas.KEY_RIGHT);
        assertEquals(0, BilliardCanvas.selectedIndex);
        // The digit '6' turns the same way as KEY_RIGHT: two turns from 0 land on the item that
        // opens help.
        turn('6');
        turn('6');
        // Fire starts a shot animation; the item opens on the eleventh frame and not the tenth,
        // which is why Play.choose paints eleven frames.
        Play.key(BilliardCanvas.KEY_FIRE);
        Play.frames(10);
        assertEquals(BilliardCanvas.STATE_MAIN_MENU, BilliardCanvas.state);
        Play.frames(1);
        assertEquals(BilliardCanvas.STATE_HELP, BilliardCanvas.state);
    }

    @Test
    public void soundSettingsTurnMusicOnAndOffAndGoBack() {
        // Opened from the main menu, so answering returns to STATE_MAIN_MENU.
        Play.choose(1);
        assertEquals(BilliardCanvas.STATE_SOUND, BilliardCanvas.state);
        // Fire turns music on, starts the player and returns at once to the screen the settings
        // were opened from.
        Play.key(BilliardCanvas.KEY_FIRE);
        assertEquals(Player.STARTED, music());
        assertEquals(BilliardCanvas.STATE_MAIN_MENU, BilliardCanvas.state);
        // Opened from the in-game menu this time, so the answer must return there instead.
        Play.open(BilliardCanvas.STATE_GAME_MENU, BilliardCanvas.STATE_SOUND);
        Play.frames(1);
        // Soft-right turns music off; stopping a started MMAPI player leaves it PREFETCHED.
        Play.key(BilliardCanvas.KEY_SOFT_RIGHT);
        assertFalse(BilliardCanvas.musicOn);
        assertEquals(Player.PREFETCHED, music());
        assertEquals(BilliardCanvas.STATE_GAME_MENU, BilliardCanvas.state);
    }

    @Test
    public void helpTurnsItsNinePagesAndStopsAtBothEnds() {
        // stepCount holds the help page; twelve presses each way overshoot the nine pages 0 to 8,
        // so it must stop at 8 and at 0 rather than wrap.
        Play.choose(2);
        Play.frames(1);
        for (int i = 0; i < 12; i++) {
            Play.key(BilliardCanvas.KEY_RIGHT);
        }
        Play.frames(1);
        assertEquals(8, BilliardCanvas.stepCount);
        for (int i = 0; i < 12; i++) {
            Play.key(BilliardCanvas.KEY_LEFT);
        }
        assertEquals(0, BilliardCanvas.stepCount);
        // Soft-right leaves help for the main menu it was chosen from.
        Play.key(BilliardCanvas.KEY_SOFT_RIGHT);
        assertEquals(BilliardCanvas.STATE_MAIN_MENU, BilliardCanvas.state);
    }

    @Test
    public void aboutScrollsUpAndStartsOver() {
        // creditsY is the scrolling text's y; after the first frame each frame moves it up 4
        // pixels.
        Play.choose(3);
        Play.frames(1);
        int y = canvas.creditsY;
        Play.frames(1);
        assertEquals(y - 4, canvas.creditsY);
        // Up to 200 frames for the scroll to come back to SCREEN_HEIGHT, the bottom edge, where it
        // starts over; reaching it proves the wrap.
        for (int i = 0; i < 200 && canvas.creditsY != BilliardCanvas.SCREEN_HEIGHT; i++) {
            Play.frames(1);
        }
        assertEquals(BilliardCanvas.SCREEN_HEIGHT, canvas.creditsY);
        Play.key(BilliardCanvas.KEY_SOFT_RIGHT);
        assertEquals(BilliardCanvas.STATE_MAIN_MENU, BilliardCanvas.state);
    }

    @Test
    public void scorePanelShowsItsNumber() {
        // Item 4 opens the score panel as STATE_CONFIRM, and with no progress its frame must draw
        // image 65.
        Play.choose(4);
        assertEquals(BilliardCanvas.STATE_CONFIRM, BilliardCanvas.state);
        assertTrue(Play.drawn(65));
        Play.key(BilliardCanvas.KEY_SOFT_RIGHT);
        assertEquals(BilliardCanvas.STATE_MAIN_MENU, BilliardCanvas.state);
    }

    @Test
    public void galleryWrapsAndShowsTheLockOnLockedEntries() {
        // Six gallery entries, 0 to 5: left from 0 wraps to 5, right wraps back to 0, and each
        // frame must draw the image asserted for that entry with nothing unlocked.
        Play.choose(5);
        Play.key(BilliardCanvas.KEY_LEFT);
        assertEquals(5, BilliardCanvas.selectedIndex);
        assertTrue(Play.drawn(30));
        Play.key(BilliardCanvas.KEY_RIGHT);
        assertEquals(0, BilliardCanvas.selectedIndex);
        assertTrue(Play.drawn(23));
        Play.key(BilliardCanvas.KEY_SOFT_RIGHT);
        assertEquals(BilliardCanvas.STATE_MAIN_MENU, BilliardCanvas.state);
    }

    @Test
    public void modeSelectWrapsAndSendsEachRuleSetOn() {
        // Four modes: up from 0 wraps to 3, down returns to 0.
        Play.choose(0);
        Play.key(BilliardCanvas.KEY_UP);
        assertEquals(3, BilliardCanvas.selectedIndex);
        Play.key(BilliardCanvas.KEY_DOWN);
        assertEquals(0, BilliardCanvas.selectedIndex);
        // Where fire sends each row: modes 0 and 2 to STATE_RESULT, modes 1 and 3 to the opponent
        // choice.
        byte[] next = {BilliardCanvas.STATE_RESULT, BilliardCanvas.STATE_CHARACTER_SELECT, BilliardCanvas.STATE_RESULT, BilliardCanvas.STATE_CHARACTER_SELECT};
        for (int row = 0; row < 4; row++) {
            // Reopened from the main menu for each row, since the previous row left the mode
            // screen.
            Play.open(BilliardCanvas.STATE_MAIN_MENU, BilliardCanvas.STATE_MODE_SELECT);
            BilliardCanvas.selectedIndex = row;
            Play.key(BilliardCanvas.KEY_FIRE);
            Play.frames(5);
            assertEquals(next[row], BilliardCanvas.state);
            // Fire also stores the chosen row as selectedMode.
            assertEquals(row, BilliardCanvas.selectedMode);
        }
        // Back from the mode screen returns to the main menu.
        BilliardCanvas.setState(BilliardCanvas.STATE_MODE_SELECT);
        Play.key(BilliardCanvas.KEY_SOFT_RIGHT);
        assertEquals(BilliardCanvas.STATE_MAIN_MENU, BilliardCanvas.state);
    }

    @Test
    public void stagePageShowsTheStageAndLoadsOrGoesBack() {
        // The page is checked for mode 0 with selectedBallA set and for mode 2 with selectedBallB
        // set, each expecting its own image.
        BilliardCanvas.selectedMode = 0;
        BilliardCanvas.selectedBallA = 2;
        Play.open(BilliardCanvas.STATE_MODE_SELECT, BilliardCanvas.STATE_RESULT);
        assertTrue(Play.drawn(33));
        // Soft-right goes back to the mode screen it was opened from; soft-left, below, starts
        // loading.
        Play.key(BilliardCanvas.KEY_SOFT_RIGHT);
        assertEquals(BilliardCanvas.STATE_MODE_SELECT, BilliardCanvas.state);
        BilliardCanvas.selectedMode = 2;
        BilliardCanvas.selectedBallB = 4;
        BilliardCanvas.setState(BilliardCanvas.STATE_RESULT);
        assertTrue(Play.drawn(35));
        Play.key(BilliardCanvas.KEY_SOFT_LEFT);
        assertEquals(BilliardCanvas.STATE_LOADING, BilliardCanvas.state);
    }

    @Test
    public void opponentChoiceLoadsOnlyAnUnlockedOpponent() {
        BilliardCanvas.selectedMode = 1;
        // maxLevelA 1 unlocks opponents up to index 1 in mode 1; three right presses from 5 wrap
        // through 0 and 1 to index 2, where fire must be refused.
        BilliardCanvas.maxLevelA = 1;
        Play.open(BilliardCanvas.STATE_MODE_SELECT, BilliardCanvas.STATE_CHARACTER_SELECT);
        Play.key(BilliardCanvas.KEY_LEFT);
        assertEquals(5, BilliardCanvas.selectedIndex);
        Play.key(BilliardCanvas.KEY_RIGHT);
        Play.key(BilliardCanvas.KEY_RIGHT);
        Play.key(BilliardCanvas.KEY_RIGHT);
        Play.frames(1);
        Play.key(BilliardCanvas.KEY_FIRE);
        assertEquals(BilliardCanvas.STATE_CHARACTER_SELECT, BilliardCanvas.state);
        // One left press to index 1, which maxLevelA allows, so fire loads and records it as
        // selectedSlotA.
        Play.key(BilliardCanvas.KEY_LEFT);
        Play.key(BilliardCanvas.KEY_FIRE);
        assertEquals(BilliardCanvas.STATE_LOADING, BilliardCanvas.state);
        assertEquals(1, BilliardCanvas.selectedSlotA);
        // Nine-ball reads maxLevelB.
        BilliardCanvas.selectedMode = 3;
        // maxLevelB is still 0 from Play.fresh, so index 1 is locked and fire stays on the screen.
        Play.open(BilliardCanvas.STATE_MODE_SELECT, BilliardCanvas.STATE_CHARACTER_SELECT);
        Play.key(BilliardCanvas.KEY_RIGHT);
        Play.key(BilliardCanvas.KEY_FIRE);
        assertEquals(BilliardCanvas.STATE_CHARACTER_SELECT, BilliardCanvas.state);
    }

    @Test
    public void loadingFillsForTwentyOneFramesThenDealsEachModesBalls() {
        BilliardCanvas.selectedMode = 2;
        // After 20 frames it is still loading and the 21st switches to the game, which is why
        // Play.play waits up to 21 frames.
        BilliardCanvas.setState(BilliardCanvas.STATE_LOADING);
        Play.frames(20);
        assertEquals(BilliardCanvas.STATE_LOADING, BilliardCanvas.state);
        Play.frames(1);
        assertEquals(BilliardCanvas.STATE_GAME, BilliardCanvas.state);
        // Each mode deals its own ball list, cue ball at index 0: 3 for mode 2, 11 for mode 0, 16
        // for mode 1 and 10 for mode 3.
        assertEquals(3, BilliardCanvas.game.balls.length);
        assertEquals(11, Play.play(0).balls.length);
        assertEquals(16, Play.play(1).balls.length);
        assertEquals(10, Play.play(3).balls.length);
    }

    @Test
    public void aShotTurnsTheCueSetsSpinChargesAndStrikes() {
        GameScreen game = Play.play(0);
        Ball cue = game.balls[0];
        // Left held over 30 painted frames; at a steady one degree a frame the cue would end at
        // exactly 240 from 270, so the strict test below needs the speed-up.
        canvas.keyPressed(BilliardCanvas.KEY_LEFT);
        Play.frames(30);
        canvas.keyReleased(BilliardCanvas.KEY_LEFT);
        // One degree a frame at first, one more every 15 ticks held.
        assertTrue(cue.angle < 270 - 30);
        // Fire from aiming enters MODE_CHARGE, where the arrows move the spin point.
        Play.key(BilliardCanvas.KEY_FIRE);
        assertEquals(GameScreen.MODE_CHARGE, GameScreen.mode);
        Play.frames(4);
        Play.key(BilliardCanvas.KEY_RIGHT);
        Play.key(BilliardCanvas.KEY_RIGHT);
        Play.key(BilliardCanvas.KEY_RIGHT);
        Play.key(BilliardCanvas.KEY_UP);
        // Three right presses give aimX 6, while the up press leaves aimY at 0.
        assertEquals(6, game.aimX);
        assertEquals(0, game.aimY);
        // The second fire starts charging, ten frames raise power past 400, and the third fire
        // strikes.
        Play.key(BilliardCanvas.KEY_FIRE);
        Play.frames(10);
        assertTrue(game.power > 400);
        Play.key(BilliardCanvas.KEY_FIRE);
        // The strike may take a few frames, so frames are painted until the cue has speed, at most
        // 20.
        for (int i = 0; i < 20 && cue.speed == 0; i++) {
            Play.frames(1);
        }
        assertTrue(cue.speed > 0);
        Play.frames(3);
        // (6400, 22000) is where the cue starts, and three frames later it must have moved.
        assertTrue(cue.x != 6400 || cue.y != 22000);
    }

    @Test
    public void challengeClearedScoresItsRunsAndSavesTheNextStage() throws Exception {
        GameScreen game = Play.play(0);
        // Mode 0 starts with ballCount 10; RulesTest shows each miss taking one off.
        assertEquals(10, BilliardCanvas.ballCount);
        // All ten object balls are marked pocketed and reported through onPocketed in one go, as
        // if one shot cleared the table.
        for (int i = 1; i < game.balls.length; i++) {
            game.balls[i].pocketed = true;
            GameScreen.onPocketed(i);
        }
        Play.frames(1);
        assertEquals(GameScreen.MODE_OVER, GameScreen.mode);
        // One shot of ten balls numbered 1 to 10: a run of each kind.
        assertEquals(5000, game.score);
        // Clearing moves selectedBallA on to 1, and byte 1 of the saved record, which holds
        // selectedBallA, becomes 1 as well.
        assertEquals(1, BilliardCanvas.selectedBallA);
        assertEquals(1, Play.saved()[1]);
    }

    @Test
    public void eightBallBreakerIsPickedAndClearingTheGroupThenBallOneUnlocks() throws Exception {
        GameScreen game = Play.play(1);
        // Mode 1 opens on its breaker menu; fire picks who breaks by tick parity, the player on
        // even ticks.
        assertEquals(GameScreen.MODE_MENU, GameScreen.mode);
        Play.key(BilliardCanvas.KEY_FIRE);
        assertEquals(BilliardCanvas.tick % 2 == 0, GameScreen.ownTurn);
        Play.frames(10);
        assertEquals(GameScreen.MODE_AIM, GameScreen.mode);
        GameScreen.ownTurn = true;
        GameScreen.turnDecided = true;
        GameScreen.sideFlag = true;
        // i runs 1, 2, 4, 6, 8, 10, 12, 14: ball 1 and every even ball, the player's group while
        // sideFlag is set.
        for (int i = 1; i < game.balls.length; i += i == 1 ? 1 : 2) {
            game.balls[i].pocketed = true;
        }
        Play.frames(1);
        assertEquals(GameScreen.MODE_OVER, GameScreen.mode);
        assertTrue(game.playerWon);
        // Soft-left after the win raises maxLevelA to 1, saves it as byte 0 and returns to mode
        // select.
        Play.key(BilliardCanvas.KEY_SOFT_LEFT);
        assertEquals(1, BilliardCanvas.maxLevelA);
        assertEquals(1, Play.saved()[0]);
        assertEquals(BilliardCanvas.STATE_MODE_SELECT, BilliardCanvas.state);
    }

    @Test
    public void oneShotClearSavesTheNextStageAndPlaysOn() throws Exception {
        GameScreen game = Play.play(2);
        // Both object balls of mode 2 down without a miss is a win; selectedBallB moves on to 1
        // and is saved as byte 2.
        game.balls[1].pocketed = true;
        game.balls[2].pocketed = true;
        Play.frames(1);
        assertEquals(GameScreen.MODE_OVER, GameScreen.mode);
        assertTrue(game.playerWon);
        assertEquals(1, BilliardCanvas.selectedBallB);
        assertEquals(1, Play.saved()[2]);
        // Soft-left goes straight into loading the next stage rather than back to a menu.
        Play.key(BilliardCanvas.KEY_SOFT_LEFT);
        assertEquals(BilliardCanvas.STATE_LOADING, BilliardCanvas.state);
    }

    @Test
    public void nineBallBlinksItsYellowAndAWinUnlocks() throws Exception {
        GameScreen game = Play.play(3);
        GameScreen.mode = GameScreen.MODE_AIM;
        // Two frames painted in a row from tick 3: image 5 is drawn on the first and not on the
        // second.
        BilliardCanvas.tick = 3;
        assertTrue(Play.drawn(5));
        assertFalse(Play.drawn(5));
        // Sides decided with the player on the evens, firstHitSide 2, then ball 5 down: judged a
        // win.
        GameScreen.turnDecided = true;
        GameScreen.sideFlag = true;
        game.firstHitSide = 2;
        game.balls[5].pocketed = true;
        Play.frames(1);
        assertTrue(game.playerWon);
        Play.key(BilliardCanvas.KEY_SOFT_LEFT);
        // The win raises maxLevelB and saves it as byte 3.
        assertEquals(1, BilliardCanvas.maxLevelB);
        assertEquals(1, Play.saved()[3]);
    }

    @Test
    public void computerAimsWhenTheBallsStopThenChargesAndFires() {
        GameScreen game = Play.play(1);
        GameScreen.mode = GameScreen.MODE_AIM;
        GameScreen.ownTurn = false;
        GameScreen.sideFlag = true;
        // needsAim makes the computer aim on the next frame; findAimAngle is called first to know
        // which angle that must be.
        game.needsAim = true;
        int aim = game.findAimAngle();
        // Tick 10 is no firing tick, so this frame only aims.
        BilliardCanvas.tick = 9;
        Play.frames(1);
        assertEquals(aim, game.balls[0].angle);
        // It then charges over later frames and fires on a firing tick; 300 frames bound the wait.
        for (int i = 0; i < 300 && game.balls[0].speed == 0; i++) {
            Play.frames(1);
        }
        assertTrue(game.balls[0].speed > 0);
    }

    @Test
    public void gameOverShowsTheResultAndGoesBackToModeSelect() {
        // Mode 2 is left out; its soft-left after a win goes to loading, as
        // oneShotClearSavesTheNextStageAndPlaysOn shows.
        int[] modes = {0, 1, 3};
        for (int i = 0; i < modes.length; i++) {
            Play.play(modes[i]);
            GameScreen.mode = GameScreen.MODE_OVER;
            // Two frames let the result screen come up before soft-left is pressed.
            Play.frames(2);
            Play.key(BilliardCanvas.KEY_SOFT_LEFT);
            assertEquals(BilliardCanvas.STATE_MODE_SELECT, BilliardCanvas.state);
        }
    }

    @Test
    public void inGameMenuWrapsAndOpensEachRow() {
        Play.play(0);
        // Soft-left in play opens the in-game menu, six rows 0 to 5.
        Play.key(BilliardCanvas.KEY_SOFT_LEFT);
        assertEquals(BilliardCanvas.STATE_GAME_MENU, BilliardCanvas.state);
        Play.key(BilliardCanvas.KEY_UP);
        assertEquals(5, BilliardCanvas.selectedIndex);
        Play.key(BilliardCanvas.KEY_DOWN);
        assertEquals(0, BilliardCanvas.selectedIndex);
        // Rows 0 to 4 lead to play, sound, help, credits and the main menu; row 5, exit, is tested
        // in exitStopsTheMusicAndEndsTheMidletFromBothMenus.
        byte[] next = {BilliardCanvas.STATE_GAME, BilliardCanvas.STATE_SOUND, BilliardCanvas.STATE_HELP, BilliardCanvas.STATE_CREDITS, BilliardCanvas.STATE_MAIN_MENU};
        for (int row = 0; row < next.length; row++) {
            Play.open(BilliardCanvas.STATE_GAME, BilliardCanvas.STATE_GAME_MENU);
            BilliardCanvas.selectedIndex = row;
            Play.key(BilliardCanvas.KEY_FIRE);
            Play.frames(5);
            assertEquals(next[row], BilliardCanvas.state);
        }
    }

    @Test
    public void pauseStopsTheMusicAndResumesIt() {
        Play.play(0);
        // Music is switched on by hand because Play.fresh leaves musicOn false and no player made.
        BilliardCanvas.musicOn = true;
        canvas.music.play();
        // Soft-right in play pauses and stops the player, which drops back to PREFETCHED.
        Play.key(BilliardCanvas.KEY_SOFT_RIGHT);
        assertEquals(BilliardCanvas.STATE_PAUSED, BilliardCanvas.state);
        assertEquals(Player.PREFETCHED, music());
        Play.frames(1);
        // Soft-right again resumes play and starts the same player again.
        Play.key(BilliardCanvas.KEY_SOFT_RIGHT);
        assertEquals(BilliardCanvas.STATE_GAME, BilliardCanvas.state);
        assertEquals(Player.STARTED, music());
    }

    @Test
    public void hidingTheCanvasInPlayParksItInThePauseBox() {
        Play.play(0);
        BilliardCanvas.musicOn = true;
        canvas.music.play();
        // hideNotify must pause the game and stop the music just as the pause key does.
        canvas.hideNotify();
        assertEquals(BilliardCanvas.STATE_PAUSED, BilliardCanvas.state);
        assertEquals(Player.PREFETCHED, music());
    }

    @Test
    public void progressIsSavedAsFourBytesAndReadBackByANewCanvas() throws Exception {
        // Distinct values per field, so the byte order can be checked: maxLevelA, selectedBallA,
        // selectedBallB, maxLevelB.
        BilliardCanvas.maxLevelA = 3;
        BilliardCanvas.selectedBallA = 2;
        BilliardCanvas.selectedBallB = 4;
        BilliardCanvas.maxLevelB = 1;
        GameScreen.saveProgress();
        assertArrayEquals(new byte[] {3, 2, 4, 1}, Play.saved());
        // Zeroed so the values seen after restartGame can only come from the saved record.
        BilliardCanvas.maxLevelA = BilliardCanvas.selectedBallA = BilliardCanvas.selectedBallB = BilliardCanvas.maxLevelB = 0;
        GameMIDlet.instance.restartGame();
        assertEquals(3, BilliardCanvas.maxLevelA);
        assertEquals(2, BilliardCanvas.selectedBallA);
        assertEquals(4, BilliardCanvas.selectedBallB);
        assertEquals(1, BilliardCanvas.maxLevelB);
    }

    @Test
    public void exitStopsTheMusicAndEndsTheMidletFromBothMenus() {
        GameMIDlet midlet = GameMIDlet.instance;
        BilliardCanvas.musicOn = true;
        canvas.music.play();
        // Item 6 exits: the player is stopped, GameMIDlet.instance is cleared and another MIDlet
        // becomes current.
        Play.choose(6);
        assertTrue(music() != Player.STARTED);
        assertNull(GameMIDlet.instance);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        // instance is null now, so Play.fresh launches TestMIDlet again before the in-game exit
        // row is tried.
        Play.fresh();
        Play.play(0);
        Play.open(BilliardCanvas.STATE_GAME, BilliardCanvas.STATE_GAME_MENU);
        BilliardCanvas.selectedIndex = 5;
        Play.key(BilliardCanvas.KEY_FIRE);
        Play.frames(5);
        assertNull(GameMIDlet.instance);
    }

    @Test
    public void hostStartingAgainShowsTheCanvasWithoutASecondSplash() {
        GameMIDlet midlet = GameMIDlet.instance;
        int shown = TestMIDlet.shown;
        // A second startApp from the host shows the canvas once more but does not count as a new
        // start, so startCount stays at 1.
        midlet.startApp();
        assertEquals(shown + 1, TestMIDlet.shown);
        assertEquals(1, GameMIDlet.startCount);
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
