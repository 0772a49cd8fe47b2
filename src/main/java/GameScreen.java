/*
 * Runs a pool game on a canvas: table physics, a per-frame mode machine for aiming, spin, power,
 * firing and cue-ball placement, turn and scoring rules for four game variants, and drawing of the
 * table, aim aids, cue and HUD. Ball positions are in table units of 100 per pixel on a 12800 by
 * 25400 table, with a ball radius of 550, and are drawn at pixel x/100+23. update, onKeyPressed,
 * releaseKeys and autoFire drive the shared static mode, and drawFrame both paints and advances
 * several animation counters. onPocketed is static and updates the shared turn, pocket and
 * shot-log state that update reads once the table stops. A second constructor runs a timed startup
 * screen: it decrypts a bundled resource with an RC4 key taken from a SHA-1 hash, checks a SHA-1
 * tag, counts off fixed frames in run, and then hands control to the MIDlet.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends Canvas implements Runnable
{
	BilliardCanvas canvas;
	
	public static Random random=new Random();
	/**
	 * Values of mode. MODE_RESULT is the short delay before the cue ball is fired, not a result
	 * screen, and MODE_OVER is the state in which drawFrame shows drawResult.
	 */
	public static final int MODE_AIM = 0;
	public static final int MODE_CHARGE = 1;
	public static final int MODE_MOVE = 2;
	public static final int MODE_RESULT = 3;
	public static final int MODE_MENU = 4;
	public static final int MODE_OVER = 5;
	/**
	 * Starts in the menu state; startGame sets it for each variant.
	 */
	public static int mode=MODE_MENU;
	
	/**
	 * True while the human player shoots; when false, autoFire presses keys for the computer.
	 */
	static boolean ownTurn=true;
	/**
	 * True when the player's group is the even-numbered balls and false when it is the odd ones;
	 * onPocketed sets it on the first pocket of modes 1 and 3.
	 */
	static boolean sideFlag=true;
	/**
	 * Rows of {ball number, slide offset} for pocketed-ball icons; ball number 0 marks a free row.
	 * pocketsA holds the player's group and pocketsB the opponent's, and mode 0 puts every ball in
	 * pocketsA.
	 */
	static int pocketsA[][] = new int[10][2];
	static int pocketsB[][] = new int[10][2];
	
	/**
	 * Frames spent in MODE_RESULT before the shot fires; drawCue also uses it to pull the cue
	 * back.
	 */
	int pauseCounter;
	
	/**
	 * Set when a shot is fired and cleared when the table stops on the computer's turn, so
	 * findAimAngle runs once per turn.
	 */
	boolean needsAim;
	
	/**
	 * The six pockets in table units: corners and the middles of the long cushions. Odd indexes
	 * are on the right and even on the left, with rows top, middle and bottom.
	 */
	int pocketPositions[][]={{0,0},{12800,0},{0,12700},{12800,12700},{0,25400},{12800,25400}};
	
	int turnSpeed=1;
	/**
	 * Slide-in counter from 0 to 4 for the spin panel; spin keys are accepted only when it reaches
	 * 4.
	 */
	int slideFrames;
	/**
	 * Frames of screen shake left after a full-power shot.
	 */
	int shakeFrames;

	/**
	 * True when nothing on the table moves. update recomputes it in aim mode, and onKeyPressed
	 * ignores every key while it is false.
	 */
	boolean allStill=true;
	/**
	 * Start indexes and lengths of runs found in shotLog by computeRuns. There are up to five of
	 * each, and a length of 0 ends the list for drawResult.
	 */
	int rowRunLengths[]=new int[5];
	int rowRunStarts[]=new int[5];
	int colRunLengths[]=new int[5];
	int colRunStarts[]=new int[5];

	/**
	 * Set by computeRuns when the score reaches the level threshold; it picks the title shown by
	 * drawResult.
	 */
	boolean bonusEarned=false;

	/**
	 * Set on every shot. onPocketed clears it when the shooter pockets a ball of their own group,
	 * so if it is still set when the table stops, the shot counts as a miss.
	 */
	static boolean pendingSwap;
	/**
	 * False until the first object ball is pocketed in modes 1 and 3, which fixes sideFlag.
	 */
	static boolean turnDecided;
	/**
	 * One row per ball pocketed in mode 0: {shotCount at the time, ball number}. It has room for
	 * the ten object balls of that mode.
	 */
	static int shotLog[][]=new int[10][2];
	/**
	 * Counts lost shots in mode 0, so pockets made with no miss or scratch between them share a
	 * value in shotLog.
	 */
	static int shotCount;
	static int logIndex;
	/**
	 * Last ball passed to onPocketed; a repeated call for the same ball is ignored.
	 */
	static int lastPocket;
	/**
	 * comboTimer counts down the frames the combo image blinks, and comboCount is how many earlier
	 * log entries share the current shot value.
	 */
	static int comboTimer;
	static int comboCount;

	int firstHitSide=-1;
	/**
	 * Set while a rotate key is held in aim mode; releaseKeys clears them.
	 */
	boolean turnLeft,turnRight;
	/**
	 * Per-frame step for moving the cue ball in MODE_MOVE. It grows by 100 each frame a key is
	 * held, so the ball accelerates.
	 */
	int pullX,pullY;
	boolean pushLeft,pushRight,pushUp,pushDown;
	/**
	 * Recomputed by drawFrame every frame in MODE_MOVE; fire places the ball only while it is
	 * true.
	 */
	boolean canPlace=true;
	/**
	 * Frames left to show which side breaks in the menu state; when it runs out, drawFrame
	 * switches to aim mode.
	 */
	int resultTimer;
	/**
	 * While true, the next fire press in aim mode opens the spin panel. The panel's fire press
	 * clears it and starts the power meter, and the following fire press fires the shot and sets
	 * it again, so one shot takes three presses.
	 */
	boolean startOfRound=true;
	/**
	 * Shot power, which sweeps between 1 and 1201 (see update). It sets the firing delay, the ball
	 * speed and the power bar height.
	 */
	int power;
	int powerDir=1;
	/**
	 * Index 0 is always the cue ball; the array length depends on the game variant.
	 */
	Ball balls[];
	/**
	 * Spin offset chosen on the panel, in steps of 3, always kept within |aimX|+|aimY| <= 6.
	 */
	int aimX,aimY;
	/**
	 * Source rectangles {x, y, width, height} of the four menu banner frames that drawFrame picks
	 * by index.
	 */
	byte buttonRects[][]={{0,0,30,30},{30,0,30,30},{60,0,6,30},{66,0,16,30}};
	boolean playerWon;
	int score;
	int scrollPos;
	/**
	 * Opened by openSaves and closed again at the end of each save or load.
	 */
	static RecordStore store;
    /**
     * Twenty values that loadAssets fills with decimal text and paint then passes through
     * decodeString one per frame; the isBadKey methods hash entries of it.
     */
    private static String[] strings = new String[20];
    /**
     * Buffer for the bundled resource. The static block fills it, and loadAssets replaces it with
     * the unpacked data and then drops it.
     */
    private static byte[] assetData = new byte[652];
    /**
     * Zero during the startup screen; run increments it when the timed loop ends. currentMillis,
     * getResource, currentDisplayable and paint behave differently until then.
     */
    private static int startedCount = 0;
    private int paintCalls = 0;
    /**
     * Constants compared against string hashes: isBadKey0, isBadKey1 and isBadKey2 read
     * checkValue14, checkValue18 and checkValue12.
     */
    private static int checkValue0 = -1484669029, checkValue2 = -1923377669, checkValue4 = 1323104988, checkValue6 = 19548, checkValue8 = 1511576509, checkValue10 = 1199315758, checkValue12 = 1801282363, checkValue14 = -213696185, checkValue16 = 3172142, checkValue18 = 19526;
    private static long checkValue1 = -624049017, checkValue3 = -1006729302, checkValue5 = -1464659359, checkValue7 = -779149751, checkValue9 = 19526, checkValue11 = -624049017, checkValue13 = 1854839807, checkValue15 = -426909822, checkValue17 = -353283240, checkValue19 = 1788025160;
    /**
     * Startup time counted by run in fixed steps of frameDelayMs. The isBadKey methods also
     * subtract it.
     */
    private static long elapsedMs;
    private int frameDelayMs;

    /**
     * Length of the startup screen; at 64 ms per frame, 2048 ms is 32 frames.
     */
    private long totalTimeMs;
    private static MIDlet midlet;
    private Image logoImage;
    /**
     * Required value of the first byte of the bundled resource; unpackData rejects any other
     * value.
     */
    private byte version = 2;
    /**
     * RC4 permutation and its two indexes. They carry over between rc4Crypt calls, so consecutive
     * calls continue one keystream.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 running state: five chaining words, a bit count, a partial-block buffer and the
     * 80-word message schedule.
     */
    private int sha1H0;
    private int sha1H1;
    private int sha1H2;
    private int sha1H3;
    private int sha1H4;
    private long sha1Count;
    private int sha1BufLen;
    private byte[] sha1Buf;
    private int[] sha1W;

	/**
	 * Reads the bundled resource once per class load with a single read call; any error is ignored
	 * and leaves the buffer as it was.
	 */
	static
	{
		try
		{
			InputStream stream="".getClass().getResourceAsStream("/_bb");
			stream.read(assetData);
			stream.close();
		}
		catch(Exception exception)
		{
		}
	}

	/**
	 * Constructor used for play; it binds to the shared BilliardCanvas instance.
	 */
	public GameScreen()
	{
	    super();
	    canvas = BilliardCanvas.instance;
	}


	/**
	 * Pushes every live ball inside the cushions and apart from every other live ball. Each
	 * overlapping pair is moved 100 units per step in opposite directions on each axis, and after
	 * any push the check restarts from ball 0, so pairs already checked are tested again. When a
	 * pass over one index finds nothing, the recursion moves on to the next index, and it ends at
	 * balls.length. For example, with dx = 300 and dy = 0, the first ball moves +100 in x and the
	 * other -100 until they no longer overlap.
	 */
	void separateBalls(int index)
	{
		if(index<balls.length)
		{
			boolean allClear=true;
			for(int loop=0;loop<balls.length;loop++)
			{
				if(!balls[index].pocketed)
				{
					// Steps one unit at a time until the centre is at least one radius (550) from
					// each edge of the 0..12800 by 0..25400 table.
					while(balls[index].x-550<0)
						balls[index].x++;
					while(balls[index].y-550<0)
						balls[index].y++;
					while(balls[index].x+550>12800)
						balls[index].x--;
					while(balls[index].y+550>25400)
						balls[index].y--;
				}
				if(!balls[loop].pocketed)
				{
					while(balls[loop].x-550<0)
						balls[loop].x++;
					while(balls[loop].y-550<0)
						balls[loop].y++;
					while(balls[loop].x+550>12800)
						balls[loop].x--;
					while(balls[loop].y+550>25400)
						balls[loop].y--;
				}

				while(!balls[loop].pocketed&&!balls[index].pocketed&&loop!=index&&isOverlapping(balls[index].x,balls[index].y,balls[loop].x,balls[loop].y))
				{
					int dqx=balls[index].x-balls[loop].x,dqy=balls[index].y-balls[loop].y;
					if(dqx!=0)
					{
						balls[index].x+=(dqx/Math.abs(dqx))*100;
						balls[loop].x-=(dqx/Math.abs(dqx))*100;
					}
					if(dqy!=0)
					{
						balls[index].y+=(dqy/Math.abs(dqy))*100;
						balls[loop].y-=(dqy/Math.abs(dqy))*100;
					}
					// Two balls at exactly the same point give no direction to push along, so the
					// first one is shifted left to break the tie.
					if(dqy==0&&dqx==0)
					{
						balls[index].x-=100;
					}
					allClear=false;
				}
				// Recursion restarts the whole check from ball 0 because a push may have moved a
				// ball into one that was already cleared.
				if(!allClear)
				{
					separateBalls(0);
				}
			}
			if(allClear)
			{
				separateBalls(index+1);
			}
		}
	}

	/**
	 * Advances each ball one physics step, then resolves overlapping pairs. A pair is skipped
	 * while either ball's cooldown is non-zero or either is pocketed. update calls this 20 times
	 * per frame while the table is moving.
	 */
	void collideBalls()
	{
		for(int loop=0;loop<balls.length;loop++)
		{
			balls[loop].updatePhysics();
		}
		for(int loop=0;loop<balls.length;loop++)
		{
			for(int loop1=loop+1;loop1<balls.length;loop1++)
			{
				if(balls[loop].cooldown==0&&balls[loop1].cooldown==0&&!balls[loop].pocketed&&!balls[loop1].pocketed&&isOverlapping(balls[loop].x,balls[loop].y,balls[loop1].x,balls[loop1].y))
				{
					{
						// Records what the cue ball touches first in a shot; -1 means nothing yet,
						// and update sets it back when the cue ball is struck.
						if(loop==0&&firstHitSide==-1)
						{
							// firstHitSide codes: 0 when the first ball touched is ball 5, 2 for
							// any even ball, and 1 for any other odd ball.
							if(loop1==5)
							{
								firstHitSide=0;
							}
							else if(loop1%2==0)
							{
								firstHitSide=2;
							}
							else
								firstHitSide=1;
						}
					}
					// Restarts both balls' straight-line paths from where they are now, as update
					// does when the cue ball's heading changes.
					balls[loop].baseX=balls[loop].x;
					balls[loop].accumulator=0;
					balls[loop].baseY=balls[loop].y;
					balls[loop1].baseX=balls[loop1].x;
					balls[loop1].accumulator=0;
					balls[loop1].baseY=balls[loop1].y;
					// SpriteRenderer trig results are shifted right by 16 everywhere, i.e. treated as
					// fixed point with 16 fraction bits.
					int collisionAngle=SpriteRenderer.atan2(balls[loop].x-balls[loop1].x,balls[loop].y-balls[loop1].y);
					// Splits each velocity into a part along the line of centres and a part across
					// it, using angles in degrees. Exchanging the parts along the line, as the
					// next three lines do, gives an equal-mass elastic collision, while the parts
					// across the line are kept.
					int speed0x=(SpriteRenderer.cos(balls[loop].angle-(collisionAngle+180)%360)*balls[loop].speed)>>16,speed0y=(SpriteRenderer.sin(balls[loop].angle-(collisionAngle+180)%360)*balls[loop].speed)>>16,speed1x=(SpriteRenderer.cos(balls[loop1].angle-collisionAngle)*balls[loop1].speed)>>16,speed1y=(SpriteRenderer.sin(balls[loop1].angle-collisionAngle)*balls[loop1].speed)>>16;
					int tmp=speed0x;
					speed0x=speed1x;
					speed1x=tmp;
					// Rebuilds speed and heading from the swapped components relative to the line
					// of centres.
					balls[loop].speed=SpriteRenderer.sqrt(speed0x*speed0x+speed0y*speed0y);
					balls[loop].angle=(collisionAngle-SpriteRenderer.atan2(speed0x,speed0y))%360;
					balls[loop1].speed=SpriteRenderer.sqrt(speed1x*speed1x+speed1y*speed1y);
					balls[loop1].angle=(collisionAngle+180-SpriteRenderer.atan2(speed1x,speed1y))%360;
					// On the cue ball's first contact after being struck, its remaining spin terms
					// are halved and its heading is turned by spin*10 degrees. For example, aimX =
					// 6 gives spin = 2, which is a 20-degree turn. bounced is cleared so this
					// happens only once per shot.
					if((loop==0||loop1==0)&&balls[0].bounced)
					{
						balls[0].phase/=2;
						balls[0].turns/=2;
						balls[0].angle-=balls[0].spin*10;
						balls[0].bounced=false;
					}
				}
			}
		}
	}

	/**
	 * Compares squared distance with 1100 squared, where 1100 is two radii of 550, so touching
	 * balls count as overlapping.
	 */
	boolean isOverlapping(int x,int y,int x1,int y1)
	{
		return(x-x1)*(x-x1)+(y-y1)*(y-y1)<=1210000;
	}

	/**
	 * Computer player: it presses and releases key 5 according to the mode. In aim mode it fires
	 * only while the table is still and BilliardCanvas.tick%25 is below randomInt(5), a value from
	 * 0 to 5, so at most ticks 0 to 4 of each 25 qualify. This is what makes the power it stops at
	 * vary. In MODE_MOVE it slides the cue ball 10 units left per frame until placement is
	 * allowed.
	 */
	public void autoFire()
	{
		if(!ownTurn)
		{
			switch(mode)
			{
				case MODE_AIM:
					if(allStill && BilliardCanvas.tick%25<GameScreen.randomInt(5))
					{
						onKeyPressed(KEY_NUM5);
						releaseKeys(KEY_NUM5);
					}
				break;
				case MODE_CHARGE:
					onKeyPressed(KEY_NUM5);
					releaseKeys(KEY_NUM5);
				break;
				case MODE_MOVE:
					if(canPlace)
					{
						onKeyPressed(KEY_NUM5);
						releaseKeys(KEY_NUM5);
					}
					else
					{
						balls[0].x-=10;
					}
				break;
			}
		}
	}

	/**
	 * Aims the computer's shot. Scanning from the highest ball down, it takes the first live ball
	 * of the computer's group, or the key ball (1 in mode 1, 5 otherwise). It picks a pocket on
	 * the same side as that ball is relative to the cue ball, and aims the cue ball at the point
	 * 1100 units behind the target, away from the pocket. A target whose aiming point would be off
	 * the table is skipped, and if no ball qualifies a random angle from 0 to 360 is returned.
	 */
	public int findAimAngle()
	{
		for(int loop=balls.length-1;loop>0;loop--)
		{
			if(!balls[loop].pocketed&&((sideFlag&&loop%2==1)||(!sideFlag&&loop%2==0)||(BilliardCanvas.selectedMode==1?loop==1:loop==5)))
			{
				int quadrant=GameScreen.randomInt(5);
				// Pocket choice: a target to the right of the cue ball picks an odd index, and a
				// target further down picks a lower row. For example, a target right of and below
				// the cue ball with y > 12700 picks pocket 5, the bottom right.
				quadrant=balls[loop].x>balls[0].x?(balls[loop].y>balls[0].y?(balls[loop].y>12700?5:3):(balls[loop].y>12700?3:1)):(balls[loop].y>balls[0].y?(balls[loop].y>12700?4:2):(balls[loop].y>12700?2:0));
				int angle=SpriteRenderer.atan2((balls[loop].x-pocketPositions[quadrant][0])/10,(balls[loop].y-pocketPositions[quadrant][1])/10);
				// The aiming point is two radii beyond the target on the far side from the pocket,
				// which is where the cue ball's centre must be at contact.
				int offsetX=2*(550*SpriteRenderer.cos(angle)>>16);
				int offsetY=2*(550*SpriteRenderer.sin(angle)>>16);
				
				int targetX=offsetX+balls[loop].x;
				int targetY=offsetY+balls[loop].y;
				if(targetX<550||targetY<550||targetY+550>25400||targetX+550>12800)
				{
					continue;
				}
				angle=SpriteRenderer.atan2((targetX-balls[0].x)/10,(targetY-balls[0].y)/10);
				return angle;
			}
		}
		return randomInt(360);
	}

	/**
	 * One game step per frame. It lets the computer press keys first, then advances the current
	 * mode.
	 */
	public void update()
	{
		autoFire();
		switch(mode)
		{
			case MODE_AIM:
				{
					// Power sweeps only after the spin panel has been confirmed. Starting from 1
					// it rises in steps of 50 up to 1001, then by 100 to 1201; there the direction
					// flips, and it falls by 100 to 901, then by 50 to 1, and flips again.
					if(!startOfRound)
					{
						// power oscillates between 0 and 1200
						if(power>1200)
						{
							powerDir=0;
						}
						if(power<2)
						{
							powerDir=1;
						}
						if(powerDir==1)
						{
							if(power<1000)
							{
								power+=50;
							}
							else
							{
								power+=100;
							}
						}
						else
						{
							if(power<1000)
							{
								power-=50;
							}
							else
							{
								power-=100;
							}
						}
					}
					if(!allStill)
					{
						// Applies the cue ball's spin. phase drops by 1 each frame, and turns
						// drops by 15 each frame until it goes below -counter, then it is cleared.
						// For example, aimX = 6 sets turns and counter to 42, and turns then runs
						// 27, 12, -3, -18, -33, -48 and is cleared on the next frame. A negative
						// turns mirrors the spin angle.
						if(balls[0].phase+Math.abs(balls[0].turns)>0)
						{
							// linear combination of 2 vectors:
							//  1. current heading times speed
							//  2. spin direction times spin magnitude
							int turnRate2=balls[0].turns*balls[0].turns+(balls[0].phase*balls[0].phase);
							int turnRate=SpriteRenderer.sqrt(turnRate2);
							// Angle between the spin direction and the current heading.
							int angle1=balls[0].spinAngle-balls[0].angle;
							if(balls[0].turns<0)
								angle1=180-balls[0].spinAngle-balls[0].angle;
							int temp=balls[0].angle;
							// Adds the spin vector to the velocity in the ball's own frame: the
							// heading turns by the angle of the sum, and the new speed follows the
							// law of cosines, |v+s|^2 = v^2 + s^2 + 2vs*cos.
							balls[0].angle+=(SpriteRenderer.atan2(balls[0].speed+((turnRate*SpriteRenderer.cos(angle1))>>16),(turnRate*SpriteRenderer.sin(angle1))>>16));
							balls[0].angle%=360;
							balls[0].speed=SpriteRenderer.sqrt(balls[0].speed*balls[0].speed+turnRate2+2*turnRate*(balls[0].speed*SpriteRenderer.cos(angle1)>>16));

							// A change of heading starts a new straight path from the current
							// position.
							if(temp!=balls[0].angle)
							{
								balls[0].baseX=balls[0].x;
								balls[0].baseY=balls[0].y;
								balls[0].accumulator=0;
							}

							if(balls[0].phase>0)
							{
								balls[0].phase--;
							}
							if(balls[0].turns<-balls[0].counter)
							{
								balls[0].bounced=false;
								balls[0].turns=0;
								balls[0].counter=0;
							}
							if(balls[0].turns>-balls[0].counter)
								balls[0].turns-=15;
						}
						for(int loop=0;loop<20;loop++)
						{
							collideBalls();
						}
					}
	
					// check if the turn is over
					allStill=true;
					for(int loop=0;loop<balls.length;loop++)
					{
						// A ball still counts as moving during its sinking animation, or while it
						// is live with speed or spin left.
						if(balls[loop].sinkTimer!=0||!balls[loop].pocketed&&(balls[loop].speed>0||balls[loop].phase+balls[loop].turns>0))
						{
							allStill=false;
						}
					}
					// Runs on each frame in which the table is still and the spin panel has not
					// been confirmed, not only once per shot. Each branch resets the cue ball,
					// clears pendingSwap or ends the game, so later passes find nothing more to
					// apply.
					if(allStill&&startOfRound)
					{
						// type becomes 1 when every object ball is pocketed.
						int type=1;
						for(int a=1;a<balls.length;a++)
						{
							if(!balls[a].pocketed)
							{
								type=0;
							}
						}
	
						power=0;
						aimX=0;
						aimY=0;
	
						switch(BilliardCanvas.selectedMode)
						{
							// Mode 0: ballCount holds the shots left. A scratch or a shot that
							// pockets nothing costs one and advances shotCount, dropping below 0
							// ends the game, and clearing the table ends it with a score.
							case 0:
								if(balls[0].pocketed)
								{
									mode=MODE_MOVE;
									BilliardCanvas.ballCount--;
									shotCount++;
									if(BilliardCanvas.ballCount<0)
									{
										mode=MODE_OVER;
									}
									// reset white ball
									balls[0].reset();
								}
								if(type==1)
								{
									mode=MODE_OVER;
									computeRuns();
								}
								if(mode!=MODE_OVER&&pendingSwap)
								{
									pendingSwap=false;
									BilliardCanvas.ballCount--;
									shotCount++;
									if(BilliardCanvas.ballCount<0)
									{
										mode=MODE_OVER;
									}
								}
							break;
							// Mode 1: a scratch passes the turn and puts the cue ball in hand,
							// pocketing ball 1 ends the game through judgeEightBall, and a shot
							// that pockets none of the shooter's group passes the turn.
							case 1:
								if(balls[0].pocketed&&!balls[1].pocketed)
								{
									pendingSwap=true;
									mode=MODE_MOVE;
									balls[0].reset();
								}
								if(balls[1].pocketed)
								{
									mode=MODE_OVER;
									judgeEightBall();
								}
								if(mode!=MODE_OVER&&pendingSwap)
								{
									pendingSwap=false;
									ownTurn=!ownTurn;
								}
							break;
							// Mode 2: a single shot must pocket balls 1 and 2 without the cue
							// ball. Since onPocketed never clears pendingSwap in this mode, any
							// other result loses. A win advances selectedBallB, wrapping from 4 to
							// 0, and saves it.
							case 2:
								if(!balls[0].pocketed&&
									balls[1].pocketed&&
									balls[2].pocketed)
								{
									if(++BilliardCanvas.selectedBallB>4)
									BilliardCanvas.selectedBallB=0;
									GameScreen.saveProgress();
									
									for(int loop=0;loop<3;loop++)
									{
										balls[loop].reset();
									}
									mode=MODE_OVER;
									playerWon=true;
								}
								else if(pendingSwap)
								{
									mode=MODE_OVER;
									playerWon=false;
								}
							break;
							// Mode 3 follows mode 1 with ball 5 as the deciding ball, judged by
							// judgeNineBall.
							case 3:
								if(balls[0].pocketed&&!balls[5].pocketed)
								{
									pendingSwap=true;
									mode=MODE_MOVE;
									balls[0].reset();
								}
								if(balls[5].pocketed)
								{
									mode=MODE_OVER;
									judgeNineBall();
								}
								if(mode!=MODE_OVER&&pendingSwap)
								{
									pendingSwap=false;
									ownTurn=!ownTurn;
								}
							break;
						}
	
						// The computer's aim is set once, when the table first stops on its turn.
						if(mode!=MODE_OVER&&!ownTurn&&needsAim)
						{
							needsAim=false;
							balls[0].angle=findAimAngle();
						}
					}
					
					separateBalls(0);
	
					// rotate the aim while a turn key is held, speeding up over time
					if(balls[0].speed==0)
					{
						if(turnLeft)
						{
							// Rotation speed starts at 1 degree per frame and grows by 1 every 15
							// ticks, up to 20; releaseKeys sets it back to 1.
							balls[0].angle-=turnSpeed;
							if(balls[0].angle<0)
								balls[0].angle+=360;
							if(BilliardCanvas.tick%15==0)
							if(++turnSpeed>20)
								turnSpeed=20;
						}
						if(turnRight)
						{
							// Angles stay in 0..359: right turns wrap with %, and left turns add
							// 360 when they go negative.
							balls[0].angle+=turnSpeed;
							balls[0].angle%=360;
							if(BilliardCanvas.tick%15==0)
							if(++turnSpeed>20)
								turnSpeed=20;
						}
					}
				}
			break;
			case MODE_MOVE:
				// Moves the cue ball with growing steps. Left moves it 0, 100, 200 and so on, and
				// right moves it 100, 200 and so on, because right decrements pullX before using
				// it. The ball is then clamped at 550 on the left, 12150 on the right, 650 at the
				// top and 24750 at the bottom. Updating baseX or baseY keeps the path origin with
				// the ball.
				if(pushLeft)
				{
					balls[0].x-=pullX;
					pullX+=100;
					if(balls[0].x<550)
					{
						balls[0].x=550;
					}
					balls[0].baseX=balls[0].x;
				}
				if(pushRight)
				{
					pullX-=100;
					balls[0].x-=pullX;
					if(balls[0].x>12250)
					{
						balls[0].x=12150;
					}
					balls[0].baseX=balls[0].x;
				}
				if(pushUp)
				{
					pullY+=100;
					balls[0].y-=pullY;
					if(balls[0].y<550)
					{
						balls[0].y=650;
					}
					balls[0].baseY=balls[0].y;
				}
				if(pushDown)
				{
					pullY-=100;
					balls[0].y-=pullY;
					if(balls[0].y>24850)
					{
						balls[0].y=24750;
					}
					balls[0].baseY=balls[0].y;
				}
			break;
			// fire the cue ball once the charge delay has passed
			case MODE_RESULT:
				// The delay is power/100 frames. For example, power 1201 waits until pauseCounter
				// exceeds 12, so the shot fires on the 13th frame.
				if(++pauseCounter>power/100)
				{
					pauseCounter=0;
					// Side spin strength is |aimX|*7, and |aimY|*10 is how many frames the top or
					// back spin acts. spinAngle is picked from the signs of aimX and aimY and then
					// made relative to the heading. For example, aimX = 3 and aimY = -3 give 45,
					// which with a heading of 270 becomes 315.
					balls[0].turns=Math.abs(aimX)*7;
					balls[0].counter=balls[0].turns;
					balls[0].bounced=true;
					balls[0].spin=aimX/3;
					balls[0].phase=Math.abs(aimY)*10;
					if(aimY==0)
					{
						if(aimX>0)
							balls[0].spinAngle=90;
						else
							balls[0].spinAngle=-90;
					}
					else if(aimY>0)
					{
						if(aimX>0)
							balls[0].spinAngle=-180-45;
						else if(aimX<0)
							balls[0].spinAngle=-180+45;
						else
							balls[0].spinAngle=-180;
					}
					else
					{
						if(aimX>0)
							balls[0].spinAngle=45;
						else if(aimX<0)
							balls[0].spinAngle=-45;
						else
							balls[0].spinAngle=0;
					}
					balls[0].spinAngle+=balls[0].angle;
					balls[0].spinAngle=(balls[0].spinAngle%360+360)%360;
					// Full power 1201 gives a speed of 1601.
					balls[0].speed=4*power/3;
					if(power>=1200)
					{
						shakeFrames=4;
					}
					// Marks the shot as a miss until onPocketed clears it, asks the computer to
					// re-aim, and clears the first-contact record for this shot.
					pendingSwap=true;
					needsAim=true;
					firstHitSide=-1;
					mode=MODE_AIM;
				}
			break;
		}
	}

	/**
	 * Clears per-game shared state. The pocket and log arrays are replaced with new zeroed arrays
	 * rather than emptied.
	 */
	public void resetGame()
	{
		lastPocket=0;
		power=0;
		startOfRound=true;
		ownTurn=true;
		pocketsA=new int[10][2];
		pocketsB=new int[10][2];
		shotLog=new int[10][2];
		shotCount=0;
		logIndex=0;
		balls[0].angle=270;
	}
	
	/**
	 * Scores a finished mode 0 game from shotLog. A row run is a stretch of two or more
	 * consecutive entries with the same shot value, meaning pockets made with no miss between
	 * them. A column run is a stretch whose ball numbers rise by 1 each entry. Up to five runs of
	 * each kind are stored, and the score is 1000 plus 200 per ball in every run. For example,
	 * entries with shot values 0, 0, 0 make a row run of 3, worth 600.
	 */
	public void computeRuns()
	{
		rowRunLengths=new int[5];
		colRunLengths=new int[5];
		int index=0;
		for(int loop=0;loop<shotLog.length-1;loop++)
		{
			for(int end=loop;end<shotLog.length;)
			{
				if(end+1<shotLog.length&&shotLog[end][0]==shotLog[end+1][0])
				{
					end++;
					continue;
				}
				else if(end>loop)
				{
					rowRunStarts[index]=loop;
					rowRunLengths[index++]=end-loop+1;
					// Moving loop to the run's last entry makes the outer loop++ resume just past
					// the run, and setting end to the array length leaves the inner loop.
					loop=end;
					end=shotLog.length;
				}
				else
				{
					break;
				}
			}
		}
		index=0;
		for(int loop=0;loop<shotLog.length-1;loop++)
		{
			for(int end=loop;end<shotLog.length;)
			{
				if(end+1<shotLog.length&&shotLog[end][1]+1==shotLog[end+1][1])
				{
					end++;
					continue;
				}
				else if(end>loop)
				{
					colRunStarts[index]=loop;
					colRunLengths[index++]=end-loop+1;
					loop=end;
					end=shotLog.length;
				}
				else
				{
					break;
				}
			}
		}
		score=1000;
		for(int loop=0;loop<rowRunLengths.length;loop++)
		{
			score+=rowRunLengths[loop]*200;
		}
		for(int loop=0;loop<colRunLengths.length;loop++)
		{
			score+=colRunLengths[loop]*200;
		}
		
		bonusEarned=false;
		// The threshold grows with the level: selectedBallA = 1 needs 2000. Passing it advances
		// the level, wrapping from 3 to 0, and saves it. startGame gives 10 - selectedBallA shots,
		// so higher levels also allow fewer misses.
		if(score>=1000*(BilliardCanvas.selectedBallA+1))
		{
			bonusEarned=true;
			if(++BilliardCanvas.selectedBallA>3)
			{
				BilliardCanvas.selectedBallA=0;
			}
			GameScreen.saveProgress();
		}
	}

	/**
	 * Called with each ball that drops. It ignores the cue ball and a repeat of the last ball.
	 */
	public static void onPocketed(int ballNumber)
	{
		if(ballNumber!=0&&ballNumber!=lastPocket)
		{
			lastPocket=ballNumber;
			switch(BilliardCanvas.selectedMode)
			{
				case 0:
				{
						pendingSwap=false;
						recordPocket(pocketsA, ballNumber);
						shotLog[logIndex][0]=shotCount;
						shotLog[logIndex][1]=ballNumber;
						// count earlier pockets made with the same shot
						int t=logIndex;
						comboCount=0;
						while(t>0&&shotLog[t][0]==shotLog[t-1][0])
						{
							t--;
							comboCount++;
						}
						if(comboCount>0)
						{
							comboTimer=10;
						}
						logIndex++;
				}
				break;
				case 1:
				case 3:
					// The first pocket fixes the groups: a ball pocketed by the player gives the
					// player that ball's parity, and a ball pocketed by the computer gives the
					// player the other parity.
					if(!turnDecided)
					{
						if(ownTurn)
						{
							sideFlag=ballNumber%2==0;
						}
						else
							sideFlag=ballNumber%2==1;
						turnDecided=true;
					}
					// Pocketing a ball of the shooter's own group clears pendingSwap so the same
					// side shoots again. The ball is filed under pocketsA for the player's group
					// or pocketsB for the opponent's.
					if(sideFlag)
					{
						if(ballNumber%2==0)
						{
							recordPocket(pocketsA, ballNumber);
							if(ownTurn)
							{
								pendingSwap=false;
							}
						}
						else
						{
							if(!ownTurn)
							{
								pendingSwap=false;
							}
							recordPocket(pocketsB, ballNumber);
						}
					}
					else
					{
						if(ballNumber%2==0)
						{
							if(!ownTurn)
							{
								pendingSwap=false;
							}
							recordPocket(pocketsB, ballNumber);
						}
						else
						{
							if(ownTurn)
							{
								pendingSwap=false;
							}
							recordPocket(pocketsA, ballNumber);
						}
					}
				break;
			}
		}
	}

	/**
	 * Slides each pocketed-ball icon one step per frame toward its target offset 8-row, and draws
	 * only the row of the side now shooting, at x = 56 + offset*11. It is called every frame from
	 * drawHud.
	 */
	public void drawPockets()
	{
		for(int loop=0;loop<pocketsB.length;loop++)
		{
			if(pocketsB[loop][0]>0&&pocketsB[loop][1]<(8-loop))
				pocketsB[loop][1]++;
			if(pocketsA[loop][0]>0&&pocketsA[loop][1]<(8-loop))
				pocketsA[loop][1]++;
			if(!ownTurn&&pocketsB[loop][0]>0)
				SpriteRenderer.drawRegion(pocketsB[loop][0],26+pocketsB[loop][1]*11+30,315,(pocketsB[loop][1]+3)%8*11,0,11,11,36,(byte)0,5);
			else if(ownTurn&&pocketsA[loop][0]>0)
				SpriteRenderer.drawRegion(pocketsA[loop][0],26+pocketsA[loop][1]*11+30,315,(pocketsA[loop][1]+3)%8*11,0,11,11,36,(byte)0,5);
		}
	}

	/**
	 * Fills the first free row. The icon starts at offset -4, plus the previous icon's offset
	 * while that one is still negative, so queued icons enter one behind another. For example, a
	 * previous offset of -3 starts the new icon at -7.
	 */
	static void recordPocket(int[][] destination, int ballNumber)
	{
		for(int loop=0;loop<destination.length;loop++)
		{
			if(destination[loop][0]==0)
			{
				destination[loop][0]=ballNumber;
				destination[loop][1]=-4;
				if(loop>0&&destination[loop-1][1]<0)
				{
					destination[loop][1]+=destination[loop-1][1];
				}
				loop=destination.length;
			}
		}
	}

	/**
	 * The parameter shadows the static mode, so the static field is written by its class name. The
	 * variants use 11, 16, 3 and 10 balls, and modes 1 and 3 start in the menu state to decide who
	 * breaks.
	 */
	public void startGame(int mode)
	{
		SpriteRenderer.resetImages(new int[0]);
		turnDecided=false;
		pendingSwap=false;
		switch(BilliardCanvas.selectedMode)
		{
			case 0:
				GameScreen.mode=MODE_AIM;
				ownTurn=true;
				BilliardCanvas.ballCount=10-BilliardCanvas.selectedBallA;
				balls=new Ball[11];
			break;
			case 1:
				GameScreen.mode=MODE_MENU;
				balls=new Ball[16];
			break;
			case 2:
				GameScreen.mode=MODE_AIM;
				ownTurn=true;
				balls=new Ball[3];
			break;
			case 3:
				GameScreen.mode=MODE_MENU;
				balls=new Ball[10];
			break;
		}
		resultTimer=0;
		for(int loop=0;loop<balls.length;loop++)
		{
			balls[loop]=new Ball(loop);
		}
		this.resetGame();
	}

	/**
	 * Ignores keyCode and clears every held direction, also resetting the rotation speed and the
	 * placement acceleration.
	 */
	public void releaseKeys(int keyCode)
	{
		turnLeft=false;
		turnRight=false;
		turnSpeed=1;
		pullX=0;
		pullY=0;
		pushLeft=false;
		pushRight=false;
		pushUp=false;
		pushDown=false;
	}

	/**
	 * Handles a key press for the current mode. Nothing happens while any ball is moving.
	 */
	public void onKeyPressed(int keyCode)
	{
		if(!allStill)
			return;
		switch(mode)
		{
			case MODE_AIM:
				{
					switch(keyCode)
					{
						case BilliardCanvas.KEY_FIRE:
						case KEY_NUM5:
							// The first fire opens the spin panel; the fire after the power meter
							// has started moves to the firing delay.
							if(balls[0].speed==0)
							{
								if(this.startOfRound)
									mode=MODE_CHARGE;
								else
								{
									mode=MODE_RESULT;
									this.startOfRound=true;
								}
							}
						break;
						case BilliardCanvas.KEY_RIGHT:
						case KEY_NUM6:
							turnRight=true;
						break;
						case BilliardCanvas.KEY_LEFT:
						case KEY_NUM4:
							turnLeft=true;
						break;
					}
				}
			break;
			case MODE_CHARGE:
				// Spin keys and fire are accepted only once the panel has fully slid in.
				if(slideFrames==4)
			{
				switch(keyCode)
				{
					case BilliardCanvas.KEY_FIRE:
					case KEY_NUM5:
						{
							power=1;
							powerDir=1;
							startOfRound=false;
							mode=MODE_AIM;
						}
					break;
					case BilliardCanvas.KEY_RIGHT:
					case KEY_NUM6:
						// Each step is undone if it would leave the diamond |aimX|+|aimY| <= 6.
						// For example, at (3, 3) a right press would give 9 and is reverted.
						aimX+=3;
						if(Math.abs(aimX)+Math.abs(aimY)>6)
							aimX-=3;
					break;
					case BilliardCanvas.KEY_LEFT:
					case KEY_NUM4:
						aimX-=3;
						if(Math.abs(aimX)+Math.abs(aimY)>6)
							aimX+=3;
					break;
					case BilliardCanvas.KEY_DOWN:
					case KEY_NUM8:
						aimY+=3;
						if(Math.abs(aimX)+Math.abs(aimY)>6)
							aimY-=3;
					break;
					case BilliardCanvas.KEY_UP:
					case KEY_NUM2:
						aimY-=3;
						if(Math.abs(aimX)+Math.abs(aimY)>6)
							aimY+=3;
					break;
				}
			}
			break;
			case MODE_MOVE:
				{
					switch(keyCode)
					{
						case BilliardCanvas.KEY_FIRE:
						case KEY_NUM5:
							if(canPlace)
							{
								mode=MODE_AIM;
							}
						break;
						case BilliardCanvas.KEY_RIGHT:
						case KEY_NUM6:
							pushRight=true;
						break;
						case BilliardCanvas.KEY_LEFT:
						case KEY_NUM4:
							pushLeft=true;
						break;
						case BilliardCanvas.KEY_DOWN:
						case KEY_NUM8:
							pushDown=true;
						break;
						case BilliardCanvas.KEY_UP:
						case KEY_NUM2:
							pushUp=true;
						break;
					}
				}
			break;
			case MODE_MENU:
				// Any key picks the first shooter from tick parity; drawFrame shows the choice for
				// 10 frames and then starts aiming.
				if(resultTimer<=0)
				{
					ownTurn=BilliardCanvas.tick%2==0;
					resultTimer=10;
				}
			break;
			case MODE_OVER:
				switch(keyCode)
				{
					case BilliardCanvas.KEY_SOFT_LEFT:
						if(BilliardCanvas.selectedMode==1)
						{
							if(playerWon)
							{
								// A win at the highest unlocked level unlocks the next one, up to
								// 5, and saves it.
								if(BilliardCanvas.selectedSlotA==BilliardCanvas.maxLevelA&&++BilliardCanvas.maxLevelA>5)
									BilliardCanvas.maxLevelA=5;
								GameScreen.saveProgress();
							}
						}
						else if(BilliardCanvas.selectedMode==3&&playerWon)
						{
							if(BilliardCanvas.selectedSlotB==BilliardCanvas.maxLevelB&&++BilliardCanvas.maxLevelB>5)
								BilliardCanvas.maxLevelB=5;
							GameScreen.saveProgress();
						}
						if(BilliardCanvas.selectedMode==2)
						{
							BilliardCanvas.setState(BilliardCanvas.STATE_LOADING);
						}
						else
							BilliardCanvas.setState(BilliardCanvas.STATE_MODE_SELECT);
					break;
				}
			break;
		}
	}

	public void judgeEightBall()
	{
		// Decides a game ended by ball 1. On the player's shot, the player wins only if every ball
		// of their group is already pocketed. On the computer's shot, the player wins if any of
		// the computer's group is left on the table. The player then shoots first again.
		if(ownTurn)
		{
			playerWon=true;
			if(sideFlag)
			{
				for(int loop=1;loop<balls.length;loop++)
				{
					if(loop%2==0&&!balls[loop].pocketed)
					{
						playerWon=false;
					}
				}
			}
			else
			{
				for(int loop=1;loop<balls.length;loop++)
				{
					if(loop%2==1&&!balls[loop].pocketed)
					{
						playerWon=false;
					}
				}
			}
		}
		else
		{
			playerWon=false;
			if(sideFlag)
			{
				for(int loop=1;loop<balls.length;loop++)
				{
					if(loop%2==1&&!balls[loop].pocketed)
					{
						playerWon=true;
					}
				}
			}
			else
			{
				for(int loop=1;loop<balls.length;loop++)
				{
					if(loop%2==0&&!balls[loop].pocketed)
					{
						playerWon=true;
					}
				}
			}
		}
		ownTurn=true;
	}

	/**
	 * Same as judgeEightBall, but the outcome also depends on firstHitSide, which is cleared for the
	 * next game.
	 */
	public void judgeNineBall()
	{
		if(ownTurn)
		{
			playerWon=true;
			if(sideFlag)
			{
				// With balls of the player's group left, the result depends on the first contact
				// instead: an even ball other than 5 here, any odd ball other than 5 in the next
				// branch. Each remaining ball reapplies the same test.
				for(int loop=1;loop<balls.length;loop++)
				{
					if(loop%2==0&&!balls[loop].pocketed)
					{
						playerWon=firstHitSide==2;
					}
				}
			}
			else
			{
				for(int loop=1;loop<balls.length;loop++)
				{
					if(loop%2==1&&!balls[loop].pocketed)
					{
						playerWon=firstHitSide==1;
					}
				}
			}
		}
		else
		{
			playerWon=false;
			if(sideFlag)
			{
				// On the computer's shot, with its group not cleared, the player wins unless the
				// computer's first contact was a ball of its own group.
				for(int loop=1;loop<balls.length;loop++)
				{
					if(loop%2==1&&!balls[loop].pocketed)
					{
						playerWon=firstHitSide!=1;
					}
				}
			}
			else
			{
				for(int loop=1;loop<balls.length;loop++)
				{
					if(loop%2==0&&!balls[loop].pocketed)
					{
						playerWon=firstHitSide!=2;
					}
				}
			}
		}
		ownTurn=true;
		firstHitSide=-1;
	}

	/**
	 * Draws the end screen for the variant. Mode 0 shows the score and the balls of each column
	 * run and row run on two lines. Modes 1 and 3 swap the two portraits according to playerWon.
	 * Mode 2 shows an image picked from selectedBallB on a win.
	 */
	public void drawResult()
	{
		BilliardCanvas.drawBackground();
		BilliardCanvas.drawSoftKeys(0,-1);
		switch(BilliardCanvas.selectedMode)
		{
			case 0:
				SpriteRenderer.drawImage(108,38,170,36,(byte)0,2);
				SpriteRenderer.drawImage(108,120,170,36,(byte)1,2);
				SpriteRenderer.drawImage(40,167,105,36,(byte)0,3);
				SpriteRenderer.drawRegion(35,50,260,62,0,37,13,36,(byte)0,3);
				BilliardCanvas.drawNumber(65,score,170,260,BilliardCanvas.numberRects,1,4,3);
				SpriteRenderer.drawString((byte)4,bonusEarned?"\u95ef\u5173\u6210\u529f":"\u95ef\u5173\u5931\u8d25",120,4,17,16777215,3);
				{
					int pocketIndex=0;
					// A zero length marks the end of the stored runs, so the loop jumps to its
					// end.
					for(int loop=0;loop<colRunLengths.length;loop++)
					{
						if(colRunLengths[loop]==0)
						{
							loop=colRunLengths.length;
						}
						else
						{
							for(int loop1=0;loop1<colRunLengths[loop];loop1++)
								SpriteRenderer.drawRegion(shotLog[colRunStarts[loop]+loop1][1],45+(pocketIndex+loop1)*11+loop*3,88,11,11,11,11,36,(byte)1,3);
							pocketIndex+=colRunLengths[loop];
						}
					}
					pocketIndex=0;
					for(int loop=0;loop<rowRunLengths.length;loop++)
					{
						if(rowRunLengths[loop]==0)
						{
							loop=rowRunLengths.length;
						}
						else
						{
							for(int loop1=0;loop1<rowRunLengths[loop];loop1++)
							{
								SpriteRenderer.drawRegion(shotLog[rowRunStarts[loop]+loop1][1],45+(pocketIndex+loop1)*11+loop*3,103,11,11,11,11,36,(byte)1,3);
							}
							pocketIndex+=rowRunLengths[loop];
						}
					}
				}
			break;
			case 1:
			case 3:
				SpriteRenderer.drawImage(111,0,150,36,(byte)0,2);
				if(BilliardCanvas.tick%4>1)
				{
					SpriteRenderer.drawImage(112,0,150,36,(byte)0,3);
				}
				SpriteRenderer.drawImage(68,playerWon?29:211,124,33,(byte)0,3);
				SpriteRenderer.drawImage(69+(BilliardCanvas.selectedMode==1?BilliardCanvas.selectedSlotA:BilliardCanvas.selectedSlotB),playerWon?211:29,124,33,(byte)0,3);
			break;
			case 2:
				SpriteRenderer.drawImage(playerWon?45+BilliardCanvas.selectedBallB:42,120,160,33,(byte)0,3);
				break;
		}
	}

	/**
	 * Paints one frame and also advances the frame counters: shake, the menu timer that starts
	 * aiming, the spin panel slide and the canPlace check.
	 */
	public void drawFrame(Graphics g)
	{
		if(shakeFrames>0)
		{
			shakeFrames--;
			// Shifts everything down by 0 or 10 pixels on alternate ticks.
			g.translate(0,(BilliardCanvas.tick%2)*10);
		}
		switch(mode)
		{
			case MODE_OVER:
				drawResult();
				return;
		}
		if(mode==MODE_MENU)
		{
			// Without a pending choice the banner alternates frames 2 and 3; during the 10-frame
			// choice it shows frame 0 or 1 for the side that breaks.
			int frame=2+BilliardCanvas.tick%2;
			if(resultTimer>0)
			{
				frame=ownTurn?0:1;
				resultTimer--;
				if(resultTimer<=0)
				{
					resultTimer=0;
					mode=MODE_AIM;
				}
			}
			SpriteRenderer.drawRegion(55,87,150,buttonRects[frame],3,(byte)0,5);
		}
		if(mode==MODE_CHARGE)
		{
			if(slideFrames<4)
			{
				slideFrames++;
			}
			else
			SpriteRenderer.drawImage(89,218+aimX,18+aimY+20,20,(byte)0,4);
		}
		else if(slideFrames>0)
		{
			slideFrames--;
		}
		// The panel moves 9 pixels per slide step, from x = 235 when hidden to 199 when open.
		SpriteRenderer.drawImage(91,235-slideFrames*9,20,20,(byte)0,3);
		if(mode==MODE_MOVE)
		{
			// Placement is refused when the cue ball overlaps another ball's stored position or
			// comes within a radius of a cushion.
			canPlace=true;
			for(int loop=1;loop<balls.length;loop++)
			{
				if(isOverlapping(balls[0].x,balls[0].y,balls[loop].x,balls[loop].y))
				{
					canPlace=false;
					loop=balls.length;
				}
			}
			if(balls[0].x-550<0||
				balls[0].x+550>=12800||
				balls[0].y-550<=0||
				balls[0].y+550>=25400)
				canPlace=false;
			if(BilliardCanvas.tick%8>3)
			{
				if(!canPlace)
				SpriteRenderer.drawImage(62,balls[0].x/100-1+23,balls[0].y/100-5+23,20,(byte)0,4);
				SpriteRenderer.drawRegion(56,balls[0].x/100-4+23,balls[0].y/100-8+23,18,0,17,21,20,(byte)0,4);
			}
		}
		for(int loop=0;loop<balls.length;loop++)
		{
			balls[loop].draw();
		}
		this.drawBackground(0,0);
		if(allStill)
		{
			// trace the aim line until it reaches a cushion or a ball
			if(!balls[0].pocketed&&mode!=MODE_MOVE)
			{
				// Marches a probe from the cue ball 100 units per step along the aim until it
				// meets a cushion or a ball.
				int collisionDrawDistance=100;
				int x=balls[0].x;
				int y=balls[0].y;
				boolean doCheck=true;
				int angle=0;
				boolean draw=true;
				while(doCheck)
				{
					// At the top or bottom cushion the reflected angle is 360-a, and at the sides
					// it is 180-a. No reflection is drawn near a pocket: near the ends of the top
					// and bottom cushions, or near the corners and the middle of the side
					// cushions.
					if(x+550<12800&&x-550>0)
					{
						if(y+550>25400||y-550<=0)
						{
							angle=(360-balls[0].angle)%360;
							doCheck=false;
							if(x<1500||x>11400)
							{
								draw=false;
							}
						}
					}
					else
					{
						angle=(180-balls[0].angle)%360;
						doCheck=false;
						if(y<1500||y>24000||(y>11000&&y<14600))
						{
							draw=false;
						}
					}
					if(!doCheck&&draw&&mode!=MODE_MENU)
					{
						SpriteRenderer.drawArc((byte)2,x/100+23-5,y/100+23-5,10,10,10,360,false,20,16777215,4);
						// selectedSlotA limits the aids: below 4 the aim dots are drawn, below 3
						// the contact circle, below 2 the reflected line, and below 1 the object
						// ball's path and the tangent marks.
						if(BilliardCanvas.selectedSlotA<2)
						for(int loop=0;loop<200;loop++)
						{
							// One dot every 8 steps, with the phase switching between 0 and 4
							// every 3 ticks so the dots appear to march.
							if(loop%8==(BilliardCanvas.tick%6>2?0:4))
							{
								int dotX=(loop*100*SpriteRenderer.cos(angle)>>16)/100+x/100;
								int dotY=(loop*100*SpriteRenderer.sin(angle)>>16)/100+y/100;
								if(dotX<128&&dotX>0&&dotY<254&&dotY>0)
									SpriteRenderer.drawShape((byte)1,dotX+23,dotY+23,1,1,true,20,16777215,4);
								else
								{
									loop=200;
								}
							}
						}
						// doCheck is already false, so continue leaves the loop after drawing the
						// reflection.
						continue;
					}
					boolean hit=false;
					for(int loop=1;loop<balls.length;loop++)
					{
						if(!balls[loop].pocketed&&isOverlapping(x,y,balls[loop].x,balls[loop].y))
						{
							if(BilliardCanvas.selectedSlotA<3)
							SpriteRenderer.drawArc((byte)2,x/100+23-5,y/100+23-5,10,10,0,360,false,20,16777215,4);
							// Direction of the line of centres at contact. The object ball's path
							// is drawn the opposite way (+180), and the two short lines at ±90
							// degrees show the tangent.
							angle=SpriteRenderer.atan2(x-balls[loop].x,y-balls[loop].y);
							if(BilliardCanvas.selectedSlotA<1)
							{
								for(int cue=0;cue<40;cue++)
								{
									if(cue%8==((BilliardCanvas.tick%6>2)?0:4))
									{
										SpriteRenderer.drawShape((byte)1,(cue*SpriteRenderer.cos(angle+180)>>16)+balls[loop].x/100+23,(cue*SpriteRenderer.sin(angle+180)>>16)+balls[loop].y/100+23,1,1,true,20,16777215,4);
									}
								}
								SpriteRenderer.drawLine((byte)3,x/100+23,y/100+23,(10*SpriteRenderer.cos(angle-90)>>16)+x/100+23,(10*SpriteRenderer.sin(angle-90)>>16)+y/100+23,20,16777215,10);
								SpriteRenderer.drawLine((byte)3,x/100+23,y/100+23,(10*SpriteRenderer.cos(angle+90)>>16)+x/100+23,(10*SpriteRenderer.sin(angle+90)>>16)+y/100+23,20,16777215,10);
							}
							hit=true;
						}
					}
					if(hit)
					{
						doCheck=false;
					}
					else
					{
						// The probe is measured from the cue ball each time, not stepped from its
						// previous position.
						x=balls[0].x+(collisionDrawDistance*SpriteRenderer.cos(balls[0].angle)>>16);
						y=balls[0].y+(collisionDrawDistance*SpriteRenderer.sin(balls[0].angle)>>16);
						collisionDrawDistance+=100;
						if(collisionDrawDistance/100%8==(BilliardCanvas.tick%6>2?0:4)&&BilliardCanvas.selectedSlotA<4)
						SpriteRenderer.drawShape((byte)1,x/100+23,y/100+23,1,1,true,20,16777215,4);
					}
				}
				drawCue();
			}
		}
		drawHud(g);
	}

	/**
	 * Draws the cue behind the cue ball along the reverse of the heading. Its tip starts one
	 * radius away and moves back 300 units per frame of firing delay. Along the cue it draws the
	 * tip from 1 to 2 pixels, the ferrule to 6, the shaft to 90 and the butt to 110, as parallel
	 * lines to make it three pixels wide. It also makes the cue ball's angle non-negative in
	 * place.
	 */
	void drawCue()
	{
		while(balls[0].angle<0)
		{
			balls[0].angle+=360;
		}
		int angle=(balls[0].angle+180)%360;
		int sin=SpriteRenderer.sin(angle);
		int cos=SpriteRenderer.cos(angle);
		// the cue is pulled back further while the shot is being charged
		int cueX=balls[0].x+((550+pauseCounter*3*100)*cos>>16);
		int cueY=balls[0].y+((550+pauseCounter*3*100)*sin>>16);
		int tipX=(1*cos>>16)+cueX/100+23;
		int tipY=(1*sin>>16)+cueY/100+23;
		int chalkX=(2*cos>>16)+cueX/100+23;
		int chalkY=(2*sin>>16)+cueY/100+23;
		int ferruleX=(6*cos>>16)+cueX/100+23;
		int ferruleY=(6*sin>>16)+cueY/100+23;
		int shaftX=(90*cos>>16)+cueX/100+23;
		int shaftY=(90*sin>>16)+cueY/100+23;
		int buttX=(110*cos>>16)+cueX/100+23;
		int buttY=(110*sin>>16)+cueY/100+23;
		// offset direction for drawing the cue three pixels wide
		int offX=angle>45&&angle<135||angle>225&&angle<315?1:0;
		int offY=1&~offX;
		SpriteRenderer.drawLine((byte)3,chalkX+offX,chalkY+offY,tipX+offX,tipY+offY,20,74441,4);
		SpriteRenderer.drawLine((byte)3,chalkX,chalkY,tipX,tipY,20,74441,4);
		SpriteRenderer.drawLine((byte)3,chalkX-offX,chalkY-offY,tipX-offX,tipY-offY,20,74441,4);
		SpriteRenderer.drawLine((byte)3,chalkX+offX,chalkY+offY,ferruleX+offX,ferruleY+offY,20,11184810,4);
		SpriteRenderer.drawLine((byte)3,chalkX,chalkY,ferruleX,ferruleY,20,16777215,4);
		SpriteRenderer.drawLine((byte)3,chalkX-offX,chalkY-offY,ferruleX-offX,ferruleY-offY,20,11184810,4);
		SpriteRenderer.drawLine((byte)3,shaftX+offX,shaftY+offY,ferruleX+offX,ferruleY+offY,20,6831887,4);
		SpriteRenderer.drawLine((byte)3,shaftX,shaftY,ferruleX,ferruleY,20,16770512,4);
		SpriteRenderer.drawLine((byte)3,shaftX-offX,shaftY-offY,ferruleX-offX,ferruleY-offY,20,6831887,4);
		SpriteRenderer.drawLine((byte)3,shaftX-2*offX,shaftY-2*offY,buttX-2*offX,buttY-2*offY,20,0,4);
		SpriteRenderer.drawLine((byte)3,shaftX-offX,shaftY-offY,buttX-offX,buttY-offY,20,0,4);
		SpriteRenderer.drawLine((byte)3,shaftX,shaftY,buttX,buttY,20,7763319,4);
		SpriteRenderer.drawLine((byte)3,shaftX+2*offX,shaftY+2*offY,buttX+2*offX,buttY+2*offY,20,0,4);
		SpriteRenderer.drawLine((byte)3,shaftX+offX,shaftY+offY,buttX+offX,buttY+offY,20,0,4);
	}

	/**
	 * Clears the screen to black and draws the table frame, a blinking label and the portrait of
	 * the side now shooting.
	 */
	public void drawBackground(int icon,int yOff)
	{
		SpriteRenderer.drawShape((byte)1,0,0,240,320,true,20,0,-1);
		SpriteRenderer.drawImage(22,0,0,20,(byte)0,0);
		SpriteRenderer.drawImage(17+icon,173,0,20,(byte)0,0);
		SpriteRenderer.drawImage(93,173,264,20,(byte)0,1);
		if(BilliardCanvas.tick%8>3)
		{
			SpriteRenderer.drawRegion(93,200,286,0,56,38,11,20,(byte)0,2);
		}
		SpriteRenderer.drawImage(ownTurn?68:69+BilliardCanvas.selectedSlotA,180,264,36,(byte)0,1);
	}

	public void drawHud(Graphics g)
	{
		// Bar height in pixels, filled from the bottom: power 600 gives 35 and 1201 gives 70.
		int powerDraw=power*70/1200;
		SpriteRenderer.drawRegion(90,179,109,0,0,20,77,36,(byte)0,2);
		if(powerDraw>0)
		{
			SpriteRenderer.drawRegion(90,184,107,20,70-powerDraw,10,powerDraw,36,(byte)0,3);
		}
		SpriteRenderer.drawImage(92,0,319,36,(byte)0,3);
		if(BilliardCanvas.selectedMode==1&&turnDecided)
		{
			// In mode 1, once groups are set, it shows the group of the side now shooting.
			SpriteRenderer.drawRegion(2+((ownTurn&&sideFlag)||(!ownTurn&&!sideFlag)?0:1),183,297,11,11,11,11,36,(byte)0,6);
		}
		if(BilliardCanvas.selectedMode==0)
		{
			BilliardCanvas.drawNumber(65,BilliardCanvas.ballCount,212,105,BilliardCanvas.numberRects,1,2,5);
			if(comboTimer>0)
			{
				comboTimer--;
				if(comboTimer%3>0)
				{
					SpriteRenderer.drawImage(45+Math.min(comboCount,5),100,160,33,(byte)0,3);
				}
			}
		}
		drawPockets();
	}

	private void copyBytes(byte[] destination,byte[] source)
	{
		// Copies destination.length bytes, so source must be at least that long.
		for(int loop=0;loop<destination.length;loop++)
		{
			destination[loop]=source[loop];
		}
	}

	private void swapRows(int[] row,int[] other)
	{
		// Exchanges contents in place, so both rows must have the same length.
		for(int loop=0;loop<row.length;loop++)
		{
			int tmp=other[loop];
			other[loop]=row[loop];
			row[loop]=tmp;
		}
	}

	// recursive sort of the rows by their third column
	private void sortRows(int index,boolean forward,int[][] rows)
	{
		// Sorts ascending by column 2. A forward pass compares neighbours, and after a swap the
		// smaller row is walked backward until it is in order, like an insertion sort. The
		// recursion depth grows with the number of rows.
		if(forward)
		{
			if(index+1<rows.length)
			{
				if(rows[index][2]>rows[index+1][2])
				{
					swapRows(rows[index],rows[index+1]);
					sortRows(index,false,rows);
				}
				sortRows(index+1,true,rows);
			}
		}
		else if(index-1>=0&&rows[index][2]<rows[index-1][2])
		{
			swapRows(rows[index],rows[index-1]);
			sortRows(index-1,false,rows);
		}
	}

	public static int randomInt(int max)
	{
		// The shift clears the sign bit, so the result runs from 0 to max inclusive; randomInt(5)
		// gives 0 to 5.
		return(random.nextInt()>>>1)%(max+1);
	}

	void drawScrollingText(int x,int y,int maxChars,int interval,String text)
	{
		scrollPos=scrollText(x,y,maxChars,interval,text,scrollPos);
	}

	/**
	 * Moves a window of maxChars characters ending at scrollPos one place every interval ticks. It
	 * wraps at length+maxChars, so the text scrolls fully out before restarting. For example,
	 * "abc" with maxChars 2 cycles through positions 0 to 4.
	 */
	static int scrollText(int x,int y,int maxChars,int interval,String text,int scrollPos)
	{
		int length=text.length();
		if(scrollPos>=length+maxChars)
		{
			scrollPos=0;
		}
		char original[]=text.toCharArray();
		for(int loop=scrollPos-maxChars;loop<scrollPos;loop++)
		{
			if(loop>=0&&loop<length)
			{
				new String(new char[]{original[loop]});
			}
		}
		if(BilliardCanvas.tick%interval==0)
		{
			if(++scrollPos>=length+maxChars)
			{
				scrollPos=0;
			}
		}
		return scrollPos;
	}

	/**
	 * The store is deleted and recreated so the single record is always ID 1. A failure closes
	 * the store and is printed, as in loadProgress.
	 */
	public static void saveProgress()
	{
		try
		{
			deleteSaves();
			openSaves();
			ByteArrayOutputStream ostr0=new ByteArrayOutputStream();
			DataOutputStream ostr=new DataOutputStream(ostr0);
			// The record holds four bytes in this order, and loadProgress reads them back in the
			// same order.
			ostr.writeByte(BilliardCanvas.maxLevelA);
			ostr.writeByte(BilliardCanvas.selectedBallA);
			ostr.writeByte(BilliardCanvas.selectedBallB);
			ostr.writeByte(BilliardCanvas.maxLevelB);
			byte bytes[]=ostr0.toByteArray();
			ostr0.close();
			ostr.close();
			store.addRecord(bytes,0,bytes.length);
			store.closeRecordStore();
		}
		catch(Exception exception)
		{
			try
			{
				store.closeRecordStore();
			}
			catch(Exception ex)
			{
			}
			exception.printStackTrace();
		}
	}

	/**
	 * Reads record 1 into the four progress fields. It returns false if the store or record is
	 * missing or a read fails; fields read before the failure keep their new values.
	 */
	public static boolean loadProgress()
	{
		openSaves();
		ByteArrayInputStream istr0;
		DataInputStream istr;
		try
		{
			istr0=new ByteArrayInputStream(store.getRecord(1));
			istr=new DataInputStream(istr0);
			BilliardCanvas.maxLevelA=istr.readByte();
			BilliardCanvas.selectedBallA=istr.readByte();
			BilliardCanvas.selectedBallB=istr.readByte();
			BilliardCanvas.maxLevelB=istr.readByte();
			istr0.close();
			istr.close();
			store.closeRecordStore();
			return true;
		}
		catch(Exception err)
		{
			try
			{
				store.closeRecordStore();
			}
			catch(RecordStoreException ex)
			{
			}
			err.printStackTrace();
			return false;
		}
	}

	public static void deleteSaves()
	{
		try
		{
			// A missing store makes this throw, as it does on the first save; the error is printed
			// and saving goes on.
			RecordStore.deleteRecordStore("DLM");
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}

	private static void openSaves()
	{
		try
		{
			// Creates the store if it does not exist; on failure store keeps its previous value.
			store=RecordStore.openRecordStore("DLM",true);
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}
    /**
     * RC4 key schedule: starts from the identity permutation and swaps each entry with one chosen
     * by the running sum of state and key bytes mod 256, cycling through the key.
     */
    private void rc4Init(byte[] key) {
        for (int i = 0; i < 256; i++)
            rc4State[i] = (byte) i;
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = j + rc4State[i] + key[i % key.length] & 255;
            byte b = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = b;
        }

        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Hashes the platform-encoded bytes from last to first: starting at 147, each step multiplies
     * by 147 and XORs in the signed byte.
     */
    private static final int hashString(String str) {
        byte[] b = str.getBytes();
        int i = 147;
        try {
            for (int j = b.length; j > 0; ) {
                j--;
                byte elem = b[j];
                i = (i * 147) ^ elem;
            }

        } catch (Exception e) {
        }
        return i;
    }

    /**
     * Reports 0 until the startup screen has finished.
     */
    public static long currentMillis() {
        if (startedCount < 1) {
            return 0;
        } else return System.currentTimeMillis();
    }

    /**
     * Returns null until startup has finished. Without a class, the name is made absolute and
     * resolved from the String class.
     */
    public static InputStream getResource(Class c, String name) {
        if (startedCount < 1) return null;
        else if (c != null) {
            return c.getResourceAsStream(name);
        } else {
            if (!name.startsWith("/")) name = "/" + name;
            return "".getClass().getResourceAsStream(name);
        }
    }

    /**
     * Each character becomes (c - 1) XOR its index, with the index starting at 0.
     */
    private String decodeString(String encoded) {
        char[] arr = new char[encoded.length()];
        encoded.getChars(0, encoded.length(), arr, 0);
        int key = 0;
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (char) (arr[i] - 1 ^ key++);
        }
        return new String(arr);
    }

    /**
     * XORs length bytes with the RC4 keystream, saving the indexes so the next call continues the
     * same stream.
     */
    private void rc4Crypt(byte[] input, int offsetInput, byte[] output, int offsetOutput, int length) {
        int i = rc4I;
        int j = rc4J;

        for (int t = 0; t < length; t++) {
            i = i + 1 & 255;
            j = j + rc4State[i] & 255;
            byte b = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = b;
            byte k = rc4State[(rc4State[i] + rc4State[j]) & 255];
            output[offsetOutput + t] = (byte) (input[offsetInput + t] ^ k);
        }

        rc4I = i;
        rc4J = j;
    }

    /**
     * Loads the standard SHA-1 initial values and fresh buffers; it must run before sha1Update for
     * each new hash.
     */
    private final void initSha1() {
        sha1H0 = 1732584193;
        sha1H1 = -271733879;
        sha1H2 = -1732584194;
        sha1H3 = 0x10325476;
        sha1H4 = 0;
        sha1Count = 0L;
        sha1BufLen = 0;
        sha1H4 = -1009589776;
        sha1Buf = new byte[64];
        sha1W = new int[80];
    }

    /**
     * Writes n as four big-endian bytes.
     */
    private static void putInt(byte[] output, int offset, int n) {
        output[offset++] = (byte) (n >>> 24);
        output[offset++] = (byte) (n >>> 16);
        output[offset++] = (byte) (n >>> 8);
        output[offset] = (byte) (n);
    }

    /**
     * Compresses one 64-byte block at offset j: builds the 80-word schedule, runs four groups of
     * 20 rounds with the SHA-1 functions and constants, adds the result into the state and counts
     * 512 bits.
     */
    private void sha1Block(byte[] b, int j) {
        int[] w = sha1W;
        for (int i = 0; i < 16; i++) {
            w[i] = b[j++] << 24 | (b[j++] & 255) << 16 | (b[j++] & 255) << 8 | b[j++] & 255;
        }

        for (int i = 16; i < 80; i++) {
            int i0 = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = i0 << 1 | (i0 >>> 31);
        }

        int j2 = sha1H0;
        int k = sha1H1;
        int j3 = sha1H2;
        int k1 = sha1H3;
        int i1 = sha1H4;
        int i0 = 0;
        while (i0 < 20) {
            int i2 = (j2 << 5 | (j2 >>> 27)) + (k & j3 | (~k) & k1) + i1 + w[i0] + 0x5a827999;
            i1 = k1;
            k1 = j3;
            j3 = k << 30 | (k >>> 2);
            k = j2;
            j2 = i2;
            i0++;
        }

        while (i0 < 40) {
            int i3 = (j2 << 5 | (j2 >>> 27)) + (k ^ j3 ^ k1) + i1 + w[i0] + 0x6ed9eba1;
            i1 = k1;
            k1 = j3;
            j3 = k << 30 | (k >>> 2);
            k = j2;
            j2 = i3;
            i0++;
        }

        while (i0 < 60) {
            int j4 = (j2 << 5 | (j2 >>> 27)) + (k & j3 | k & k1 | j3 & k1) + i1 + w[i0] + 0x8f1bbcdc;
            i1 = k1;
            k1 = j3;
            j3 = k << 30 | (k >>> 2);
            k = j2;
            j2 = j4;
            i0++;
        }

        while (i0 < 80) {
            int i5 = (j2 << 5 | (j2 >>> 27)) + (k ^ j3 ^ k1) + i1 + w[i0] + 0xca62c1d6;
            i1 = k1;
            k1 = j3;
            j3 = k << 30 | (k >>> 2);
            k = j2;
            j2 = i5;
            i0++;
        }

        sha1H0 = sha1H0 + j2;
        sha1H1 = sha1H1 + k;
        sha1H2 = sha1H2 + j3;
        sha1H3 = sha1H3 + k1;
        sha1H4 = sha1H4 + i1;
        sha1Count += 512L;
    }

    /**
     * Pads with 0x80, zeros and the 64-bit bit length at bytes 56 to 63, using an extra block when
     * fewer than 8 bytes remain after the 0x80. It then writes the five state words. The buffers
     * are dropped, so initSha1 is needed before another hash.
     */
    private final void sha1Finish(byte[] output, int offset) {
        byte[] b = sha1Buf;
        if (b != null) {
            int i = sha1BufLen;
            long l = sha1Count + (i << 3);
            b[i++] = -128;
            if (i > 56) {
                while (i < 64) {
                    b[i++] = 0;
                }
                sha1Block(b, 0);
                i = 0;
            }
            while (i < 56) {
                b[i++] = 0;
            }
            putInt(b, 56, (int) (l >> 32));
            putInt(b, 60, (int) l);
            sha1Block(b, 0);
            sha1Buf = null;
            sha1W = null;
        }
        putInt(output, offset, sha1H0);
        putInt(output, offset + 4, sha1H1);
        putInt(output, offset + 8, sha1H2);
        putInt(output, offset + 12, sha1H3);
        putInt(output, offset + 16, sha1H4);
    }

    private final byte[] sha1Digest() {
        byte[] output = new byte[20];
        sha1Finish(output, 0);
        return output;
    }

    /**
     * Completes any partial block first, hashes whole blocks directly from input, and keeps the
     * leftover bytes for later.
     */
    private final void sha1Update(byte[] input, int offset, int length) {
        int sz = sha1BufLen;
        if (sz > 0) {
            int n = 64 - sz;
            if (length >= n) {
                System.arraycopy(input, offset, sha1Buf, sz, n);
                sha1Block(sha1Buf, 0);
                sha1BufLen = 0;
                offset += n;
                length -= n;
            }
        }
        while (length >= 64) {
            sha1Block(input, offset);
            offset += 64;
            length -= 64;
        }

        System.arraycopy(input, offset, sha1Buf, sha1BufLen, length);
        sha1BufLen += length;
    }

    /**
     * Returns null until startup has finished or while nothing is shown.
     */
    public static Displayable currentDisplayable() {
        return (Display.getDisplay(midlet).getCurrent() == null)
                ? null : ((startedCount < 1) ? null : Display.getDisplay(midlet).getCurrent());
    }

    private void incrementStarted() {
        startedCount++;
    }

    /**
     * Reads four bytes at offset as a big-endian int.
     */
    private static int readInt(byte[] data, int offset) {
        return ((data[offset + 0] & 255) << 24) |
                ((data[offset + 1] & 255) << 16) |
                ((data[offset + 2] & 255) << 8) |
                ((data[offset + 3] & 255));
    }

    /**
     * Layout: byte 0 is the version, bytes 0 to 7 are a clear header, and the rest is RC4 data
     * keyed by SHA-1 of header bytes 1 to 7 followed by the 16-byte signature. The last 20
     * decrypted bytes must equal SHA-1 of the clear header plus the other decrypted bytes. The
     * decrypted body begins with two ints, the unpacked size and a packed size that must be -1 for
     * stored data. The payload is copied from body offset 8, and its length is the input size
     * minus 36 (8 + 8 + 20). For example, 652 input bytes give 644 decrypted bytes and 616 payload
     * bytes.
     */
    private byte[] unpackData(byte[] signature, byte[] input) {
        final int headerSize = 36;
        final int sz = input.length;
        if (sz < headerSize || input[0] != version) {
            throw new IllegalArgumentException();
        }
        final int MAC_SIZE = 20;
        int numBytes = 8;
        initSha1();
        sha1Update(input, 1, numBytes - 1);
        sha1Update(signature, 0, signature.length);
        rc4Init(sha1Digest());
        byte[] output = new byte[sz - numBytes];
        rc4Crypt(input, numBytes, output, 0, sz - numBytes);

        initSha1();
        sha1Update(input, 0, numBytes);
        sha1Update(output, 0, sz - numBytes - MAC_SIZE);
        byte[] mac = sha1Digest();
        for (int i = 0; i < MAC_SIZE; i++) {
            if (mac[i] != output[sz - numBytes - MAC_SIZE + i])
                throw new IllegalArgumentException();
        }
        int uncompressedSize = readInt(output, 0);
        int compressedSize = readInt(output, 4);

        byte[] uncompressed = new byte[uncompressedSize];
        if (compressedSize == -1) {
            System.arraycopy(output, 8, uncompressed, 0, sz - headerSize);
        } else {
            throw new IllegalArgumentException();
        }
        return uncompressed;
    }

    /**
     * Builds the 16-byte signature from two decoded strings of 8 bytes each; any failure,
     * including a failed check, returns null.
     */
    private byte[] readData() {
        try {
            byte[] signature = new byte[16];
            byte[] sig0 = decodeString("f3b5>7a8").getBytes();
            System.arraycopy(sig0, 0, signature, 0, 8);
            byte[] sig1 = decodeString("71b1a774").getBytes();
            System.arraycopy(sig1, 0, signature, 8, 8);
            return unpackData(signature, assetData);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns the first 20 big-endian ints of the payload into decimal strings and builds the logo
     * image from the bytes after them, starting at offset 80 (20 * 4). A null payload throws here,
     * and that case or a missing image ends the MIDlet.
     */
    private void loadAssets() {
        try {
            assetData = readData();
            int offs = 0;
            for (int i = 0; i < strings.length; ++i) {
                int strLen = ((assetData[offs] & 255) << 24) | ((assetData[offs + 1] & 255) << 16)
                        | ((assetData[offs + 2] & 255) << 8) | ((assetData[offs + 3] & 255));
                strings[i] = "" + strLen;
                offs += 4;
            }
            logoImage = Image.createImage(assetData, 80, assetData.length - 80);
            assetData = null;
            if (logoImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            assetData = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws white text with a black outline by first drawing it in black one pixel up, down, left
     * and right; anchor 20 is top-left.
     */
    private static final void DrawEffect(Graphics graphics, String label, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(label, x, y - 1, 20);
        graphics.drawString(label, x - 1, y, 20);
        graphics.drawString(label, x + 1, y, 20);
        graphics.drawString(label, x, y + 1, 20);
        graphics.setColor(0xffffff);
        graphics.drawString(label, x, y, 20);
    }

    /**
     * Passes control to the MIDlet, which restarts and resumes the game.
     */
    public void runApp() throws Exception {
        ((GameMIDlet) midlet).restartGame();
        ((GameMIDlet) midlet).resumeGame();
    }

    private void tick() {
    }

    /**
     * Startup constructor: 64 ms frames over 2048 ms, that is 32 frames. It unpacks the assets
     * before showing itself full screen.
     */
    public GameScreen(MIDlet midlet) {
        frameDelayMs = 64;
        totalTimeMs = 2048L;
        elapsedMs = 0L;
        GameScreen.midlet = midlet;
        loadAssets();
        setFullScreenMode(true);
        Display.getDisplay(GameScreen.midlet).setCurrent(this);
    }

    /**
     * Each frame adds exactly frameDelayMs to elapsedMs, sleeping out the rest of the 64 ms when
     * the frame was faster, so the loop ends after 32 frames drawn while the canvas is shown. It
     * then marks startup as finished and starts the game, ignoring any exception.
     */
    public void run() {
        while (elapsedMs < totalTimeMs) {
            if (!isShown()) continue;
            long l0 = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            int _elapsedMs = (int) (System.currentTimeMillis() - l0);
            if (_elapsedMs >= frameDelayMs) {
                elapsedMs += frameDelayMs;
            } else {
                try {
                    Thread.sleep(frameDelayMs - _elapsedMs);
                } catch (Exception e) {
                }
                elapsedMs += frameDelayMs;
            }
        }
        incrementStarted();
        try {
            runApp();
        } catch (Exception e) {
        }
    }

    public void startThread() {
        new Thread(this).start();
    }

    /**
     * During startup each call decodes one more entry of strings, so all 20 are decoded after 20
     * calls, and draws the logo centred on black (anchor 3 centres it both ways). After startup it
     * draws nothing.
     */
    public void paint(Graphics graphics) {
        if (startedCount < 1) {
            if (paintCalls < 20) {
                strings[paintCalls] = decodeString(strings[paintCalls]);
                paintCalls++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xffffff);
            if (logoImage != null) {
                graphics.drawImage(logoImage, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
    }

    /**
     * True when the stored value differs from the hash of the decoded string minus elapsedMs; once
     * run's loop has finished, elapsedMs is 2048.
     */
    public static boolean isBadKey0() {
        return checkValue14 != (hashString(strings[14]) - elapsedMs);
    }

    public static boolean isBadKey1() {
        return checkValue18 != (hashString(strings[18]) - elapsedMs);
    }

    public static boolean isBadKey2() {
        return checkValue12 != (hashString(strings[12]) - elapsedMs);
    }
}
