/*
 * Runs a paper-throwing mini-game in which the player picks one of three difficulties and throws a
 * paper ball at a moving bin; each hit adds points, and each miss costs a life and resets the
 * current score. startGame loads the sprites, builds the difficulty menu and sets state 4.
 * keyPressed, onClick and onPointer then move the scene through aiming (state 1, set by
 * startAiming) and flight (state 2, set by launchBall). The public ball methods update score,
 * lives and gauge and start the next throw, or open the game-over panel (state 3). A static block
 * picks sprite-sheet geometry from Game.unitSize before loadResources cuts the images.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Bin Game Screen class.
 */
public final class BinGameScreen
        extends GameScene
{

    /* Bin Game characteristics */
    private static int easyBinX;
    private static int easyBinY;
    private static int easyBinWidth;
    private static int easyBinHeight;
    private static int mediumBinX;
    private static int mediumBinY;
    private static int mediumBinWidth;
    private static int mediumBinHeight;
    private static int hardBinX;

    /**
     * Row layout of the shared sheet: the ball rows start below the medium bin row, each row below
     * the one before it. All of these are filled in by the static block for the current unit size.
     */
    private static int ballRowY;
    private static int ballFrameWidth;
    private static int ballFrameHeight;

    private static int hardBinY;
    private static int mediumBallY;
    private static int mediumBallWidth;
    private static int mediumBallHeight;
    private static int hardBallX;
    private static int hardBallY;
    private static int hardBallWidth;
    private static int hardBallHeight;

    /**
     * Used by loadResources as the vertical position of the wind pointer sprite, not as a cap on
     * gauge; that cap is gaugeLimit.
     */
    private static int gaugeMax;
    private static int easyHitPoints;
    private static int mediumHitPoints;
    private static int hardHitPoints;

    /**
     * Indexed by selectedDifficulty (0 to 2): the points ballScored adds per hit and the value
     * selectDifficulty shows next to the score label.
     */
    private static int[] pointsPerDrop = { 1, 3, 6 };


    /** Best score. */
    private int bestScore;

    /** Remaining lives. */
    private int lives;

    /* Dashboard sprites */
    private Sprite lifeSprite;
    private Sprite leftSprite;
    private Sprite rightSprite;
    private Sprite scoreLabelSprite;

    /* Bin sprites */
    private Sprite easyBinTop;
    private Sprite easyBinBottom;
    private Sprite easyExplosion;
    private Sprite mediumBinTop;
    private Sprite mediumBinBottom;
    private Sprite mediumExplosion;
    private Sprite hardBinTop;
    private Sprite hardBinBottom;
    private Sprite hardExplosion;

    private Sprite easyBallSprite;
    private Sprite mediumBallSprite;
    private Sprite hardBallSprite;
    private Sprite paperFrames;
    /**
     * One sprite per difficulty, each cut with three frames; ballScored copies the one for the
     * current difficulty to show the points popup.
     */
    private Sprite ballFrames[];
    /**
     * One single-frame sprite per difficulty, taken from just right of that difficulty's three
     * ball frames on the sheet.
     */
    private Sprite dropFrames[];

    private Node pointerSprite;
    private Node scoreDisplay;

    private Node introSprite;

    private Group mainGroup;

    private Group difficultyGroup;
    private TextLabel timerText;
    private TextLabel difficultyText;
    private TextLabel scoreText;

    /**
     * The current bin; selectDifficulty disposes the previous one before building a new one, so
     * only one bin is in the scene at a time.
     */
    private Racer2 binMover;
    /**
     * A new Racer is created for each throw by launchBall and disposed in ballFinished.
     */
    private Racer dropBall;

    private SpinningEmblem aimPointer;

    /**
     * Upper bound for gauge; selectDifficulty sets it to 500, 325 or 235 for easy, medium or hard.
     */
    private int gaugeLimit = 500;
    /**
     * Bounds the random part of the wind in startAiming. It grows by 10 per hit, up to gaugeLimit,
     * so later throws can get stronger wind; startGame resets it to 150.
     */
    private int gauge = 0;

    /**
     * Static, so the chosen difficulty carries over to later instances of this screen. keyPressed
     * wraps it within 0 to 2.
     */
    private static int selectedDifficulty = 0;



    /**
     * Chooses sheet geometry and gauge values for the device's unit size; any unit size not listed
     * falls to the default branch. Offsets chain off earlier values. For unitSize 12: ballRowY =
     * mediumBinHeight = 17, mediumBallY = 17 + 19 = 36, hardBallY = 36 + 14 = 50. mediumBinX
     * equals easyBinWidth, so the medium bin image sits right after the easy one on the same row.
     */
    static
    {
        switch (Game.unitSize)
        {
            case 8:
                easyBinX = 0;
                easyBinY = 0;

                easyBinWidth = 11;
                easyBinHeight = 8;
                mediumBinX = easyBinWidth;
                mediumBinY = 0;
                mediumBinWidth = 16;
                mediumBinHeight = 11;
                hardBinX = 0;
                ballRowY = mediumBinHeight;
                ballFrameWidth = 9;
                ballFrameHeight = 13;
                hardBinY = 0;
                mediumBallY = ballRowY + ballFrameHeight;
                mediumBallWidth = 7;
                mediumBallHeight = 10;
                hardBallX = 0;
                hardBallY = mediumBallY + mediumBallHeight;
                hardBallWidth = 5;
                hardBallHeight = 7;

                gaugeMax = 80;
                easyHitPoints = 2;
                mediumHitPoints = 1;
                hardHitPoints = 1;
                break;
            case 12:
                easyBinX = 0;
                easyBinY = 0;

                easyBinWidth = 16;
                easyBinHeight = 12;
                mediumBinX = easyBinWidth;
                mediumBinY = 0;
                mediumBinWidth = 24;
                mediumBinHeight = 17;
                hardBinX = 0;
                ballRowY = mediumBinHeight;
                ballFrameWidth = 13;
                ballFrameHeight = 19;
                hardBinY = 0;
                mediumBallY = ballRowY + ballFrameHeight;
                mediumBallWidth = 10;
                mediumBallHeight = 14;
                hardBallX = 0;
                hardBallY = mediumBallY + mediumBallHeight;
                hardBallWidth = 8;
                hardBallHeight = 11;

                gaugeMax = 120;
                easyHitPoints = 2;
                mediumHitPoints = 1;
                hardHitPoints = 1;
                break;
            case 24:
                easyBinX = 0;
                easyBinY = 0;

                easyBinWidth = 32;
                easyBinHeight = 24;
                mediumBinX = easyBinWidth;
                mediumBinY = 0;
                mediumBinWidth = 48;
                mediumBinHeight = 34;
                hardBinX = 0;
                ballRowY = mediumBinHeight;
                ballFrameWidth = 26;
                ballFrameHeight = 38;
                hardBinY = 0;
                mediumBallY = ballRowY + ballFrameHeight;
                mediumBallWidth = 20;
                mediumBallHeight = 28;
                hardBallX = 0;
                hardBallY = mediumBallY + mediumBallHeight;
                hardBallWidth = 16;
                hardBallHeight = 22;

                gaugeMax = 280;
                easyHitPoints = 4;
                mediumHitPoints = 2;
                hardHitPoints = 2;
                break;
            case 36:
                easyBinX = 0;
                easyBinY = 0;

                easyBinWidth = 48;
                easyBinHeight = 36;
                mediumBinX = easyBinWidth;
                mediumBinY = 0;
                mediumBinWidth = 72;
                mediumBinHeight = 52;
                hardBinX = 0;
                ballRowY = mediumBinHeight;
                ballFrameWidth = 40;
                ballFrameHeight = 56;
                hardBinY = 0;
                mediumBallY = ballRowY + ballFrameHeight;
                mediumBallWidth = 30;
                mediumBallHeight = 42;
                hardBallX = 0;
                hardBallY = mediumBallY + mediumBallHeight;
                hardBallWidth = 24;
                hardBallHeight = 34;

                gaugeMax = 480;
                easyHitPoints = 4;
                mediumHitPoints = 2;
                hardHitPoints = 2;
                break;
            case 48:
                easyBinX = 0;
                easyBinY = 0;

                easyBinWidth = 64;
                easyBinHeight = 48;
                mediumBinX = easyBinWidth;
                mediumBinY = 0;
                mediumBinWidth = 96;
                mediumBinHeight = 68;
                hardBinX = 0;
                ballRowY = mediumBinHeight;
                ballFrameWidth = 52;
                ballFrameHeight = 76;
                hardBinY = 0;
                mediumBallY = ballRowY + ballFrameHeight;
                mediumBallWidth = 40;
                mediumBallHeight = 56;
                hardBallX = 0;
                hardBallY = mediumBallY + mediumBallHeight;
                hardBallWidth = 32;
                hardBallHeight = 44;

                gaugeMax = 280;
                easyHitPoints = 8;
                mediumHitPoints = 4;
                hardHitPoints = 4;
                break;
            default:
                easyBinX = 0;
                easyBinY = 0;

                easyBinWidth = 24;
                easyBinHeight = 18;
                mediumBinX = easyBinWidth;
                mediumBinY = 0;
                mediumBinWidth = 36;
                mediumBinHeight = 26;
                hardBinX = 0;
                ballRowY = mediumBinHeight;
                ballFrameWidth = 20;
                ballFrameHeight = 28;
                hardBinY = 0;
                mediumBallY = ballRowY + ballFrameHeight;
                mediumBallWidth = 15;
                mediumBallHeight = 21;
                hardBallX = 0;
                hardBallY = mediumBallY + mediumBallHeight;
                hardBallWidth = 12;
                hardBallHeight = 17;

                gaugeMax = 240;
                easyHitPoints = 2;
                mediumHitPoints = 1;
                hardHitPoints = 1;
                break;
        }
    }


    /**
     * Creates a new game object.
     *
     * @param platform Platform to be used
     */
    public BinGameScreen(Constants platform)
    {
        // Only hands the platform to GameScene. Sprites and game state stay unset until startGame
        // or restoreGame calls loadResources.
        super(platform);
    }


    /**
     * Cuts a horizontal strip of shrinking frames. Each pass adds a frame at rectX, moves right by
     * that frame's width, then shrinks width and height by step. It stops once the next rectangle
     * would cross the image's right edge or its width drops below 1. Example: start 0, width 23,
     * step 1 gives frames at x 0 (23 wide), 23 (22 wide), 45 (21 wide), and so on.
     */
    private static void addSpriteFrames(Image image, Sprite sprite,
            int rectX, int rectY, int rectW, int rectH, int step)
    {
        while ((rectX + rectW <= image.getWidth())
                && (rectW >= 1))
        {
            int rect[] = Platform.makeRect(rectX, rectY, rectW, rectH);
            sprite.addFrame(new ImageSprite(0, 0, image, rect, null));

            rectX += rectW;
            rectW = rectW - step;
            rectH = rectH - step;
        }
    }


    /**
     * Registers three HUD entries under the keys "score", "best" and "lives", which refreshLabels
     * updates by the same keys. lifeSprite must already be built, which is why loadResources calls
     * this only after creating its sprites.
     */
    @Override
    public final void initSurface()
    {
        super.initSurface();

        addHudItem("score", new Sprite(new TextLabel(Fonts.system, Fonts.bodyBold,
                app.getProperty("G_SCORE") + ":", null)), 3, -1, 2);

        addHudItem("best", new Sprite(new TextLabel(Fonts.system, Fonts.bodyBold,
                app.getProperty("G_TOP") + ":", null)), 3, -1, 1);

        addHudItem("lives", lifeSprite, 1, -1, 2);
    }


    /**
     * Copies the current score, best score and lives into the HUD entries registered in
     * initSurface; call it after any of the three fields changes.
     */
    private final void refreshLabels()
    {
        setHudValue("score", score);
        setHudValue("best", bestScore);
        setHudValue("lives", lives);
    }


    /**
     * Rebuilds the bin for selectedDifficulty and updates the menu labels. The score label shows
     * pointsPerDrop, which overwrites the difficulty-plus-one text set in startGame.
     */
    private final void selectDifficulty()
    {
        scoreText.setText(app.getProperty("G_SCORE")
                + ": " + pointsPerDrop[selectedDifficulty]);

        // Without this dispose, every change of difficulty in the menu would leave the old bin in
        // the scene.
        if (binMover != null)
        {
            binMover.dispose();
        }

        // Stays "?" only if selectedDifficulty is outside 0 to 2, in which case no bin is built.
        String label = "?";

        switch (selectedDifficulty)
        {
            case 0:
                label = app.getProperty("M_EASY");
                // The three cases differ in sprites, shift, the fourth Racer2 argument (3500,
                // 6000, 8500) and gaugeLimit. Tag 5 on the bin body makes a tap on it dispatch
                // action 8 in onClick.
                binMover = new Racer2(this, easyBinTop,
                        easyBinBottom, 0, 3500);
                binMover.setOverlay(easyExplosion);
                binMover.setWheel(easyBallSprite);
                binMover.shift(GameScene.labelShift);
                binMover.jumpSpeed = FixedMath.toFixed(35);
                binMover.getBodyNode().tags[2] = 5;
                binMover.getBodyNode().listener = this;

                addNode(binMover);
                // A higher difficulty gets a lower cap, so the wind range on that difficulty can
                // grow less after repeated hits.
                gaugeLimit = 500;
                layoutScene();
                break;
            case 1:
                label = app.getProperty("M_MEDIUM");
                binMover = new Racer2(this, mediumBinTop,
                        mediumBinBottom, 0, 6000);
                binMover.setOverlay(mediumExplosion);
                binMover.setWheel(mediumBallSprite);
                binMover.shift(GameScene.labelOffsetX);
                binMover.jumpSpeed = FixedMath.toFixed(35);
                binMover.getBodyNode().tags[2] = 5;
                binMover.getBodyNode().listener = this;

                addNode(binMover);
                gaugeLimit = 325;
                layoutScene();
                break;
            case 2:
                label = app.getProperty("M_HARD");
                binMover = new Racer2(this, hardBinTop,
                        hardBinBottom, 0, 8500);
                binMover.setOverlay(hardExplosion);
                binMover.setWheel(hardBallSprite);
                binMover.shift(GameScene.labelOffsetY);
                binMover.jumpSpeed = FixedMath.toFixed(35);
                binMover.getBodyNode().tags[2] = 5;
                binMover.getBodyNode().listener = this;

                addNode(binMover);
                gaugeLimit = 235;
                layoutScene();
                break;

            default:
                break;
        }

        difficultyText.setText(label);
    }


    /**
     * Prepares a new throw with a random wind value.
     */
    private final void startAiming()
    {
        // Enters state 1 (aiming) and rolls a new wind value. Both wind names refer to this
        // object's field, since sc is this.
        resetControls();
        state = 1;
        final BinGameScreen sc = this;
        // The magnitude is Platform.randomInt(gauge) plus 25, divided by 100 in fixed point. For
        // example, gauge 150 and a roll of 75 give 100 / 100 = 1.00.
        long skill = FixedMath.toFixed(Platform.randomInt(gauge) + 25);
        wind = sc.wind = FixedMath.div(skill, FixedMath
                .toFixed(100));

        // The label is taken before the random sign is applied, so it always shows the unsigned
        // magnitude; the direction is shown only by the pointer sprite.
        String label = FixedMath.toString(wind).substring(0, 4);
        timerText.setText(label);

        if (Platform.randomInt(2) == 0)
        {
            sc.wind = -wind;
        }

        if (sc.wind < 0)
        {
            sc.pointerSprite.setSprite(sc.leftSprite);
        }
        else
        {
            sc.pointerSprite.setSprite(sc.rightSprite);
        }

        // Pointer and wind text stay hidden while aiming; launchBall shows them again once the
        // ball is thrown.
        pointerSprite.hide();
        scoreDisplay.hide();
    }


    /**
     * Launches drop.
     */
    private final void launchBall()
    {
        // Builds a fresh ball from paperFrames for this throw and links it to the aim pointer and
        // the current bin. State 2 enables the bin-facing logic in moveCamera and the flag set in
        // keyPressed.
        dropBall = new Racer(this, paperFrames, 0, -645, 0, 150);
        addToLayer(dropBall, 3000);
        dropBall.attachTo(aimPointer, binMover);
        state = 2;

        pointerSprite.show();
        scoreDisplay.show();
        aimPointer.show();
    }


    /**
     * Called when the ball lands in the bin.
     */
    public final void ballScored(Racer ball, Racer2 bin)
    {
        // Plays the score sound, raises gauge by 10 capped at gaugeLimit, adds the difficulty's
        // points and shows a rising popup at the bin. Example: gauge 495 on easy becomes 505 and
        // is cut back to 500.
        Constants.playSound(GameScene.scoreSound, 1);

        gauge += 10;
        if (gauge > gaugeLimit)
        {
            gauge = gaugeLimit;
        }

        bin.setFrame(1, 24);
        bin.trigger();
        score += pointsPerDrop[selectedDifficulty];

        int points = selectedDifficulty + 1;
        int padding = 0;

        switch (selectedDifficulty)
        {
            case 0:
                padding = easyHitPoints;
                break;
            case 1:
                padding = mediumHitPoints;
                break;
            case 2:
                padding = hardHitPoints;
                break;
            default:
                break;
        }

        // Copied so that changing the frame does not alter the shared sprite. Frame points - 1
        // equals the difficulty index, which stays within the three frames each ballFrames sprite
        // was cut with.
        Sprite counterSprite = ballFrames[selectedDifficulty].copy();
        counterSprite.rewind();
        counterSprite.setFrame(points - 1);

        Group popup = new Group();
        popup.layer = bin.layer;

        // The drop's right edge sits at -padding and the counter's left edge at 0, leaving a gap
        // of padding between them around the popup's origin. padding comes from the per-unit-size
        // hit values.
        Node drop = new Node(dropFrames[selectedDifficulty]);
        drop.setRight(-padding);
        popup.add(drop);

        Node counter = new Node(counterSprite);
        counter.setLeft(0);
        popup.add(counter);

        Node body = bin.getBodyNode();
        // The popup starts at the bin body's position and is placed on the bin's layer.
        popup.coords[0] = body.coords[0];
        popup.coords[1] = body.coords[1];
        addNode(popup);

        // Let the points float upwards
        Effect rise = new Bouncer(popup, 16);
        rise.setProp(3, -Game.unitSize / 4);
        rise.setProp(10220222, 0);
        rise.setProp(4, 10);
        popup.addBehaviour(rise);
        popup.setClip(0, -Game.unitSize, Constants.screenWidth, 32767);
        popup.setFlags((byte) 19);
        layoutScene();

        // bestScore is checked only after the points are added, so a hit can raise it in the same
        // call.
        if (score > bestScore)
        {
            bestScore = score;
        }

        refreshLabels();
    }


    /**
     * Called when the ball has finished its flight.
     */
    public final void ballFinished(Racer ball)
    {
        // Disposing first keeps old balls from piling up, since launchBall creates a new one for
        // every throw.
        ball.dispose();
        startAiming();
    }


    /**
     * Called when the ball first hits the ground.
     */
    public final void ballHitGround(Racer ball)
    {
        // Plays the ground sound and sets bin frame 0 with 24 as the second argument, then calls
        // flip(3) on the bin.
        Constants.playSound(GameScene.groundSound, 1);
        binMover.setFrame(0, 24);
        binMover.flip(3);
    }


    /**
     * Called when the ball misses the bin.
     */
    public final void ballMissed(Racer ball)
    {
        // A miss costs a life and zeroes the running score, but bestScore is kept for the HUD and
        // the high-score check.
        lives--;
        score = 0;
        refreshLabels();

        // lives starts at 3 in startGame and drops by one per miss, so this test is reached
        // exactly on the third miss.
        if (lives == 0)
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append(app.getProperty("G_GAME_OVER"));

            if (app.isHighScore(bestScore))
            {
                buffer.append(" \n \n ");
                buffer.append(app.getProperty("G_NEW_HIGH_SCORE"));
            }

            // The panel is built with 1024, the same value handleEvent maps to returning to the
            // menu. State 3 makes any key or pointer action dismiss it.
            Node message = buildPanel(buffer.toString(), null, (short) 1024);
            message.listener = this;
            message.layer = 0;

            layoutScene();
            Constants.playSound(GameScene.gameOverSound, 1);
            state = 3;
            // Returning here skips startAiming, so no new throw begins after game over.
            return;
        }

        startAiming();
    }


    /**
     * Called when the ball touches the bin.
     */
    public final void ballTouched(Racer ball, Racer2 bin)
    {
        // On contact the bin gets frame 4 with 6 as the second argument and starts bouncing,
        // before the outcome is reported as a score or a miss.
        bin.setFrame(4, 6);
        bin.startBounce(2);
    }


    @Override
    public final void handleEvent(Node cmd)
    {
        // Tag 4 is the same id keyPressed passes to scheduleTimer when a difficulty is confirmed:
        // the menu group is cleared and the first throw is set up. Tag 1024 leaves the game. All
        // other tags go to GameScene.
        switch (cmd.tags[2])
        {
            case 4:
                mainGroup.clear();
                Constants.playSound(GameScene.startSound, 1);
                startAiming();
                break;
            case 1024:
                app.returnToMenu();
                break;
            default:
                super.handleEvent(cmd);
        }
    }


    @Override
    public final boolean onClick(Node target, int type,
            int left, int top)
    {
        // The superclass gets the click first; only unhandled presses (type 408033, the same value
        // onPointer treats as a press) are mapped by the tag on the tapped node.
        if (super.onClick(target, type, left, top))
        {
            return true;
        }

        if (type == 408033)
        {
            switch (target.tags[2])
            {
                // Tags 1 and 2 are the left and right panels from startGame. They dispatch 2 and
                // 5, the same codes keyPressed uses in state 4 to step the difficulty down or up.
                case 1:
                    dispatchAction(2);
                    return true;
                case 2:
                    dispatchAction(5);
                    return true;
                // Tag 3 is the center panel and tag 5 is the bin body set in selectDifficulty.
                // Both branches dispatch 8, the code keyPressed uses to confirm the difficulty or
                // launch the ball.
                case 3:
                case 5:
                    if (state == 4)
                    {
                        dispatchAction(8);
                        return true;
                    }
                    dispatchAction(8);
                    return true;
                default:
                    return false;
            }
        }

        return false;
    }


    /**
     * Reports the best score of this session as the depth value.
     */
    @Override
    public final int getDepth()
    {
        return bestScore;
    }


    /**
     * Closes the stream without reading from it, so no saved values are applied.
     */
    @Override
    public final void loadState(java.io.DataInputStream in) throws IOException
    {
        in.close();
    }


    @Override
    public final void startGame()
    {
        // Resets the session counters, then loads resources before building the menu, since
        // selectDifficulty needs the bin sprites that loadResources creates.
        score = 0;
        bestScore = 0;
        lives = 3;
        gauge = 150;
        loadResources();

        final BinGameScreen sc = this;
        // State 4 is the difficulty menu handled in keyPressed.
        sc.state = 4;
        sc.mainGroup = new Group();

        sc.scoreText = new TextLabel(sc.app.getFont(), sc.app
                .getTextPalette(), sc.app.getProperty(
                "G_SCORE") + ": " + (selectedDifficulty + 1), null);

        // The menu is stacked bottom-up: the score text sits one unit above the screen bottom, the
        // difficulty label one unit above that, and the prompt one unit above the label.
        // getBounds()[1] serves as each node's top edge.
        Node text = new Node(new Sprite(sc.scoreText));
        text.coords[0] = Constants.screenWidth / 2;
        text.setBottom(Constants.screenHeight - Game.unitSize);
        sc.mainGroup.add(text);

        sc.difficultyText = new TextLabel(sc.app.getFont(), sc.app
                .getTextPalette(), sc.app.getProperty("M_EASY"), null);

        Node difficultyText = new Node(new Sprite(sc.difficultyText));
        difficultyText.coords[0] = Constants.screenWidth / 2;
        difficultyText.setBottom(text.getBounds()[1] - Game.unitSize);
        sc.mainGroup.add(difficultyText);

        TextLabel label = new TextLabel(sc.app.getFont(), sc.app
                .getTextPalette(), sc.app.getProperty(
                "M_SELECT_DIFFICULTY"), null);

        Node prompt = new Node(new Sprite(label));
        prompt.coords[0] = Constants.screenWidth / 2;
        prompt.setBottom(difficultyText.getBounds()[1] - Game.unitSize);
        sc.mainGroup.add(prompt);

        sc.difficultyGroup = new Group();

        Node arrowLeft = new Node(sc.app.arrowImages[1]);
        arrowLeft.coords[1] = difficultyText.coords[1]
                - difficultyText.getBounds()[3];
        // The left arrow is placed at half the prompt's left edge, and the right arrow the same
        // distance past the prompt's right edge, so both sit mid-way in the side margins. For
        // example, a prompt at 60 to 180 puts them at 30 and 210.
        arrowLeft.coords[0] = prompt.getBounds()[0] / 2;
        sc.difficultyGroup.add(arrowLeft);

        Node arrowRight = new Node(sc.app.arrowImages[3]);
        arrowRight.coords[1] = difficultyText.coords[1]
                - difficultyText.getBounds()[3];
        arrowRight.coords[0] = prompt.right() + prompt.getBounds()[0] / 2;
        sc.difficultyGroup.add(arrowRight);

        sc.difficultyGroup.blink(Constants.blinkPeriod);
        sc.mainGroup.add(sc.difficultyGroup);

        // The three boxes split the area below the prompt's top into tappable zones: left margin
        // (tag 1), right margin (tag 2) and a center strip as wide as the prompt, starting one
        // unit higher (tag 3). With a 240-wide screen and the prompt at 60 to 180, the zones are 0
        // to 60, 180 to 240 and 60 to 180.
        ColoredBox leftBox = new ColoredBox(0,
                prompt.getBounds()[1], prompt.getBounds()[0],
                Constants.screenHeight - prompt.getBounds()[1]);
        leftBox.setColor(Platform.borderColor);
        leftBox.filled = true;
        Node leftPanel = new Node(new Sprite(leftBox));
        leftPanel.tags[2] = 1;
        leftPanel.listener = sc;
        leftPanel.show();
        sc.mainGroup.add(leftPanel);

        ColoredBox rightBox = new ColoredBox(prompt.right(),
                prompt.getBounds()[1], Constants.screenWidth - prompt.right(),
                Constants.screenHeight - prompt.getBounds()[1]);
        rightBox.setColor(Platform.borderColor);
        rightBox.filled = true;
        Node rightPanel = new Node(new Sprite(rightBox));
        rightPanel.tags[2] = 2;
        rightPanel.listener = sc;
        rightPanel.show();
        sc.mainGroup.add(rightPanel);

        ColoredBox centerBox = new ColoredBox(prompt.getBounds()[0],
                prompt.getBounds()[1] - Game.unitSize, prompt.right()
                - prompt.getBounds()[0], Constants.screenHeight - (prompt.
                getBounds()[1] - Game.unitSize));
        centerBox.setColor(Platform.accentColor);
        centerBox.filled = true;
        Node panel = new Node(new Sprite(centerBox));
        panel.tags[2] = 3;
        panel.listener = sc;
        panel.show();
        sc.mainGroup.add(panel);

        sc.addToLayer(sc.mainGroup, 0);
        // Builds the bin for the remembered difficulty and replaces the placeholder texts set
        // above.
        sc.selectDifficulty();
    }


    @Override
    public final void restoreGame() throws IOException
    {
        // Opens the save stream only to close it; nothing is read, so score, lives and difficulty
        // keep their current values and only resources are rebuilt.
        java.io.DataInputStream in = app.openSaveStream();
        in.close();
        loadResources();
    }


    /**
     * Loads resources used by the game.
     */
    private final void loadResources()
    {
        // Builds all sprites, the aim pointer and the wind display for the current unit size, then
        // sets up the HUD and starts the theme. The flags below are static, so they apply to every
        // Racer and Racer2, not just this scene.
        setBackgroundColors((int[]) null);

        Racer2.debugDraw = false;
        Racer.useCustomDraw = false;
        Racer2.autoBrake = true;
        Racer2.useShadows = true;
        Racer.debugMode = true;
        GameScene.debugCamera = false;

        BinGameScreen sc = this;
        Image image = null;
        Image easyBins = null;
        Image mediumBins = null;
        Image hardBins = null;
        Image easyExp = null;
        Image mediumExp = null;
        Image hardExp = null;
        Image drops = null;

        try
        {
            // All images load in one try block, so if one load throws, that image and every later
            // one stay null.
            image = Platform.createImage("classic.png");
            easyBins = Platform.createImage("bin_easy.png");
            mediumBins = Platform.createImage("bin_medium.png");
            hardBins = Platform.createImage("bin_hard.png");

            easyExp = Platform.createImage("exp_esy.png");
            mediumExp = Platform.createImage("exp_mdm.png");
            hardExp = Platform.createImage("exp_hrd.png");
            drops = Platform.createImage("paperframes.png");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        int tileSize = Game.unitSize;

        // The life icon, and the left and right wind pointers, come from the first row of the
        // shared sheet: the easy rect, then two medium-sized rects side by side starting at
        // mediumBinX.
        sc.lifeSprite = new Sprite(image, 0, 0, easyBinWidth,
                easyBinHeight, 1);
        sc.leftSprite = new Sprite(image, mediumBinX, 0,
                mediumBinWidth, mediumBinHeight, 1);
        sc.rightSprite = new Sprite(image, mediumBinX + mediumBinWidth, 0,
                mediumBinWidth, mediumBinHeight, 1);

        sc.ballFrames = new Sprite[3];
        sc.dropFrames =  new Sprite[3];

        sc.ballFrames[0] = new Sprite(image, 0, ballRowY, ballFrameWidth,
                ballFrameHeight, 3);
        // Each drop frame starts right after its row's three ball frames. For unitSize 12: 13 * 3
        // = 39 on the row at y 17.
        sc.dropFrames[0] = new Sprite(image, 0 + (ballFrameWidth * 3),
                ballRowY, ballFrameWidth, ballFrameHeight, 1);
        sc.ballFrames[1] = new Sprite(image, 0, mediumBallY, mediumBallWidth,
                mediumBallHeight, 3);
        sc.dropFrames[1] = new Sprite(image, 0 + (mediumBallWidth * 3),
                mediumBallY, mediumBallWidth, mediumBallHeight, 1);
        sc.ballFrames[2] = new Sprite(image, 0, hardBallY, hardBallWidth,
                hardBallHeight, 3);
        sc.dropFrames[2] = new Sprite(image, 0 + (hardBallWidth * 3),
                hardBallY, hardBallWidth, hardBallHeight, 1);

        // Each bin sheet holds the bin top, a bottom strip directly below it and a two-frame ball
        // sprite below that. Its explosion comes from a separate image cut into 7 frames.
        sc.easyBinTop = new Sprite(easyBins,
                0, 0, GameScene.largeWidth, GameScene.largeHeight, 1);
        sc.easyBinBottom = new Sprite(easyBins,
                0, GameScene.largeHeight, GameScene.largeSpacing,
                GameScene.largeMargin, 1);
        sc.easyBallSprite = new Sprite(easyBins,
                0, GameScene.largeHeight + GameScene.largeMargin,
                GameScene.largeSpacing,
                GameScene.largeGap, 2, 16, 127);
        sc.easyExplosion = new Sprite(easyExp,
                0, 0, GameScene.largeIconWidth, GameScene.largeIconHeight, 7);

        sc.mediumBinTop = new Sprite(mediumBins,
                0, 0, GameScene.mediumWidth, GameScene.mediumHeight, 1);
        sc.mediumBinBottom = new Sprite(mediumBins,
                0, GameScene.mediumHeight, GameScene.mediumSpacing,
                GameScene.mediumMargin, 1);
        sc.mediumBallSprite = new Sprite(mediumBins,
                0, GameScene.mediumHeight + GameScene.mediumMargin,
                GameScene.mediumSpacing,
                GameScene.mediumGap, 2, 16, 127);
        sc.mediumExplosion = new Sprite(mediumExp,
                0, 0, GameScene.mediumIconWidth, GameScene.mediumIconHeight, 7);

        sc.hardBinTop = new Sprite(hardBins,
                0, 0, GameScene.smallWidth, GameScene.smallHeight, 1);
        sc.hardBinBottom = new Sprite(hardBins,
                0, GameScene.smallHeight, GameScene.smallSpacing,
                GameScene.smallMargin, 1);
        sc.hardBallSprite = new Sprite(hardBins,
                0, GameScene.smallHeight + GameScene.smallMargin,
                GameScene.smallSpacing,
                GameScene.smallGap, 2, 16, 127);
        sc.hardExplosion = new Sprite(hardExp,
                0, 0, GameScene.smallIconWidth, GameScene.smallIconHeight, 7);

        // The ball's frames are built from several shrinking strips of the paper sheet, with start
        // points and step sizes chosen per unit size. Frames from every strip go into this one
        // sprite in call order.
        sc.paperFrames = new Sprite(false);

        switch (tileSize)
        {
            case 8:
                addSpriteFrames(drops, sc.paperFrames, 0, 0, 23, 23, 1);
                addSpriteFrames(drops, sc.paperFrames, 207, 12, 9, 9, 1);
                addSpriteFrames(drops, sc.paperFrames, 207, 21, 6, 6, 1);
                break;
            case 12:
                addSpriteFrames(drops, sc.paperFrames, 0, 0, 31, 31, 1);
                addSpriteFrames(drops, sc.paperFrames, 0, 31, 23, 23, 1);
                addSpriteFrames(drops, sc.paperFrames, 207, 43, 9, 9, 1);
                addSpriteFrames(drops, sc.paperFrames, 185, 45, 6, 6, 1);
                break;
            case 24:
                addSpriteFrames(drops, sc.paperFrames, 0, 0, 74, 74, 2);
                addSpriteFrames(drops, sc.paperFrames, 0, 74, 62, 62, 2);
                addSpriteFrames(drops, sc.paperFrames, 0, 136, 46, 46, 2);
                addSpriteFrames(drops, sc.paperFrames, 414, 0, 18, 18, 2);
                addSpriteFrames(drops, sc.paperFrames, 414, 18, 12, 12, 2);
                break;
            case 36:
                addSpriteFrames(drops, sc.paperFrames, 0, 0, 96, 96, 2);
                addSpriteFrames(drops, sc.paperFrames, 0, 96, 86, 86, 2);
                addSpriteFrames(drops, sc.paperFrames, 0, 182, 74, 74, 2);
                addSpriteFrames(drops, sc.paperFrames, 0, 256, 62, 62, 2);
                addSpriteFrames(drops, sc.paperFrames, 0, 318, 46, 46, 2);
                addSpriteFrames(drops, sc.paperFrames, 414, 182, 18, 18, 2);
                break;
            case 48:
                addSpriteFrames(drops, sc.paperFrames, 0, 0, 148, 148, 4);
                addSpriteFrames(drops, sc.paperFrames, 0, 148, 124, 124, 4);
                addSpriteFrames(drops, sc.paperFrames, 0, 272, 92, 92, 4);
                addSpriteFrames(drops, sc.paperFrames, 828, 0, 36, 36, 4);
                addSpriteFrames(drops, sc.paperFrames, 828, 36, 24, 24, 4);
                break;
            default:
                addSpriteFrames(drops, sc.paperFrames, 0, 0, 48, 48, 1);
                addSpriteFrames(drops, sc.paperFrames, 0, 48, 43, 43, 1);
                addSpriteFrames(drops, sc.paperFrames, 0, 91, 37, 37, 1);
                addSpriteFrames(drops, sc.paperFrames, 0, 128, 31, 31, 1);
                addSpriteFrames(drops, sc.paperFrames, 0, 159, 23, 23, 1);
                addSpriteFrames(drops, sc.paperFrames, 207, 91, 9, 9, 1);
                break;
        }

        // A failure to create the background is ignored, and the intro node is added only when
        // GameScene.autoScroll is set.
        try
        {
            Sprite bg = createBackground(false);
            sc.introSprite = new Node(bg);
            sc.introSprite.coords[0] = (Constants.screenWidth / 2);
            sc.introSprite.setY(0);

            if (GameScene.autoScroll)
            {
                sc.addToLayer(sc.introSprite, 10000);
            }
        }
        catch (Exception ex)
        {
        }

        // The aim pointer sits centered, half a unit above the screen bottom.
        sc.aimPointer = new SpinningEmblem(sc, 0, -550, 0);
        sc.aimPointer.coords[0] = (Constants.screenWidth / 2);
        sc.aimPointer.coords[1] = (Constants.screenHeight - tileSize / 2);
        sc.addToLayer(sc.aimPointer, 0);

        // The wind pointer starts as the right-facing sprite. startAiming swaps it to left or
        // right each throw to match the wind's sign.
        sc.pointerSprite = new Node(sc.rightSprite);
        sc.pointerSprite.coords[0] = Constants.screenWidth / 4;
        sc.pointerSprite.setY(gaugeMax);
        sc.addToLayer(sc.pointerSprite, 0);

        FontSpec spec = new FontSpec(-1, 3, 58, Constants.screenWidth);
        sc.timerText = new TextLabel(Fonts.system, spec, "0.00", null);

        sc.scoreLabelSprite = new Sprite(sc.timerText);
        sc.scoreDisplay = new Node(sc.scoreLabelSprite);
        sc.scoreDisplay.coords[0] = Constants.screenWidth / 4;
        // The wind text goes tileSize / 6 below the pointer, for example 4 pixels at unitSize 24.
        sc.scoreDisplay.setY(sc.pointerSprite.bottom() + tileSize / 6);
        sc.addToLayer(sc.scoreDisplay, 0);

        // If the wind text would run lower than one unit above the bottom, it is pinned there and
        // the pointer is moved up to keep the same gap above it.
        if (sc.scoreDisplay.bottom() > Constants.screenHeight - tileSize)
        {
            sc.scoreDisplay.setBottom(Constants.screenHeight - tileSize);
            sc.pointerSprite.setBottom(sc.scoreDisplay.getBounds()[1] - tileSize / 6);
        }

        sc.layoutScene();

        sc.pointerSprite.show();
        sc.scoreDisplay.show();
        sc.aimPointer.show();

        // initSurface needs lifeSprite, which was created above, so it must not move before the
        // sprite code.
        initSurface();
        refreshLabels();

        playTheme();
    }


    @Override
    public final boolean moveCamera()
    {
        // Half-width of a dead zone, in fixed point, that decides when the bin turns toward the
        // ball.
        long distance = FixedMath.toFixed(128);
        super.moveCamera();
        layoutScene();

        // While a ball is in flight and its depth is still below the bin's lane, the bin shows
        // frame 2 if the ball is more than 128 fixed units to its left, frame 3 if that far to its
        // right, and -1 inside the zone. The method always returns true.
        switch (state)
        {
            case 2:
                if (dropBall.depth < binMover.lane)
                {
                    if (dropBall.posX < binMover.posX - distance)
                    {
                        binMover.setFrame(2, 2);
                    }
                    else
                    if (dropBall.posX > binMover.posX + distance)
                    {
                        binMover.setFrame(3, 2);
                    }
                    else
                    {
                        binMover.setFrame(-1, -1);
                    }
                }
                break;
            default:
                break;
        }

        return true;
    }


    @Override
    public final void keyPressed(int keyCode)
    {
        // Keys are mapped to game actions and handled by state: 1 aiming, 2 in flight, 3 game-over
        // panel, 4 difficulty menu.
        super.keyPressed(keyCode);

        final int key = ( (Platform) app ).getGameAction(keyCode);

        switch (state)
        {
            case 1:
                switch (key)
                {
                    case 8:
                        launchBall();
                        break;
                    default:
                        break;
                }
                break;

            case 2:
                // Any key during flight sets flag 1024.
                setFlag(1024, true);
                break;

            case 3:
                dismissPanel();
                break;

            case 4:
                switch (key)
                {
                    // Confirming removes the arrows, blinks the menu and schedules timer 4, which
                    // handleEvent turns into the first throw.
                    case 8:
                        difficultyGroup.clear();
                        mainGroup.blink(1);
                        scheduleTimer(4, 24);
                        break;
                    case 5:
                        // Difficulty wraps both ways: 2 plus 1 goes to 0, and 0 minus 1 goes to 2.
                        selectedDifficulty++;
                        if (selectedDifficulty > 2)
                        {
                            selectedDifficulty = 0;
                        }
                        selectDifficulty();
                        break;
                    case 2:
                        selectedDifficulty--;
                        if (selectedDifficulty < 0)
                        {
                            selectedDifficulty = 2;
                        }
                        selectDifficulty();
                        break;
                    default:
                        break;
                }

                break;
            default:
                break;
        }
    }


    @Override
    public final void keyReleased(int keyCode)
    {
        // The key is mapped but never used, so releases have no effect in this scene.
        final int key = ( (Platform) app ).getGameAction(keyCode);
    }


    @Override
    public final boolean onPointer(int action, int left, int top)
    {
        // While aiming, a drag from press to release sets the throw angle and launches the ball;
        // in state 3 any pointer action closes the panel.
        if (super.onPointer(action, left, top))
        {
            return true;
        }

        switch (state)
        {
            case 1:
                switch (action)
                {
                    case 408033:
                        startPoint[0] = left;
                        startPoint[1] = top;
                        return true;
                    case 408031:
                        endPoint[0] = left;
                        endPoint[1] = top;

                        // Drags shorter than two units are ignored. Comparing squared lengths
                        // avoids a square root: at unitSize 24 the limit is 48 pixels, so the
                        // squared length must reach 2304.
                        if ((endPoint[0] - startPoint[0])
                                * (endPoint[0] - startPoint[0]) + (endPoint[
                                1] - startPoint[1]) * (endPoint[1] - startPoint[
                                1]) < (Game.unitSize * 2) * (Game.unitSize * 2))
                        {
                            return false;
                        }

                        long angle = Angles.angleOf(startPoint[0],
                                startPoint[1], endPoint[0], endPoint[1]);

                        // Angles past a half turn are turned negative, so a drag slightly left of
                        // straight gives a small negative angle rather than one near a full turn.
                        if (angle > Angles.halfTurn)
                        {
                            angle = -(Angles.fullTurn - angle);
                        }

                        angle = FixedMath.mul(GameScene.cameraScaleDefault, angle);

                        // After scaling, drags more than 60 fixed degrees off center are rejected
                        // rather than clamped. Angles within that range are then clamped to the
                        // pointer's phaseLimit.
                        if (angle > FixedMath.toFixed(60)
                                || angle < FixedMath.toFixed(-60))
                        {
                            return false;
                        }

                        if (angle > aimPointer.phaseLimit)
                        {
                            angle = aimPointer.phaseLimit;
                        }
                        else
                        if (angle < -aimPointer.phaseLimit)
                        {
                            angle = -aimPointer.phaseLimit;
                        }

                        // Every branch of this case returns, so control never falls through into
                        // state 3.
                        aimPointer.phase = angle;
                        launchBall();
                        return true;

                    default:
                        return false;
                }

            case 3:
                dismissPanel();
                return true;

            default:
                return false;
        }
    }
}
