/*
 * Runs a level-based restaurant round. Parties spawn into three waiting lines sorted by size, the
 * player seats them at tables, and a waiter walks between three counter spots and the tables to
 * take orders, fetch dishes and carry away trash for points. tick drives a phase machine (intro,
 * play, result, pause, fail); during play it spawns parties, drains patience, moves each seated
 * party through the state list in its auxA, auxB and auxC arrays, and turns keys into cursor moves
 * or queued waiter targets. Orders go from a table into a hand, then through delayedOrders and
 * orderQueue, and return to that table as a dish. render draws sprites flagged hidden into a
 * persistent off-screen buffer once, and redraws the rest on screen every frame.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RestaurantGame implements Scene {
    public static final int offsetX = GameCanvas.offsetX;
    public static final int offsetY = GameCanvas.offsetY;
    /**
     * Runs from 1 to 10, and stage - 1 indexes levelTargets, levelDelays and layoutSeats; once it
     * passes 10, tick leaves for screen 5 instead of starting another level.
     */
    public static int stage;
    /**
     * Largest seat capacity among the current level's tables, recomputed in startLevel; spawnParty
     * draws party sizes from 1 up to this value.
     */
    private int maxPartySize;
    /**
     * Number of appearance variants a new party is drawn from; spawnParty copies
     * partyActors[lane], so this must not exceed the three built in loadAssets.
     */
    private int lanes = 3;
    private int score = 0;
    /**
     * Points of the most recent award (base times streak + 1), kept so render can float the number
     * over the table for ten frames.
     */
    private int bonus;
    /**
     * Running total across levels, loaded from bytes 2 to 5 of the save record with byte 2 as the
     * highest byte; the level's score is added to it when a level is passed.
     */
    private int totalScore;
    /**
     * Score needed to pass each stage, indexed by stage - 1; the phase-2 check sends the player to
     * the fail phase when score is below it.
     */
    private int[] levelTargets = {150, 300, 400, 500, 600, 700, 800, 900, 1000, 1100};
    /**
     * Count of back-to-back actions of the same kind (order, trash, delivery); awardScore
     * multiplies by streak + 1, so the third delivery in a row pays 30 * 3 = 90.
     */
    private int streak = 0;
    /**
     * Slot of the table where the current streak was last extended; render floats the streak
     * multiplier above that table while bonusTimer is below 10.
     */
    private int streakColumn;
    private int lastSlot;
    /**
     * State code (2, 4 or 6) of the last scored action; a matching next action extends the streak,
     * and any other resets it to zero.
     */
    private byte lastSeatType = 0;
    /**
     * Level clock in ticks, started at 1000 and decreased once per tick; new parties stop spawning
     * once it drops below zero, and the clock sprite moves one face every 250 ticks.
     */
    private int timer = 1000;
    /**
     * Tutorial key gate indexed by tutorialStep: a non-zero entry makes tick wait until that key
     * is pressed, and a zero entry waits for a game event to advance the step instead.
     */
    private int[] keyMasks = new int[]{0, 2048, 32, 0, 32, 0, 2, 0, 4, 0, 32, 0, 32, 0, 8, 0};
    private int tutorialStep = 0;
    /**
     * Tutorial hint texts, one for each pair of steps, chosen by tutorialStep >> 1 and shown only
     * while the current step waits for a key.
     */
    private String[] tips = new String[]{
            "\u4ece\u7b49\u5f85\u7684\u5ba2\u4eba\u4e2d\u9009\u62e9\u4e00\u7ec4\u4eba\uff0c*,0,#\u952e\u5206\u522b\u5bf9\u5e94\u7b49\u5f85\u76843\u7ec4\u4eba|\u6309*\u9009\u62e9",
            "\u6309\u7167\u5ba2\u4eba\u7684\u6570\u91cf\uff0c\u5c06\u5ba2\u4eba\u5b89\u6392\u5230\u996d\u684c\u4e0a\uff0c4,5,6,7,8\u952e\u5206\u522b\u5bf9\u5e94\u4e0d\u540c\u7684\u684c\u5b50|\u63095\u952e\u5c06\u5ba2\u4eba\u5b89\u6392\u52301\u53f7\u684c\u5b50",
            "2\u53f7\u684c\u7684\u5ba2\u4eba\u70b9\u83dc\u4e86|\u63095\u952e\u8ba9\u670d\u52a1\u5458\u79fb\u52a8\u52301\u53f7\u684c\u5b50",
            "\u5c06\u70b9\u597d\u7684\u83dc\u5355\u9001\u5230\u67dc\u53f0|\u63091\u952e",
            "\u83dc\u505a\u597d\u540e\u4f1a\u51fa\u73b0\u5728\u67dc\u53f0\u4e0a|\u63092\u952e\u53bb\u7aef\u83dc",
            "\u5c06\u83dc\u9001\u52302\u53f7\u684c\u5b50\u4e0a|\u63095\u952e",
            "\u5ba2\u4eba\u5403\u5b8c\u996d\u4e86|\u63095\u952e\u52302\u53f7\u684c\u5b50\u6536\u62fe\u5783\u573e",
            "\u5c06\u5783\u573e\u5012\u6389|\u63093\u952e"};
    /**
     * Music volume for each setting stored in byte 0 of the save record; the setting must stay
     * within 0 to 3.
     */
    public static final int[] volumeLevels = new int[]{100, 66, 33, 0};
    /**
     * Phase and phase timer kept while the pause phase 3 is active, so that unpausing resumes
     * exactly where play stopped.
     */
    private byte savedPhase;
    private int savedTime;
    /**
     * Ticks between spawn attempts for each stage; stage 1 spawns every 200 ticks and stage 10
     * every 90.
     */
    private static final int[] levelDelays = new int[]{200, 180, 160, 150, 140, 130, 120, 110, 100, 90};
    /**
     * Counts up to levelDelays[stage - 1]; a spawn is attempted only when it is zero, and a failed
     * spawn keeps it at zero so the attempt repeats on the next tick.
     */
    private int spawnTimer = 0;
    /**
     * Frame counters for the floating streak and points overlays; they start at 10 so nothing is
     * shown until a reset to 0, and they stop advancing during pause.
     */
    private int bonusTimer = 0;
    private int messageTimer = 10;
    private boolean tutorialMode = false;
    /**
     * Save record: byte 0 is the volume setting, byte 1 the stage, and bytes 2 to 5 the total
     * score.
     */
    private byte[] saveData;
    private Image bgImage;
    private Image bgImage2;
    /**
     * Off-screen copy of the play field at the 176 by 208 game size; static art and hidden sprites
     * are drawn here once and blitted every frame.
     */
    private Image canvasBuffer = Image.createImage(176, 208);
    private Graphics canvasGraphics = canvasBuffer.getGraphics();
    private static SoundPlayer bgMusic = new SoundPlayer("/bg.mid", "audio/midi", -1);
    private ImageStrip waiterFrames;
    private ImageStrip tableFrames;
    private ImageStrip guestFrames;
    private ImageStrip cursorFrame;
    private ImageStrip statusIcons;
    private ImageStrip badgeFrames;
    private ImageStrip coinFrames;
    private ImageStrip lineCounterFrames;
    private ImageStrip clockFrames;
    private ImageStrip numberFont;
    private ImageStrip fontFrames;
    private ImageStrip panelFrames;
    private Sprite cursor;
    /**
     * Current cursor slot, 0 to 11, in the shared slot numbering; arrow-key navigation moves
     * between its four rows of three.
     */
    private int cursorSlot;
    private Sprite[] lineCounters;
    private Sprite clockActor;
    private Random random = new Random();
    private TextPanel textBox = new TextPanel(0, offsetX + 10, offsetY + 80, 156, 200, 0xFFFFFFFF, 0xFF000000, 0x80202020, 16, false);
    /**
     * Screen anchors per slot: three counter spots at the top, two rows of three tables, and three
     * line heads along y 172; the waiter walks to entries 0 to 8.
     */
    private static short[][] positions = new short[][]{
            {16, 20}, {76, 20}, {140, 20},
            {18, 45}, {80, 45}, {142, 45}, {18, 100}, {80, 100}, {142, 100},
            {14, 172}, {61, 172}, {120, 172}};
    /**
     * Phase codes: 0 play, 1 level intro, 2 result check, 3 pause, 4 failed; changes normally go
     * through nextPhase so that phaseTime restarts at 0.
     */
    private byte phase = 1;
    private int phaseTime = 0;
    /**
     * Pending phase change, applied at the start of the next tick, which also resets phaseTime; -1
     * means no change.
     */
    private byte nextPhase = 1;
    /**
     * True while the waiter is walking to pendingSlot; no new target is taken from inputQueue
     * until he arrives and the slot's action runs.
     */
    private boolean orderPending = false;
    /**
     * True while the head party of line pickedLine is selected; the 16 to 512 keys then seat that
     * party instead of sending the waiter.
     */
    private boolean partyPicked = false;
    /**
     * Taken orders waiting out a 100-tick kitchen delay, stored as table indices with -1 for free;
     * delayedHead is the next write position.
     */
    private byte[] delayedOrders = new byte[6];
    private int[] delayedTimers = new int[6];
    private byte delayedHead = 0;
    /**
     * Ring of dishes ready at the counter, stored as table indices with -1 for empty; queueHead is
     * the oldest, and render shows the first two.
     */
    private byte[] orderQueue = new byte[6];
    private byte queueHead = 0;
    private Sprite waiterActor;
    /**
     * Slot where the waiter last arrived; it chooses sidestep direction in moveWaiter and, through
     * awardScore, where the bonus number is drawn.
     */
    private int lastChosen;
    private int pendingSlot;
    /**
     * Ring buffer of up to 20 waiter targets (slots 0 to 8) with -1 for free, written at inputTail
     * and read at inputHead.
     */
    private byte[] inputQueue = new byte[20];
    private byte inputHead = 0;
    private byte inputTail = 0;
    // each hand slot packs the item kind in the high nibble and the table index in the low nibble
    private byte[] hand = new byte[2];
    private Sprite[] partyActors;
    /**
     * One entry per live party; 33 covers three full lines of nine plus six seated tables.
     */
    private Sprite[] guestActors;
    /**
     * Line contents per row, holding indices into guestActors; position 0 is the head and -1 is
     * empty, and entries are kept packed to the left by shiftSeatRow.
     */
    private byte[][] seatGrid = new byte[3][9];
    /**
     * Number of parties in each line; it indexes the next free position in seatGrid and picks the
     * frame of that line's counter sprite.
     */
    private byte[] seatCounts = new byte[3];
    private int pickedLine;
    private static final int[] lineCounterX = new int[]{1, 48, 107};
    private int tableCount = 6;
    private Sprite[] tableTemplates;
    /**
     * Tables of the current level, or null where the layout has none; navigation, seating and
     * queueKey all skip null entries.
     */
    private Sprite[] tables;
    /**
     * Per stage and table, the template index (0 to 2) or -1 for no table; stage 1 has only tables
     * 1 and 4, each with two seats.
     */
    private byte[][] layoutSeats = new byte[][]{
            {-1, 0, -1, -1, 0, -1},
            {0, 1, -1, -1, 1, 0},
            {0, 1, 0, 0, 1, 0},
            {0, 1, 1, 1, 1, 0},
            {0, 2, 1, 1, 2, 0},
            {0, 2, 1, 1, 2, 0},
            {0, 2, 1, 1, 2, 0},
            {0, 2, 1, 1, 2, 0},
            {0, 2, 1, 1, 2, 0},
            {0, 2, 1, 1, 2, 0}};
    /**
     * Per table, the guestActors index of the seated party or -1 when the table is free.
     */
    private byte[] tableAssignments;

    /**
     * Sets the frame delay and canvas flags, loads every asset, and requests phase 1 so the first
     * tick starts the intro and the level.
     */
    public RestaurantGame() {
        GameMIDlet.frameDelay = 66;
        GameCanvas.inputSwap = true;
        GameCanvas.doUpdate = true;
        GameCanvas.doDraw = true;
        GameCanvas.frameCount = 0;
        GfxUtil.setFontSize(0);
        loadAssets();
        nextPhase = 1;
    }

    /**
     * Reads the save record, loads all image strips from the pak, and builds the template sprites
     * later copied per level; it must run before startLevel.
     */
    private void loadAssets() {
        int i;
        saveData = GfxUtil.loadRecord();
        // A stored stage of 0 means no game has been saved yet, so the record is started at stage
        // 1 and written back.
        if (saveData[1] == 0) {
            stage = 1;
            saveData[1] = 1;
            GfxUtil.saveRecord(saveData);
        } else {
            stage = saveData[1];
        }
        totalScore = saveData[5];
        totalScore |= saveData[4] << 8;
        totalScore |= saveData[3] << 16;
        totalScore |= saveData[2] << 24;
        bgMusic.setVolume(volumeLevels[saveData[0]]);
        GfxUtil.loadPak("/imgmain.pak");
        // The floor art and the line strip at y 172 are painted into the buffer once; bg1 and bg2
        // are kept to restore patches later.
        canvasGraphics.drawImage(GfxUtil.loadImage("bg0.png"), 0, 0, 0);
        bgImage2 = GfxUtil.loadImage("bg1.png");
        bgImage = GfxUtil.loadImage("bg2.png");
        canvasGraphics.drawImage(bgImage2, 0, 172, 0);
        waiterFrames = new ImageStrip(19);
        for (i = 0; i < 19; i++) {
            waiterFrames.setSourceImage(GfxUtil.loadImage("w" + String.valueOf(i) + ".png"));
            waiterFrames.addNextFrame();
        }
        tableFrames = new ImageStrip(3);
        for (i = 0; i < 3; i++) {
            tableFrames.setSourceImage(GfxUtil.loadImage("t" + String.valueOf(i) + ".png"));
            tableFrames.addNextFrame();
        }
        guestFrames = new ImageStrip(15);
        // Guest frames are loaded row by row: row = appearance variant (partyActors lane), col =
        // pose, so frame lane * 5 + pose.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 5; col++) {
                guestFrames.setSourceImage(GfxUtil.loadImage(String.valueOf(row) + String.valueOf(col) + ".png"));
                guestFrames.addNextFrame();
            }
        }
        cursorFrame = new ImageStrip(GfxUtil.loadImage("cur.png"), 1);
        cursorFrame.addNextFrame();
        statusIcons = new ImageStrip(4);
        for (i = 0; i < 4; i++) {
            statusIcons.setSourceImage(GfxUtil.loadImage("s" + String.valueOf(i) + ".png"));
            statusIcons.addNextFrame();
        }
        badgeFrames = new ImageStrip(6);
        for (i = 0; i < 6; i++) {
            badgeFrames.setSourceImage(GfxUtil.loadImage("b" + String.valueOf(i) + ".png"));
            badgeFrames.addNextFrame();
        }
        coinFrames = new ImageStrip(GfxUtil.loadImage("m0.png"), 1);
        coinFrames.addNextFrame();
        lineCounterFrames = new ImageStrip(10);
        for (i = 0; i < 10; i++) {
            lineCounterFrames.setSourceImage(GfxUtil.loadImage("l" + String.valueOf(i) + ".png"));
            lineCounterFrames.addNextFrame();
        }
        clockFrames = new ImageStrip(3);
        for (i = 0; i < 3; i++) {
            clockFrames.setSourceImage(GfxUtil.loadImage("c" + String.valueOf(i) + ".png"));
            clockFrames.addNextFrame();
        }
        // The digit font is one image cut into ten 7 by 10 cells; digit d sits at x = 7 * d.
        numberFont = new ImageStrip(GfxUtil.loadImage("num.png"), 10);
        for (i = 0; i < 10; i++) {
            numberFont.addCroppedFrame(7 * i, 0, 7, 10);
        }
        GfxUtil.setSprite(numberFont, 0);
        fontFrames = new ImageStrip(10);
        for (i = 0; i < 10; i++) {
            fontFrames.setSourceImage(GfxUtil.loadImage("f" + String.valueOf(i) + ".png"));
            fontFrames.addNextFrame();
        }
        panelFrames = new ImageStrip(6);
        for (i = 0; i < 6; i++) {
            panelFrames.setSourceImage(GfxUtil.loadImage("p" + String.valueOf(i) + ".png"));
            panelFrames.addNextFrame();
        }
        GfxUtil.unloadPak();
        cursor = new Sprite(cursorFrame, 0, 1, 1);
        cursor.addPart(0, 0, 0, 0);
        cursor.setShift(offsetX, offsetY);
        moveCursorTo(0);
        // Parts 0 to 32 are added in order and their indices are referenced by refreshWaiterPoses;
        // the final blank part is part 32.
        waiterActor = new Sprite(waiterFrames, 0, 33, 1);
        for (i = 0; i < 9; i++) {
            waiterActor.addPart(0, 0, i, 0);
        }
        for (i = 0; i < 3; i++) {
            waiterActor.addPart(0, 0, i + 6, 2);
        }
        waiterActor.addPart(14, 16, 9, 2);
        waiterActor.addPart(2, 16, 9, 0);
        waiterActor.addPart(0, 12, 10, 0);
        waiterActor.addPart(13, 12, 10, 2);
        waiterActor.addPart(4, 16, 11, 0);
        waiterActor.addPart(14, 16, 11, 2);
        waiterActor.addPart(6, 16, 12, 0);
        waiterActor.addPart(14, 16, 13, 2);
        waiterActor.addPart(6, 16, 13, 0);
        waiterActor.addPart(12, 16, 12, 2);
        waiterActor.addPart(8, 15, 14, 0);
        waiterActor.addPart(9, 15, 14, 2);
        waiterActor.addPart(9, 15, 15, 0);
        waiterActor.addPart(4, 18, 16, 0);
        waiterActor.addPart(6, 15, 17, 0);
        waiterActor.addPart(13, 16, 18, 0);
        waiterActor.addPart(14, 18, 16, 2);
        waiterActor.addPart(4, 15, 15, 2);
        waiterActor.addPart(5, 16, 18, 2);
        waiterActor.addPart(9, 15, 17, 2);
        waiterActor.addPart(0, 0, 0, 0);
        refreshWaiterPoses();
        // Sequence 0 is the standing pose, a single frame made from part list 32, which
        // refreshWaiterPoses rewrites to show held items.
        waiterActor.setSequenceData(0, new byte[]{32});
        waiterActor.addSequence(new byte[]{0, 1, 0, 2});
        waiterActor.addSequence(new byte[]{3, 4, 3, 5});
        waiterActor.addSequence(new byte[]{6, 7, 6, 8});
        waiterActor.addSequence(new byte[]{9, 10, 9, 11});
        waiterActor.setShift(offsetX, offsetY);
        // Box 0 is the waiter's footprint, used for the table overlap test in tick and the path
        // check in moveWaiter.
        waiterActor.setBox(0, 1, 6, 24, 10, 10);
        waiterActor.setSequence(0);
        // Party templates, one per appearance variant; each sequence pairs a transform-2 part and
        // a transform-0 part from the same image, and drawTables picks between them with
        // frameIndex according to the side of the table.
        partyActors = new Sprite[lanes];
        for (i = 0; i < 3; i++) {
            partyActors[i] = new Sprite(guestFrames, 0, 9, 1);
            partyActors[i].addPart(0, 0, i * 5 + 0, 0);
            partyActors[i].addPart(0, 0, i * 5 + 1, 2);
            partyActors[i].addPart(0, 0, i * 5 + 1, 0);
            partyActors[i].addPart(0, 0, i * 5 + 2, 2);
            partyActors[i].addPart(0, 0, i * 5 + 2, 0);
            partyActors[i].addPart(0, 0, i * 5 + 3, 2);
            partyActors[i].addPart(0, 0, i * 5 + 3, 0);
            partyActors[i].addPart(0, 0, i * 5 + 4, 2);
            partyActors[i].addPart(0, 0, i * 5 + 4, 0);
            partyActors[i].addSequence(new byte[]{1, 2});
            partyActors[i].addSequence(new byte[]{3, 4});
            partyActors[i].addSequence(new byte[]{5, 6});
            partyActors[i].addSequence(new byte[]{7, 8});
            // auxA is the state order a party goes through: 0 waiting in line, 1 seated, 2 wants
            // to order, 6 waiting for its dish, 3 eating, 4 leaving trash, 5 leaving; auxC[0]
            // indexes it.
            partyActors[i].auxA = new int[]{0, 1, 2, 6, 3, 4, 5};
            // auxB[0] is patience, with a maximum of 512000; the other entries are per-state tick
            // counts, for example 80 ticks seated before ordering and 160 ticks eating.
            partyActors[i].auxB = new int[]{512000, 80, 10000, 10000, 160, 10000, 20};
            // auxC[1] is patience lost per draining tick, so a full meter of 512000 lasts 500
            // ticks.
            partyActors[i].auxC = new int[]{0, 1024};
            hideActor(partyActors[i], false);
        }
        // Table templates have 2, 4 and 6 seats: group = (i + 1) << 1.
        tableTemplates = new Sprite[3];
        for (i = 0; i < 3; i++) {
            tableTemplates[i] = new Sprite(tableFrames, 0, 1, 1);
            tableTemplates[i].addPart(0, 0, i, 0);
            tableTemplates[i].setBox(0, 1, 0, 0, tableTemplates[i].anchorX, tableTemplates[i].anchorY);
            tableTemplates[i].group = (byte) ((i + 1) << 1);
            hideActor(tableTemplates[i], false);
        }
        // One line counter per waiting line, positioned over that line; its frame shows the line
        // length from 0 to 9.
        lineCounters = new Sprite[3];
        lineCounters[0] = new Sprite(lineCounterFrames, 0, 10, 1);
        for (i = 0; i < 10; i++) {
            lineCounters[0].addPart(0, 0, i, 0);
        }
        lineCounters[0].setSequenceData(0, new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
        hideActor(lineCounters[0], false);
        lineCounters[1] = lineCounters[0].copy();
        lineCounters[2] = lineCounters[0].copy();
        for (i = 0; i < 3; i++) {
            lineCounters[i].setPosition(lineCounterX[i], 172);
        }
        // Clock parts form five faces; frames 0 to 3 show time left in quarters, and frame 4 shows
        // time up.
        clockActor = new Sprite(clockFrames, 0, 5, 1);
        clockActor.addPart(0, 0, 0, 5);
        clockActor.addPart(1, 3, 1, 7);
        clockActor.addPart(5, 6, 2, 0);
        clockActor.addPart(11, 6, 1, 0);
        clockActor.addPart(17, 7, 0, 0);
        clockActor.setSequenceData(0, new byte[]{0, 1, 2, 3, 4});
        showActor(clockActor, false);
        clockActor.setPosition(offsetX + 155, offsetY - 1);
    }

    /**
     * Resets the per-level state and builds the level's tables from layoutSeats[stage - 1]; tick
     * calls it on the first tick of phase 1, after loadAssets.
     */
    private void startLevel() {
        bgMusic.play();
        lanes = 3;
        score = 0;
        streak = 0;
        timer = 1000;
        spawnTimer = 0;
        clearInput();
        // delayedOrders and orderQueue have the same length (6), so one loop empties both.
        for (int i = 0; i < orderQueue.length; i++) {
            orderQueue[i] = (byte) -1;
            delayedOrders[i] = (byte) -1;
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                seatGrid[row][col] = (byte) -1;
            }
        }
        // Only stage 1 turns the tutorial on; it is turned off when the first party finishes
        // leaving.
        if (stage == 1) {
            tutorialMode = true;
        }
        waiterActor.setPosition(positions[0][0], positions[0][1]);
        lastChosen = 0;
        guestActors = null;
        // All party sprites from the previous level are dropped; spawnParty refills this array
        // from partyActors.
        guestActors = new Sprite[33];
        tables = null;
        tables = new Sprite[tableCount];
        // Table i is placed relative to positions[i + 3], the anchor the waiter walks to when
        // serving that table.
        for (int i = 0; i < tableCount; i++) {
            if (layoutSeats[stage - 1][i] < (byte) 0) {
                tables[i] = null;
            } else {
                tables[i] = tableTemplates[layoutSeats[stage - 1][i]].copy();
                tables[i].setPosition(positions[i + 3][0] - 13, positions[i + 3][1] + 26);
            }
        }
        // The largest table capacity bounds random party sizes, so every spawned party fits some
        // table; stage 1 gives 2.
        maxPartySize = 0;
        for (int i = 0; i < tableCount; i++) {
            if (tables[i] != null && maxPartySize < tables[i].group) {
                maxPartySize = tables[i].group;
            }
        }
        tableAssignments = null;
        tableAssignments = new byte[tableCount];
        for (int i = 0; i < tableCount; i++) {
            tableAssignments[i] = (byte) -1;
        }
    }

    /**
     * Scene hook called once per frame; all game logic lives in tick.
     */
    public final void update() {
        tick();
    }

    /**
     * Repairs and updates the off-screen buffer, blits it, and then draws moving sprites, the
     * order queue, the score and the overlays on top.
     */
    public final void render() {
        GameCanvas.clearScreen(0xFF000000);
        // For the first 30 ticks of the intro only the stage number is shown on a black screen.
        if (phase == 1 && phaseTime < 30) {
            GfxUtil.setGraphics(GameCanvas.graphics);
            ImageStrip.setTarget(GameCanvas.graphics);
            GfxUtil.drawAligned(String.valueOf(stage), -1, 0, offsetX, offsetY, 176, 208, 16, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        GfxUtil.setGraphics(canvasGraphics);
        ImageStrip.setTarget(canvasGraphics);
        // A locked flag asks for the background under a sprite to be restored before redrawing;
        // for line parties the patch comes from the line strip art.
        for (int i = 0; i < guestActors.length; i++) {
            if (guestActors[i] != null && guestActors[i].locked) {
                GfxUtil.drawImageClipped(bgImage2, guestActors[i].posX, 0, guestActors[i].anchorX, guestActors[i].anchorY, 0, guestActors[i].posX, guestActors[i].posY);
                guestActors[i].locked = false;
            }
        }
        // Tables are erased with a bgImage patch laid out in the same 3 by 2 grid; table 4 is
        // column 1, row 1, so x = -3 + (w + 10) and y = 61 + h.
        for (int i = 0; i < tableCount; i++) {
            if (tables[i] != null && tables[i].locked) {
                GfxUtil.drawImageClipped(bgImage, 0, 0, bgImage.getWidth(), bgImage.getHeight(), 0, -3 + (i % 3) * (bgImage.getWidth() + 10), 61 + (i / 3) * bgImage.getHeight());
                tables[i].locked = false;
            }
        }
        // Hidden tables, parties and line counters are drawn into the buffer first, so the blit
        // below carries them, and only visible ones are redrawn afterwards.
        GfxUtil.setGraphics(GameCanvas.graphics);
        drawTables(true);
        drawLines(true);
        GameCanvas.graphics.drawImage(canvasBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        ImageStrip.setTarget(GameCanvas.graphics);
        GfxUtil.setGraphics(GameCanvas.graphics);
        GameCanvas.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        GameCanvas.graphics.setColor(0xFF00FFFF);
        // The next two ready dishes are shown at the counter at x 64 and 100, each as a dish icon
        // with its table badge.
        for (int i = 0; i < 2; i++) {
            int slot = (this.queueHead + i) % this.orderQueue.length;
            if (this.orderQueue[slot] != (byte) -1) {
                drawIcon((byte) (0x20 | this.orderQueue[slot]), 64 + i * 36, 26, false);
            }
        }
        int side0;
        int side1;
        // Held items are drawn before or after the waiter depending on his direction, so they
        // appear behind him when he walks away and in front when he faces the player.
        if (waiterActor.velY < 0) {
            side0 = hand[0] >> 4;
            side1 = hand[1] >> 4;
            drawIcon(hand[0], waiterActor.posX - ((statusIcons.getFrameWidth(side0) - 3) >> 1), waiterActor.posY + 12 - statusIcons.getFrameHeight(side0), false);
            drawIcon(hand[1], waiterActor.posX + waiterActor.anchorX - statusIcons.getFrameWidth(side1) + ((statusIcons.getFrameWidth(side1) - 3) >> 1), waiterActor.posY + 12 - statusIcons.getFrameHeight(side1), false);
            waiterActor.draw();
        } else if (waiterActor.velX < 0) {
            side0 = hand[0] >> 4;
            side1 = hand[1] >> 4;
            drawIcon(hand[1], waiterActor.posX - ((statusIcons.getFrameWidth(side1) - 3) >> 1), waiterActor.posY + 12 - statusIcons.getFrameHeight(side1), false);
            waiterActor.draw();
            drawIcon(hand[0], waiterActor.posX - ((statusIcons.getFrameWidth(side0) - 3) >> 1), waiterActor.posY + 12 - statusIcons.getFrameHeight(side0), false);
        } else if (waiterActor.velX > 0) {
            side0 = hand[0] >> 4;
            side1 = hand[1] >> 4;
            drawIcon(hand[0], waiterActor.posX + waiterActor.anchorX - statusIcons.getFrameWidth(side0) + ((statusIcons.getFrameWidth(side0) - 3) >> 1), waiterActor.posY + 12 - statusIcons.getFrameHeight(side0), false);
            waiterActor.draw();
            drawIcon(hand[1], waiterActor.posX + waiterActor.anchorX - statusIcons.getFrameWidth(side1) + ((statusIcons.getFrameWidth(side1) - 3) >> 1), waiterActor.posY + 12 - statusIcons.getFrameHeight(side1), false);
        } else {
            waiterActor.draw();
            side0 = hand[0] >> 4;
            side1 = hand[1] >> 4;
            drawIcon(hand[0], waiterActor.posX + waiterActor.anchorX - statusIcons.getFrameWidth(side0) + ((statusIcons.getFrameWidth(side0) - 3) >> 1), waiterActor.posY + 12 - statusIcons.getFrameHeight(side0), false);
            drawIcon(hand[1], waiterActor.posX - ((statusIcons.getFrameWidth(side1) - 3) >> 1), waiterActor.posY + 12 - statusIcons.getFrameHeight(side1), false);
        }
        drawTables(false);
        drawLines(false);
        cursor.draw();
        clockActor.draw();
        GfxUtil.setSprite(numberFont, 0);
        GfxUtil.drawAligned(String.valueOf(score), 0, 0, offsetX + 14, offsetY + 1, 40, 14, 262144, Graphics.RIGHT | Graphics.BOTTOM);
        // The tip box appears only while the current tutorial step waits for a key press.
        if (tutorialMode) {
            int index = tutorialStep >> 1;
            if (keyMasks[tutorialStep] != 0) {
                textBox.setText(tips[index]);
                textBox.paint(2);
            }
        }
        // After awardScore resets messageTimer, the points number is drawn centred over the table
        // at lastSlot for ten frames.
        if (messageTimer < 10) {
            GfxUtil.setSprite(fontFrames, 0);
            int hintX = offsetX + tables[lastSlot - 3].posX + ((tables[lastSlot - 3].anchorX - GfxUtil.spriteStringWidth(String.valueOf(bonus))) >> 1);
            int hintY = offsetY + tables[lastSlot - 3].posY + (tables[lastSlot - 3].anchorY >> 1) - 15;
            GfxUtil.drawDigits(String.valueOf(bonus), hintX, hintY + 1);
        }
        if (phase != 3) {
            messageTimer++;
        }
        // The streak multiplier panel rises one pixel per frame above streakColumn's table and
        // shows streak + 1.
        if (streak > 0) {
            if (bonusTimer < 10) {
                int gainX = offsetX + tables[streakColumn - 3].posX;
                int gainY = offsetY + tables[streakColumn - 3].posY + (tables[streakColumn - 3].anchorY >> 1) - 30 - bonusTimer;
                panelFrames.drawFrame(4, gainX, gainY);
                GfxUtil.setSprite(fontFrames, 0);
                GfxUtil.drawDigits(String.valueOf(streak + 1), gainX + 38, gainY + 1);
            }
            if (phase != 3) {
                bonusTimer++;
            }
        }
        // Phase overlays: intro shows the target score, 4 and 2 show result panels, and pause
        // shows two corner panels.
        if (phase == 1) {
            panelFrames.drawFrame(0, offsetX + ((176 - panelFrames.getFrameWidth(0)) >> 1), offsetY + 104 - 40);
            GfxUtil.setSprite(fontFrames, 0);
            GfxUtil.drawAligned(String.valueOf(levelTargets[stage - 1]), 0, 0, offsetX, offsetY + 10, 176, 208, 262144, Graphics.HCENTER | Graphics.VCENTER);
        } else if (phase == 4) {
            panelFrames.drawFrame(1, offsetX + ((176 - panelFrames.getFrameWidth(1)) >> 1), offsetY + 104 - 15);
        } else if (phase == 2) {
            panelFrames.drawFrame(5, offsetX + ((176 - panelFrames.getFrameWidth(5)) >> 1), offsetY + 104 - 15);
        } else if (phase == 3) {
            panelFrames.drawFrame(2, offsetX, offsetY + 208 - panelFrames.getFrameHeight(2));
            panelFrames.drawFrame(3, offsetX + 176 - panelFrames.getFrameWidth(3), offsetY + 208 - panelFrames.getFrameHeight(3) - 2);
        }
    }

    /**
     * Draws a patience coin directly on screen, then restores whatever target the strip was
     * drawing to, since callers may be drawing into the buffer.
     */
    private void drawCoin(int slot, int x, int y) {
        Graphics saved = ImageStrip.graphics;
        ImageStrip.setTarget(GameCanvas.graphics);
        coinFrames.drawFrame(0, offsetX + x, offsetY + y);
        ImageStrip.setTarget(saved);
    }

    /**
     * Icon frame = high nibble of iconId; dish icons (kind 2) also get the badge of their table
     * from the low nibble. 0 draws nothing.
     */
    private void drawIcon(byte iconId, int x, int y, boolean toBuffer) {
        if (iconId != (byte) 0) {
            Graphics canvas = ImageStrip.graphics;
            if (toBuffer) {
                ImageStrip.setTarget(canvasGraphics);
            } else {
                ImageStrip.setTarget(GameCanvas.graphics);
                x += offsetX;
                y += offsetY;
            }
            statusIcons.drawFrame(iconId >>> 4, x, y);
            if ((iconId & 0xf0) == 0x20) {
                badgeFrames.drawFrame(iconId & 0xf, x + 2, y - 8);
            }
            ImageStrip.setTarget(canvas);
        }
    }

    /**
     * Draws tables and their parties that match the pass: toBuffer true bakes hidden sprites into
     * the buffer once, and false draws visible ones on screen with the screen offset.
     */
    private void drawTables(boolean toBuffer) {
        int ox = 0;
        int oy = 0;
        for (int slot = 0; slot < tableCount; slot++) {
            if (tables[slot] != null) {
                // A hidden sprite is drawn once in buffer coordinates and then marked invisible,
                // so it is not baked again until showActor or hideActor marks it again.
                if (tables[slot].visible && toBuffer == tables[slot].hidden) {
                    if (tables[slot].hidden) {
                        tables[slot].setShift(0, 0);
                        ox = 0;
                        oy = 0;
                    } else {
                        tables[slot].setShift(offsetX, offsetY);
                        ox = offsetX;
                        oy = offsetY;
                    }
                    tables[slot].draw();
                    if (tables[slot].hidden) {
                        tables[slot].visible = false;
                    }
                }
                // Seated parties get status icons by state: one icon per pair of seats for states
                // 1 and 2, one per guest for eating (3) and leaving trash (4), and a table badge
                // while waiting for a dish (6).
                byte actor = tableAssignments[slot];
                if (actor != (byte) -1) {
                    if (guestActors[actor].visible && toBuffer == guestActors[actor].hidden) {
                        int n;
                        switch (guestActors[actor].auxA[guestActors[actor].auxC[0]]) {
                            case 1:
                            case 2:
                                for (n = 0; n <= (guestActors[actor].group - 1) >> 1; n++) {
                                    statusIcons.drawFrame(0, tables[slot].posX + ox + 18, tables[slot].posY + oy + 6 + 11 * n);
                                }
                                break;
                            case 3:
                                for (n = 0; n < guestActors[actor].group; n++) {
                                    if ((n & 1) == 0) {
                                        statusIcons.drawFrame(2, tables[slot].posX + ox + 14, tables[slot].posY + oy + 6 + 11 * (n >> 1));
                                    } else {
                                        statusIcons.drawFrame(2, tables[slot].posX + ox + 23, tables[slot].posY + oy + 6 + 11 * (n >> 1));
                                    }
                                }
                                break;
                            case 4:
                                for (n = 0; n < guestActors[actor].group; n++) {
                                    if ((n & 1) == 0) {
                                        statusIcons.drawFrame(3, tables[slot].posX + ox + 15, tables[slot].posY + oy + 6 + 11 * (n >> 1));
                                    } else {
                                        statusIcons.drawFrame(3, tables[slot].posX + ox + 24, tables[slot].posY + oy + 6 + 11 * (n >> 1));
                                    }
                                }
                                break;
                            case 6:
                                badgeFrames.drawFrame(slot, tables[slot].posX + ox + ((tables[slot].anchorX - badgeFrames.getFrameWidth(slot)) >> 1), tables[slot].posY + oy + ((11 * (tables[slot].group >> 1)) >> 1) - 10);
                                break;
                            default:
                                break;
                        }
                        if (guestActors[actor].hidden) {
                            guestActors[actor].setShift(0, 0);
                        } else {
                            guestActors[actor].setShift(offsetX, offsetY);
                        }
                        // Guests sit in pairs, with even ones on the left and odd ones on the
                        // right, and each pair 11 pixels lower than the last; a leaving party
                        // (state 5) is packed at 9 pixels.
                        n = 11;
                        if (guestActors[actor].auxA[guestActors[actor].auxC[0]] == 5) {
                            n = 9;
                        }
                        for (int k = 0; k < guestActors[actor].group; k++) {
                            if ((k & 1) == 0) {
                                guestActors[actor].frameIndex = 0;
                                guestActors[actor].setPosition(tables[slot].posX - 3, tables[slot].posY - 9 + (k >> 1) * n);
                            } else {
                                guestActors[actor].frameIndex = 1;
                                guestActors[actor].setPosition(tables[slot].posX + tables[slot].anchorX - partyActors[0].anchorX + 3, tables[slot].posY - 9 + (k >> 1) * n);
                            }
                            guestActors[actor].draw();
                        }
                        if (guestActors[actor].hidden) {
                            guestActors[actor].visible = false;
                        }
                    }
                    // one coin per sixth of the patience meter
                    int n = 6 * (guestActors[actor].auxB[0] - 1) / 512000 + 1;
                    // Coins are drawn every pass, both the buffer pass and the screen pass; at
                    // full patience of 512000 this gives 6 * 511999 / 512000 + 1 = 6 coins, and at
                    // 1 it gives one.
                    for (int k = 0; k < n; k++) {
                        drawCoin(0, tables[slot].posX + k * coinFrames.getFrameWidth(0), tables[slot].posY - 9 - coinFrames.getFrameHeight(0));
                    }
                }
            }
        }
    }

    /**
     * Draws each line's counter and head party for the given pass; only the head party of a line
     * is drawn, as one figure per guest spaced 6 pixels apart.
     */
    private void drawLines(boolean toBuffer) {
        for (int row = 0; row < seatGrid.length; row++) {
            byte actor = seatGrid[row][0];
            if (lineCounters[row].visible && toBuffer == lineCounters[row].hidden) {
                if (lineCounters[row].hidden) {
                    lineCounters[row].setShift(0, 0);
                } else {
                    lineCounters[row].setShift(offsetX, offsetY);
                }
                // The counter frame is the line length, so a line of 3 parties shows frame 3.
                lineCounters[row].setSequenceFrame(0, seatCounts[row]);
                lineCounters[row].draw();
                if (lineCounters[row].hidden) {
                    lineCounters[row].visible = false;
                }
            }
            if (actor != (byte) -1) {
                if (guestActors[actor].visible && toBuffer == guestActors[actor].hidden) {
                    if (guestActors[actor].hidden) {
                        guestActors[actor].setShift(0, 0);
                    } else {
                        guestActors[actor].setShift(offsetX, offsetY);
                    }
                    // Figures are drawn right to left, so the leftmost guest ends up on top and
                    // the sprite position ends at the line head for the coin row below.
                    for (int k = guestActors[actor].group - 1; k >= 0; k--) {
                        guestActors[actor].setPosition(positions[row + 9][0] + k * 6, positions[row + 9][1]);
                        guestActors[actor].draw();
                    }
                    if (guestActors[actor].hidden) {
                        guestActors[actor].visible = false;
                    }
                }
                int n = 6 * (guestActors[actor].auxB[0] - 1) / 512000 + 1;
                for (int k = 0; k < n; k++) {
                    drawCoin(0, guestActors[actor].posX + k * coinFrames.getFrameWidth(0) + 3, guestActors[actor].posY - coinFrames.getFrameHeight(0));
                }
            }
        }
    }

    /**
     * Advances one frame of game logic; play-phase work only runs in phase 0, because every other
     * phase returns early from the switch.
     */
    private void tick() {
        int i;
        waiterActor.nextFrame();
        phaseTime++;
        // Phase requests take effect here, so a change made during one tick is seen at the start
        // of the next with phaseTime reset to 0.
        if (nextPhase != (byte) -1) {
            phase = nextPhase;
            phaseTime = 0;
            nextPhase = (byte) -1;
        }
        switch (phase) {
            case 0:
                // Pausing writes phase directly instead of using nextPhase, so phaseTime is not
                // reset and the saved values restore play exactly.
                if (phase != 3 && GameCanvas.isKeyPressed(131072)) {
                    savedPhase = phase;
                    savedTime = phaseTime;
                    phase = 3;
                    return;
                }
                if (isLevelCleared()) {
                    nextPhase = (byte) 2;
                }
                break;
            case 1:
                // The first intro tick saves the stage reached and resets the level; play starts
                // after 59 ticks, and render shows the stage number for the first 30.
                if (phaseTime == 0) {
                    saveData[1] = (byte) stage;
                    GfxUtil.saveRecord(saveData);
                    startLevel();
                    return;
                }
                if (phaseTime >= 59) {
                    nextPhase = (byte) 0;
                }
                return;
            case 2:
                // At the start of the result phase the music stops and a missed target switches to
                // the fail phase; otherwise, after 29 ticks, the score is banked and the next
                // stage is requested.
                if (phaseTime == 0) {
                    bgMusic.stop();
                    if (score < levelTargets[stage - 1]) {
                        phase = (byte) 4;
                        return;
                    }
                } else if (phaseTime >= 29) {
                    totalScore += score;
                    stage++;
                    if (stage > 10) {
                        MenuScreen.setStage(1);
                        GameCanvas.showScreen(5);
                        return;
                    }
                    nextPhase = (byte) 1;
                }
                return;
            // The fail phase leaves for screen 2 after 19 ticks and also accepts the pause keys
            // below.
            case 4:
                if (phaseTime != 0 && phaseTime >= 19) {
                    GameCanvas.showScreen(2);
                }
                // falls through to the pause handling
            case 3:
                // Key mask 327680 resumes from the saved phase and time; 131072 stops the music
                // and leaves for screen 2.
                if (GameCanvas.isKeyPressed(327680)) {
                    phase = savedPhase;
                    phaseTime = savedTime;
                    return;
                }
                if (GameCanvas.isKeyPressed(131072)) {
                    bgMusic.stop();
                    GameCanvas.showScreen(2);
                }
                return;
            default:
                break;
        }
        // In the tutorial a step with a key mask blocks the rest of the tick until that key is
        // pressed, freezing patience and timers.
        if (tutorialMode && keyMasks[tutorialStep] != 0) {
            if (!GameCanvas.isKeyPressed(keyMasks[tutorialStep])) {
                return;
            }
            tutorialStep++;
        }
        // The tutorial spawns only one party, at step 0; normal play attempts a spawn each time
        // spawnTimer wraps to 0, while the clock has not run out.
        if (tutorialMode) {
            if (tutorialStep == 0) {
                spawnParty(randomInt(lanes));
                tutorialStep++;
            }
        } else if (timer >= 0) {
            if (spawnTimer == 0 && !spawnParty(randomInt(lanes))) {
                spawnTimer--;
            }
            spawnTimer++;
            if (spawnTimer >= levelDelays[stage - 1]) {
                spawnTimer = 0;
            }
        }
        // Lines are scanned position by position across all rows, so heads lose patience before
        // the parties behind them.
        for (i = 0; i < 9; i++) {
            for (int i2 = 0; i2 < seatGrid.length; i2++) {
                byte actor = seatGrid[i2][i];
                if (actor != (byte) -1) {
                    // The head of a line always loses patience; the parties behind it lose
                    // patience only until it is at or below 666, so they keep one coin while
                    // waiting behind the head.
                    if (i == 0 || guestActors[actor].auxB[0] > 666) {
                        guestActors[actor].auxB[0] -= guestActors[actor].auxC[1];
                    }
                    // A party that runs out of patience is erased from the line strip and removed,
                    // and the line closes up; if it was the selected head, the selection is
                    // cleared.
                    if (guestActors[actor].auxB[0] <= 0) {
                        GfxUtil.setGraphics(canvasGraphics);
                        GfxUtil.drawImageClipped(bgImage2, guestActors[actor].posX, 0, guestActors[actor].anchorX, guestActors[actor].anchorY, 0, guestActors[actor].posX, guestActors[actor].posY);
                        seatGrid[i2][i] = (byte) -1;
                        shiftSeatRow(i2, i);
                        guestActors[actor] = null;
                        if (i == 0 && i2 == pickedLine) {
                            partyPicked = false;
                        }
                    }
                }
            }
        }
        // Each seated party counts down its current state's timer; states 1, 3 and 5 do not cost
        // patience, and every other state drains auxC[1] per tick.
        for (i = 0; i < tableCount; i++) {
            byte actor;
            if (tables[i] != null && (actor = tableAssignments[i]) != (byte) -1) {
                // States 2, 4 and 6 start with 10000 ticks, far more than the 500 ticks full
                // patience lasts, so those states end through player action or running out of
                // patience.
                guestActors[actor].auxB[guestActors[actor].auxC[0]]--;
                // A party that runs out of patience while waiting at a table leaves; its pending
                // order, dish or held order for the table is removed through removeOrder.
                if (guestActors[actor].auxA[guestActors[actor].auxC[0]] != 1 && guestActors[actor].auxA[guestActors[actor].auxC[0]] != 3 && guestActors[actor].auxA[guestActors[actor].auxC[0]] != 5) {
                    guestActors[actor].auxB[0] -= guestActors[actor].auxC[1];
                    if (guestActors[actor].auxB[0] <= 0) {
                        removeOrder(i);
                        hideActor(tables[i], true);
                        tableAssignments[i] = (byte) -1;
                        guestActors[actor] = null;
                        continue;
                    }
                }
                int tickBits;
                // While eating, the pose switches every 32 ticks: when the low five bits of the
                // timer are 2, the pose turns to sequence 2, and at 0 it turns back; counting
                // down, 130 switches and 128 switches back.
                if (guestActors[actor].auxA[guestActors[actor].auxC[0]] == 3 && ((tickBits = guestActors[actor].auxB[guestActors[actor].auxC[0]] & 0x1f) == 2 || tickBits == 0)) {
                    advanceGuest(i);
                }
                // When a state's timer reaches 0 the party moves to its next state; the leaving
                // state frees the table instead, and this also ends the tutorial.
                if (guestActors[actor].auxB[guestActors[actor].auxC[0]] == 0) {
                    if (guestActors[actor].auxA[guestActors[actor].auxC[0]] == 5) {
                        hideActor(tables[i], true);
                        tableAssignments[i] = (byte) -1;
                        guestActors[actor] = null;
                        tutorialMode = false;
                    } else {
                        guestActors[actor].auxC[0]++;
                        if (tutorialMode) {
                            tutorialStep++;
                        }
                        advanceGuest(i);
                    }
                }
            }
        }
        // Left and right keys wrap within the cursor's row of three; up and down wrap over the
        // four rows; table slots without a table are skipped.
        int row = cursorSlot / 3;
        if (GameCanvas.isKeyPressed(16384)) {
            do {
                // Example: from slot 3 (table row 0, column 0), pressing left gives row 1 * 3 + (3
                // + 2) % 3 = 5.
                cursorSlot = row * 3 + (cursorSlot + 3 - 1) % 3;
            } while (cursorSlot > 2 && cursorSlot < 9 && tables[cursorSlot - 3] == null);
            moveCursorTo(cursorSlot);
        } else if (GameCanvas.isKeyPressed(32768)) {
            do {
                cursorSlot = row * 3 + (cursorSlot + 1) % 3;
            } while (cursorSlot > 2 && cursorSlot < 9 && tables[cursorSlot - 3] == null);
            moveCursorTo(cursorSlot);
        } else if (GameCanvas.isKeyPressed(4096)) {
            do {
                // Moving up from row 1 gives (1 + 3) % 4 = 0, the counter row, and moving up from
                // row 0 wraps to row 3, the line heads.
                cursorSlot = cursorSlot % 3 + 3 * ((row + 4 - 1) % 4);
                row = cursorSlot / 3;
            } while (cursorSlot > 2 && cursorSlot < 9 && tables[cursorSlot - 3] == null);
            moveCursorTo(cursorSlot);
        } else if (GameCanvas.isKeyPressed(8192)) {
            do {
                cursorSlot = cursorSlot % 3 + 3 * ((row + 1) % 4);
                row = cursorSlot / 3;
            } while (cursorSlot > 2 && cursorSlot < 9 && tables[cursorSlot - 3] == null);
            moveCursorTo(cursorSlot);
        } else if (GameCanvas.isKeyPressed(3073) || GameCanvas.isKeyPressed(327680) && cursorSlot >= 9 && cursorSlot < 12) {
            // The previous selection's highlight is reset before a new line is chosen, so at most
            // one head shows the selected frame.
            if (partyPicked) {
                guestActors[seatGrid[pickedLine][0]].setSequenceFrame(0, 0);
                hideActor(guestActors[seatGrid[pickedLine][0]], true);
            }
            if (GameCanvas.isKeyPressed(2048)) {
                if (seatGrid[0][0] != (byte) -1) {
                    hideActor(guestActors[seatGrid[0][0]], true);
                    moveCursorTo(9);
                    if (partyPicked && pickedLine == 0) {
                        partyPicked = false;
                    } else {
                        pickedLine = 0;
                        partyPicked = true;
                        guestActors[seatGrid[0][0]].setSequenceFrame(4, 0);
                    }
                }
            } else if (GameCanvas.isKeyPressed(1)) {
                if (seatGrid[1][0] != (byte) -1) {
                    hideActor(guestActors[seatGrid[1][0]], true);
                    moveCursorTo(10);
                    if (partyPicked && pickedLine == 1) {
                        partyPicked = false;
                    } else {
                        pickedLine = 1;
                        partyPicked = true;
                        guestActors[seatGrid[1][0]].setSequenceFrame(4, 0);
                    }
                }
            } else if (GameCanvas.isKeyPressed(1024)) {
                if (seatGrid[2][0] != (byte) -1) {
                    hideActor(guestActors[seatGrid[2][0]], true);
                    moveCursorTo(11);
                    if (partyPicked && pickedLine == 2) {
                        partyPicked = false;
                    } else {
                        pickedLine = 2;
                        partyPicked = true;
                        guestActors[seatGrid[2][0]].setSequenceFrame(4, 0);
                    }
                }
            } else if (GameCanvas.isKeyPressed(327680) && cursorSlot >= 9 && cursorSlot < 12 && seatGrid[cursorSlot - 9][0] != (byte) -1) {
                hideActor(guestActors[seatGrid[cursorSlot - 9][0]], true);
                moveCursorTo(cursorSlot);
                if (partyPicked && pickedLine == cursorSlot - 9) {
                    partyPicked = false;
                } else {
                    pickedLine = cursorSlot - 9;
                    partyPicked = true;
                    guestActors[seatGrid[pickedLine][0]].setSequenceFrame(4, 0);
                }
            }
        }
        // Without a selection, number keys 2 to 512 queue waiter trips to slots 0 to 8 in that
        // order; with one, keys 16 to 512 seat the party at tables 0 to 5 instead.
        if (!partyPicked) {
            if (GameCanvas.isKeyPressed(2)) {
                queueKey((byte) 0);
            } else if (GameCanvas.isKeyPressed(4)) {
                queueKey((byte) 1);
            } else if (GameCanvas.isKeyPressed(8)) {
                queueKey((byte) 2);
            } else if (GameCanvas.isKeyPressed(16)) {
                queueKey((byte) 3);
            } else if (GameCanvas.isKeyPressed(32)) {
                queueKey((byte) 4);
            } else if (GameCanvas.isKeyPressed(64)) {
                queueKey((byte) 5);
            } else if (GameCanvas.isKeyPressed(128)) {
                queueKey((byte) 6);
            } else if (GameCanvas.isKeyPressed(256)) {
                queueKey((byte) 7);
            } else if (GameCanvas.isKeyPressed(512)) {
                queueKey((byte) 8);
            } else if (GameCanvas.isKeyPressed(327680) && cursorSlot < 9) {
                queueKey((byte) cursorSlot);
            }
        } else if (GameCanvas.isKeyPressed(1008) || GameCanvas.isKeyPressed(327680) && cursorSlot >= 3 && cursorSlot < 9) {
            hideActor(guestActors[seatGrid[pickedLine][0]], true);
            if (GameCanvas.isKeyPressed(16)) {
                seatGuest(0);
            } else if (GameCanvas.isKeyPressed(32)) {
                seatGuest(1);
            } else if (GameCanvas.isKeyPressed(64)) {
                seatGuest(2);
            } else if (GameCanvas.isKeyPressed(128)) {
                seatGuest(3);
            } else if (GameCanvas.isKeyPressed(256)) {
                seatGuest(4);
            } else if (GameCanvas.isKeyPressed(512)) {
                seatGuest(5);
            } else if (GameCanvas.isKeyPressed(327680) && cursorSlot >= 3 && cursorSlot < 9) {
                seatGuest(cursorSlot - 3);
            }
        }
        // When the waiter is idle he takes the next queued target; otherwise he walks one step,
        // and on arrival the slot's action runs once.
        if (!orderPending) {
            if (inputQueue[inputHead] != (byte) -1) {
                pendingSlot = inputQueue[inputHead];
                inputQueue[inputHead] = (byte) -1;
                inputHead++;
                if (inputHead >= inputQueue.length) {
                    inputHead = 0;
                }
                orderPending = true;
            }
        } else {
            orderPending = !moveWaiter();
            if (!orderPending) {
                lastChosen = pendingSlot;
                // Counter spots run fixed actions: slot 0 hands over taken orders, slot 1 picks up
                // a ready dish, slot 2 drops trash; a failed action clears the whole input queue.
                if (pendingSlot < 3) {
                    waiterActor.setSequence(0);
                    switch (pendingSlot) {
                        case 0:
                            if (!delayHandItems()) {
                                clearInput();
                                break;
                            }
                            if (tutorialMode) {
                                tutorialStep++;
                            }
                            break;
                        case 1:
                            if (!takeFromQueue()) {
                                clearInput();
                                break;
                            }
                            if (tutorialMode) {
                                tutorialStep++;
                            }
                            break;
                        case 2:
                            if (!dropTrash()) {
                                clearInput();
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    waiterActor.setSequence(0);
                    // At a table the action depends on the party's state: taking an order (2) and
                    // clearing trash (4) need a free hand, and a delivery (6) needs a dish for
                    // this table.
                    byte slot = (byte) (pendingSlot - 3);
                    byte actor = tableAssignments[slot];
                    if (actor != (byte) -1) {
                        // Each successful action advances the party's state, scores 20, 100 or 30
                        // with the streak multiplier, and restores some patience; any mismatch
                        // clears the queued input.
                        switch (guestActors[actor].auxA[guestActors[actor].auxC[0]]) {
                            case 2:
                                if (hand[0] == 0) {
                                    hand[0] = slot;
                                    hand[0] |= 0x10;
                                    guestActors[actor].auxC[0]++;
                                    if (tutorialMode) {
                                        tutorialStep++;
                                    }
                                    advanceGuest(slot);
                                    // A streak grows only when the previous scored action had the
                                    // same state code; otherwise the streak restarts at 0 and this
                                    // action's kind is remembered.
                                    if (lastSeatType == 2) {
                                        streak++;
                                        bonusTimer = 0;
                                        streakColumn = lastChosen;
                                    } else {
                                        streak = 0;
                                        lastSeatType = (byte) 2;
                                    }
                                    awardScore(20);
                                    restorePatience(actor);
                                    break;
                                }
                                if (hand[1] == 0) {
                                    hand[1] = slot;
                                    hand[1] |= 0x10;
                                    guestActors[actor].auxC[0]++;
                                    advanceGuest(slot);
                                    if (lastSeatType == 2) {
                                        streak++;
                                        bonusTimer = 0;
                                        streakColumn = lastChosen;
                                    } else {
                                        streak = 0;
                                        lastSeatType = (byte) 2;
                                    }
                                    awardScore(20);
                                    restorePatience(actor);
                                    break;
                                }
                                clearInput();
                                break;
                            case 4:
                                if (hand[0] == 0) {
                                    hand[0] = 0x30;
                                    guestActors[actor].auxC[0]++;
                                    if (tutorialMode) {
                                        tutorialStep++;
                                    }
                                    advanceGuest(slot);
                                    if (lastSeatType == 4) {
                                        streak++;
                                        bonusTimer = 0;
                                        streakColumn = lastChosen;
                                    } else {
                                        streak = 0;
                                        lastSeatType = (byte) 4;
                                    }
                                    awardScore(100);
                                    restorePatience(actor);
                                    break;
                                }
                                if (hand[1] == 0) {
                                    hand[1] = 0x30;
                                    guestActors[actor].auxC[0]++;
                                    advanceGuest(slot);
                                    if (lastSeatType == 4) {
                                        streak++;
                                        bonusTimer = 0;
                                        streakColumn = lastChosen;
                                    } else {
                                        streak = 0;
                                        lastSeatType = (byte) 4;
                                    }
                                    awardScore(100);
                                    restorePatience(actor);
                                    break;
                                }
                                clearInput();
                                break;
                            case 6:
                                if ((hand[0] & 0xf0) == 0x20 && (hand[0] & 0xf) == slot) {
                                    hand[0] = (byte) 0;
                                    guestActors[actor].auxC[0]++;
                                    if (lastSeatType == 6) {
                                        streak++;
                                        bonusTimer = 0;
                                        streakColumn = lastChosen;
                                    } else {
                                        streak = 0;
                                        lastSeatType = (byte) 6;
                                    }
                                    awardScore(30);
                                    restorePatience(actor);
                                    break;
                                }
                                if ((hand[1] & 0xf0) == 0x20 && (hand[1] & 0xf) == slot) {
                                    hand[1] = (byte) 0;
                                    guestActors[actor].auxC[0]++;
                                    if (lastSeatType == 6) {
                                        streak++;
                                        bonusTimer = 0;
                                        streakColumn = lastChosen;
                                    } else {
                                        streak = 0;
                                        lastSeatType = (byte) 6;
                                    }
                                    awardScore(30);
                                    restorePatience(actor);
                                    break;
                                }
                                clearInput();
                                break;
                            default:
                                clearInput();
                                break;
                        }
                    } else {
                        clearInput();
                    }
                }
                // Held items may have changed, so the waiter's poses are rebuilt to show the items
                // in his hands.
                refreshWaiterPoses();
            }
        }
        // Tables touched by the waiter's footprint are drawn on screen each frame after him, so
        // they cover him; once he leaves they are baked back into the buffer.
        for (i = 0; i < tableCount; i++) {
            if (tables[i] != null) {
                if (Sprite.boxesOverlap(waiterActor, 0, tables[i], 0)) {
                    showActor(tables[i], tables[i].locked);
                    if (tableAssignments[i] != (byte) -1) {
                        showActor(guestActors[tableAssignments[i]], guestActors[tableAssignments[i]].locked);
                    }
                } else if (!tables[i].hidden) {
                    hideActor(tables[i], tables[i].locked);
                    if (tableAssignments[i] != (byte) -1) {
                        hideActor(guestActors[tableAssignments[i]], guestActors[tableAssignments[i]].locked);
                    }
                }
            }
        }
        // Each taken order waits 100 ticks before it moves to the counter queue; in the tutorial
        // it moves on the first tick.
        for (i = 0; i < delayedOrders.length; i++) {
            if (delayedOrders[i] != (byte) -1) {
                delayedTimers[i]--;
                if (tutorialMode || delayedTimers[i] == 0) {
                    enqueueOrder(i);
                }
            }
        }
        // The clock face is 3 - (timer - 1) / 250: at 1000 it is face 0, from 250 down to 1 it is
        // face 3, and after the time runs out it is face 4.
        if (timer <= 0) {
            clockActor.setSequenceFrame(0, 4);
        } else {
            clockActor.setSequenceFrame(0, 3 - (timer - 1) / 250);
        }
        timer--;
    }

    /**
     * Adds a fifth of the full meter (102400) to a party's patience, capped at 512000; for
     * example, 300000 becomes 402400.
     */
    private void restorePatience(int actorIndex) {
        guestActors[actorIndex].auxB[0] = guestActors[actorIndex].auxB[0] + 102400 > 512000 ? 512000 : guestActors[actorIndex].auxB[0] + 102400;
    }

    /**
     * Scores basePoints times streak + 1 and starts the floating number over the table the waiter
     * is at.
     */
    private void awardScore(int basePoints) {
        bonus = basePoints * (streak + 1);
        score += bonus;
        lastSlot = lastChosen;
        messageTimer = 0;
    }

    /**
     * Marks the table for erasing, schedules the party for redraw, and picks its sequence from the
     * state it is now in.
     */
    private void advanceGuest(int slot) {
        byte actor = tableAssignments[slot];
        hideActor(tables[slot], true);
        hideActor(guestActors[actor], false);
        switch (guestActors[actor].auxA[guestActors[actor].auxC[0]]) {
            case 2:
            case 4:
                guestActors[actor].setSequence(3);
                return;
            case 3:
                // The eating pose depends on the timer's low bits, so the pose matches the flashes
                // started by tick.
                if ((guestActors[actor].auxB[guestActors[actor].auxC[0]] & 0xf) == 2) {
                    guestActors[actor].setSequence(2);
                    return;
                }
                guestActors[actor].setSequence(1);
                return;
            case 5:
                guestActors[actor].setSequence(4);
                return;
            default:
                guestActors[actor].setSequence(1);
                return;
        }
    }

    /**
     * Builds the part lists for the waiter's 12 walking frames and the standing frame, replacing
     * some parts with parts 14 and 15 where a hand holds something.
     */
    private void refreshWaiterPoses() {
        byte[][] animation = new byte[][]{new byte[]{0, 0, 0}, new byte[]{19, 18, 1}, new byte[]{21, 20, 2}, new byte[]{16, 17, 3}, new byte[]{20, 21, 4}, new byte[]{18, 19, 5}, new byte[]{22, 6, 24}, new byte[]{25, 7, 26}, new byte[]{27, 8, 22}, new byte[]{23, 9, 29}, new byte[]{28, 10, 31}, new byte[]{30, 11, 23}, new byte[]{12, 13, 32}};
        animation[0][0] = (byte) 17;
        animation[0][1] = (byte) 16;
        // Rows 0 to 2, 3 to 5, 6 to 8 and 9 to 11 are the frames of walking sequences 1 to 4, and
        // row 12 is the standing frame, so each hand replaces a different column depending on
        // direction.
        for (int i = 0; i < animation.length; i++) {
            if (hand[0] != (byte) 0) {
                if (i < 3) {
                    animation[i][0] = (byte) 15;
                } else if (i < 6) {
                    animation[i][0] = (byte) 14;
                } else if (i < 9) {
                    animation[i][0] = (byte) 14;
                } else if (i < 12) {
                    animation[i][2] = (byte) 15;
                } else {
                    animation[i][0] = (byte) 15;
                }
            }
            if (hand[1] != (byte) 0) {
                if (i < 3) {
                    animation[i][1] = (byte) 14;
                } else if (i < 6) {
                    animation[i][1] = (byte) 15;
                } else if (i < 9) {
                    animation[i][2] = (byte) 14;
                } else if (i < 12) {
                    animation[i][0] = (byte) 15;
                } else {
                    animation[i][1] = (byte) 14;
                }
            }
        }
        for (int i2 = 0; i2 < 12; i2++) {
            waiterActor.setPartFrames(i2, animation[i2]);
        }
        waiterActor.setPartFrames(32, animation[12]);
    }

    /**
     * Clearing the sign bit keeps the result in 0 to max - 1; max must be positive.
     */
    private int randomInt(int max) {
        return (this.random.nextInt() >>> 1) % max;
    }

    /**
     * Marks a sprite to be drawn on screen every frame; updateRender asks render to restore the
     * background under it first.
     */
    private void showActor(Sprite sprite, boolean updateRender) {
        sprite.visible = true;
        sprite.hidden = false;
        sprite.locked = updateRender;
    }

    /**
     * Marks a sprite to be baked into the buffer on the next render, optionally after restoring
     * its background patch.
     */
    private void hideActor(Sprite sprite, boolean updateRender) {
        sprite.visible = true;
        sprite.hidden = true;
        sprite.locked = updateRender;
    }

    /**
     * Places the cursor on a slot with offsets per kind of slot; table slots centre it on the
     * table, so the table for that slot must exist.
     */
    private void moveCursorTo(int slot) {
        int offX = 0;
        int offY = 0;
        if (slot == 0) {
            offX = 9;
            offY = -12;
        } else if (slot == 1) {
            offX = 8;
            offY = -17;
        } else if (slot == 2) {
            offX = 8;
            offY = -1;
        } else if (slot < 9) {
            offX = -13 + (tables[slot - 3].anchorX >> 1);
            offY = 26 + (tables[slot - 3].anchorY >> 1);
            offY -= cursor.anchorY;
        } else {
            offX = 13;
            offY = (offY + 0) - cursor.anchorY;
        }
        cursor.setPosition(positions[slot][0] + offX, positions[slot][1] + offY);
        cursorSlot = slot;
    }

    /**
     * Removes a table's order wherever it is, searching delayed orders, then the ready queue, then
     * the hands; only the first place found is cleared.
     */
    private void removeOrder(int slot) {
        int i;
        int i2;
        for (i = 0; i < delayedOrders.length; i++) {
            if (delayedOrders[i] == slot) {
                // Entries after the match move one place toward it until the write position
                // delayedHead is reached; that entry is cleared and delayedHead steps back one.
                for (i2 = i; i2 < delayedOrders.length + i; i2++) {
                    if (i2 % delayedOrders.length == delayedHead) {
                        delayedOrders[delayedHead] = (byte) -1;
                        delayedHead = (byte) ((delayedHead + delayedOrders.length - 1) % delayedOrders.length);
                        return;
                    }
                    delayedOrders[i2 % delayedOrders.length] = delayedOrders[(i2 + 1) % delayedOrders.length];
                    delayedTimers[i2 % delayedOrders.length] = delayedTimers[(i2 + 1) % delayedOrders.length];
                }
                return;
            }
        }
        // The search starts at queueHead and wraps around; later entries shift one place toward
        // the head, and the last entry before queueHead is cleared.
        for (i = this.queueHead; i < this.queueHead + orderQueue.length; i++) {
            if (orderQueue[i % orderQueue.length] == slot) {
                for (i2 = i; i2 < orderQueue.length + i; i2++) {
                    if ((i2 + 1) % orderQueue.length == queueHead) {
                        orderQueue[i2 % orderQueue.length] = (byte) -1;
                        return;
                    }
                    orderQueue[i2 % orderQueue.length] = orderQueue[(i2 + 1) % orderQueue.length];
                }
                return;
            }
        }
        // Hands are matched on the low nibble only, and the poses are rebuilt when one is emptied.
        if ((hand[0] & 0xf) == slot) {
            hand[0] = (byte) 0;
            refreshWaiterPoses();
            return;
        }
        if ((hand[1] & 0xf) == slot) {
            hand[1] = (byte) 0;
            refreshWaiterPoses();
        }
    }

    /**
     * Empties every hand holding trash (0x30) and reports whether any was dropped; tick clears the
     * input queue on false.
     */
    private boolean dropTrash() {
        boolean yes = false;
        if (hand[0] == 0x30) {
            hand[0] = (byte) 0;
            yes = true;
        }
        if (hand[1] == 0x30) {
            hand[1] = (byte) 0;
            yes = true;
        }
        return yes;
    }

    /**
     * Moves a delayed order into the first empty ready-queue entry at or after queueHead; if none
     * is empty, the delayed entry is left unchanged.
     */
    private void enqueueOrder(int orderIndex) {
        for (int i = this.queueHead; i < this.queueHead + orderQueue.length; i++) {
            if (orderQueue[i % orderQueue.length] == (byte) -1) {
                orderQueue[i % orderQueue.length] = delayedOrders[orderIndex];
                delayedOrders[orderIndex] = (byte) -1;
                return;
            }
        }
    }

    /**
     * Moves the oldest ready dish into the first empty hand as kind 2 and advances queueHead; it
     * fails with no dish or with both hands full.
     */
    private boolean takeFromQueue() {
        if (orderQueue[queueHead] == (byte) -1) {
            return false;
        }
        if (hand[0] == 0) {
            hand[0] = orderQueue[queueHead];
            hand[0] |= 0x20;
            orderQueue[queueHead] = (byte) -1;
            queueHead++;
            queueHead = (byte) (queueHead % orderQueue.length);
            return true;
        }
        if (hand[1] == 0) {
            hand[1] = orderQueue[queueHead];
            hand[1] |= 0x20;
            orderQueue[queueHead] = (byte) -1;
            queueHead++;
            queueHead = (byte) (queueHead % orderQueue.length);
            return true;
        }
        return false;
    }

    /**
     * Hands over every taken order held (kind 1) to the kitchen with a 100-tick delay; holding
     * orders for two tables creates two delayed entries.
     */
    private boolean delayHandItems() {
        boolean yes = false;
        if ((hand[0] & 0xf0) == 0x10) {
            delayedOrders[delayedHead] = (byte) (hand[0] & 0xf);
            delayedTimers[delayedHead] = 100;
            yes = true;
            delayedHead = (byte) (delayedHead + 1);
            delayedHead = (byte) (delayedHead % delayedOrders.length);
            hand[0] = (byte) 0;
        }
        if ((hand[1] & 0xf0) == 0x10) {
            delayedOrders[delayedHead] = (byte) (hand[1] & 0xf);
            delayedTimers[delayedHead] = 100;
            yes = true;
            delayedHead = (byte) (delayedHead + 1);
            delayedHead = (byte) (delayedHead % delayedOrders.length);
            hand[1] = (byte) 0;
        }
        return yes;
    }

    /**
     * Empties the waiter's target queue, so that later trips planned around a failed action are
     * dropped.
     */
    private void clearInput() {
        for (int i = 0; i < inputQueue.length; i++) {
            inputQueue[i] = (byte) -1;
        }
        inputHead = (byte) 0;
        inputTail = (byte) 0;
    }

    /**
     * Removes the entry at position from and shifts the rest of the row left; from = 0 moves all 8
     * later entries. The line counter is scheduled for redraw.
     */
    private void shiftSeatRow(int row, int from) {
        System.arraycopy(seatGrid[row], from + 1, seatGrid[row], from, 8 - from);
        seatGrid[row][8] = (byte) -1;
        seatCounts[row]--;
        hideActor(lineCounters[row], false);
    }

    /**
     * Seats the selected line's head party at a table only if the table is free and has enough
     * seats; the cursor moves to the table either way.
     */
    private void seatGuest(int tableIndex) {
        if (tables[tableIndex] == null) {
            return;
        }
        moveCursorTo(tableIndex + 3);
        // Example: a party of 3 fits the 4- and 6-seat tables but not a 2-seat one, and a failed
        // try keeps the selection active.
        if (tableAssignments[tableIndex] == (byte) -1 && guestActors[seatGrid[pickedLine][0]].group <= tables[tableIndex].group) {
            guestActors[seatGrid[pickedLine][0]].auxC[0]++;
            tableAssignments[tableIndex] = seatGrid[pickedLine][0];
            shiftSeatRow(pickedLine, 0);
            partyPicked = false;
            guestActors[tableAssignments[tableIndex]].setSequence(1);
            restorePatience(tableAssignments[tableIndex]);
            hideActor(lineCounters[pickedLine], false);
        }
    }

    /**
     * Creates a party of random size in the line that matches its size, copying the given
     * appearance variant; it returns false only when that line already has 9 parties.
     */
    private boolean spawnParty(int lane) {
        byte spawnGroup = (byte) (randomInt(maxPartySize) + 1);
        if (tutorialMode) {
            spawnGroup = (byte) 2;
        }
        for (int i = 0; i < seatGrid.length; i++) {
            // parties of 1-2 queue in row 0, 3-4 in row 1, 5-6 in row 2
            if ((spawnGroup - 1) >> 1 == i && seatCounts[i] < (byte) 9) {
                int j = 0;
                while (j < guestActors.length) {
                    if (guestActors[j] != null) {
                        j++;
                        continue;
                    }
                    // The first free entry of guestActors is used; the copy gets its own patience
                    // and state arrays, and in the tutorial slower timings replace them.
                    guestActors[j] = partyActors[lane].copy();
                    if (tutorialMode) {
                        guestActors[j].auxB = new int[]{512000, 30, 10000, 10000, 60, 10000, 20};
                    }
                    guestActors[j].group = spawnGroup;
                    // The anchor widens 6 pixels per extra guest, matching the 6-pixel spacing
                    // drawLines uses for each figure in the line.
                    guestActors[j].setAnchor(guestActors[j].anchorX + (guestActors[j].group - 1) * 6, guestActors[j].anchorY);
                    seatGrid[i][seatCounts[i]] = (byte) j;
                    hideActor(lineCounters[i], false);
                    seatCounts[i]++;
                    break;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Appends a waiter target unless it is a slot with no table or the ring is full; the cursor
     * jumps to the slot whenever a table exists there.
     */
    private boolean queueKey(byte slot) {
        if (slot > (byte) 2 && tables[slot - 3] == null) {
            return false;
        }
        moveCursorTo(slot);
        // A full ring is detected when the tail entry still holds a target, so at most 20 trips
        // can be queued.
        if (inputQueue[inputTail] != (byte) -1) {
            return false;
        }
        inputQueue[inputTail] = slot;
        inputTail = (byte) (inputTail + 1);
        if (inputTail >= inputQueue.length) {
            inputTail = (byte) 0;
        }
        return true;
    }

    /**
     * Moves the waiter one step toward pendingSlot and returns true once he stands exactly on its
     * anchor; moves past the target are clamped back to it.
     */
    private boolean moveWaiter() {
        if (waiterActor.posX == positions[pendingSlot][0] && waiterActor.posY == positions[pendingSlot][1]) {
            waiterActor.velX = 0;
            waiterActor.velY = 0;
            waiterActor.setSequence(0);
            return true;
        }
        // On the target's row he walks straight sideways; otherwise he walks vertically once the
        // path is clear.
        if (waiterActor.posY == positions[pendingSlot][1]) {
            waiterActor.velY = 0;
            if (waiterActor.posX > positions[pendingSlot][0]) {
                waiterActor.velX = -1536;
                waiterActor.advance();
                if (waiterActor.posX < positions[pendingSlot][0]) {
                    waiterActor.posX = positions[pendingSlot][0];
                }
            } else if (waiterActor.posX < positions[pendingSlot][0]) {
                waiterActor.velX = 1536;
                waiterActor.advance();
                if (waiterActor.posX > positions[pendingSlot][0]) {
                    waiterActor.posX = positions[pendingSlot][0];
                }
            }
        } else if (waiterActor.posY > positions[pendingSlot][1]) {
            boolean pathClear = true;
            for (int i2 = 0; i2 < 3; i2++) {
                if (tables[i2] != null && Sprite.boxOverlapsRect(tables[i2], 0, waiterActor.posX + waiterActor.boxX[0], positions[pendingSlot][1], waiterActor.boxW[0], waiterActor.posY + waiterActor.boxY[0] - positions[pendingSlot][1])) {
                    // a table is in the way: sidestep before moving vertically
                    if (waiterActor.velX == 0) {
                        // The sidestep direction is chosen once, while he is not moving sideways:
                        // toward the target's column, or right from column 0 and left otherwise
                        // when the columns match. From slot 4 to slot 0 he goes left.
                        if (pendingSlot % 3 > lastChosen % 3) {
                            waiterActor.velX = 1536;
                        } else if (pendingSlot % 3 < lastChosen % 3) {
                            waiterActor.velX = -1536;
                        } else if (lastChosen % 3 == 0) {
                            waiterActor.velX = 1536;
                        } else {
                            waiterActor.velX = -1536;
                        }
                    }
                    pathClear = false;
                    break;
                }
            }
            if (pathClear) {
                waiterActor.velX = 0;
                waiterActor.velY = -1536;
            }
            waiterActor.advance();
            if (waiterActor.posY < positions[pendingSlot][1]) {
                waiterActor.posY = positions[pendingSlot][1];
            }
        } else if (waiterActor.posY < positions[pendingSlot][1]) {
            boolean pathClear = true;
            for (int i2 = 0; i2 < 3; i2++) {
                if (tables[i2] != null && Sprite.boxOverlapsRect(tables[i2], 0, waiterActor.posX + waiterActor.boxX[0], waiterActor.posY + waiterActor.boxY[0], waiterActor.boxW[0], positions[pendingSlot][1] - waiterActor.posY - waiterActor.boxY[0])) {
                    if (waiterActor.velX == 0) {
                        if (pendingSlot % 3 > lastChosen % 3) {
                            waiterActor.velX = 1536;
                        } else if (pendingSlot % 3 < lastChosen % 3) {
                            waiterActor.velX = -1536;
                        } else if (lastChosen % 3 == 0) {
                            waiterActor.velX = 1536;
                        } else {
                            waiterActor.velX = -1536;
                        }
                    }
                    pathClear = false;
                    break;
                }
            }
            if (pathClear) {
                waiterActor.velX = 0;
                waiterActor.velY = 1536;
            }
            waiterActor.advance();
            if (waiterActor.posY > positions[pendingSlot][1]) {
                waiterActor.posY = positions[pendingSlot][1];
            }
        }
        // The walking sequence follows the direction: 4 for right, 3 for left, 1 for down, 2 for
        // up; sideways movement takes precedence.
        if (waiterActor.velX > 0) {
            waiterActor.setSequence(4);
        } else if (waiterActor.velX < 0) {
            waiterActor.setSequence(3);
        } else if (waiterActor.velY > 0) {
            waiterActor.setSequence(1);
        } else if (waiterActor.velY < 0) {
            waiterActor.setSequence(2);
        }
        return false;
    }

    /**
     * A level ends only after the clock has run out, no party remains anywhere, and both hands are
     * empty; tick then requests the result phase.
     */
    private boolean isLevelCleared() {
        if (timer < 0) {
            for (int i = 0; i < guestActors.length; i++) {
                if (guestActors[i] != null) {
                    return false;
                }
            }
            if (hand[0] == 0 && hand[1] == 0) {
                return true;
            }
        }
        return false;
    }
}
