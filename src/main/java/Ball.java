/**
 * Simulates and draws one pool ball on a board measured in hundredths of a pixel. The constructor
 * or reset places it from the rack tables by game mode. Each frame, updatePhysics turns speed into
 * travelled distance, and move places the ball at baseX/baseY plus that distance along angle,
 * using canMove to find cushion contact or pocket capture. On a cushion hit, move reflects the
 * angle, rebases at the contact point and recurses with the leftover distance. Once the ball is
 * pocketed, physics stops and draw slides it toward the pocket centre while sinkTimer counts down
 * the sinking frames.
 */
public final class Ball {

    static final int speedDivisor = 20;
    /**
     * Positions are in hundredths of a pixel: draw divides the ball's corner position by this
     * before adding spriteOffset.
     */
    static final int tileUnit = 100;
    /**
     * The board is 12800 by 25400 units; canMove treats a ball edge (centre plus or minus
     * halfSize) beyond 0 or these limits as past a cushion.
     */
    static final int boardWidth = 128 * tileUnit;
    static final int boardHeight = 254 * tileUnit;
    static final int screenOffset = 23;

    static final int spriteOffset = 23;

    /**
     * Along the top and bottom cushions, x below this or above maxBoundX counts as a corner
     * opening; along the side cushions, y below this or above maxBoundY does.
     */
    static final int minBound = 15 * tileUnit;
    static final int maxBoundY = 240 * tileUnit;
    /**
     * The opening in the left and right cushions spans y strictly between 11000 and 14600, around
     * the side pockets at y 12800.
     */
    static final int gapStart = 11000;
    static final int gapEnd = 14600;
    static final int minLimit = 15 * tileUnit;
    static final int maxBoundX = 114 * tileUnit;
    /**
     * Half the ball's 11-pixel width, 550 units: 11 * 100 / 2 is computed as 1100 / 2, so nothing
     * is lost to integer division.
     */
    static final int halfSize = 11 * tileUnit / 2;
    static final int smallStep = 300;
    /**
     * Capture radius: isNear compares squared distance with 3000 * 3000 = 9,000,000. Differences
     * the size of the board, 25400 and 12800, square and sum to about 809 million, well inside int
     * range.
     */
    static final int clearance = 3000;
    static final int cycleLength = 1102;
    static final int blockSize = 56;

    // pocket centres
    static final int[][] pockets = new int[][]{
        {-300, -200},
        {13300, -200},
        {-800, 12800},
        {13700, 12800},
        {-300, 25800},
        {13700, 25800}
    };

    /**
     * Fifteen spots, 1120 units apart within a row and 1102 between rows; ball n uses entry n - 1,
     * so ball 1 sits at the apex at y 8000.
     */
    static final int[][] rackSpots = new int[][]{
        // row 1
        {6400, 8000},
        // row 2
        {5840, 6898},
        {6960, 6898},
        // row 3
        {5280, 5796},
        {6400, 5796},
        {7520, 5796},
        // row 4
        {4720, 4694},
        {5840, 4694},
        {6960, 4694},
        {8080, 4694},
        // row 5
        {4160, 3592},
        {5280, 3592},
        {6400, 3592},
        {7520, 3592},
        {8640, 3592}
    };
    /**
     * Nine-ball diamond with the same spacing, in rows of 1, 2, 3, 2 and 1 balls.
     */
    static final int[][] nineBallRackSpots = new int[][]{
        // row 1
        {6400, 8000},
        // row 2
        {5840, 6898},
        {6960, 6898},
        // row 3
        {5280, 5796},
        {6400, 5796},
        {7520, 5796},
        // row 4
        {5840, 4694},
        {6960, 4694},
        // row 5
        {6400, 3592}
    };

    /**
     * In mode 2 this is indexed first by BilliardCanvas.selectedBallB and then by ball number, so
     * each row holds spots for balls 0 to 2.
     */
    int[][][] stageSpots = {
        {{5500, 128 * tileUnit}, {118 * tileUnit, 128 * tileUnit}, {40 * tileUnit, 128 * tileUnit}},
        {{35 * tileUnit, 150 * tileUnit}, {118 * tileUnit, 128 * tileUnit}, {113 * tileUnit, 15 * tileUnit}},
        {{68 * tileUnit, 150 * tileUnit}, {118 * tileUnit, 128 * tileUnit}, {113 * tileUnit, 15 * tileUnit}},
        {{66 * tileUnit, 150 * tileUnit}, {73 * tileUnit, 95 * tileUnit}, {59 * tileUnit, 95 * tileUnit}},
        {{20 * tileUnit, 20 * tileUnit}, {30 * tileUnit, 8 * tileUnit}, {10 * tileUnit, 10 * tileUnit}}
    };

