/*
 * Runs a timed throwing game. Three lanes of baskets slide across the screen, and the player aims
 * a ball with a key or a swipe. The player then stops an oscillating power meter, which picks the
 * lane the ball flies to. startGame resets the counters and calls loadImages, which cuts every
 * sprite and builds the lanes; a countdown node then starts play. After that, state cycles between
 * aiming (1), the running meter (4) and waiting with no ball in hand (2), with 3 for the game-over
 * panel and 5 for the countdown. moveCamera drives the clock and the meter each frame. Basket and
 * ball objects call back into binLanded, binWrapped, ballScored and ballMissed, and those
 * callbacks update the shared counters, the focus basket and the balls vector.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Relies on inherited scene members: listeners holds every registered basket and is always cast to
 * Racer2, while state, score and the HUD and layer helpers come from the superclass.
 */
public final class GameScreen extends GameScene {


    /**
     * drawProgress and keyPressed divide timerValue by this, so the meter's 0..1000 range becomes
     * a 0..1 fraction before it is scaled to pixels.
     */
    private static long   stepMillis = FixedMath.toFixed(1000L);     // Fixed-point 1000, full scale of the power meter

    // Layout of the HUD, debris and meter cells in quickfire.png, chosen by unit size
    private static int    originX;
    private static int    originY;
    private static int    frameW, frameH;
    private static int    sideW;
    private static int    sideX;
    private static int    sideGapW;
    private static int    sideGapH;
    private static int    rightX;
    private static int    rightY;
    private static int    rightW;
    private static int    rightH;
    private static int    ballX;
    private static int    ballY;
    private static int    ballCols;
    private static int    ballRows;
    private static int    ballRowX;
    private static int    ballRowY;
    private static int    ladyCols;
    private static int    ladyRows;
    private static int    ladyX;
    private static int    ladyY;
    private static int    ladyColsAlt;
    private static int    ladyRowsAlt;
    private static int    pegX;
    private static int    pegY;
    private static int    pegCols;
    private static int    pegRows;
    private static int    pegRowX;
    private static int    pegRowY;
    private static int    pegColsB;
    private static int    pegRowsB;
    private static int    pegRowXB;
    private static int    pegRowYB;
    private static int    pegColsC;
    private static int    pegRowsC;
    private static int    slotX;
    private static int    slotY;
    /**
     * sliderWidth and sliderHeight size both paper-roll strips and set the meter's span in pixels;
     * keyPressed splits sliderWidth into thirds to choose a lane.
     */
    private static int    sliderWidth;
    private static int    sliderHeight;

    /**
     * Balls in the player's hand. It starts at 3, drops by one per throw and rises again in
     * removeBall when a thrown ball scores or misses, so balls in flight are not counted.
     */
    private int           ballsLeft;                                 // HUD element numeric value

    private Sprite        ballIcon;
    private Sprite        timerIcon;
    private Sprite        comboIcon;

    private Sprite        binEasyLeft;
    private Sprite        binEasyRight;
    private Sprite        binMedLeft;
    private Sprite        binMedRight;
    private Sprite        binHardLeft;
    private Sprite        binHardRight;

    private Sprite        ladyEasyLeft;
    private Sprite        ladyEasyRight;
    private Sprite        ladyMedLeft;
    private Sprite        ladyMedRight;
    private Sprite        ladyHardLeft;
    private Sprite        ladyHardRight;

    private Sprite        expEasy;
    private Sprite        expMed;
    private Sprite        expHard;

    private Sprite        binEasyBar;
    private Sprite        binMedBar;
    private Sprite        binHardBar;
    private Sprite        ladyEasyBar;
    private Sprite        ladyMedBar;
    private Sprite        ladyHardBar;

    private Sprite        paperFrames;
    private Sprite        paperRoll;
    private Sprite        paperRollSmall;

    /**
     * Debris sprites of three widths, cut from the row at ballY; ballMissed picks one of them for
     * each burst.
     */
    private Sprite[]      binRows;
    /**
     * Scrap animations; handleEvent picks one by matching a finished debris piece's width against
     * pegColsB and pegColsC.
     */
    private Sprite[]      sidePegs;

    private Node          introSprite;
    private Node          bonusLabel;
    private Node          countdownSprite;

    /**
     * Holds the full paper roll plus pegLayer, shown only while the meter runs; drawProgress clips
     * pegLayer's width so the smaller roll shows the fill.
     */
    private Group         ballLayer;
    private Group         pegLayer;

    private Racer         activeBall;
    /**
     * Aiming emblem placed at the bottom centre. onPointer sets its phase from a swipe, and
     * keyPressed passes it to attachTo as the ball's start.
     */
    private SpinningEmblem slider;

    /**
     * Meter position, kept between 0 and 1000 by moveCamera; timerStep is +50 while rising and -50
     * after the value reaches 1000.
     */
    private int    timerValue;
    private int    timerStep;
    private int    timeLeft;       // HUD element numeric value
    private int    comboCount;     // HUD element numeric value

    /**
     * Each lane's baskets in creation order. easyBaskets holds the 8500 lane and hardBaskets the
     * 3500 lane. keyPressed aims at element 0 of one lane, and binLanded re-speeds a whole vector
     * at once.
     */
    private Vector easyBaskets   = new Vector();
    private Vector mediumBaskets = new Vector();
    private Vector hardBaskets   = new Vector();
    /**
     * Balls currently in flight; membership decides whether ballFinished still counts a ball as
     * missed.
     */
    private Vector balls         = new Vector();

    /**
     * Count of scored balls, capped at 50 in ballScored; randomOffset widens basket speed with it.
     */
    private int    dropCount;

    /**
     * The single basket in state 0 wearing the lady sprite set, or null while no basket is chosen.
     */
    private Racer2    focusBasket;
    private TextLabel bonusText;

    /**
     * Set once timeLeft reaches 0. From then on activateSlider starts no new aim, ballScored adds
     * no time, and the last ball to come back opens the game-over panel.
     */
    private boolean timeUp = false;
    /**
     * True between the pointer event that stores startPoint and the one that completes the swipe;
     * it stops a completing event without a start from being used.
     */
    private boolean pendingTouch = false;

