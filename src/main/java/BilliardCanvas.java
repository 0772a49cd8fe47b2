/*
 * Runs the game's full-screen canvas as a byte-coded state machine. paint() advances the shared
 * tick counter, calls the draw routine for the current state, and then flushes the SpriteRenderer
 * command queue. keyPressed() switches on the same state to move the selection or call setState().
 * Many menus animate a confirmation: a key sets shotPending, the draw routine then raises
 * stepCount once per frame and changes state after a threshold. setState() clears the per-screen
 * counters and records previousState, which back keys use to return. During play, frames and keys
 * go to GameScreen, and showNotify/hideNotify pause and resume it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BilliardCanvas extends Canvas {

    /**
     * maxLevelA and maxLevelB cap which character slot can be confirmed: the index must not exceed
     * maxLevelA when selectedMode is 1, otherwise maxLevelB. maxLevelA is also the argument passed
     * to game.startGame when loading finishes.
     */
    public static byte maxLevelA = 0;
    /**
     * selectedBallA picks the image, the label rect and the target figure ((selectedBallA + 1) *
     * 1000) on the mode-0 result screen; selectedBallB picks the image on the mode-2 screen.
     */
    public static byte selectedBallA = 0;
    public static byte selectedBallB = 0;
    public static byte maxLevelB = 0;

    /**
     * When a character is confirmed, both slots receive the same selectedIndex just before the
     * state moves to STATE_LOADING.
     */
    public static byte selectedSlotA;
    public static byte selectedSlotB;

    // ========= 屏幕大小 =========
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
    /**
     * Added to the coordinates of the credits and help screens, so a nonzero value shifts those
     * two screens as a whole.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;

    protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    protected static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
  
    protected static final int[] palette = new int[] {
        0x3A2206, 0xB2A98D, 0x481000,
        0xE6D980, 0x481000,
        0xFFF6B7,
        0x191919, 0x7F7F7F
    };

    // 按键码
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    /**
     * Menu confirm cases accept KEY_SOFT_LEFT, KEY_FIRE and the digit '5' together; the digits
     * '2', '4', '6' and '8' mirror up, left, right and down.
     */
    public static final int KEY_FIRE = -5;
    public static final int KEY_CLEAR = -11;
    public static final int KEY_CANCEL = -8;

    // ========= 游戏状态 =========
    protected static final byte STATE_INTRO = -1; // 开场动画
    protected static final byte STATE_BLANK = 0;
    protected static final byte STATE_LOADING = 1;
    protected static final byte STATE_MAIN_MENU = 2;
    protected static final byte STATE_GAME_MENU = 3;
    protected static final byte STATE_SOUND = 4;//声音设置界面
    protected static final byte STATE_HELP = 5;//帮助界面
    protected static final byte STATE_CREDITS = 6;//关于界面
    protected static final byte STATE_GAME = 7;//游戏界面
    protected static final byte STATE_UNUSED = 8;
    protected static final byte STATE_PAUSED = 9;//被中断后暂停界面
    /**
     * paint() shows drawScorePanel() in this state, and KEY_SOFT_RIGHT returns to previousState.
     */
    protected static final byte STATE_CONFIRM = 10;
    protected static final byte STATE_SOUND_PROMPT = 11;
    /**
     * STATE_MODE_SELECT draws the four-rule list of drawStartMenu(); STATE_RULE_SELECT draws the
     * six-entry picker of drawBallSelect().
     */
    protected static final byte STATE_MODE_SELECT = 12;
    protected static final byte STATE_RULE_SELECT = 13;
    protected static final byte STATE_CHARACTER_SELECT = 14;    
    protected static final byte STATE_RESULT = 15;
    protected static final byte STATE_EXIT=16;

    // ========= 状态变量 =========
    static byte state = STATE_INTRO;
    /**
     * Holds only one level of history: each setState() overwrites it, so returning to
     * previousState records the screen just left as the new previousState.
     */
    static byte previousState = -1;
    /**
     * Per-screen counter with a different meaning on each screen: intro frame,
     * confirmation-animation progress, loading progress, or the current help page. setState()
     * zeroes it.
     */
    static int stepCount = 0;
    /**
     * Highlighted entry. Its range depends on the screen: 0..6 on the main menu, 0..5 in the game
     * menu and the rule and character pickers, and 0..3 in mode select.
     */
    static int selectedIndex = 0;
    public static BilliardCanvas instance;
    public static GameScreen game;
    /**
     * Incremented once at the top of every paint(), so animations driven by tick move one step per
     * frame.
     */
    public static int tick = 0; // 帧计数，用于动画
    /**
     * Indexed by selectedIndex in drawBallSelect(); a locked entry shows image 29, or image 30
     * when it is entry 5.
     */
    public static boolean[] levelUnlocked = new boolean[] {
        true, true, false, false,false, false
    };
    /**
     * Drawn as a five-digit number by drawScorePanel(); nothing in this class assigns it.
     */
    int menuY = 0;
    // ========= 选择结果 =========
    public static int selectedMode = 0; // 选择的模式
    
    /**
     * Set by a confirm key. While it is true, the menu draw routines advance stepCount every
     * frame, and setState() clears it once the transition fires.
     */
    static boolean shotPending = false;

    /**
     * Holds seven pairs of rects, one pair per main-menu item. The even index is used for side
     * items and during a swing. The odd index is drawn only for the centred item at rest:
     * selectedIndex * 2 + 1 when swingDirection is 0.
     */
    byte[][] ballRects = new byte[][] {
        {0,0,72,24}, {72,0,72,24}, {0,24,45,20}, {72,24,45,20},
        {0,44,45,19}, {72,44,45,19}, {0,125,42,21}, {72,125,42,21},
        {0,63,63,23}, {72,63,63,23}, {0,86,56,20}, {72,86,56,20}, 
        {0,106,40,19}, {72,106,40,19}
    }; // 7组矩形区域    
    /**
     * Per-item values for the seven carousel items, passed straight into the drawClip calls in
     * drawMainMenu() and indexed the same way as ballRects.
     */
    byte[] ballImageIds = new byte[] { 0x42,0x36,0x38,0x41,0x37,0x35,0x2B}; 
    byte[] ballFrameIds= new byte[] { 0x3A,0x3A,0x33,0x42,0x33,0x42,0x2E} ;
    /**
     * Set to 1 or -1 by a key. It shifts every carousel item by -30 * swingDirection px until
     * swingTimer passes 2, and then the selection moves one step.
     */
    int swingDirection = 0; // -1,0,1
    int swingTimer = 0;
 
    /**
     * Glyph rects for digits 0..9, indexed by digit value. drawNumber() uses the width at [2] to
     * step left to the next digit.
     */
    static byte[][] numberRects = new byte[][] {
        {0,0,11,15},
        {11,0,11,15},
        {22,0,11,15},
        {33,0,11,15},
        {44,0,11,15},
        {55,0,11,15},
        {66,0,11,15},
        {77,0,11,15},
        {88,0,12,15},
        {100,0,11,15}
    };
      /**
       * Label rects in image 41, selected through modeIndexMap and modeImageMap.
       */
      byte[][] modeRects = new byte[][] {
        {0,0,26,13} , {0,13,26,13} , {0,26,26,13}, {0,39,26,13} , {26,0,41,13} , {26,13,29,13}  , {26,26,50,13}   , {26,39,29,13}, {0,52,27,13} , {27,52,40,13} 
    };
    /**
     * Both maps are indexed by a 0..5 selectedIndex. modeIndexMap also offsets image 31 in the
     * character picker.
     */
    int[] modeIndexMap=new int[]{3,3,2,1,0,3};
    int[] modeImageMap = new int[]{7,8,4,5,6,9};
    /**
     * One description per mode-select row (0..3), scrolled by drawWrappedText() in
     * drawStartMenu().
     */
    String[] ruleTexts = new String[]{
            "在指定杆内打进所有球，每过一关，提示将减少一点。看看你的没有任何线路提示指定杆能完成任务吗？",
            "美式八球-球分花球和色球，第一颗进球为花，则进该球的角色就只能打花球,另外一方只能打色球,反之亦然.某方打完所有自己的球,最后打进黑球获胜。如果某方的球没有全部打进,而打进黑球则判该方失败。",
            "一杆打进所有的球，高超的球技，一关更比一关难，赶快挑战吧，在这里让你展现！",
             "美式九球-球分花球和色球，第一颗进球为花，则进该球的角色就只能打花球,另外一方只能打色球，反之亦然。某方打完所有自己的球最后打进闪耀黄球获胜。如果某方的球没有全部打进, 并打进黄球则判决如下：母球先碰到击球方自己的球,然后导致黄球进洞。判击球方胜，否则,判击球方负。"
   };     
        
    /**
     * The track is started or stopped only from key handlers, menu exits and the visibility
     * callbacks. Every call is guarded by musicOn except play() at the sound prompt.
     */
    MusicPlayer music = new MusicPlayer("/mid/kj.mid", -1);
  /**
   * Keeps the marquee position between frames so drawMarquee() continues where it stopped.
   */
  static int scrollPos = 0;

   /**
    * drawSoftKeys picks its button icons from these five rects.
    */
   static int[][] buttonRects = new int[][] {
            {0,0,37,18},{0,18,37,18},
            {37,0,18,18},{37,18,18,18},
            {0,36,48,28}
        };

      /**
       * Shown on the result screen for mode 0; modeTwoHelp is shown for mode 2.
       */
      String modeOneHelp = "每打进一球加100分，连杆进球加200分，连号进球加200分。第一关有10杆机会，每过一关减少一杆，没进球减一杆，母球进洞减一杆，杆数为0闯关失败。打进所有球积分达到过关要求，闯关成功";
     String modeTwoHelp = "一杆打进所有的球，闯关成功！";
    static int ballCount = 10;
    /**
     * Set by showNotify() when resuming from STATE_PAUSED, so the next STATE_GAME frame is drawn
     * once and then the state drops back to STATE_PAUSED.
     */
    boolean pause = false;

    /**
     * Credits lines, drawn 30 px apart while scrolling upward.
     */
    private static final String[] aboutLines = new String[] {"版本：V1.0", "中国大陆地区由",
            "示例软件", "独家发行", "Power by Example Studio",
            "客服电话:", "000-00000000", "客服Email:", "help@support.example"};

    /**
     * Tracks whether the MIDI track should be playing. The sound screens and the sound prompt set
     * it; the pause, resume and exit paths check it.
     */
    static boolean musicOn = false;
    static byte tutorialDone = 0;

    /**
     * Registers this canvas as the shared instance and creates the GameScreen before loading saved
     * progress, so game is set before any paint or key event can reach it.
     */
    public BilliardCanvas() {
        setFullScreenMode(true);
        instance = this;
        game = new GameScreen();
        GameScreen.loadProgress();
    }

    /**
     * Every state change goes through here, so each new screen starts with selection 0, stepCount
     * 0, no pending confirmation and text scrolling from -3. Callers that need another starting
     * stepCount, such as the sound prompt resuming the intro at 7, must assign it after this call.
     */
    public static void setState(byte newState) {
        subState = 0;
        stepCount = 0;
        selectedIndex = 0;
        scrollIndex = -3;
        shotPending = false;
        previousState = state;
        state = newState;
    }
    /**
     * Six entries, one per character slot 0..5, scrolled by drawWrappedText() in
     * drawCharacterSelect().
     */
    String[] characterDescriptions = new String[] {
        "中国台球选手，以秀美的外表和冷静的球风而出名。",
        "中国台球选手，女子花式九球高手。娇小的身材、飞舞的眼神、一个温和的美丽女孩，却有着天后般的实力。",
        "印度国手，在缤纷四射的佳丽中间，虽皮肤略黑，却给人健康活力的美感。",
        "法国美女台球手，优美的形体、修长的身材，明媚又芬芳。",
        "美国著名台球女选手，以狠辣的球风和性感的外貌得“黑寡妇”的称号。",
        "中国台球选手，台球界“神童”。被世人称做“东方之星”，性格内向、好强，外柔内刚。"
    };
    /**
     * Draws a seven-item carousel showing five items: selectedIndex - 2 .. + 2 mod 7, where
     * (selectedIndex + 5) % 7 is the item two to the left. For example, with selectedIndex 0 the
     * order is 5, 6, 0, 1, 2.
     */
    private void drawMainMenu() {
        // 旋转菜单的左右切换动画，共7项
        if (swingDirection > 0) {
            // The swing lasts three frames (swingTimer 1, 2, 3). Then the index moves with
            // wrap-around, 6 -> 0 going right and 0 -> 6 going left.
            swingTimer++;
            if (swingTimer > 2) {
                swingTimer = 0;
                swingDirection = 0;
                selectedIndex = selectedIndex > 5 ? 0 : selectedIndex + 1;
            }
        } else if (swingDirection < 0) {
            swingTimer++;
            if (swingTimer > 2) {
                swingTimer = 0;
                swingDirection = 0;
                selectedIndex = selectedIndex < 1 ? 6 : selectedIndex - 1;
            }
        }
      int ballOffsetX = 32;
      int ballOffsetY = 56;
        SpriteRenderer.drawImage(60, 0, 0,20,(byte)0,0);
        SpriteRenderer.drawRegion(39, -40 - swingDirection * 30+ballOffsetX, 100 - swingDirection * 10+ballOffsetY, ballRects[((selectedIndex + 5) % 7) * 2], 33, (byte)0, 1);
        SpriteRenderer.drawRegion(39, 21 - swingDirection * 30+ballOffsetX, 120 - swingDirection * 10+ballOffsetY, ballRects[((selectedIndex + 6) % 7) * 2], 33, (byte)0, 1);
        // The centre item rises 10 px at stepCount 6 of the confirmation shot. During a swing it
        // rises by |swingDirection * 10| whichever way it moves.
        SpriteRenderer.drawRegion(39, 88 - swingDirection * 30+ballOffsetX, 140 - ((stepCount == 6) ? 10 : 0) - Math.abs(swingDirection * 10)+ballOffsetY, ballRects[selectedIndex * 2 + (swingDirection == 0 ? 1 : 0)], 33, (byte)0, 1);
        SpriteRenderer.drawRegion(39, 155 - swingDirection * 30+ballOffsetX, 120 + swingDirection * 10+ballOffsetY, ballRects[((selectedIndex + 1) % 7) * 2], 33, (byte)0, 1);
        SpriteRenderer.drawRegion(39, 210 - swingDirection * 30+ballOffsetX, 100 + swingDirection * 10+ballOffsetY, ballRects[((selectedIndex + 2) % 7) * 2], 33, (byte)0, 1);
        SpriteRenderer.drawClip(96 + ((selectedIndex + 5) % 7), -40 - swingDirection * 30+ballOffsetX, 57 - swingDirection * 10+ballOffsetY, ballImageIds[(selectedIndex + 5) % 7], 0, ballImageIds[(selectedIndex + 5) % 7], ballFrameIds[(selectedIndex + 5) % 7], 33, (byte)0, 1);
        SpriteRenderer.drawClip(96 + ((selectedIndex + 6) % 7), 21 - swingDirection * 30+ballOffsetX, 87 - swingDirection * 10+ballOffsetY, ballImageIds[(selectedIndex + 6) % 7], 0, ballImageIds[(selectedIndex + 6) % 7], ballFrameIds[(selectedIndex + 6) % 7], 33, (byte)0, 1);
        SpriteRenderer.drawClip(96 + ((selectedIndex)), 88 - swingDirection * 30+ballOffsetX, 115 - Math.abs(swingDirection * 10)+ballOffsetY, (swingDirection == 0) ? 0 : ballImageIds[(selectedIndex)], 0, ballImageIds[selectedIndex], ballFrameIds[selectedIndex], 33, (byte)0, 1);
        SpriteRenderer.drawClip(96 + ((selectedIndex + 1) % 7), 155 - swingDirection * 30+ballOffsetX, 87 + swingDirection * 10+ballOffsetY, ballImageIds[(selectedIndex + 1) % 7], 0, ballImageIds[(selectedIndex + 1) % 7], ballFrameIds[(selectedIndex + 1) % 7], 33, (byte)0, 1);
        SpriteRenderer.drawClip(96 + ((selectedIndex + 2) % 7), 210 - swingDirection * 30+ballOffsetX, 57 + swingDirection * 10+ballOffsetY, ballImageIds[(selectedIndex + 2) % 7], 0, ballImageIds[(selectedIndex + 2) % 7], ballFrameIds[(selectedIndex + 2) % 7], 33, (byte)0, 1);
        // The ball travels an arc: x = 203 - 20 * stepCount, y = 305 - (5 - |stepCount - 5|) * 16.
        // Step 0 gives (203, 305), step 5 peaks at (103, 225), and step 10 lands at (3, 305).
        SpriteRenderer.drawClip(95,  203 - stepCount * 20, 305 - (5 - Math.abs(stepCount - 5)) * 16, 0, 0, 22, 23, 36, (byte)0, 1);
        if (stepCount==0) {
        // While idle, the sprite bobs on a triangle wave: |(tick * 2) % 16 - 8| runs 8, 6, 4, 2,
        // 0, 2, ... so x and y shift together by 0..8 px.
        SpriteRenderer.drawClip(95, 225 - Math.abs((tick * 2) % 16 - 8),308 - Math.abs((tick * 2) % 16 - 8), 44, 0, 30, 27, 20, (byte)0, 1);
        } else {
        SpriteRenderer.drawClip(95,210,293, 44, 0, 30, 27, 20, (byte)0, 1);
        }
        
        // stepCount only advances while shotPending is true. The transition fires on the 11th
        // confirmed frame, after the arc above has finished.
        if ((shotPending && (++stepCount) > 10)) {
           stepCount=0;
            switch (selectedIndex) {
                case 0: 
                    setState(STATE_MODE_SELECT);
                    break;
                case 1:
                    setState(STATE_SOUND);
                    break;
                case 2:
                    setState(STATE_HELP);
                    break;
                case 3:
                    setState(STATE_CREDITS);
                    break;
                case 4:
                    setState(STATE_CONFIRM);
                    break;
                case 5:
                    setState(STATE_RULE_SELECT);
                    break;
                // The last item stops music if it is playing and then leaves the MIDlet.
                case 6:
                    if(musicOn){
                        music.stop();
                    }
                    GameMIDlet.exit();
                    break;
            }
        }
    }

    private void drawScorePanel() {
        // 绘制背景
        drawBackground();
        
        // Panel, highlight bar and label, followed by menuY drawn as five zero-padded digits whose
        // right edge is at x = 139.
        drawButton(41,110,158,100,1);       
        drawHalfButton(45, 114, 150, 2);
        SpriteRenderer.drawClip(35, 120, 116, 62, 0, 37, 13, 17, (byte)0, 3);
        drawNumber(65,menuY,139,155,numberRects,1, 5, 3);
        drawHalfButton(45, 161, 150, 2);
        SpriteRenderer.drawClip(35, 120, 163, 0, 0, 30, 13, 17, (byte)0, 3);

		drawSoftKeys(-1, 1);
    }

    /**
     * Six-entry picker with left and right arrows that jitter by tick % 3.
     */
    private void drawBallSelect() {
        drawBackground();
        drawPairButton(65,15,110,1);
        SpriteRenderer.drawRegion(41, 80 + 55, 18, modeRects[(modeImageMap[selectedIndex])],17, (byte)0, 2);
        SpriteRenderer.drawRegion(41, 80, 18, modeRects[modeIndexMap[selectedIndex]],20, (byte)0, 2);
        SpriteRenderer.drawImage(110, 120, 175,17, (byte)0, 1);
        // An unlocked entry shows image 23 + selectedIndex; a locked one shows 30 for entry 5 and
        // 29 for any other.
        SpriteRenderer.drawImage(levelUnlocked[selectedIndex] ? 23 + selectedIndex : (selectedIndex == 5) ? 30 : 29, 120, 175, 33, (byte)0, 1);
        SpriteRenderer.drawImage(105, 2+(tick % 3), 90, 20, (byte)1, 1);
        SpriteRenderer.drawImage(105, 214-(tick % 3), 90, 20, (byte)0, 1);
		drawSoftKeys(-1, 1);
    }

    // 左右镜像拼接的横条
    private void drawPairButton(int x, int y, int width, int layer) {
            // Draws the left half of image 103, then the same half flipped (transform 1) at x +
            // width / 2. For example, width 110 gives two 55 px halves; an odd width loses 1 px.
            SpriteRenderer.drawClip(103,x, y, 0, 0, width/2, 19, 20, (byte)0, layer);
            SpriteRenderer.drawClip(103,x + width / 2, y, 0, 0, width/2, 19, 20, (byte)1, layer);
    }
    /**
     * The two label bars, the portrait 69 + selectedIndex and the scrolling description together
     * show one character slot.
     */
    private void drawCharacterSelect() {
        drawBackground();

        drawButton(43, 119, 154, 100, 1);

        drawPairButton(34,70,82,1);
        SpriteRenderer.drawRegion(41, 75, 73, modeRects[(modeImageMap[selectedIndex])],17, (byte)0, 2);
        drawPairButton(34,92,82,1);
        SpriteRenderer.drawRegion(41, 75, 95, modeRects[modeIndexMap[selectedIndex]],17, (byte)0, 2);
        SpriteRenderer.drawImage(69 + selectedIndex, 74, 70, 33, (byte)0, 1);
        SpriteRenderer.drawImage(104, 168,112, 33, (byte)0, 1);
        SpriteRenderer.drawImage(31 + modeIndexMap[selectedIndex], 168, 112, 33, (byte)0, 2);
        drawWrappedText(47,125, 6, characterDescriptions[selectedIndex]);
        
        SpriteRenderer.drawImage(105, 1+(tick % 3), 148, 20, (byte)1, 1);
        SpriteRenderer.drawImage(105, 215-(tick % 3), 148, 20, (byte)0, 1);
		// The confirm icon appears only when the slot passes the same maxLevel test that
		// keyPressed applies, so the icon and the key agree.
		drawSoftKeys((selectedIndex <= (selectedMode == (1) ? maxLevelA : maxLevelB)) ? 0:-1, 1);
    }

    private void drawStartMenu() {
        // Vertical offsets of each row's label inside image 38. The highlighted row takes its
        // label from column 61 instead of 0.
        int[] textOffsets = new int[]{13,65,26,52};
        drawBackground();
    
        drawButton(37,0, 166, 80,1);
        drawWrappedText(39, 2, 6, ruleTexts[(selectedIndex)]);
     
        drawButton(68,130, 104, 100,1);
     
        // Rows are 22 px apart starting at y 137, so selectedIndex 2 puts the bar at 115 + 44 + 20
        // = 179.
        drawHalfButton(72, 115 + selectedIndex * 22+20, 96,2);
        for (int i = 0; i < 4; i++) {
            // After confirmation, from stepCount 2 onward the chosen label slides right by 50 px
            // per step.
            SpriteRenderer.drawClip(38, 89 + ((i == selectedIndex && (shotPending) && (stepCount)> 1) ? ((stepCount)-1) * 50 : 0), 117 + i * 22+20, i == selectedIndex ? 61 : 0,textOffsets[i] ,61, 13, 20, (byte)0, 3);
        }

        SpriteRenderer.drawClip(107, 55 + (shotPending ? (stepCount) * 15 : 0), 119 + selectedIndex * 22+20, 0, 0, 11, 11,20, (byte)0, 4);

        if (stepCount==0) {
        // While idle, the pointer oscillates: 5 - |tick % 8 - 4| runs 1..5, so x moves between -8
        // and -20.
        SpriteRenderer.drawClip(107, -5-(5 - Math.abs(tick % 8- 4) )* 3, 122 + selectedIndex * 22+20, 0, 11,23, 6, 20, (byte)0, 4);
        }
        else
        {
         SpriteRenderer.drawClip(107, 0, 122 + selectedIndex * 22+20, 0, 11,23, 6, 20, (byte)0, 4);
        }

        // The fifth confirmed frame stores the row in selectedMode. Modes 0 and 2 go to the result
        // screen; modes 1 and 3 go to the character picker.
        if ((shotPending) && (++stepCount) > 4) {
            stepCount=0;
            selectedMode=(selectedIndex);
            switch (selectedMode) {
                case 0: 
                    setState(STATE_RESULT);
                    break;
                case 1:
                    setState(STATE_CHARACTER_SELECT);
                    break;
                case 2:                
                    setState(STATE_RESULT);
                    break;
                case 3:
                    setState(STATE_CHARACTER_SELECT);
                    break;
                    
            }
        }
			drawSoftKeys(0, 1);
    }
        public static void drawBackground() {

			// Six 48 px tiles cover 288 px, enough for the 240 px screen at any offset from 0 to
			// 47. The offset |(tick * 3) % 500 - 250| % 48 scrolls back and forth. For example,
			// tick 10 gives |30 - 250| % 48 = 28, so the tiles start at x = -28.
			for (int i = 0; i < 6; i++)
				SpriteRenderer.drawImage(106,i * 48 - Math.abs((tick * 3) % 500 - 250) % 48, 0, 20, (byte)0, 0);
    }
       // 四角镜像拼接的面板
       private void drawButton(int x, int y, int width, int height, int layer) {
            // Builds a panel from one quarter of image 94, drawn four times with transforms 0..3
            // so each corner is a mirror of the top-left region.
            SpriteRenderer.drawClip(94,x, y, 0, 0, width/2, height/2, 20, (byte)0, layer);
            SpriteRenderer.drawClip(94,x + width / 2, y, 0, 0, width/2, height/2, 20, (byte)1, layer);
            SpriteRenderer.drawClip(94,x, y + height / 2, 0, 0, width/2, height/2, 20, (byte)2, layer);
            SpriteRenderer.drawClip(94,x + width / 2, y + height / 2, 0, 0, width/2, height/2, 20, (byte)3, layer);
       }

       private void drawHalfButton(int x, int y, int width, int layer) {
            // Uses the 19 px strip at y 110 of image 94, with its right half mirrored the same way
            // as drawPairButton().
            SpriteRenderer.drawClip(94,x, y, 0, 110, width/2, 19, 20, (byte)0, layer);
            SpriteRenderer.drawClip(94,x + width / 2, y, 0, 110, width/2, 19, 20, (byte)1, layer);
       }
    // 游戏内菜单
    private void drawGameMenu() {
        // In-game menu with six rows 22 px apart. It uses the same slide-and-pointer confirmation
        // as drawStartMenu(), firing on the fifth step.
        drawBackground();

        drawButton(66,90, 104, 140,1);

        drawHalfButton(70, 95 + selectedIndex * 22, 96,2);
        // Maps each row to a label row in image 37, 13 px per label. Row 3 shows label 6.
        int[] textRows = new int[]{0,1,2,6,4,5};
        for (int i = 0; i < textRows.length; i++) {
            SpriteRenderer.drawClip(37, 89 + ((i == selectedIndex && (shotPending) && (stepCount)> 1) ? ((stepCount)-1) * 50 : 0), 97 + i * 22,  i == selectedIndex ? 61 : 0,textRows[i] * 13 ,61, 13, 20, (byte)0, 3);
        }

        SpriteRenderer.drawClip(107, 55 + (shotPending ? (stepCount) * 15 : 0), 97 + selectedIndex * 22, 0, 0, 11, 11,20, (byte)0, 4);

        if (stepCount==0) {
        SpriteRenderer.drawClip(107, -5-(5 - Math.abs(tick % 8- 4) )* 3, 100 + selectedIndex * 22, 0, 11,23, 6, 20, (byte)0, 4);
        }
        else
        {
         SpriteRenderer.drawClip(107, 0, 100 + selectedIndex * 22, 0, 11,23, 6, 20, (byte)0, 4);
        }
        
        if ((shotPending) && (++stepCount) > 4) {
            stepCount=0;
            switch (selectedIndex) {
                case 0:
                    setState(STATE_GAME);
                    break;
                case 1:
                    setState(STATE_SOUND);
                    break;
                case 2:
                    setState(STATE_HELP);
                    break;
                case 3:
                    setState(STATE_CREDITS);
                    break;
                case 4:
                    setState(STATE_MAIN_MENU);
                    // Returning to the main menu also calls SpriteRenderer.resetImages with an
                    // empty array.
                    SpriteRenderer.resetImages(new int[0]);
                    break;
                case 5:
                    if(musicOn){
                        music.stop();
                    }
                    GameMIDlet.exit();
                    break;
            }
        }
    }
    private void drawEmpty() {}

    private void drawBlank() {
    }

    /**
     * Intro sequence keyed on stepCount. Frames 0..5 show image 77 on a cleared screen. Frame 6
     * hands over to the sound prompt, which restarts the intro at frame 7. Later frames build the
     * title picture layer by layer. Frame 21 waits for a key, and frames 22..27 slide the bottom
     * elements away before the main menu opens.
     */
    private void drawIntro(Graphics g) {
    if(stepCount<6)
    {
    SpriteRenderer.clearScreen(g,16777215);

    SpriteRenderer.drawImage(77,120, 160 , 3,(byte) 0,1);
    }
    else
    if(stepCount<7)
    {         
    // setState() here also zeroes stepCount; the sound prompt's key handler later sets it back to
    // 7.
    setState(STATE_SOUND_PROMPT);        
    }
    else
    if(stepCount<8)
    {
        SpriteRenderer.releaseImage(77);
        SpriteRenderer.drawImage(87,0, 0,20,(byte) 0,0);
    
    }        
    else
    if(stepCount<9)
    {
        SpriteRenderer.drawImage(87,0, 0,20,(byte) 0,0);
        SpriteRenderer.drawImage(78,-6, 61,36,(byte) 0,1);
    }else     
    if(stepCount<10)
    {
        SpriteRenderer.drawImage(87,0, 0,20,(byte) 0,0);
        SpriteRenderer.drawImage(79,1, 67,36,(byte) 0,1);
    }else     
    if(stepCount<11)
    {
        SpriteRenderer.drawImage(87,0, 0,20,(byte) 0,0);
        SpriteRenderer.drawImage(79,1, 67,36,(byte) 0,1);
        SpriteRenderer.drawImage(80,35, 50,36,(byte) 0,1);
    }
    else        
    if(stepCount<12)
    {
        SpriteRenderer.drawImage(87,0, 0,20,(byte) 0,0);
        SpriteRenderer.drawImage(79,1, 67,36,(byte) 0,1);
        SpriteRenderer.drawImage(81,37, 55,36,(byte) 0,1);
    }else     
    if(stepCount<13)
    {
        SpriteRenderer.drawImage(87,0, 0,20,(byte) 0,0);
        SpriteRenderer.drawImage(79,1, 67,36,(byte) 0,1);
        SpriteRenderer.drawImage(81,37, 55,36,(byte) 0,1);
        SpriteRenderer.drawImage(82,81, 40,36,(byte) 0,1);
    }else        
    if(stepCount<14)
    {
        SpriteRenderer.drawImage(87,0, 0,20,(byte) 0,0);
        SpriteRenderer.drawImage(79,1, 67,36,(byte) 0,1);
        SpriteRenderer.drawImage(81,37, 55,36,(byte) 0,1);
        SpriteRenderer.drawImage(83,82, 45,36,(byte) 0,1);
    }    
    else
    if(stepCount<17)
    {
        SpriteRenderer.drawImage(87,0, 0,20,(byte) 0,0);
        SpriteRenderer.drawImage(79,1, 67,36,(byte) 0,1);
        SpriteRenderer.drawImage(81,37, 55,36,(byte) 0,1);
        SpriteRenderer.drawImage(83,82, 45,36,(byte) 0,1);
        // Frames 14..16 reveal image 84 through a clip widening by 55 px per frame: 55, 110, 165.
        SpriteRenderer.drawClip(84,0, 67,0,0,(stepCount-13) * 55, 55, 36,(byte) 0,1);
    }  
    else
    if(stepCount<21)
    {
        SpriteRenderer.drawImage(87,0, 0,20,(byte) 0,0);
        SpriteRenderer.drawImage(79,1, 67,36,(byte) 0,1);
        SpriteRenderer.drawImage(81,37, 55,36,(byte) 0,1);
        SpriteRenderer.drawImage(83,82, 45,36,(byte) 0,1);
        SpriteRenderer.drawImage(84,0, 67,36,(byte) 0,1);
        // Frames 17..20 slide image 85 in from the right: x = 240 - 33 * (stepCount - 16), giving
        // 207, 174, 141, 108.
        SpriteRenderer.drawImage(85,240 - 33 * (stepCount - 16), 106,36,(byte) 0,1);
    } 
    else
    if(stepCount<22)
    {
        SpriteRenderer.drawImage(87,0, 0,20,(byte) 0,0);
        SpriteRenderer.drawImage(79,1, 67,36,(byte) 0,1);
        SpriteRenderer.drawImage(81,37, 55,36,(byte) 0,1);
        SpriteRenderer.drawImage(83,82, 45,36,(byte) 0,1);
        SpriteRenderer.drawImage(84,0, 67,36,(byte) 0,1);
        SpriteRenderer.drawImage(85,106, 106,36,(byte) 0,1);
        SpriteRenderer.drawImage(86,120, 310,33,(byte) 0,1);
        SpriteRenderer.drawClip(107, 55 , 309, 0, 0, 11, 11,36, (byte)0, 4);
        SpriteRenderer.drawClip(107,-5-(5 - Math.abs(tick % 8- 4))* 3, 300, 0,11,23, 6,20, (byte)0, 4);
    } else
    {
        SpriteRenderer.drawImage(87,0, 0,20,(byte) 0,0);
        SpriteRenderer.drawImage(79,1, 67,36,(byte) 0,1);
        SpriteRenderer.drawImage(81,37, 55,36,(byte) 0,1);
        SpriteRenderer.drawImage(83,82, 45,36,(byte) 0,1);
        SpriteRenderer.drawImage(84,0, 67,36,(byte) 0,1);
        SpriteRenderer.drawImage(85,106, 106,36,(byte) 0,1);
        // From frame 22, image 86 moves right 80 px per frame and the pointer 15 px per frame.
        // Frame 28 is drawn once and then opens the main menu.
        SpriteRenderer.drawImage(86,120 + (stepCount-22)*80, 310,33,(byte) 0,1);
        SpriteRenderer.drawClip(107, 55 + (stepCount - 21) * 15, 309, 0, 0, 11, 11,36, (byte)0, 4);
        SpriteRenderer.drawClip(107, 0 , 300, 0,11,23, 6,20, (byte)0, 4);
        if(stepCount>27)
        {
        stepCount=0;
        setState(STATE_MAIN_MENU);    
        }
    }
    // 第21帧停住等待按键，之后继续播放
    if (stepCount<21) {
        // Frames advance on even ticks only, so each intro frame lasts two paints. Frame 21 is
        // skipped here, which is why a key press is needed to continue.
        if((tick % 2 == 0)) 
            stepCount++;
    } else if ((stepCount>21)&&( stepCount<28)){
        if((tick % 2 == 0))
            stepCount ++ ;
    }
    }

    /**
     * Draws one rect of the given image with anchor value 36 and no transform; drawNumber() uses
     * it for each digit.
     */
    public static void drawText(int imageId, int x, int y, byte[] rect, int layer) {
        SpriteRenderer.drawRegion(imageId, x, y, rect, 36, (byte)0, layer);
    }

    // 从个位开始向左逐位绘制，位数不足时补零
    public static void drawNumber(int imageId, int number, int x, int y, byte[][] rects, int spacing, int digits, int layer) {
        // Draws the last digit at x, then recurses leftward by that glyph's width plus spacing.
        // Leading zeros are added until digits runs out. For example, 305 with digits 5 draws 5,
        // 0, 3, 0, 0 right to left, showing 00305. A number longer than digits is still drawn in
        // full.
        drawText(imageId, x, y, rects[(number % 10)], layer);
        digits--;

        if (number / 10 > 0) {
            drawNumber(imageId, number / 10, x - rects[(number % 10)][2] - spacing, y, rects, spacing, digits, layer);
        } else if (digits > 0) {
            drawNumber(imageId, 0, x - rects[(number % 10)][2] - spacing, y, rects, spacing, digits, layer);
        }
    }

    // 单行跑马灯文字
    static void drawMarquee(int x, int y, int visibleChars, int interval, String text) {
        // Stores the advanced position back into scrollPos, so repeated calls share one running
        // marquee.
        scrollPos = drawMarqueeAt(x, y, visibleChars, interval, text, scrollPos);
    }

    /**
     * Shows the visibleChars characters just before position, 20 px apart, so the text enters from
     * the right and leaves fully before wrapping at length + visibleChars. For example, length 4,
     * visibleChars 3, position 2: i runs -1..1, and characters 0 and 1 land in slots 1 and 2.
     */
    static int drawMarqueeAt(int x, int y, int visibleChars, int interval, String text, int position) {
        int length = text.length();
        if (position >= length + visibleChars) {
            position = 0;
        }
        char[] chars = text.toCharArray();
        for (int i = position - visibleChars; i < position; i++) {
            if (i >= 0 && i < length) {
                SpriteRenderer.drawString((byte) 4, new String(new char[]{chars[i]}), x + 14 + (i - position + visibleChars) * 20, y - 2, 36, 65280, 99);
            }
        }
        // The window advances one character every interval ticks.
        if (tick % interval == 0) {
            position++;
            if (position >= length + visibleChars) {
                position = 0;
            }
        }
        return position;
    }

    // 底部左右软键按钮，参数为按钮图标序号，小于0不绘制
    public static void drawSoftKeys(int left, int right) {
        // The left icon sits at x 24 on the backing plate at x 0. The right side mirrors the plate
        // (transform 1) at x 192 with its icon at 216. The plate uses the same region as
        // buttonRects[4].
        if (left >= 0) {
            SpriteRenderer.drawClip(58, 0, 319, 0, 36, 48, 28, 36, (byte) 0, 5);
            SpriteRenderer.drawArea(58, 24, 313, buttonRects[left], 33, (byte) 0, 6);
        }
        if (right >= 0) {
            SpriteRenderer.drawClip(58, 192, 319, 0, 36, 48, 28, 36, (byte) 1, 5);
            SpriteRenderer.drawArea(58, 216, 313, buttonRects[right], 33, (byte) 0, 6);
        }
    }

    protected void paint(Graphics graphics) {
        // Incrementing tick before any drawing gives every animation in this frame the same new
        // value.
        tick++;
        graphics.setFont(defaultFont);
        switch (state) {
            case STATE_INTRO:
                drawIntro(graphics);
                break;
            case STATE_BLANK:
                drawBlank();
                break;
            case STATE_LOADING:
                // Only the loading screen clears to a solid colour first; the other screens paint
                // a full background image themselves.
                SpriteRenderer.clearScreen(graphics, 0);
                drawLoading();
                break;
            case STATE_MAIN_MENU:
                drawMainMenu();
                break;
            case STATE_GAME_MENU:
                drawGameMenu();
                break;
            case STATE_SOUND:
                drawMessageBox();
                break;
            case STATE_HELP:
                drawHelp();
                break;
            case STATE_CREDITS:
                drawCredits();
                break;
            case STATE_GAME:
                // The game is updated before it is drawn. If showNotify() set pause, this one
                // fresh frame is drawn and then the state moves to STATE_PAUSED.
                game.update();
                game.drawFrame(graphics);
                if (pause) {
                    state = STATE_PAUSED;
                }
                break;
            case STATE_PAUSED:
                // The pause box is drawn straight onto graphics over the last frame. Because
                // game.update() is not called in this state, the game stays frozen.
                graphics.setColor(0);
                graphics.fillRect(80, 145, 80, 30);
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(80, 145, 80, 30);
                graphics.drawString("暂停", 120, 147, Graphics.TOP | Graphics.HCENTER);
                pause = false;
                break;
            case STATE_CONFIRM:
                drawScorePanel();
                break;
            case STATE_SOUND_PROMPT:
                drawMessageBox();
                break;
            case STATE_MODE_SELECT:
                drawStartMenu();
                break;
            case STATE_RULE_SELECT:
                drawBallSelect();
                break;
            case STATE_CHARACTER_SELECT:
                drawCharacterSelect();
                break;
            // Each result layout flushes its own sprites and returns, so the shared flush at the
            // end of paint() is not reached for this state.
            case STATE_RESULT:
                drawSoftKeys(0, 1);
                drawBackground();
                switch (selectedMode) {
                    case 0:
                        SpriteRenderer.drawImage(31 + selectedBallA, 156, 132, 33, (byte) 0, 2);
                        SpriteRenderer.drawImage(104, 156, 132, 33, (byte) 0, 1);
                        drawPairButton(19, 52, 82, 1);
                        SpriteRenderer.drawRegion(41, 60, 54, modeRects[selectedBallA], 17, (byte) 0, 2);
                        drawNumber(65, (selectedBallA + 1) * 1000, 72, 100, numberRects, 1, 4, 3);
                        drawButton(42, 179, 155, 80, 1);
                        drawWrappedText(46, 185, 6, modeOneHelp);
                        drawSoftKeys(0, 1);
                        flushSprites(graphics);
                        return;
                    case 2:
                        SpriteRenderer.drawImage(31 + selectedBallB, 120, 320, 33, (byte) 0, 2);
                        drawButton(32, 15, 176, 105, 1);
                        drawWrappedText(40, 20, 6, modeTwoHelp);
                        drawSoftKeys(0, 1);
                        flushSprites(graphics);
                        return;
                    default:
                        flushSprites(graphics);
                        return;
                }
            default:
                break;
        }
        flushSprites(graphics);
    }

    // 载入进度条，结束后进入游戏
    private void drawLoading() {
        // Loading bar for 21 frames. The filled width is stepCount * 164 / 20, so frame 10 fills
        // 82 px. Two trailing clips are capped at 60 and 21 px, and the second blinks on even
        // ticks.
        for (int i = 0; i < 5; i++) {
            SpriteRenderer.drawImage(106, i * 48, 0, 20, (byte) 0, 0);
        }
        SpriteRenderer.drawClip(59, 34, 141, 0, 0, 172, 37, 20, (byte) 0, 2);
        SpriteRenderer.drawClip(59, 84, 91, 60, 37, 71, 18, 20, (byte) 0, 2);
        SpriteRenderer.drawClip(59, 38 + stepCount * 164 / 20 - Math.min(stepCount * 164 / 20, 60), 149, 60 - Math.min(stepCount * 164 / 20, 60), 37,
                Math.min(stepCount * 164 / 20, 60), 21, 20, (byte) 0, 3);
        if (tick % 2 == 0) {
            SpriteRenderer.drawClip(59, 38 + stepCount * 164 / 20 - Math.min(stepCount * 164 / 20, 21), 149, 152 - Math.min(stepCount * 164 / 20, 21), 37,
                    Math.min(stepCount * 164 / 20, 21), 21, 20, (byte) 0, 4);
        }
        SpriteRenderer.drawShape((byte) 1, 38, 156, stepCount * 164 / 20, 7, true, 20, 16646401, 3);
        // After the 21st frame the game starts with maxLevelA and the state moves to STATE_GAME.
        if (++stepCount > 20) {
            stepCount = 0;
            game.startGame(maxLevelA);
            setState(STATE_GAME);
        }
    }

    /**
     * Cuts the text into fixed charsPerLine chunks, giving length / charsPerLine + 1 lines; for
     * example, 20 characters at 6 per line make 4 lines, the last holding 2 characters. It shows
     * at most three lines starting at y. Because scrollIndex starts at -3, the window first shows
     * nothing and then lines rise in from below.
     */
    public void drawWrappedText(int x, int y, int charsPerLine, String text) {
        int line=0;
        int textLength = text.length();
        byte totalLines = (byte)((textLength / charsPerLine) + 1);
        // 每20帧向上滚动一行，最多同时显示3行
        if (tick % 20 == 0) {
            scrollIndex++;
            if (scrollIndex > totalLines)
                scrollIndex = -3;
        }
        for (line = scrollIndex; line < Math.min(scrollIndex + 3, totalLines); line++) {
            if (line >= 0)
                SpriteRenderer.drawString((byte) 4, text.substring(line * charsPerLine, line * charsPerLine + charsPerLine < textLength ? line * charsPerLine + charsPerLine : textLength), x, y + line * 25 - scrollIndex * 25, 20, 15658734, 100);

        }

    }
    /**
     * lastCreditsTick runs one ahead of tick while the screen is drawn every frame. Any gap, such
     * as the first frame after entering, makes them differ and restarts the scroll at the bottom.
     */
    private void drawCredits() {
        if (lastCreditsTick != tick) {
            creditsY = 320;
            lastCreditsTick = tick;
        }
        lastCreditsTick++;
        SpriteRenderer.drawShape((byte)1, offsetX, offsetY, 240,  320,true, 20, 0, 0);
        for (int i = 0; i < aboutLines.length; i++) {
            // Only lines between y = -30 and the bottom edge are drawn. The text rises 4 px per
            // frame and restarts once every line has passed above -aboutLines.length * 30.
            if (i * 30 + creditsY > -30 && i * 30 + creditsY < 320) {
                SpriteRenderer.drawString((byte)4, aboutLines[i], offsetX + 120, offsetY + i * 30 + creditsY, 17, 0xFFFFFF,1);
            }
        }
        creditsY-= 4;
        if (creditsY < -aboutLines.length * 30) {
            creditsY = 320;
        }
                drawSoftKeys(-1, 1);
    }
    int creditsY = SCREEN_HEIGHT;
    int lastCreditsTick = 0;	
    // 帮助文本，每页6行
	public static final String[] helpLines = new String[] {"台球天后-", "花式锦标赛", "游戏规则", "美式八球",
			"球分花球和色", "球，第一颗进球", "为花，则进该球","的角色就只能","打花球,另外一"
					,"方只能打色球","反之亦然","某方打完所有自己","的球最后打进黑","球获胜。如果某方",
					"的球没有全部打进","而打进黑球则判该","方失败。","","美式九球","球分花球和色","球，第一颗进球",
					"为花，则进该球","的角色就只能","打花球,另外一","方只能打色球","反之亦然","某方打完所有自己",
					"的球最后打进闪耀",
			"黄球获胜。如果某方","的球没有全部打进","而打进黄球则判决","如下：母球先碰到", 
			"击球方自己的球。","然后导致黄球进洞。","判击球方胜，否则",
					"判击球方负。","游戏中按方向左","或者数字4","逆时针转球杆","游戏中按方向右",
					"或者数字6","顺时针转球杆","按5键蓄力","再按5键进入","调整旋球状态",
					"调整旋球状态下","方向键上下左右","或者数字2、4、6","8键调整旋转方向","按5键或者ok键","将球打出","左软键主菜单","右软键暂停"};
    /**
     * Set on each drawHelp() call and read by keyPressed to stop paging past the last page.
     */
    private int pageCount;

    private void drawHelp() {
        int linesPerPage=6;
        // Rounds the page count up, so a final partial page of fewer than six lines still gets its
        // own page.
        pageCount = (helpLines.length - 1) / linesPerPage + 1;

         // stepCount is the page index; a value outside 0..pageCount-1 is wrapped back into range.
         if (stepCount >= pageCount || stepCount < 0) {
             stepCount = (stepCount+pageCount) % pageCount;
         }

         int offset = stepCount * linesPerPage;
         SpriteRenderer.drawShape((byte)1, 0, 0, 240,  320,true, 20, 0, 0);
         SpriteRenderer.drawString((byte)4, "游戏帮助", offsetX + 120+1, 30 + offsetY, 17, 0xFFFFFF,1);

         for (int i = 0; i < linesPerPage && offset + i < helpLines.length; i++) {
             SpriteRenderer.drawString((byte)4, helpLines[offset + i], offsetX + 120, 55 + i * 30 + offsetY, 17, 0xFFFFFF,1);
         }

         // The arrows show only where another page exists in that direction, matching the limits
         // that the left and right keys enforce.
         if (stepCount != 0) {
             SpriteRenderer.drawString((byte)4, "<<", offsetX + 120-1, offsetY + 274, 24, 0xFFFFFF,1);
         }
         if (stepCount != pageCount - 1) {
             SpriteRenderer.drawString((byte)4, ">>", offsetX + 120+1, offsetY + 274, 20, 0xFFFFFF,1);
         }

        drawSoftKeys(-1, 1);
    }
    /**
     * Shared by STATE_SOUND and STATE_SOUND_PROMPT: a panel with one label and soft-key icons 2
     * and 3.
     */
    private void drawMessageBox() {
        drawBackground();

        drawButton(40,128, 160, 64,1);

        SpriteRenderer.drawClip(35, 79, 153, 0, 13, 82, 13, 20, (byte)0, 2);

        drawSoftKeys(2, 3);
    }
    static int scrollIndex = -3;

        
    /**
     * Zeroed by setState(); nothing else in this class reads it.
     */
    static int subState = 0;
    byte lastKey;

    /**
     * Dispatches on the same state as paint(). Confirm keys usually only set shotPending, and the
     * draw routine performs the transition a few frames later.
     */
    public void keyPressed(int keyCode) {
        switch (state) {
            case STATE_INTRO:
                    // For intro frames 8..20 a key skips to the waiting frame 21, and at frame 21
                    // it continues to 22. Earlier frames ignore keys.
                    if(stepCount>7)
                    if(stepCount<21)
                stepCount=21;
                else if(stepCount==21)
                stepCount=22;
                break;
            case STATE_MAIN_MENU:
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case '5':
                            // Fire is accepted only when no swing is in progress, and no swing
                            // starts during the shot animation, so selectedIndex stays settled.
                            if (swingDirection==0)
                            shotPending=true;
                    break;
                    case KEY_RIGHT:
                    case '6':
                        if (!shotPending)
                        swingDirection = 1;
                        break;
                    case KEY_LEFT:
                    case '4':
                        if (!shotPending)
                        swingDirection = -1;
                        break;
                }
                break;
            case STATE_GAME_MENU:
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case '5':
                            shotPending=true; 
                    break;
                case KEY_DOWN:
                case '8':
                    // The game menu wraps over rows 0..5.
                    selectedIndex = selectedIndex > 4 ? 0 : selectedIndex + 1;
                    break;
                case KEY_UP:
                case '2':
                    selectedIndex = selectedIndex < 1 ? 5 : selectedIndex - 1;
                    break;
               }
                break;
            case STATE_SOUND:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        // Soft right turns music off and soft left turns it on. Both then return
                        // to the screen that opened the sound settings.
                        if (musicOn) {
                            musicOn = false;
                            music.stop();
                        }
                        setState(previousState);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case '5':
                        if (!musicOn) {
                            musicOn = true;
                            music.play();
                        }
                        setState(previousState);
                        break;
                }
                break;
            case STATE_HELP:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        stepCount=0;
                        setState(previousState);
                        break;
                    case KEY_RIGHT:
                        if (stepCount < pageCount - 1)
                            stepCount++;
                        break;
                    case KEY_LEFT:
                        if (stepCount > 0)
                            stepCount--;
                        break;
                }
                break;
            case STATE_CREDITS:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setState(previousState);
                        break;
                    default:
                        break;
                }
                break;
            case STATE_GAME:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setState(STATE_PAUSED);
                        if (musicOn) {
                            music.stop();
                        }
                        break;
                    case KEY_SOFT_LEFT:
                        setState(STATE_GAME_MENU);
                        break;
                }
                    // After the soft-key handling, every key, soft keys included, is also passed
                    // to the game whenever GameScreen.ownTurn is true.
                    if (GameScreen.ownTurn) {
                        game.onKeyPressed(keyCode);
                    }
                break;
            case STATE_PAUSED:{
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                            setState(STATE_GAME);
                            pause = false;
                            // Resuming restarts music that hideNotify() or the pause key stopped,
                            // provided music is enabled.
                            if (musicOn) {
                                music.play();
                            }
                        break;
                }}
                break;
            case STATE_CONFIRM:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setState(previousState);
                        break;
                }
                break;
            case STATE_SOUND_PROMPT:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        // Both answers resume the intro at frame 7. stepCount is set after
                        // setState() because setState() zeroes it.
                        musicOn=false;
                        setState(STATE_INTRO);
                        stepCount = 7;
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case '5':
                        musicOn=true;
                        music.play();
                        tutorialDone = 1;
                        setState(STATE_INTRO);
                        stepCount = 7;
                        break;
                }
                break;
            case STATE_MODE_SELECT:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setState(STATE_MAIN_MENU);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case '5':
                        shotPending=true;
                        break;
                    case KEY_DOWN:
                    case '8':
                        if (++selectedIndex > 3)
                            selectedIndex = 0;
                        break;
                    case KEY_UP:
                    case '2':
                        if (--selectedIndex < 0)
                            selectedIndex = 3;
                        break;
                }
                break;
            case STATE_RULE_SELECT:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setState(previousState);
                        break;
                    case KEY_RIGHT:
                    case '6':
                        selectedIndex = selectedIndex > 4 ? 0 : selectedIndex + 1;
                        break;
                    case KEY_LEFT:
                    case '4':
                        selectedIndex = selectedIndex < 1 ? 5 : selectedIndex - 1;
                        break;
                }
                break;
            case STATE_CHARACTER_SELECT:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setState(previousState);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case '5':
                        // A slot above the mode's maxLevel is ignored, matching the hidden confirm
                        // icon in drawCharacterSelect().
                        if (selectedIndex <= (selectedMode == 1 ? maxLevelA : maxLevelB)) {
                            selectedSlotA = (byte) selectedIndex;
                            selectedSlotB = (byte) selectedIndex;
                            setState(STATE_LOADING);
                        }
                        break;
                    case KEY_RIGHT:
                    case '6':
                        if (++selectedIndex > 5)
                            selectedIndex = 0;
                        // Resetting scrollIndex makes the new character's description scroll from
                        // the start.
                        scrollIndex = -3;
                        break;
                    case KEY_LEFT:
                    case '4':
                        if (--selectedIndex < 0)
                            selectedIndex = 5;
                        scrollIndex = -3;
                        break;
                }
                break;
            case STATE_RESULT:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setState(previousState);
                        break;
                    case KEY_SOFT_LEFT:
                        setState(STATE_LOADING);
                        break;
                }
                break;
                // Any key in STATE_EXIT goes to the main menu.
                case STATE_EXIT:
                setState(STATE_MAIN_MENU);
                break;
        }
        
    }

    public void keyReleased(int keyCode) {
        // Pass the key release event to the game instance
        game.releaseKeys(keyCode);
    }

        /**
         * Sorts the shared queue, draws it from the last entry to the first, then empties it by
         * zeroing queueSize so the next frame starts fresh.
         */
        private  void flushSprites(Graphics g) {
        SpriteRenderer.sortQueue();
            for (int i = SpriteRenderer.queueSize - 1; i >= 0; i--) {
                SpriteRenderer.drawCommand(g, SpriteRenderer.queue[i]);
            }
            SpriteRenderer.queueSize = 0;
    }

    public void showNotify() {
        // Returns without doing anything when GameScreen.isBadKey1() is true.
        if(GameScreen.isBadKey1())
			return;
        // When returning to a paused game, the state is briefly set to STATE_GAME with pause set.
        // The forced repaint therefore draws one current game frame before paint() puts the pause
        // box back on top.
        if(state==STATE_PAUSED){
            setState(STATE_GAME);
            pause = true;
            
            repaint();
        }
    }
    /**
     * Only gameplay is paused when the canvas is hidden; in menus the state and music are left as
     * they are.
     */
    public void hideNotify() {
        if(state==STATE_GAME){
            if(musicOn){
        music.stop();
            }
        setState(STATE_PAUSED);
        }
    }
}