    /**
     * Current centre in board units; it differs from baseX/baseY while the ball rolls.
     */
    int x;
    int y;
    /**
     * Point each move is measured from: move sets x to baseX plus the accumulated distance along
     * angle, so the base changes only when the ball stops, bounces or slides into a pocket.
     */
    int baseX;
    int baseY;
    /**
     * Distance travelled from the base along angle; it grows each frame by speed / 20 and is cut
     * back to the leftover distance after a bounce.
     */
    int accumulator;
    int number;
    int frameCol;  // Current frame for animation
    int frameRow;  // Current frame for animation
    int cooldown; // Cooldown timer

    int angle; // Angle for movement
    int speed; // Speed for movement
    int turns;
    int counter;
    /**
     * While bounced is true and spin is non-zero, the next cushion hit turns the reflected angle
     * by spin * 15 degrees and clears bounced, so spin bends only one rebound.
     */
    boolean bounced;

    int phase;
    int spinAngle;

    int spin;

    int pocketIndex; // Index of the pocket the ball falls into

    boolean pocketed;
    /**
     * Set to maxSinkTimer on capture and lowered by one per draw call; the values 2, 1 and 0
     * choose the sinking sprites.
     */
    int sinkTimer;  // Timer for pocket animation
    static final int maxSinkTimer = 5;
    int deltaX;
    int deltaY;
    int steps;

    boolean moving;
    int frameTick;
    /**
     * Rows are picked by sinkTimer values 0 to 2 in draw; entries 2 and 3 of each row are halved
     * to centre the clip on the ball.
     */
    byte[][] frames;  // Sprite frames for pocket animation

    public Ball(int number) {
        this.frameTick = 0;
        this.sinkTimer = 0;
        this.speed = 0;
        this.frames = new byte[][]{
            {0, 0, 33, 33},
            {33, 0, 66, 66},
            {4, 50, 16, 16}
        };
        this.accumulator = 0;
        this.moving = false;
        this.cooldown = 0;
        this.angle = 30;
        this.turns = 0;
        this.counter = 0;
        this.bounced = false;
        this.phase = 0;
        this.spinAngle = 0;
        this.spin = 0;
        this.pocketIndex = 0;
        this.pocketed = false;

        // Index 0 starts on the 6400, 22000 spot except in mode 2, which reads stageSpots at index
        // 0 too. Modes 0, 1 and 3 read row number - 1, so number may be at most 15 in
        // modes 0 and 1 and 9 in mode 3.
        if (number > 0 || BilliardCanvas.selectedMode == 2) {
            switch (BilliardCanvas.selectedMode) {
                case 0:
                case 1:
                    this.x = rackSpots[number - 1][0] + GameScreen.randomInt(10);
                    this.y = rackSpots[number - 1][1] + GameScreen.randomInt(10);
                    break;
                case 2:
                    this.x = stageSpots[BilliardCanvas.selectedBallB][number][0];
                    this.y = stageSpots[BilliardCanvas.selectedBallB][number][1];
                    break;
                case 3:
                    this.x = nineBallRackSpots[number - 1][0] + GameScreen.randomInt(10);
                    this.y = nineBallRackSpots[number - 1][1] + GameScreen.randomInt(10);
                    break;
            }
        }
        else {
            this.x = 6400;
            this.y = 22000;
        }
        // Moves are measured from the base, so it must match the starting spot.
        this.baseX = this.x;
        this.baseY = this.y;
        this.number = number;
    }

    /**
     * Always reads rackSpots whatever the mode, and sets angle 270 rather than the constructor's
     * 30.
     */
    public void reset() {
        if (this.number > 0) {
            this.x = rackSpots[this.number - 1][0] + GameScreen.randomInt(10);
            this.y = rackSpots[this.number - 1][1] + GameScreen.randomInt(10);
        }
        else {
            this.x = 6400;
            this.y = 22000;
        }

        // cooldown, spin, bounced and pocketIndex keep their earlier values here.
        this.moving = false;
        this.frameTick = 0;
        this.sinkTimer = 0;
        this.speed = 0;
        this.accumulator = 0;
        this.frameCol = 0;
        this.frameRow = 0;
        this.pocketed = false;
        this.baseX = this.x;
        this.baseY = this.y;
        this.turns = 0;
        this.phase = 0;
        this.angle = 270;
    }