    static {
        // Each case lays the sheet out as a chain. The three HUD icons sit side by side on row 0,
        // debris cells start at frameH, scrap cells start three ball rows lower, and the two
        // paper-roll strips start four ball rows below ballY. Traced for the default case: rightX
        // = 24 + 17 = 41, ballRowX = 6 * 3 = 18, ladyX = 18 + 4 * 3 = 30, pegY = 18 + 6 * 3 = 36,
        // slotY = 18 + (6 << 2) = 42. Any unit size not listed uses the default layout.
        switch (Game.unitSize) {
            case 8:
                originX = 0;
                originY = 0;
                frameW = 11;
                frameH = 8;
                sideW = frameW;
                sideX = 0;
                sideGapW = 8;
                sideGapH = frameH;
                rightX = sideW + sideGapW;
                rightY = 0;
                rightW = 9;
                rightH = frameH;
                ballX = 0;
                ballY = frameH;
                ballCols = 3;
                ballRows = 3;
                ballRowX = 0 + ballCols * 3;
                ballRowY = ballY;
                ladyCols = 2;
                ladyRows = 2;
                // At this size ladyX and ladyY equal ballRowX and ballRowY, and pegRowXB and
                // pegRowYB equal pegRowX and pegRowY. So binRows[1] and binRows[2] cut the same
                // cells, and so do sidePegs[1] and sidePegs[2].
                ladyX = ballRowX;
                ladyY = ballRowY;
                ladyColsAlt = ladyCols;
                ladyRowsAlt = ladyRows;
                pegX = 0;
                pegY = ballY + ballRows * 3;
                pegCols = ballCols;
                pegRows = ballRows;
                pegRowX = ballRowX;
                pegRowY = ballRowY + ladyRows * 3;
                pegColsB = ladyCols;
                pegRowsB = ladyRows;
                pegRowXB = pegRowX;
                pegRowYB = pegRowY;
                pegColsC = pegColsB;
                pegRowsC = pegRowsB;
                slotX = 0;
                slotY = ballY + (ballRows << 2);
                sliderWidth = 36;
                sliderHeight = 5;
                break;
            case 12:
                originX = 0;
                originY = 0;
                frameW = 16;
                frameH = 12;
                sideW = frameW;
                sideX = 0;
                sideGapW = 11;
                sideGapH = frameH;
                rightX = sideW + sideGapW;
                rightY = 0;
                rightW = 14;
                rightH = frameH;
                ballX = 0;
                ballY = frameH;
                ballCols = 4;
                ballRows = 4;
                ballRowX = 0 + ballCols * 3;
                ballRowY = ballY;
                ladyCols = 3;
                ladyRows = 3;
                ladyX = ballRowX + ladyCols * 3;
                ladyY = ballY;
                ladyColsAlt = 2;
                ladyRowsAlt = 2;
                pegX = 0;
                pegY = ballY + ballRows * 3;
                pegCols = ballCols;
                pegRows = ballRows;
                pegRowX = ballRowX;
                pegRowY = ballRowY + ladyRows * 3;
                pegColsB = ladyCols;
                pegRowsB = ladyRows;
                pegRowXB = ladyX;
                pegRowYB = ladyY + ladyRowsAlt * 3;
                pegColsC = ladyColsAlt;
                pegRowsC = ladyRowsAlt;
                slotX = 0;
                slotY = ballY + (ballRows << 2);
                sliderWidth = 53;
                sliderHeight = 7;
                break;
            case 24:
                originX = 0;
                originY = 0;
                frameW = 32;
                frameH = 24;
                sideW = frameW;
                sideX = 0;
                sideGapW = 22;
                sideGapH = frameH;
                rightX = sideW + sideGapW;
                rightY = 0;
                rightW = 28;
                rightH = frameH;
                ballX = 0;
                ballY = frameH;
                ballCols = 8;
                ballRows = 8;
                ballRowX = 0 + ballCols * 3;
                ballRowY = ballY;
                ladyCols = 6;
                ladyRows = 6;
                ladyX = ballRowX + ladyCols * 3;
                ladyY = ballY;
                ladyColsAlt = 4;
                ladyRowsAlt = 4;
                pegX = 0;
                pegY = ballY + ballRows * 3;
                pegCols = ballCols;
                pegRows = ballRows;
                pegRowX = ballRowX;
                pegRowY = ballRowY + ladyRows * 3;
                pegColsB = ladyCols;
                pegRowsB = ladyRows;
                pegRowXB = ladyX;
                pegRowYB = ladyY + ladyRowsAlt * 3;
                pegColsC = ladyColsAlt;
                pegRowsC = ladyRowsAlt;
                slotX = 0;
                slotY = ballY + (ballRows << 2);
                sliderWidth = 106;
                sliderHeight = 14;
                break;
            case 36:
                originX = 0;
                originY = 0;
                frameW = 48;
                frameH = 36;
                sideW = frameW;
                sideX = 0;
                sideGapW = 32;
                sideGapH = frameH;
                rightX = sideW + sideGapW;
                rightY = 0;
                rightW = 44;
                rightH = frameH;
                ballX = 0;
                ballY = frameH;
                ballCols = 12;
                ballRows = 12;
                ballRowX = 0 + ballCols * 3;
                ballRowY = ballY;
                ladyCols = 8;
                ladyRows = 8;
                ladyX = ballRowX + ladyCols * 3;
                ladyY = ballY;
                ladyColsAlt = 6;
                ladyRowsAlt = 6;
                pegX = 0;
                pegY = ballY + ballRows * 3;
                pegCols = ballCols;
                pegRows = ballRows;
                pegRowX = ballRowX;
                pegRowY = ballRowY + ladyRows * 3;
                pegColsB = ladyCols;
                pegRowsB = ladyRows;
                pegRowXB = ladyX;
                pegRowYB = ladyY + ladyRowsAlt * 3;
                pegColsC = ladyColsAlt;
                pegRowsC = ladyRowsAlt;
                slotX = 0;
                slotY = ballY + (ballRows << 2);
                sliderWidth = 160;
                sliderHeight = 18;
                break;
            case 48:
                originX = 0;
                originY = 0;
                frameW = 64;
                frameH = 48;
                sideW = frameW;
                sideX = 0;
                sideGapW = 44;
                sideGapH = frameH;
                rightX = sideW + sideGapW;
                rightY = 0;
                rightW = 56;
                rightH = frameH;
                ballX = 0;
                ballY = frameH;
                ballCols = 16;
                ballRows = 16;
                ballRowX = 0 + ballCols * 3;
                ballRowY = ballY;
                ladyCols = 12;
                ladyRows = 12;
                ladyX = ballRowX + ladyCols * 3;
                ladyY = ballY;
                ladyColsAlt = 8;
                ladyRowsAlt = 8;
                pegX = 0;
                pegY = ballY + ballRows * 3;
                pegCols = ballCols;
                pegRows = ballRows;
                pegRowX = ballRowX;
                pegRowY = ballRowY + ladyRows * 3;
                pegColsB = ladyCols;
                pegRowsB = ladyRows;
                pegRowXB = ladyX;
                pegRowYB = ladyY + ladyRowsAlt * 3;
                pegColsC = ladyColsAlt;
                pegRowsC = ladyRowsAlt;
                slotX = 0;
                slotY = ballY + (ballRows << 2);
                sliderWidth = 212;
                sliderHeight = 28;
                break;
            default:
                originX = 0;
                originY = 0;
                frameW = 24;
                frameH = 18;
                sideW = frameW;
                sideX = 0;
                sideGapW = 17;
                sideGapH = frameH;
                rightX = sideW + sideGapW;
                rightY = 0;
                rightW = 22;
                rightH = frameH;
                ballX = 0;
                ballY = frameH;
                ballCols = 6;
                ballRows = 6;
                ballRowX = 0 + ballCols * 3;
                ballRowY = ballY;
                ladyCols = 4;
                ladyRows = 4;
                ladyX = ballRowX + ladyCols * 3;
                ladyY = ballY;
                ladyColsAlt = 3;
                ladyRowsAlt = 3;
                pegX = 0;
                pegY = ballY + ballRows * 3;
                pegCols = ballCols;
                pegRows = ballRows;
                pegRowX = ballRowX;
                pegRowY = ballRowY + ladyRows * 3;
                pegColsB = ladyCols;
                pegRowsB = ladyRows;
                pegRowXB = ladyX;
                pegRowYB = ladyY + ladyRowsAlt * 3;
                pegColsC = ladyColsAlt;
                pegRowsC = ladyRowsAlt;
                slotX = 0;
                slotY = ballY + (ballRows << 2);
                sliderWidth = 80;
                sliderHeight = 9;
                break;
        }
    }

    public GameScreen(Constants constants) {
        super(constants);
    }

    /**
     * Cuts a row of frames from the sheet, each one smaller than the last by the given step.
     */
    private static void addTiles(Image source, Sprite target, int x, int y, int w, int h, int count) {
        // Frames run left to right, each starting where the previous one ended, and count shrinks
        // both width and height per frame. The loop stops once the next frame would pass the
        // image's right edge or its width falls below 1. Example: x 0, w 23, count 1 gives frames
        // at x 0 (23 wide), x 23 (22 wide), x 45 (21 wide), and so on.
        while (x + w <= source.getWidth() && w >= 1) {
            int[] regions = Platform.makeRect(x, y, w, h);
            target.addFrame(new ImageSprite(0, 0, source, regions, null));
            x += w;
            w -= count;
            h -= count;
        }
    }

    /**
     * Random basket speed that grows with the number of balls scored.
     */
    private final long randomOffset() {
        // Adds 5 to Platform.randomInt(dropCount - 5) and converts the sum to fixed point, so the
        // random bound grows by one with each scored ball up to the cap of 50. With dropCount 20
        // the bound passed is 15.
        return FixedMath.toFixed(Platform.randomInt(this.dropCount + -5) + 5);
    }

    /**
     * Picks a random on-screen basket other than the given one and marks it as the bonus basket.
     */
    private final void spawnNext(Racer2 thisRacer) {
        // Draws from every registered basket and retries by recursion until it gets one that is
        // not the argument and whose body lies fully between x 0 and the screen width. initBaskets
        // passes null, so only the on-screen test applies there.
        int randomIndex = Platform.randomInt(this.listeners.size());
        Racer2 nextBasket = (Racer2) this.listeners.elementAt(randomIndex);

        if (nextBasket != thisRacer) {
            if (nextBasket.getBodyNode().getBounds()[0] >= 0 &&
                    nextBasket.getBodyNode().right() <= Constants.screenWidth) {
                showBasketState(nextBasket);
            } else {
                spawnNext(thisRacer);
            }
        } else {
            spawnNext(thisRacer);
        }
    }

    private final void showBasketState(Racer2 basket) {
        // Makes this basket the focus with state 0 and swaps in the lady sprite set matching arg
        // 0, which addBaskets set to 0, 1 or 2. setFrame(-1, -1) and the null overlay replace the
        // lane's moving frame and exp overlay. An arg outside 0..2 still becomes focus but keeps
        // its sprites.
        focusBasket = basket;
        basket.state = 0;
        switch (basket.getArg(0)) {
            case 0:
                basket.setBody(this.ladyEasyLeft);
                basket.setTrack(this.ladyEasyRight);
                basket.setWheel(this.ladyEasyBar);
                basket.setFrame(-1, -1);
                basket.setOverlay(null);
                break;
            case 1:
                basket.setBody(this.ladyMedLeft);
                basket.setTrack(this.ladyMedRight);
                basket.setWheel(this.ladyMedBar);
                basket.setFrame(-1, -1);
                basket.setOverlay(null);
                break;
            case 2:
                basket.setBody(this.ladyHardLeft);
                basket.setTrack(this.ladyHardRight);
                basket.setWheel(this.ladyHardBar);
                basket.setFrame(-1, -1);
                basket.setOverlay(null);
                break;
        }
    }

    private final void hideBasket(Racer2 basket) {
        // Reverses showBasketState: state 1, focus cleared, and the plain bin sprites and the
        // lane's exp overlay put back for arg 0, 1 or 2.
        basket.state = 1;
        focusBasket = null;
        switch (basket.getArg(0)) {
            case 0:
                basket.setBody(this.binEasyLeft);
                basket.setTrack(this.binEasyRight);
                basket.setWheel(this.binEasyBar);
                basket.setOverlay(expEasy);
                break;
            case 1:
                basket.setBody(this.binMedLeft);
                basket.setTrack(this.binMedRight);
                basket.setWheel(this.binMedBar);
                basket.setOverlay(expMed);
                break;
            case 2:
                basket.setBody(this.binHardLeft);
                basket.setTrack(this.binHardRight);
                basket.setWheel(this.binHardBar);
                basket.setOverlay(expHard);
                break;
        }
    }

    private final void initBaskets() {
        // Builds the 8500 lane into easyBaskets, 6000 into mediumBaskets and 3500 into
        // hardBaskets, then picks the first focus basket. This runs from loadImages after every
        // bin, bar and exp sprite exists, because addBaskets reads them.
        addBaskets(this.easyBaskets, this.binHardLeft, this.binHardRight, 8500);
        addBaskets(this.mediumBaskets, this.binMedLeft, this.binMedRight, 6000);
        addBaskets(this.hardBaskets, this.binEasyLeft, this.binEasyRight, 3500);

        spawnNext(null);
    }

    /**
     * Fills one lane with baskets spaced 1100 apart until one falls off the left edge,
     * then gives the whole lane a common random speed and direction.
     */
    private final void addBaskets(Vector racers, Sprite bodyLeft, Sprite bodyRight, int path) {
        // Places baskets at x 0, -1100, -2200 and so on until one ends fully left of x 0. That one
        // is removed from listeners and never added to the lane. If the fourth basket, at -3300,
        // is the first off screen, then farLeft is 3300 and clones fill 1100, 2200 and 3300,
        // giving seven baskets from -2200 to 3300.
        int x = 0;
        while (true) {
            // debug texts are built but never printed
            new StringBuffer().append("= Adding basket at ").append(x).append(",").append(path).toString();
            Racer2 basket = new Racer2(this, bodyLeft, bodyRight, x, path);

            if (basket.getBodyNode().getBounds()[0] + basket.getBodyNode().getBounds()[2] < 0) {
                this.listeners.removeElement(basket);
                int farLeft = 0 - x;
                for (int step = 1100; step <= farLeft; step += 1100) {
                    new StringBuffer().append("x Adding basket at ").append(step).append(",").append(path).toString();
                    Racer2 clone = new Racer2(this, bodyLeft, bodyRight, step, path);
                    addNode(clone);
                    racers.addElement(clone);
                }

                new StringBuffer().append("Setting basket motion at ").append(path).toString();
                // One random speed and sign are shared by the whole lane, so its baskets keep
                // their 1100 spacing as they move.
                long speed = randomOffset();
                if (Platform.randomInt(2) == 0) {
                    speed = 0 - speed;
                }
                for (Enumeration racerList = racers.elements(); racerList.hasMoreElements(); ) {
                    Racer2 item = (Racer2) racerList.nextElement();
                    item.velocity[0] = speed;
                    item.jumpSpeed = FixedMath.toFixed(35L);
                    item.setSpeedLimit(farLeft);
                    // The path chooses the overlay, the bar sprite, the label shift and arg 0:
                    // 3500 gives 0, 6000 gives 1 and 8500 gives 2. showBasketState and hideBasket
                    // switch on that arg.
                    switch (path) {
                        case 3500: {
                            item.setOverlay(this.expEasy != null ? this.expEasy : null);
                            item.setWheel(this.binEasyBar.copy());
                            item.shift(labelShift);
                            item.setArg(0, 0);
                            break;
                        }
                        case 6000: {
                            item.setOverlay(this.expMed != null ? this.expMed : null);
                            item.setWheel(this.binMedBar.copy());
                            item.shift(labelOffsetX);
                            item.setArg(0, 1);
                            break;
                        }
                        case 8500: {
                            item.setOverlay(this.expHard != null ? this.expHard : null);
                            item.setWheel(this.binHardBar.copy());
                            item.shift(labelOffsetY);
                            item.setArg(0, 2);
                            break;
                        }
                    }
                    // Frame 2 is used for leftward speed and frame 3 otherwise; binLanded applies
                    // the same rule when it turns a lane around.
                    if (speed < 0) {
                        item.setFrame(2, -1);
                    } else {
                        item.setFrame(3, -1);
                    }
                }
                new StringBuffer().append("Done with baskets at ").append(path).toString();
                return;
            }

            addNode(basket);
            racers.addElement(basket);
            x -= 1100;
        }
    }

    public final void initSurface() {
        // Must run after loadImages has built timerIcon, ballIcon and comboIcon. The four keys
        // registered here are the ones refreshLabels updates, and the padding is a quarter unit,
        // for example 3 pixels at unit size 12.
        super.initSurface();
        paddingX = Game.unitSize / 4;
        paddingY = Game.unitSize / 4;
        Sprite scoreLabel = new Sprite(new TextLabel(Fonts.system, Fonts.bodyBold,
                this.app.getProperty("G_SCORE")
                        + ":", null));

        addHudItem("score", scoreLabel, 3, -1, 1);
        addHudItem("timer", timerIcon, 2, -1, 2);
        addHudItem("n_balls", ballIcon, 1, -1, 2);
        addHudItem("combo", comboIcon, 2, -1, 2);
    }

    private final void refreshLabels() {
        // Pushes all four counters to the HUD. Callers run it after each change to score, balls,
        // time or combo.
        setHudValue("score", score);
        setHudValue("n_balls", this.ballsLeft);
        setHudValue("timer", this.timeLeft);
        setHudValue("combo", this.comboCount);
    }

    /**
     * Removes the countdown and sets all baskets moving.
     */
    private final void pauseBaskets() {
        // Disposes the countdown and sets flag 1024 on every basket, the flag resumeRound sets and
        // endRound clears. It is reached from the countdown's end event (tag 7) and from a key
        // press during the countdown.
        this.countdownSprite.dispose();
        Racer2 basket;
        for (Enumeration racerList = this.listeners.elements(); racerList.hasMoreElements(); ) {
            basket = (Racer2) racerList.nextElement();
            basket.setFlag(1024, true);
        }
    }

    private final void activateSlider() {
        // resetControls runs even when the method returns early. State 3, the game-over panel, is
        // never left from here, and once timeUp is set the state is left unchanged, so no new aim
        // begins.
        resetControls();
        if (state == 3) {
            return;
        }
        if (!this.timeUp) {
            state = 1;
            this.slider.show();
            this.slider.setFlag(1024, true);
        }
    }