    /**
     * Called once per frame; with speed 60, accumulator grows by 3 per call, so the ball ends 3
     * units further from its base each frame until speed decays.
     */
    public void updatePhysics() {
        // Pocketed balls are moved only by draw.
        if (this.pocketed) {
            return;
        }

        this.accumulator += this.speed / speedDivisor;

        // Below speed 20 the division gives 0, so a slow ball gains one unit each time frameTick
        // reaches 20.
        if (this.speed > 0 && this.speed < 20 && this.frameTick >= speedDivisor) {
            ++this.accumulator;
        }

        // move places the ball at base plus accumulator, not at the last position plus a step.
        this.move(this.accumulator);
        ++this.frameTick;
        // Friction: speed drops by 2 once every 21 calls, or on every call while above 70. For
        // example, speed 80 loses 2 per frame down to 70, then 2 per 21 frames.
        if (this.frameTick > speedDivisor || this.speed > 70) {
            this.speed -= 2;
            // In mode 2 the drop is undone whenever tick % 3 is positive, so it holds only on
            // ticks divisible by 3.
            if (BilliardCanvas.selectedMode == 2 && BilliardCanvas.tick % 3 > 0) {
                this.speed += 2;
            }
            this.frameTick = 0;
        }

        // At speed 10 or less the ball halts and rebases, so the next shot is measured from here;
        // for example, 12 falls to 10 and stops.
        if (this.speed <= 10) {
            this.speed = 0;
            this.accumulator = 0;
            this.baseX = this.x;
            this.baseY = this.y;
        }

    }

    /**
     * Also advances state: each call lowers cooldown and sinkTimer and slides a pocketed ball, so
     * it runs once per frame.
     */
    public void draw() {
        if (this.pocketed) {
            if (this.sinkTimer <= 0) {
                return;
            }
            --this.sinkTimer;
            // Steps 200 units (2 pixels) per axis toward the pocket centre, using the sign of the
            // difference; the base follows the ball.
            if (this.x - pockets[this.pocketIndex][0] != 0) {
                this.x -= (this.x - pockets[this.pocketIndex][0]) / Math.abs(this.x - pockets[this.pocketIndex][0]) * 200;
                this.baseX = this.x;
            }

            if (this.y - pockets[this.pocketIndex][1] != 0) {
                this.y -= (this.y - pockets[this.pocketIndex][1]) / Math.abs(this.y - pockets[this.pocketIndex][1]) * 200;
                this.baseY = this.y;
            }
        }

        if (this.cooldown > 0) {
            --this.cooldown;
        }

        // Rolling texture with a new frame every 80 units in an eight-frame cycle. x 6400 gives
        // column 0; y 22000 gives 275 % 8 = 3, so row 4.
        this.frameCol = this.x / 80 % 8;
        this.frameRow = 7 - this.y / 80 % 8;
        // The normal sprite is used while rolling and for sinkTimer 5 to 3; the sinking sprites
        // are used at 2 and 1, and at 0 once pocketed.
        if (this.sinkTimer != 1 && this.sinkTimer != 2 && (this.sinkTimer != 0 || !this.pocketed)) {
            // In mode 3, ball 5 is skipped whenever tick is a multiple of 5, so it blinks.
            if (this.number != 5 || BilliardCanvas.selectedMode != 3 || BilliardCanvas.tick % 5 > 0) {
                // Top-left pixel for x 6400 is (6400 - 550) / 100 + 23 = 81. The image id is
                // the ball's number.
                SpriteRenderer.drawRegion(this.number,
                        (this.x - halfSize) / tileUnit + spriteOffset,
                        (this.y - halfSize) / tileUnit + spriteOffset,
                        this.frameCol * 11, this.frameRow * 11, 11, 11, 20, (byte) 0, 2);
                // Image 16 is drawn two pixels right of and below the ball sprite.
                SpriteRenderer.drawImage(16, (this.x - halfSize) / tileUnit + spriteOffset + 2,
                        (this.y - halfSize) / tileUnit + spriteOffset + 2, 20, (byte) 0, 1);
            }
        } else {
            // Column (2 - sinkTimer) * 9 steps through 0, 9 and 18 as sinkTimer falls from 2 to 0;
            // the row is number * 9.
            SpriteRenderer.drawRegion(75, (this.x - halfSize) / tileUnit + spriteOffset,
                    (this.y - halfSize) / tileUnit + spriteOffset, (2 - this.sinkTimer) * 9, this.number * 9, 9, 9, 20, (byte) 0, 2);
            // For numbered balls, image 76 is clipped by frames[sinkTimer] and centred on the
            // ball; at sinkTimer 1 the 66 by 66 clip starts 33 pixels left of and above the
            // centre.
            if (this.number != 0) {
                SpriteRenderer.drawClip(76, this.x / tileUnit - this.frames[this.sinkTimer][2] / 2 + spriteOffset,
                        this.y / tileUnit - this.frames[this.sinkTimer][3] / 2 + spriteOffset,
                        this.frames[this.sinkTimer], 20, (byte) 0, 3);
            }
        }

    }