    private final void releaseSlider() {
        // Hides the emblem and clears its flag 1024; the callers then switch to the meter with
        // endRound.
        this.slider.hide();
        this.slider.setFlag(1024, false);
    }

    /**
     * Freezes baskets and balls and shows the power meter.
     */
    private final void endRound() {
        // Clears flag 1024 on every basket and every ball in flight, so the scene stands still
        // while the meter runs. It then enters state 4 with the meter at 0 and climbing by 50 per
        // frame, which moveCamera advances.
        Racer2 basket;
        for (Enumeration racerList = this.listeners.elements(); racerList.hasMoreElements(); ) {
            basket = (Racer2) racerList.nextElement();
            basket.setFlag(1024, false);
        }
        Racer ball;
        for (Enumeration ballList = this.balls.elements(); ballList.hasMoreElements(); ) {
            ball = (Racer) ballList.nextElement();
            ball.setFlag(1024, false);
        }
        state = 4;
        this.ballLayer.show();
        this.timerValue = 0;
        this.timerStep = 50;
        drawProgress();
    }

    /**
     * Sets baskets and balls moving again and hides the power meter.
     */
    private final void resumeRound() {
        // Turns flag 1024 back on for baskets and balls and hides the meter. The state is left
        // alone, so keyPressed sets 2 and moveCamera calls activateSlider afterwards.
        for (Enumeration racerList = this.listeners.elements(); racerList.hasMoreElements(); ) {
            Racer2 basket = (Racer2) racerList.nextElement();
            basket.setFlag(1024, true);
        }

        for (Enumeration ballList = this.balls.elements(); ballList.hasMoreElements(); ) {
            Racer ball = (Racer) ballList.nextElement();
            ball.setFlag(1024, true);
        }

        this.ballLayer.hide();
    }

    private final void drawProgress() {
        long progressValue;
        // Maps timerValue 0..1000 to 0..sliderWidth pixels in fixed point; sliderWidth 80 with
        // timerValue 500 gives 40. The clip starts half the width left of the group's centre, so
        // the small roll shows from its left end up to that many pixels.
        int progressPx = (int) FixedMath.toInt(progressValue = FixedMath.mul(FixedMath.div(FixedMath.toFixed(this.timerValue), stepMillis), FixedMath.toFixed(sliderWidth)));
        this.pegLayer.setPaintClip(0 - (sliderWidth / 2), 0 - (sliderHeight / 2), progressPx, sliderHeight);
    }

    /**
     * Makes a popup label bounce upwards within the screen.
     */
    private static void styleLabel(Node target) {
        // Gives the popup a Bouncer with a short upward offset of a quarter unit. The clip spans
        // the screen width from one unit above, and the node gets the same flag value, 19, as the
        // debris pieces.
        Bouncer bouncer = new Bouncer(target, 16);
        bouncer.setProp(3, 0 - (Game.unitSize / 4));
        bouncer.setProp(10220222, 0);
        bouncer.setProp(4, 10);
        target.addBehaviour(bouncer);
        target.setClip(0, 0 - Game.unitSize, Constants.screenWidth, 32767);
        target.setFlags((byte) 19);
    }

    public final void binWrapped(Racer2 racer2) {
        // When the focus basket wraps, it loses focus and the combo drops to 1. While no focus
        // exists, the next basket to wrap becomes the focus, so focus can pass to a basket
        // spawnNext did not pick.
        if (racer2 == focusBasket) {
            hideBasket(racer2);
            this.comboCount = 1;
        } else if (focusBasket == null) {
            showBasketState(racer2);
        }
    }

    public final void ballFinished(Racer racer) {
        // Only balls still in the balls vector count as missed. removeBall takes a scored ball out
        // first, so a ball that has already scored is not also charged as a miss.
        if (this.balls.contains(racer)) {
            ballMissed(racer);
        }
    }

    /**
     * A basket landed from its jump: turns the whole lane around with a new random speed.
     */
    public final void binLanded(Racer2 racer2) {
        // A landing focus basket gives up focus, and spawnNext hands it to another on-screen
        // basket before the lane is re-sped.
        if (racer2.state == 0) {
            hideBasket(racer2);
            spawnNext(racer2);
        }
        Vector targetPool = null;
        int trackType = 0;
        // Type 2 (path 8500) maps to easyBaskets, 1 to mediumBaskets and 0 (path 3500) to
        // hardBaskets, the same pairing initBaskets uses. basketType returns only these three
        // values, so targetPool is always set.
        switch (trackType = basketType(racer2)) {
            case 2:
                targetPool = this.easyBaskets;
                break;
            case 1:
                targetPool = this.mediumBaskets;
                break;
            case 0:
                targetPool = this.hardBaskets;
                break;
        }

        // The new speed takes the opposite sign of the landing basket's speed: positive becomes
        // negative, and zero or negative becomes positive. Every basket in the lane gets it, so
        // the lane keeps its spacing.
        long speed = racer2.velocity[0];
        long nextOffset = randomOffset();
        if (speed > 0) {
            nextOffset = 0 - nextOffset;
        }

        for (Enumeration racerList = targetPool.elements(); racerList.hasMoreElements(); ) {
            Racer2 item = (Racer2) racerList.nextElement();
            item.velocity[0] = nextOffset;
            if (nextOffset < 0) {
                item.setFrame(2, -1);
            } else {
                item.setFrame(3, -1);
            }
        }
    }

    /**
     * Maps a basket's lane depth to its type: 0 near, 1 middle, 2 far.
     */
    private static int basketType(Racer2 racer) {
        // FixedMath.toInt(lane) is compared with the path values from addBaskets. 6000 is type 1,
        // 8500 is type 2, and any other value, 3500 included, is type 0. ballScored and binLanded
        // both key off this result.
        switch ((int) FixedMath.toInt(racer.lane)) {
            case 6000:
                return 1;
            case 8500:
                return 2;
            default:
                return 0;
        }
    }

    public final void ballHitGround(Racer racer) {
        // Only plays the ground sound; scoring and misses are handled in other callbacks.
        Constants.playSound(groundSound, 1);
    }

    /**
     * A ball missed: costs time and bursts the paper into debris.
     */
    public final void ballMissed(Racer racer) {
        // A miss costs 2 seconds, clamped at 0. Reaching 0 sets timeUp before removeBall runs, so
        // removeBall opens the game-over panel if this was the last ball in flight.
        if (this.timeLeft > 0) {
            this.timeLeft -= 2;
            if (this.timeLeft <= 0) {
                this.timeLeft = 0;
                refreshLabels();
                this.timeUp = true;
            }
        }

        removeBall(racer);

        int binIndex = 0;

        // exitX, the ball's size, spaces the six debris pieces a third of it apart around the
        // ball.
        long exitX = racer.size;
        int binWidth = (racer.getWidth() + 1) / 3;
        int searchIndex = 0;
        // pick the debris sprite whose width is closest to a third of the ball
        while (true) {
            if (searchIndex >= 3) {
                break;
            }
            if (this.binRows[searchIndex].getRegion()[2] == binWidth || searchIndex == 2 || (searchIndex == 0 && binWidth > this.binRows[searchIndex].getRegion()[2])) {
                binIndex = searchIndex;
                break;
            }
            if (this.binRows[searchIndex].getRegion()[2] < binWidth && searchIndex > 0 && this.binRows[searchIndex - 1].getRegion()[2] > binWidth) {
                if (Math.abs(binWidth - this.binRows[searchIndex - 1].getRegion()[2]) < Math.abs(binWidth - this.binRows[searchIndex].getRegion()[2])) {
                    binIndex = searchIndex - 1;
                } else {
                    binIndex = searchIndex;
                }
                break;
            }
            searchIndex++;
        }

        Sprite animSprite = this.binRows[binIndex];

        // speedId, liftId and travelId are drawn once and shared by all six pieces, while each
        // piece gets its own random frame from randomFrame.
        int speedId = Platform.randomRange(2);
        int liftId = Platform.randomRange(15);
        int travelId = Platform.randomRange(40);

        // Six pieces: centre, left and right one third of exitX above the ball, then left, right
        // and centre at its height. Each is tagged 6 with this as listener, so handleEvent drops a
        // scrap when the piece reports back.
        Node riser = new ScrollWidget(this, racer.posX, racer.posY - (exitX / 3), racer.depth, randomFrame(animSprite));
        addToLayer(riser, racer.layer);
        riser.tags[2] = 6;
        riser.listener = this;
        riser.setClip(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, 0);
        riser.setFlags((byte) 19);
        Animator animator = new Animator(riser);
        // The first Animator prop varies by piece: the upper centre gets -travelId, the upper
        // sides -(travelId / 4) * 3 and the lower pieces -(travelId / 2). travelId 20 gives -20,
        // -15 and -10.
        animator.setProp(10220220, 0 - travelId);
        animator.setProp(21100210, speedId * 3);
        animator.setProp(21100212, travelId << 1);
        riser.addBehaviour(animator);

        Node riser2 = new ScrollWidget(this, racer.posX - (exitX / 3), racer.posY - (exitX / 3), racer.depth, randomFrame(animSprite));
        addToLayer(riser2, racer.layer);
        riser2.tags[2] = 6;
        riser2.listener = this;
        riser2.setClip(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, 0);
        riser2.setFlags((byte) 19);
        Animator animator2 = new Animator(riser2);
        animator2.setProp(10220220, 0 - ((travelId / 4) * 3));
        animator2.setProp(21100210, speedId * 3);
        animator2.setProp(21100212, travelId << 1);
        riser2.addBehaviour(animator2);
        Bounce bounce2 = new Bounce(riser2);
        // Each side piece also gets a Bounce whose first prop is -liftId on the left and +liftId
        // on the right, mirroring the pair. The centre pieces get no Bounce.
        bounce2.setProp(10220220, 0 - liftId);
        bounce2.setProp(21100211, speedId);
        riser2.addBehaviour(bounce2);

        Node riser3 = new ScrollWidget(this, racer.posX + (exitX / 3), racer.posY - (exitX / 3), racer.depth, randomFrame(animSprite));
        addToLayer(riser3, racer.layer);
        riser3.tags[2] = 6;
        riser3.listener = this;
        riser3.setClip(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, 0);
        riser3.setFlags((byte) 19);
        Animator animator3 = new Animator(riser3);
        animator3.setProp(10220220, 0 - ((travelId / 4) * 3));
        animator3.setProp(21100210, speedId * 3);
        animator3.setProp(21100212, travelId << 1);
        riser3.addBehaviour(animator3);
        Bounce bounce3 = new Bounce(riser3);
        bounce3.setProp(10220220, liftId);
        bounce3.setProp(21100211, speedId);
        riser3.addBehaviour(bounce3);

        Node riser4 = new ScrollWidget(this, racer.posX - (exitX / 3), racer.posY, racer.depth, randomFrame(animSprite));
        addToLayer(riser4, racer.layer);
        riser4.tags[2] = 6;
        riser4.listener = this;
        riser4.setClip(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, 0);
        riser4.setFlags((byte) 19);
        Animator animator4 = new Animator(riser4);
        animator4.setProp(10220220, 0 - (travelId / 2));
        animator4.setProp(21100210, speedId * 3);
        animator4.setProp(21100212, travelId << 1);
        riser4.addBehaviour(animator4);
        Bounce bounce4 = new Bounce(riser4);
        bounce4.setProp(10220220, 0 - liftId);
        bounce4.setProp(21100211, speedId);
        riser4.addBehaviour(bounce4);

        Node riser5 = new ScrollWidget(this, racer.posX + (exitX / 3), racer.posY, racer.depth, randomFrame(animSprite));
        addToLayer(riser5, racer.layer);
        riser5.tags[2] = 6;
        riser5.listener = this;
        riser5.setClip(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, 0);
        riser5.setFlags((byte) 19);
        Animator animator5 = new Animator(riser5);
        animator5.setProp(10220220, 0 - (travelId / 2));
        animator5.setProp(21100210, speedId * 3);
        animator5.setProp(21100212, travelId << 1);
        riser5.addBehaviour(animator5);
        Bounce bounce5 = new Bounce(riser5);
        bounce5.setProp(10220220, liftId);
        bounce5.setProp(21100211, speedId);
        riser5.addBehaviour(bounce5);

        Node riser6 = new ScrollWidget(this, racer.posX, racer.posY, racer.depth, randomFrame(animSprite));
        addToLayer(riser6, racer.layer);
        riser6.tags[2] = 6;
        riser6.listener = this;
        riser6.setClip(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, 0);
        riser6.setFlags((byte) 19);
        Animator animator6 = new Animator(riser6);
        animator6.setProp(10220220, 0 - (travelId / 2));
        animator6.setProp(21100210, speedId * 3);
        animator6.setProp(21100212, travelId << 1);
        riser6.addBehaviour(animator6);

        if (state == 3) {
            return;
        }
    }

    public final void ballTouched(Racer racer, Racer2 racer2) {
        racer2.setFrame(4, 6);
        racer2.startBounce(2);
    }

    /**
     * Takes a finished ball out of play and gives it back to the player.
     */
    private final void removeBall(Racer ball) {
        // Every finished ball, scored or missed, goes back into ballsLeft. The game ends only once
        // time is up and no ball is still in flight. ballsLeft reaching 1 means the player had
        // none left (state 2), so aiming restarts here.
        ball.dispose();

        this.balls.removeElement(ball);
        this.ballsLeft++;

        refreshLabels();
        if (this.timeUp && this.balls.size() == 0) {
            showGameOver();
        }

        if (this.ballsLeft == 1 && !this.timeUp) {
            activateSlider();
        }
    }

    /**
     * A ball landed in a basket: scores, extends the timer and shows popups.
     */
    public final void ballScored(Racer racer, Racer2 racer2) {
        // refreshLabels runs before any counter changes and again at the end, after score and time
        // are updated.
        Constants.playSound(scoreSound, 1);
        refreshLabels();

        racer2.setFrame(1, 24);
        racer2.trigger();
        removeBall(racer);
        // removeBall may just have opened the game-over panel; nothing more is scored then.
        if (state == 3) {
            return;
        }
        // A hit on the basket in state 0 raises the combo and shows it, less one, on the bonus
        // label for 24 ticks. onAction hides the label through tag 5. Any other hit resets the
        // combo to 1, so the first bonus hit shows x 1.
        if (racer2.state == 0) {
            this.comboCount++;
            String label = this.app.getProperty("M_COMBO") + " x " + (this.comboCount - 1);
            this.bonusText.setText(label);
            this.bonusLabel.show();
            this.bonusLabel.setTimer(24, (byte) 1);
            this.bonusLabel.listener = this;
        } else {
            this.comboCount = 1;
        }

        if (this.dropCount < 50) {
            this.dropCount++;
        }

        int type = basketType(racer2);
        int scoreAdd = 0;
        int timeAdd = 0;

        // Points and seconds scale with the combo after the update. A bonus hit on a type 2 basket
        // at combo 2 gives 12 points and 12 seconds, while a plain type 0 hit gives 1 point and 2
        // seconds.
        switch (type) {
            case 0:
                scoreAdd = comboCount * 1;
                timeAdd = comboCount * 2;
                break;
            case 1:
                scoreAdd = comboCount * 3;
                timeAdd = comboCount * 4;
                break;
            case 2:
                scoreAdd = comboCount * 6;
                timeAdd = comboCount * 6;
                break;
        }

        this.score += scoreAdd;
        // Time is capped at 99. Once timeUp is set, timeAdd is zeroed, so the popup shows 0
        // seconds.
        if (!this.timeUp) {
            this.timeLeft += timeAdd;
            if (this.timeLeft > 99) {
                this.timeLeft = 99;
            }
        } else {
            timeAdd = 0;
        }

        TextLabel scoreText = new TextLabel(Fonts.system, this.app.getTextPalette(), "%" + scoreAdd + "pts", null);
        Sprite scoreSprite = new Sprite(scoreText);
        Node scorePopup = new Node(scoreSprite);
        scorePopup.layer = racer2.layer;
        Node body = racer2.getBodyNode();
        // Both popups start at the basket body's position and share its layer. The time popup's
        // bottom sits a quarter unit above the score popup's top.
        scorePopup.coords[0] = body.coords[0];
        scorePopup.coords[1] = body.coords[1];
        TextLabel timeText = new TextLabel(Fonts.system, this.app.getTextPalette(), "%" + timeAdd + "s", null);
        Sprite timeSprite = new Sprite(timeText);
        Node timePopup = new Node(timeSprite);
        timePopup.coords[0] = scorePopup.coords[0];
        timePopup.setBottom(scorePopup.getBounds()[1] - (Game.unitSize / 4));
        timePopup.layer = racer2.layer;
        // The basket's horizontal velocity is projected at its lane, then turned into an integer
        // by parsing its decimal text. The result is the first prop of both popups' Bouncers, so
        // the two move alike.
        long riseFx = projectXFixed(racer2.velocity[0], racer2.lane);
        String riseText = FixedMath.toString(riseFx);
        int riseDy = Platform.parseNumber(riseText);
        Platform.trace(riseDy);
        Bouncer scoreFx = new Bouncer(scorePopup, 15);
        scoreFx.setProp(10220220, riseDy);
        scorePopup.addBehaviour(scoreFx);
        Bouncer timeFx = new Bouncer(timePopup, 15);
        timeFx.setProp(10220220, riseDy);
        timePopup.addBehaviour(timeFx);
        addNode(scorePopup);
        styleLabel(scorePopup);
        addNode(timePopup);
        styleLabel(timePopup);
        refreshLabels();
    }