    /**
     * Returns true only when base + delta lies past a cushion outside any pocket opening. Past a
     * cushion within a corner or side opening it returns false, and each pocket within clearance
     * marks the ball pocketed. With several matches the last pocket is kept, and onPocketed runs once
     * per match.
     */
    boolean canMove() {
        int pocket;
        // Both ball edges are inside the board on x; if they are also inside on y, there is no
        // contact.
        if (this.baseX + this.deltaX + halfSize < boardWidth && this.baseX + this.deltaX - halfSize > 0) {
            if (this.baseY + this.deltaY + halfSize < boardHeight && this.baseY + this.deltaY - halfSize > 0) {
                return false;
            } else {
                // Past the top or bottom cushion, x under 1500 or over 11400 is a corner opening,
                // so the ball keeps going and may be captured.
                if (this.baseX + this.deltaX < minBound || this.baseX + this.deltaX > maxBoundX) {
                    for (pocket = 0; pocket < pockets.length; ++pocket) {
                        if (isNear(this.baseX + this.deltaX, this.baseY + this.deltaY, pockets[pocket][0], pockets[pocket][1])) {
                            this.pocketed = true;
                            this.sinkTimer = maxSinkTimer;
                            this.pocketIndex = pocket;
                            GameScreen.onPocketed(this.number);
                        }
                    }
                    return false;
                }

                return true;
            }
        } else {
            // Past the left or right cushion, y under 1500, over 24000 or strictly between 11000
            // and 14600 is an opening.
            if (this.baseY + this.deltaY < minBound || this.baseY + this.deltaY > maxBoundY || this.baseY + this.deltaY > gapStart && this.baseY + this.deltaY < gapEnd) {
                for (pocket = 0; pocket < pockets.length; ++pocket) {
                    if (isNear(this.baseX + this.deltaX, this.baseY + this.deltaY, pockets[pocket][0], pockets[pocket][1])) {
                        this.pocketed = true;
                        this.sinkTimer = maxSinkTimer;
                        this.pocketIndex = pocket;
                        GameScreen.onPocketed(this.number);
                    }
                }
                return false;
            }

            return true;
        }
    }

    static boolean isNear(int x1, int y1, int x2, int y2) {
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) <= clearance * clearance;
    }

    /**
     * distance is measured from baseX/baseY. When canMove reports a cushion, steps walk one unit
     * at a time from distance - speed up to the first contact; with speed 0 the walk never starts
     * and the ball is left where it was.
     */
    public void move(int distance) {
        if (distance > 0) {
            // The product is shifted down 16 bits, that is, divided by 65536 and rounded toward
            // minus infinity.
            this.deltaX = distance * SpriteRenderer.cos(this.angle) >> 16;
            this.deltaY = distance * SpriteRenderer.sin(this.angle) >> 16;
            if (this.canMove()) {
                this.moving = true;
                this.steps = distance - this.speed;

                while (this.moving && this.steps < distance) {
                    ++this.steps;
                    this.deltaX = this.steps * SpriteRenderer.cos(this.angle) >> 16;
                    this.deltaY = this.steps * SpriteRenderer.sin(this.angle) >> 16;
                    this.moving = !this.canMove();
                }

                if (this.moving) {
                    return;
                }

                // Rebases at the first step found in contact.
                this.x = this.baseX + this.deltaX;
                this.y = this.baseY + this.deltaY;
                int stepX = SpriteRenderer.cos(this.angle) >> 16;
                int stepY = SpriteRenderer.sin(this.angle) >> 16;
                if (this.x + halfSize >= boardWidth || this.x - halfSize <= 0) {
                    // The side cushion mirrors the angle about the vertical, so 30 becomes 150.
                    this.angle = (180 - this.angle) % 360;
                    if (this.bounced && this.spin != 0) {
                        this.angle -= this.spin * 15;
                        this.bounced = false;
                    }
                }

                if (this.y + halfSize >= boardHeight || this.y - halfSize <= 0) {
                    // The top or bottom cushion turns 30 into 330; in a corner both reflections
                    // apply.
                    this.angle = (360 - this.angle) % 360;
                    if (this.bounced && this.spin != 0) {
                        this.angle -= this.spin * 15;
                        this.bounced = false;
                    }
                }

                this.x -= stepX;
                this.y -= stepY;
                this.baseX = this.x;
                this.baseY = this.y;
                // The leftover distance becomes the new travel from the contact point. With
                // distance 50 and contact at step 40, accumulator becomes 10 and move(10)
                // continues along the reflected angle, possibly bouncing again.
                this.accumulator = distance - this.steps;
                if (distance > this.steps) {
                    this.move(distance - this.steps);
                }
            } else {
                // No contact, or inside an opening: the ball is placed directly, and canMove has
                // already marked any capture.
                this.x = this.baseX + this.deltaX;
                this.y = this.baseY + this.deltaY;
            }

        }
    }
}