    /**
     * Loads all sprites and builds the baskets, slider, power meter and bonus label.
     */
    private final void loadImages() {
        // Sets shared static switches on the Racer, Racer2 and GameScene classes before any basket
        // or ball is built.
        setBackgroundColors((int[]) null);
        Racer2.debugDraw = false;
        Racer.useCustomDraw = false;
        Racer2.autoBrake = true;
        Racer2.useShadows = true;
        Racer.debugMode = true;
        GameScene.debugCamera = false;

        Image shared       = null;
        Image binHardImage = null;
        Image binMdmImage  = null;
        Image binEsyImage  = null;
        Image lbHardImage  = null;
        Image lbMdmImage   = null;
        Image lbEsyImage   = null;
        Image paperFrames  = null;
        Image expEsyImage  = null;
        Image expMdmImage  = null;
        Image expHrdImage  = null;

        // The first load that throws is printed, and that image and every later one stay null.
        try {
            shared       = Platform.createImage("quickfire.png");
            binHardImage = Platform.createImage("bin_easy.png");
            binMdmImage  = Platform.createImage("bin_medium.png");
            binEsyImage  = Platform.createImage("bin_hard.png");
            lbHardImage  = Platform.createImage("lady_bin_easy.png");
            lbMdmImage   = Platform.createImage("lady_bin_medium.png");
            lbEsyImage   = Platform.createImage("lady_bin_hard.png");
            paperFrames  = Platform.createImage("paperframes.png");
            expEsyImage  = Platform.createImage("exp_esy.png");
            expMdmImage  = Platform.createImage("exp_mdm.png");
            expHrdImage  = Platform.createImage("exp_hrd.png");
        } catch (Exception ex) {
            Exception e = ex;
            e.printStackTrace();
        }

        // The three HUD icons come from row 0 of the sheet, side by side at x 0, sideW and rightX.
        this.ballIcon       = new Sprite(shared, 0, 0, frameW, frameH, 1);
        this.timerIcon      = new Sprite(shared, sideW, 0, sideGapW, sideGapH, 1);
        this.comboIcon      = new Sprite(shared, rightX, 0, rightW, rightH, 1);

        this.binRows        = new Sprite[3];
        // Debris rows at three sizes. The three trailing arguments are the same for all three, so
        // only position and cell size differ.
        this.binRows[0]     = new Sprite(shared, 0, ballY, ballCols, ballRows, 9, 15, 3);
        this.binRows[1]     = new Sprite(shared, ballRowX, ballRowY, ladyCols, ladyRows, 9, 15, 3);
        this.binRows[2]     = new Sprite(shared, ladyX, ladyY, ladyColsAlt, ladyRowsAlt, 9, 15, 3);

        this.sidePegs       = new Sprite[3];
        // Scrap rows. The three share a frame delay of 2 so their animations run at one pace.
        this.sidePegs[0]    = new Sprite(shared, 0, pegY, pegCols, pegRows, 3);
        this.sidePegs[1]    = new Sprite(shared, pegRowX, pegRowY, pegColsB, pegRowsB, 3);
        this.sidePegs[2]    = new Sprite(shared, pegRowXB, pegRowYB, pegColsC, pegRowsC, 3);

        // Two strips stacked at slotY. paperRoll goes into ballLayer as the full-width roll, and
        // paperRollSmall goes into pegLayer, whose clip drawProgress sets.
        this.paperRollSmall = new Sprite(shared, 0, slotY, sliderWidth, sliderHeight, 1);
        this.paperRoll      = new Sprite(shared, 0, slotY + sliderHeight, sliderWidth, sliderHeight, 1);

        this.sidePegs[0].setFrameDelay(2);
        this.sidePegs[1].setFrameDelay(2);
        this.sidePegs[2].setFrameDelay(2);

        // Basket sprites are cut per lane size from the inherited large, medium and small
        // dimensions. Each image supplies the left part, the right part below it and the bar below
        // that.
        this.binEasyLeft   = new Sprite(binHardImage, 0, 0, largeWidth, largeHeight, 1);
        this.binEasyRight  = new Sprite(binHardImage, 0, largeHeight, largeSpacing, largeMargin, 1);

        this.ladyEasyLeft  = new Sprite(lbHardImage, 0, 0, largeWidth, largeHeight, 1);
        this.ladyEasyRight = new Sprite(lbHardImage, 0, largeHeight, largeSpacing, largeMargin, 1);

        this.binEasyBar    = new Sprite(binHardImage, 0, largeHeight + largeMargin, largeSpacing, largeGap, 2, 16, 127);
        this.ladyEasyBar   = new Sprite(lbHardImage, 0, largeHeight + largeMargin, largeSpacing, largeGap, 2, 16, 127);
        this.expEasy       = new Sprite(expEsyImage, 0, 0, largeIconWidth, largeIconHeight, 7);

        this.binMedLeft    = new Sprite(binMdmImage, 0, 0, mediumWidth, mediumHeight, 1);
        this.binMedRight   = new Sprite(binMdmImage, 0, mediumHeight, mediumSpacing, mediumMargin, 1);
        this.ladyMedLeft   = new Sprite(lbMdmImage, 0, 0, mediumWidth, mediumHeight, 1);
        this.ladyMedRight  = new Sprite(lbMdmImage, 0, mediumHeight, mediumSpacing, mediumMargin, 1);
        this.binMedBar     = new Sprite(binMdmImage, 0, mediumHeight + mediumMargin, mediumSpacing, mediumGap, 2, 16, 127);
        this.ladyMedBar    = new Sprite(lbMdmImage, 0, mediumHeight + mediumMargin, mediumSpacing, mediumGap, 2, 16, 127);
        this.expMed        = new Sprite(expMdmImage, 0, 0, mediumIconWidth, mediumIconHeight, 7);

        this.binHardLeft   = new Sprite(binEsyImage, 0, 0, smallWidth, smallHeight, 1);
        this.binHardRight  = new Sprite(binEsyImage, 0, smallHeight, smallSpacing, smallMargin, 1);
        this.ladyHardLeft  = new Sprite(lbEsyImage, 0, 0, smallWidth, smallHeight, 1);
        this.ladyHardRight = new Sprite(lbEsyImage, 0, smallHeight, smallSpacing, smallMargin, 1);
        this.binHardBar    = new Sprite(binEsyImage, 0, smallHeight + smallMargin, smallSpacing, smallGap, 2, 16, 127);
        this.ladyHardBar   = new Sprite(lbEsyImage, 0, smallHeight + smallMargin, smallSpacing, smallGap, 2, 16, 127);
        this.expHard       = new Sprite(expHrdImage, 0, 0, smallIconWidth, smallIconHeight, 7);

        // The local Image named paperFrames shadows this field. addTiles reads the image and fills
        // the field's sprite, which keyPressed gives to every thrown ball.
        this.paperFrames = new Sprite(false);
        // Each unit size cuts several rows of shrinking square frames. In the default case the
        // first row starts 48 wide at x 0 and loses 1 pixel per frame.
        switch (Game.unitSize) {
            case 8:
                addTiles(paperFrames, this.paperFrames, 0,   0,  23, 23, 1);
                addTiles(paperFrames, this.paperFrames, 207, 12,  9,  9, 1);
                addTiles(paperFrames, this.paperFrames, 207, 21,  6,  6, 1);
                break;
            case 12:
                addTiles(paperFrames, this.paperFrames, 0,   0,  31, 31, 1);
                addTiles(paperFrames, this.paperFrames, 0,  31,  23, 23, 1);
                addTiles(paperFrames, this.paperFrames, 207, 43,  9,  9, 1);
                addTiles(paperFrames, this.paperFrames, 185, 45,  6,  6, 1);
                break;
            case 24:
                addTiles(paperFrames, this.paperFrames, 0,   0,  74, 74, 2);
                addTiles(paperFrames, this.paperFrames, 0,  74,  62, 62, 2);
                addTiles(paperFrames, this.paperFrames, 0, 136,  46, 46, 2);
                addTiles(paperFrames, this.paperFrames, 414,  0,  18, 18, 2);
                addTiles(paperFrames, this.paperFrames, 414, 18,  12, 12, 2);
                break;
            case 36:
                addTiles(paperFrames, this.paperFrames, 0,   0,  96, 96, 2);
                addTiles(paperFrames, this.paperFrames, 0,  96,  86, 86, 2);
                addTiles(paperFrames, this.paperFrames, 0, 182,  74, 74, 2);
                addTiles(paperFrames, this.paperFrames, 0, 256,  62, 62, 2);
                addTiles(paperFrames, this.paperFrames, 0, 318,  46, 46, 2);
                addTiles(paperFrames, this.paperFrames, 414, 182, 18, 18, 2);
                break;
            case 48:
                addTiles(paperFrames, this.paperFrames, 0,   0, 148, 148, 4);
                addTiles(paperFrames, this.paperFrames, 0, 148, 124, 124, 4);
                addTiles(paperFrames, this.paperFrames, 0, 272,  92,  92, 4);
                addTiles(paperFrames, this.paperFrames, 828,  0,  36,  36, 4);
                addTiles(paperFrames, this.paperFrames, 828, 36,  24,  24, 4);
                break;
            default:
                addTiles(paperFrames, this.paperFrames, 0,   0,  48, 48, 1);
                addTiles(paperFrames, this.paperFrames, 0,  48,  43, 43, 1);
                addTiles(paperFrames, this.paperFrames, 0,  91,  37, 37, 1);
                addTiles(paperFrames, this.paperFrames, 0, 128,  31, 31, 1);
                addTiles(paperFrames, this.paperFrames, 0, 159,  23, 23, 1);
                addTiles(paperFrames, this.paperFrames, 207, 91,  9,  9, 1);
                break;
        }

        // Lanes are built only now because addBaskets needs the bar and exp sprites made above.
        initBaskets();
        try {
            // The intro background is added only when autoScroll is on. Any exception while
            // building it is ignored, and the scene continues without it.
            if (GameScene.autoScroll) {
                Sprite bg    = createBackground(true);
                this.introSprite = new Node(bg);
                this.introSprite.coords[0] = Constants.screenWidth / 2;
                this.introSprite.setY(0);
                addToLayer(this.introSprite, 10000);
            }
        } catch (Exception ex) {
        }

        // The emblem sits centred half a unit above the bottom edge; it stays hidden until
        // activateSlider shows it.
        this.slider = new SpinningEmblem(this, 0, -550, 0);
        this.slider.coords[0] = Constants.screenWidth / 2;
        this.slider.coords[1] = Constants.screenHeight - Game.unitSize / 2;
        addToLayer(this.slider, 0);

        // The meter group is centred two units above the bottom and starts hidden; endRound shows
        // it.
        this.ballLayer = new Group();
        this.ballLayer.coords[0] = Constants.screenWidth / 2;
        this.ballLayer.coords[1] = Constants.screenHeight - (Game.unitSize << 1);

        Node rollNode = new Node(this.paperRoll);
        this.ballLayer.add(rollNode);

        this.pegLayer = new Group();
        Node pegNode  = new Node(this.paperRollSmall);
        this.pegLayer.add(pegNode);
        this.ballLayer.add(this.pegLayer);
        addToLayer(this.ballLayer, 0);
        this.ballLayer.hide();

        // The bonus label is tagged 5 so onAction can hide it when its timer ends. It sits centred
        // half a unit from the top.
        this.bonusText  = new TextLabel(Fonts.system, this.app.getTextPalette(), "bonus!", null);
        this.bonusLabel = new Node(new Sprite(this.bonusText));
        this.bonusLabel.tags[2] = 5;
        this.bonusLabel.setY(Game.unitSize / 2);
        this.bonusLabel.coords[0] = Constants.screenWidth / 2;
        this.bonusLabel.hide();
        addToLayer(this.bonusLabel, 0);

        // Layout runs before initSurface, which needs the HUD icons built above. refreshLabels
        // then fills the new HUD items.
        layoutScene();

        this.slider.hide();
        initSurface();
        refreshLabels();

        this.playTheme();
        Constants.playSound(startSound, 1);
    }

    /**
     * Per-frame update: counts the timer down and swings the power meter.
     */
    public final boolean moveCamera() {
        // The countdown only runs while state is above 0 and not 5. Each due tick takes one second
        // off. At 0 it sets timeUp, and with no ball in flight it opens the game-over panel at
        // once; otherwise removeBall opens it when the last ball comes back.
        layoutScene();

        boolean active = state > 0 && state != 5;
        if (active && ((Platform) this.app).isTimerDue(20)) {
            if (this.timeLeft > 0) {
                this.timeLeft--;
                refreshLabels();
                if (this.timeLeft == 0) {
                    this.timeUp = true;

                    if (this.balls.size() == 0) {
                        showGameOver();
                    }
                }
            }
        }

        // Meter trace with step 50: 20 frames to reach 1000, where the step flips to -50 and the
        // value is clamped; 20 frames back to 0; then the next frame sees 0 with a negative step,
        // resumes the round and returns to aiming without a throw.
        if (state == 4) {
            if (this.timerValue == 0 && this.timerStep < 0) {
                resumeRound();
                activateSlider();
                return true;
            }
            this.timerValue += this.timerStep;
            if (this.timerValue >= 1000) {
                this.timerStep = 0 - this.timerStep;
                this.timerValue = 1000;
            } else if (this.timerValue <= 0) {
                this.timerValue = 0;
            }
            drawProgress();
        }
        return true;
    }

    public final void keyPressed(int key) {
        // Each state handles only its own input: 1 leaves aiming for the meter on action 8, 2 sets
        // flag 1024 on the scene, 3 dismisses the game-over panel, 4 throws on action 8, and 5
        // skips the countdown.
        int action = ((Platform) this.app).getGameAction(key);
        switch (state) {
            case 1:
                switch (action) {
                    case 8:
                        releaseSlider();
                        endRound();
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                setFlag(1024, true);
                return;
            case 3:
                dismissPanel();
                break;
            case 4:
                switch (action) {
                    case 8: {
                        resumeRound();
                        // The thrown ball uses the paperFrames sprite, joins layer 3000 and the
                        // balls vector, and leaves the player's hand.
                        this.activeBall = new Racer(this, this.paperFrames, 0, -645, 0, 150);
                        addToLayer(this.activeBall, 3000);
                        this.balls.addElement(this.activeBall);
                        this.ballsLeft--;
                        refreshLabels();

                        // the meter position picks the lane: near, middle or far
                        int speedSlot = (int) FixedMath.toInt(FixedMath.mul(FixedMath.div(FixedMath.toFixed(this.timerValue - this.timerStep >= 0 ? this.timerValue - this.timerStep : 0L), stepMillis), FixedMath.toFixed(sliderWidth)));
                        // The slot uses the meter value from before this frame's step, clamped at
                        // 0. With sliderWidth 80 the thirds are 26 pixels wide, so timerValue 550
                        // and step 50 give 500 and 40 pixels, which is slot 1, the mediumBaskets
                        // lane. At the top, 1000 with step -50 gives 1050 and 84 pixels, which
                        // falls to the default easyBaskets lane.
                        switch (speedSlot / (sliderWidth / 3)) {
                            case 0:
                                this.activeBall.attachTo(this.slider, (Racer2) this.hardBaskets.elementAt(0));
                                break;
                            case 1:
                                this.activeBall.attachTo(this.slider, (Racer2) this.mediumBaskets.elementAt(0));
                                break;
                            default:
                                this.activeBall.attachTo(this.slider, (Racer2) this.easyBaskets.elementAt(0));
                                break;
                        }
                        // State 2 holds only while no ball is left in hand; otherwise
                        // activateSlider moves straight back to aiming.
                        this.state = 2;
                        if (this.ballsLeft > 0) {
                            activateSlider();
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 5:
                // Skips the countdown: baskets start and aiming begins at once, and the countdown
                // node is disposed.
                pauseBaskets();
                activateSlider();
                return;
            default:
                break;
        }
    }

    public final void keyReleased(int key) {
        ((Platform) this.app).getGameAction(key);
    }

    /**
     * Pointer input: a long enough swipe while aiming sets the throw angle.
     */
    public final boolean onPointer(int type, int x, int y) {
        // The superclass sees the event first and, if it handles it, nothing else runs here.
        if (super.onPointer(type, x, y)) {
            return true;
        }
        switch (state) {
            case 1:
                switch (type) {
                    case 408031: {
                        if (!this.pendingTouch) {
                            return false;
                        }
                        endPoint[0] = x;
                        endPoint[1] = y;
                        this.pendingTouch = false;
                        // Swipes shorter than two units are ignored; at unit size 12 that is 24
                        // pixels, compared with squared lengths to avoid a square root.
                        if (((this.endPoint[0] - this.startPoint[0]) * (this.endPoint[0] - this.startPoint[0]) + (this.endPoint[1] - this.startPoint[1]) * (this.endPoint[1] - this.startPoint[1])) < (Game.unitSize << 1) * (Game.unitSize << 1)) {
                            return false;
                        }
                        long flingSpeed;
                        // Angles above half a turn are moved into the negative range, so the angle
                        // runs from minus half a turn to plus half a turn.
                        if ((flingSpeed = Angles.angleOf(this.startPoint[0], this.startPoint[1], this.endPoint[0], this.endPoint[1])) > Angles.halfTurn) {
                            flingSpeed = 0 - (Angles.fullTurn - flingSpeed);
                        }
                        long vlim = FixedMath.mul(cameraScaleDefault, flingSpeed);
                        // The scaled angle must lie within ±60 in fixed point, or the swipe is
                        // ignored. Inside that range it is clamped to the emblem's phaseLimit
                        // before it becomes the phase, and the meter then starts as with a key.
                        if (vlim > FixedMath.toFixed(60L) || vlim < FixedMath.toFixed(-60L)) {
                            return false;
                        } else {
                            if (vlim > this.slider.phaseLimit) {
                                vlim = this.slider.phaseLimit;
                            } else if (vlim < 0 - this.slider.phaseLimit) {
                                vlim = 0 - this.slider.phaseLimit;
                            }
                            this.slider.phase = vlim;
                            releaseSlider();
                            endRound();
                            return true;
                        }
                    }
                    case 408033:
                        this.startPoint[0] = x;
                        this.startPoint[1] = y;
                        this.pendingTouch = true;
                        return true;
                    default:
                        return false;
                }
            case 3:
                dismissPanel();
                return true;
            case 4:
                switch (type) {
                    case 408033:
                        // In the meter and countdown states a pointer event only dispatches action
                        // 8, the action keyPressed responds to.
                        dispatchAction(8);
                        return true;
                    default:
                        return false;
                }
            case 5:
                switch (type) {
                    case 408033:
                        dispatchAction(8);
                        return true;
                    default:
                        return false;
                }
            default:
                break;
        }
        return false;
    }

    private final void showGameOver() {
        // The new-high-score line is added only when isHighScore accepts the score. The panel is
        // built with 1024, the tag value handleEvent answers by returning to the menu, and state 3
        // then blocks further aiming.
        Constants.playSound(gameOverSound, 1);
        StringBuffer overText = new StringBuffer();
        overText.append(this.app.getProperty("G_GAME_OVER"));
        String end = " \n \n ";
        if (this.app.isHighScore(this.score)) {
            overText.append(end);
            overText.append(this.app.getProperty("G_NEW_HIGH_SCORE"));
        }
        Node gameover = buildPanel(overText.toString(), null, (short) 1024);
        gameover.listener = this;
        gameover.layer = 0;
        layoutScene();
        state = 3;
    }

    public final void handleEvent(Node entity) {
        // Tag 6 comes from debris pieces, 7 from the countdown node and 1024 from the game-over
        // panel. Any other tag goes to the superclass.
        int status = entity.tags[2];
        switch (status) {
            case 6: {
                // debris finished: drop a matching paper scrap at its position
                ScrollWidget pair   = (ScrollWidget) entity;
                Sprite pegSource    = this.sidePegs[0];
                // The finished piece's width picks the scrap row: pegColsB gives sidePegs[1],
                // pegColsC gives sidePegs[2] and anything else gives sidePegs[0]. At unit size 8
                // both widths are 2, so sidePegs[1] wins.
                if (pair.sprite.getRegion()[2] == pegColsB) {
                    pegSource = this.sidePegs[1];
                } else if (pair.sprite.getRegion()[2] == pegColsC) {
                    pegSource = this.sidePegs[2];
                }
                Sprite debris = pegSource.copy();
                debris.setLoopMode(1);
                ScrollWidget spark = new ScrollWidget(this, FixedMath.toFixed(pair.coords[0]), 0L, pair.scale, debris);
                addToLayer(spark, pair.layer);
                return;
            }
            case 7:
                // The countdown finished, so baskets start moving and aiming begins.
                pauseBaskets();
                activateSlider();
                return;
            case 1024:
                this.app.returnToMenu();
                return;
            default:
                super.handleEvent(entity);
                return;
        }
    }

    public final int getDepth() {
        return this.score;
    }

    public final void onAction(Node node, int code) {
        // Tag 5 is the bonus label. Its listener is cleared when it hides, and ballScored sets it
        // again on the next bonus hit.
        int eventId = node.tags[2];
        switch (eventId) {
            case 5:
                this.bonusLabel.hide();
                this.bonusLabel.listener = null;
                return;
            default:
                super.onAction(node, code);
                return;
        }
    }

    /**
     * Copy of the sprite with a random frame, flip and mode.
     */
    private static Sprite randomFrame(Sprite debris) {
        // Picks a random frame index below the frame count. It then applies transform 4 on a coin
        // flip and mode 1 on a second, independent flip.
        Sprite f = debris.copy();
        int frameCount = f.getFrames().length;
        int randomFrame = Platform.randomInt(frameCount);
        f.setFrame(randomFrame);
        if (Platform.randomInt(2) == 0) {
            f.setTransform(4);
        }
        if (Platform.randomInt(2) == 0) {
            f.setMode(1);
        }
        return f;
    }

    public final void loadState(DataInputStream dis) throws IOException {
        dis.close();
    }

    /**
     * Resets score, balls, timer and combo, then starts the 5..1 countdown.
     */
    public final void startGame() {
        // Counters are reset before loadImages so its refreshLabels shows 0 points, 3 balls, 60
        // seconds and combo 1.
        this.score = 0;
        this.ballsLeft = 3;
        this.timeLeft = 60;
        this.comboCount = 1;

        loadImages();

        this.state = 5;

        // Baskets are held still while the countdown runs; pauseBaskets starts them.
        Racer2 basket;
        for (Enumeration racerList = this.listeners.elements(); racerList.hasMoreElements(); ) {
            basket = (Racer2) racerList.nextElement();
            basket.setFlag(1024, false);
        }

        Sprite countdown = new Sprite(false);
        // The frames read 5 down to 1, each shown for 24 ticks.
        for (int i = 5; i > 0; i--) {
            TextLabel frame = new TextLabel(this.app.getLargeFont(), this.app.getTextPalette(), String.valueOf(i), null);
            countdown.addFrame(frame);
        }
        countdown.setFrameDelay(24);
        countdown.setLoopMode(1);
        this.countdownSprite = new Node(countdown);
        Node cd = this.countdownSprite;
        // Tag 7 routes the countdown's event to the handleEvent case that starts play.
        cd.tags[2] = 7;
        this.countdownSprite.listener = this;
        this.countdownSprite.coords[0] = Constants.screenWidth / 2;
        this.countdownSprite.coords[1] = Constants.screenHeight / 2;
        addToLayer(this.countdownSprite, 0);
    }

    public final void restoreGame() throws IOException {
        DataInputStream stream = this.app.openSaveStream();
        stream.close();
        loadImages();
    }
}
