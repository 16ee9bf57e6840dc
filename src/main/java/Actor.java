/*
 * Runs every object in a level, the player character included. Each Actor keeps a fixed-point
 * position and velocity, a flags word and a 32-entry local attribute table, and tick() sends it to
 * the behaviour for its kind. During their ticks, enemies, hooks and contacts fill static fields
 * (nearest enemies, pending hook, contact). The player's updatePhysics reads these fields and
 * clears them at its end. Collision works on the shared tile layer: scanNeighbors fills the sensor
 * booleans, resolveSlide computes movement corrections, and markRect lets gates and crumbling
 * floors add or remove solid cells. Level records are read and written through readAttr and
 * writeAttr.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Flag bits below are given after hasFlag drops the top two mask bits. Bit 1 means facing left and
 * 2 means a retired record. Bit 8 marks an active actor, which findPushTarget, hooks and findLedge
 * require. With 0x80 set, release refuses to free the actor. 0x08000000 means the animation
 * finished, 0x04000000 holds its last frame, and 0x02000000 reloads motion on the next animation
 * change.
 */
public final class Actor {

    /**
     * Index of this actor in MainCanvas.actors while it is in use. activate only claims an
     * instance whose slot is negative, and release sets it back to -1.
     */
    int slot;

    /**
     * Index of the level record behind this actor, looked up in MainCanvas.itemOffsets. When it is
     * negative, readAttr returns 0 for record keys and writeAttr drops them.
     */
    int dataOffset;
    /**
     * Selects the behaviour in resetState, tick, paint and receiveHit. Kinds 1 and 5 are the
     * player and hand everything to MainCanvas.player.
     */
    int kind;
    // positions and velocities are fixed point with 8 fractional bits
    int x;
    int y;
    /**
     * Index into the animation tables. A negative value makes advanceFrame and setAnimState leave
     * the frame alone.
     */
    int spriteSet;
    /**
     * Current animation within spriteSet. nextState names the animation wanted at the end of a
     * tick.
     */
    int animState;
    /**
     * Stored in the level record as flags & 0x300000FF, that is the low byte plus bits 28 and 29.
     */
    int flags;

    /**
     * Per-tick displacement in the same 8-bit fixed point as x and y. loadMotion loads it, with
     * accX and accY, from the animation's motion entry and mirrors it when the actor faces left.
     */
    int velX;
    int velY;

    /**
     * Added to velX after each move, so a change in speed shows from the following tick on.
     */
    int accX;

    int accY;

    /**
     * Index of the frame on show within the animation. frameTick counts the ticks spent on it, and
     * advanceFrame compares that count with the frame's duration.
     */
    int frame;

    int frameTick;

    /**
     * Local attributes, addressed by readAttr keys that carry bit 0x2000; the low byte gives the
     * index, so 8220 lands in slot 28. applyFrame keeps the body rect (left, top, right, bottom)
     * in 8220 to 8223, a second rect in 8216 to 8219, and the front and back edges in 8214 and
     * 8215. All of these are pixels relative to x and y.
     */
    short[] attributes = new short[32];

    /**
     * Loaded from MainCanvas.kindSpeeds on reset. Kind 15 lowers it by a level byte, and pounce
     * state 17 lowers it by 10 until tickPounce restores it.
     */
    int speed;

    /**
     * Tick counter for the current behaviour. setState and enterState set it to zero, and enemies
     * also reset it on their own state or animation changes.
     */
    int timer;

    /**
     * Hit points. Soldiers and fighters take them from record byte 16396; the player gets 90 in
     * resetAll.
     */
    int health;

    /**
     * Animation index requested by this tick's logic. Callers compare it with animState and call
     * setAnimState when the two differ, so writing it alone changes nothing until then.
     */
    int nextState;

    /**
     * Behaviour state, kept apart from the animation. Enemy tick methods and enterState set enemy
     * states, and setState sets player states. resetState sets it to -1.
     */
    int state;

    /**
     * Scratch rectangles shared by every actor. Each caller fills them just before use, and
     * markRect rewrites its argument into cell units, so their contents never survive another
     * call.
     */
    static short[] rectA = new short[4];
    static short[] rectB = new short[4];
    static short[] rectC = new short[4];

    /**
     * Pixel size of collision layer 2, copied by loadLevelData. resolveSlide and scanNeighbors
     * keep boxes inside 1 to size - 2.
     */
    static int levelWidth;
    static int levelHeight;
    /**
     * One byte per 8 by 8 pixel cell of layer 2, stored row by row with rowStride cells per row
     * and rowCount rows. Tests mask a cell with 0x4F and treat values of 10 or more as solid, so a
     * cell with bit 64 set is solid whatever its low nibble. The low nibble alone gives the tile
     * type.
     */
    static byte[] tileGrid;
    static int rowStride;
    static int rowCount;

    /**
     * Start and end rectangles of moveAndSlide. resolveSlide also uses rectD to build its default
     * start point when it gets no start rect.
     */
    static short[] rectD = new short[4];
    static short[] rectE = new short[4];
    /**
     * Correction computed by resolveSlide, in fixed point, to be added to x and y. It is zero when
     * the path is clear.
     */
    static int overshootX;
    static int overshootY;

    /**
     * Parameters for countFreeCells. scanOrigin is the cell index the sweep starts from, scanStep
     * moves to the next line and scanAcross steps along a line. scanLength is the number of cells
     * per line and scanCount the number of lines to try.
     */
    static int scanStep;
    static int scanAcross;
    static int scanCount;
    static int scanLength;
    static int scanOrigin;

    /**
     * Sensor results of scanNeighbors, all reset at each call. The player and enemy code reads
     * them right after MainCanvas.movePlayer(0).
     */
    static boolean deadlyFloor;
    static boolean blockedAhead;
    static boolean blockedBehind;

    static boolean ceilingAbove;

    static boolean floorBelow;
    static boolean floorMiddle;

    static boolean floorFront;
    static boolean floorBack;
    static boolean blockedAtFeet;

    /**
     * A hole edge to hang from, found in the front column or in the ceiling row. holeX and holeY
     * give the grip point in fixed point.
     */
    static boolean holeAhead;
    static int holeX;
    static int holeY;
    /**
     * A type 11 floor cell under the body. obstacleX and obstacleY give where to snap for the
     * climb, and obstacleDir the facing to take.
     */
    static boolean obstacleAhead;

    /**
     * Cleared when the front floor cell is type 11 or the column just beyond the front holds a
     * solid cell. tickSoldier walks only while it is set.
     */
    static boolean safeGround;
    static int obstacleX;
    static int obstacleY;
    static int obstacleDir;

    /**
     * A type 7 cell at the front of the feet with a solid cell beyond it. ladderX is the
     * fixed-point x of its edge.
     */
    static boolean ladderAhead;
    static int ladderX;
    /**
     * True when a type 1 cell lies under the middle of the feet.
     */
    static boolean onClimbMarks;
    /**
     * Outcome of the last receiveHit or takeHit: 1 means the hit was taken, 0 that it was ignored,
     * and -1 that it was refused or fatal. tickAttack reads -1 to play the counter animation
     * against a fighter.
     */
    public static int hitResult;

    /**
     * While set, receiveHit ignores hits on non-player actors.
     */
    boolean stunned;

    /**
     * Ring colours, cycled by timer % 4 in paintSprite during state 14.
     */
    final static int[] colors = { 0x981217, 0x6C1E21, 0xC0262B, 0xDB252B };

    /**
     * Set by trigger animation 0 and cleared by trigger animation 1.
     */
    static boolean charged;
    /**
     * canReach holds whether the player overlaps a camera trigger this tick. lockCameraX or
     * lockCameraY holds that trigger's coordinate, with -1 for the axis left free.
     */
    static boolean canReach;
    static int lockCameraX;
    static int lockCameraY;
    /**
     * The linked actor and its pixel position, recorded when a trigger in animation 2 switches
     * MainCanvas.state to 30. retreatStep starts at -1.
     */
    static Actor retreatTarget;
    static int retreatX;
    static int retreatY;
    static int retreatStep;

    // grab hit boxes relative to the enemy's feet, four values per move
    static final short[] grabBoxes = { -32, -1, 32, 0, -68, -1, 68, 0, -16, -64, 16, -16, -8, -48, 8, 0, -28, -40, 28, 0, -40,
            4, 40, 40 };
    /**
     * Inner boxes for moves 0 and 1. A player body that also overlaps one of these counts as too
     * close, and findGrabTarget turns the enemy round instead of grabbing.
     */
    static final short[] grabInnerBoxes = { -12, -1, 12, 1, -16, -1, 16, 1 };

    /**
     * Player health ceiling; resetAll sets it to 90 along with health.
     */
    static int maxHealth;
    /**
     * Collision work that updatePhysics does after updateState. Bit 1 stops on blockedAhead and
     * bit 2 on blockedBehind. Bit 4 checks the floor for death, falls and climbs, bit 8 resolves
     * push targets, and 0x10 moves without tile collision. setState starts every state at 8.
     */
    static int moveFlags;
    /**
     * Posture of the non-human form. setState(1) sets it, the human form never keeps it, and
     * switchState goes through posture state 13 while it is set.
     */
    static boolean onAllFours;
    /**
     * dataOffset of the hook last swung from. findHook skips that hook while airborne and resets
     * this field to -1 on the ground.
     */
    static int targetSlot;
    /**
     * The hook the rope is thrown at or travelling to, or the held enemy in state 31. release
     * refuses to free this actor.
     */
    static Actor target;
    /**
     * Tip of the rope while it extends, in fixed point. startGrab sets -1, so drawRope draws
     * nothing and startDrag restarts from the hand. After arrival it is 0, which makes drawRope
     * aim at the target instead.
     */
    static int dragX;
    static int dragY;
    /**
     * Nearest enemy on each side of the player, measured by body centre. markNearest registers
     * them during other actors' ticks, and the end of updatePhysics clears them. Attacks and grabs
     * use them.
     */
    static Actor nearestLeft;
    static Actor nearestRight;
    /**
     * The enemy in the current hold: the fighter that caught the player, or the enemy the player
     * grabbed or pounced on.
     */
    static Actor captor;
    /**
     * Kind 6 actor spawned by resetAll. Flag 0x100 shows it, and the grab code places it 32 px
     * above a grabbable enemy.
     */
    static Actor helper;
    /**
     * Hook offered to the player this tick, either by a kind 11 actor overlapping the player or by
     * findLedge. It leads to swing state 25 and is cleared on each update.
     */
    static Actor pending;
    /**
     * Which form the player is in: kind 5 when true and 1 otherwise. setSide keeps the two in
     * step.
     */
    static boolean isHuman;
    /**
     * Camera setup for the current player state. The low byte is the vertical offset, the second
     * byte the horizontal lead, and the bits above 24 select special modes; see updateCamera.
     */
    static int cameraMode;
    /**
     * Whether the player counts as airborne. setState clears it before each state sets it again.
     */
    static boolean inAir;
    /**
     * Invulnerability ticks. updatePhysics counts it down once per tick, and while it is positive
     * takeHit ignores hits from other actors.
     */
    static int cooldown;
    /**
     * State before the last setState. updateReactions uses it to avoid re-entering a contact state
     * within three ticks of leaving it.
     */
    static int previousState;
    /**
     * Camera overrides raised during a tick, merged with cameraMode and cleared by updateCamera.
     * Bit 31 also arms the kill check at the top of updatePhysics.
     */
    static int pendingFlags;
    /**
     * Ticks left in the combo window that scheduleCombo opens; -1 when the window is closed.
     */
    static int delay;
    /**
     * Set in swing state 25 when the hook's level byte 16397 is 1. tickSwing then releases on its
     * own and ignores the drop key.
     */
    static boolean autoDrive;
    /**
     * Nearest enemies left and right of the player that are on screen and can see it. They pull
     * the camera and decide some moves, and are cleared on each update.
     */
    static Actor nearLeft;
    static Actor nearRight;
    /**
     * Kind 16 actor overlapping the player this tick. Its animation picks the platform, ride or
     * pole state in updateReactions.
     */
    static Actor contact;

    /**
     * Claims this free instance for level record offset, or as a runtime actor when offset is
     * negative. It returns false when the instance is already in use. It also returns false when
     * the record carries retired flag 2 and force is false, so retired objects stay out unless
     * forced. Motion is not reset here; resetState does that.
     */
    final boolean activate(int slot, int offset, boolean force)
    {
        if (this.slot >= 0) {
            return false;
        }
        dataOffset = offset;
        if (dataOffset >= 0) {
            flags = readAttr((short)16385);
            if (!force && hasFlag(0x80000002)) {
                return false;
            }
            kind = readAttr((short)16384);
            // Position bytes 4 to 7 hold a high and a low pixel byte per axis, and their sum is
            // shifted into fixed point. Example: high 1 and low 0x20 give 288 px, stored as 73728.
            x = (readAttr((short)16388) << 8) + (readAttr((short)16389) & 0xFF) << 8;
            y = (readAttr((short)16390) << 8) + (readAttr((short)16391) & 0xFF) << 8;
            // The sprite set follows the kind from the record. The animation read from byte 3 is
            // applied later by resetState.
            spriteSet = MainCanvas.kindSprites[kind];
            animState = readAttr((short)16387);
        } else {
            // Runtime actors start with flag 8 only.
            flags = 0x80000008;
        }
        this.slot = slot;
        return true;
    }

    /**
     * Frees the slot and returns whether it did. It refuses when the slot is already free, when
     * flag 0x80 is set (switches, crumbling floors, rising gates and open carriers set it), or
     * when this actor is the player's rope target.
     */
    final boolean release()
    {
        if (slot < 0) {
            return false;
        }
        if (hasFlag(0x80000080)) {
            return false;
        }
        if (target == this) {
            return false;
        }
        slot = -1;
        return true;
    }

    /**
     * Puts a freshly activated or spawned actor into its starting condition. Motion is cleared,
     * the state becomes -1 and the animation is applied again with a motion reload. Kind-specific
     * setup then reads the level record, and player kinds finish in resetAll.
     */
    final void resetState()
    {
        this.velX = 0;
        velY = 0;
        accX = 0;
        accY = 0;
        speed = MainCanvas.kindSpeeds[kind];
        timer = 0;
        stunned = false;
        for(int i = 0; i < 32; i++){
            attributes[i] = 0;
        }
        state = -1;
        // 0x02000000 makes the setAnimState below reload velocity and acceleration from the
        // animation.
        setFlag(0x42000000);
        setAnimState(animState);
        switch (kind) {
            case 2:
                // Runtime soldiers turn to face the player; soldiers from the map keep the facing
                // stored in their flags.
                if (dataOffset < 0) {
                    setFacing(MainCanvas.player.x - x);
                }
                state = 1;
                health = readAttr((short)16396);
                // Drops the soldier onto the floor, up to 64 px below.
                snapToGrid();
                break;
            case 6:
                clearFlag(0x40000100);
                break;

            case 9:
                // Attribute 8193 holds the pixel y of the top of the body bounds, the line
                // tickGate measures from.
                writeAttr((short)8193, (y >> 8) + readAttr((short)8221));
                // The body's cells get bit 64, which makes them solid; tickGate moves this mark
                // along with the gate.
                getBoundsRect(1, rectA);
                markRect(rectA, 64, true);
                state = 0;
                break;
            // Kind 10 picks a trigger mode from its body shape. Width and height within 2 px of
            // each other give 0, a taller body gives 1 and a wider one gives 2. Example: 16 by 14
            // gives 0, and 8 by 24 gives 1. tickSwitch and receiveHit read the mode from 8192.
            case 10: {
                int width = readAttr((short)8222) - readAttr((short)8220);
                int height = readAttr((short)8223) - readAttr((short)8221);
                int difference;
                if ((difference = width - height) < 0) {
                    difference = -difference;
                }
                markNearest();
                int orientation;
                if (difference < 3) {
                    orientation = 0;
                } else
                if (width < height) {
                    orientation = 1;
                } else {
                    orientation = 2;
                }
                writeAttr((short)8192, orientation);
                break;
            }
            // Kind 12 travels between two signed offsets from its start, along y for animation 9
            // and along x otherwise. The bounds are sorted into 8192 (low) and 8193 (high) for
            // oscillate, and the start pixel goes into 8194. Example: a start of 100 px with
            // offsets -20 and 30 gives 8192 = 80 and 8193 = 130.
            case 12: {
                short firstOffset = readAttr((short)16396);
                short secondOffset = readAttr((short)16397);
                int origin = animState == 9 ? y : x;
                int upper = origin + (firstOffset << 8);
                int lower = origin + (secondOffset << 8);
                if (upper < lower) {
                    int swap = lower;
                    lower = upper;
                    upper = swap;
                }
                writeAttr((short)8192, lower >> 8);
                writeAttr((short)8193, upper >> 8);
                writeAttr((short)8194, origin >> 8);
                // The speed taken from the animation keeps its size, and its sign follows the
                // first offset: a negative first offset moves toward the lower bound first.
                this.velX = Math.abs(this.velX);
                velY = Math.abs(velY);
                if (firstOffset < 0) {
                    this.velX = -this.velX;
                    velY = -velY;
                }
                break;
            }
            // Kind 15 is slowed by its level byte, and its body cells get the type-11 bits that
            // tickCrumble clears and restores.
            case 15: {
                short slowdown = readAttr((short)16396);
                speed -= slowdown;
                getBoundsRect(1, rectA);
                markRect(rectA, 11, true);
                break;
            }
            case 17:
                speed = 0;
                break;
            case 18:
                health = readAttr((short)16396);
                setAnimState(65);
                snapToGrid();
                break;
            default:
                break;
        }
        // Player kinds also reset the shared player state, which spawns the helper actor.
        if (isPlayer()) {
            MainCanvas.player.resetAll();
        }
    }

    final boolean isPlayer()
    {
        return kind == 1 || kind == 5;
    }

    /**
     * Drops the static nearest-enemy references to this actor. retire calls it once the slot has
     * been freed.
     */
    final void clearNearby()
    {
        if (nearestLeft == this) {
            nearestLeft = null;
        }
        if (nearestRight == this) {
            nearestRight = null;
        }
    }

    /**
     * Draws a dotted line of the first cell of animation anim of set, from one world pixel point
     * to another. It draws one copy every step pixels, mirrored to match the facing. Positions are
     * converted to screen coordinates by the camera and stepped in 8-bit fixed point.
     */
    final void paintLine(int fromX, int fromY, int toX, int toY, int set, int anim, int step)
    {
        int startX = fromX - MainCanvas.cameraX;
        int startY = fromY - MainCanvas.cameraY;
        int endX = toX - MainCanvas.cameraX;
        int endY = toY - MainCanvas.cameraY;
        int dx = endX - startX;
        int dy = endY - startY;
        int angle = MainCanvas.angle(dx, dy);
        // A zero-length line draws nothing.
        if (dx == 0 && dy == 0) {
            return;
        }
        int stepX = MainCanvas.projectX(step << 8, angle);
        int stepY = MainCanvas.projectY(step << 8, angle);
        // Steps are counted along the longer axis, and the loop draws count + 1 copies. Example: a
        // horizontal 20 px line with step 5 and stepX 1280 gives count 4, with copies at 0, 5, 10,
        // 15 and 20 px.
        int count = Math.abs(dx) > Math.abs(dy) ? (dx << 8) / stepX : (dy << 8) / stepY;
        // Each copy is centred on its point by moving back half a step.
        int drawX = startX - step / 2 << 8;
        int drawY = startY - step / 2 << 8;
        // A frame word holds the cell index in bits 6 to 15 and the duration in bits 0 to 5.
        int cell = MainCanvas.animationFrames[set][anim][0] >> 6 & 0x3ff;
        for (int remaining = count; remaining >= 0; remaining--) {
            MainCanvas.drawAnimation(cell, drawX >> 8, drawY >> 8, hasFlag(0x80000001), set);
            drawX += stepX;
            drawY += stepY;
        }
    }

    /**
     * Draws, centred on screen point (x, y), circles of radius 20 and 30, a square around the
     * inner circle and a diamond through the outer circle's four extreme points.
     */
    final static void drawRing(Graphics g, int color, int x, int y)
    {
        g.setColor(color);
        g.drawArc(x - 20, y - 20, 40, 40, 0, 360);
        g.drawRect(x-20-1, y-20-1, 41, 41);
        g.drawArc(x - 30, y - 30, 60, 60, 0, 360);
        g.drawLine(x - 30, y, x, y - 30);
        g.drawLine(x - 30, y, x, y + 30);
        g.drawLine(x + 30, y, x, y - 30);
        g.drawLine(x + 30, y, x, y + 30);
    }

    /**
     * Draws a non-player actor at its pixel position relative to the camera. Player kinds draw
     * through MainCanvas.player.paintSprite instead.
     */
    final void paint(Graphics g)
    {
        if (isPlayer()) {
            MainCanvas.player.paintSprite(g);
            return;
        }
        // While the player is in state 14 and flashOn is off, everything except kinds 4 and 7 is
        // hidden, so the scene blinks as flashOn toggles.
        if (MainCanvas.player.state == 14 && !MainCanvas.flashOn && kind != 4 && kind != 7) {
            return;
        }
        switch (kind) {
            case 2:
            case 18:
                MainCanvas.setPalette(2, MainCanvas.paletteIndex[MainCanvas.kindSprites[kind]]);
                break;

            case 6:
                // Kind 6 shows only while flag 0x100 is set, its animation is not 9 and renderMode
                // is not 2.
                if (hasFlag(0x40000100) && animState != 9 && MainCanvas.renderMode != 2) {
                    break;
                }
                return;
            case 9:
                // A visible kind 9 also tells the canvas where its line is on screen.
                MainCanvas.waterVisible = true;
                MainCanvas.waterY = readAttr((short)8193) - MainCanvas.cameraY;
                break;
            default:
                break;
        }
        int offset = 0;
        // Kinds 2 and 18 are drawn 4 px higher. y is shifted only for the draw and restored
        // afterwards.
        if (kind == 2 || kind == 18) {
            offset = -1024;
        }
        y += offset;
        // Kinds 13, 14 and 16 have no sprite.
        if (kind != 16 && kind != 13 && kind != 14) {
            int cell = MainCanvas.animationFrames[spriteSet][animState][frame] >> 6 & 0x3ff;
            MainCanvas.drawAnimation(cell, (x >> 8) - MainCanvas.cameraX, (y >> 8) - MainCanvas.cameraY, hasFlag(0x80000001), spriteSet);
        }
        y -= offset;
    }

    /**
     * Runs one update for this actor according to its kind. Kinds without a case do nothing here.
     */
    final void tick()
    {
        boolean dialogOpen = MainCanvas.dialogText != null && MainCanvas.dialogActive;
        int savedKeys = 0;
        if (isPlayer()) {
            // the player ignores input while a dialog is open
            if (dialogOpen) {
                savedKeys = MainCanvas.keysPressed;
                MainCanvas.clearKeys();
            }
            MainCanvas.player.updatePhysics();
            if (dialogOpen) {
                // Restores the keys so that code after the player's tick still sees them.
                MainCanvas.keysPressed = savedKeys;
            }
            return;
        }
        switch (kind) {
            case 2:
                tickSoldier();
                break;
            case 3:
                tickPad();
                break;
            case 4:
                tickFlash();
                break;
            case 6:
                tickCarrier();
                break;
            case 8:
                tickCrusher();
                break;
            case 9:
                tickGate();
                break;
            case 10:
                tickSwitch();
                break;
            case 11:
                // A kind 11 hook with flag 8 that overlaps the player offers itself as pending;
                // updateReactions and tickClimbMarks take it up.
                if (pending != this && overlaps(MainCanvas.player) && hasFlag(0x80000008)) {
                    pending = this;
                }
                break;
            case 12:
                tickSaw();
                break;
            case 13: {
                // Kind 13 starts once the player touches its area and then stays on. Bit 4 is
                // written into its stored flags byte, which is what this test reads on later
                // ticks.
                boolean triggered = (MainCanvas.mapData[1 + MainCanvas.itemOffsets[dataOffset]] & 4) == 4;
                if (!triggered && !overlapsPlayer()) {
                    break;
                }
                writeAttr((short)16385, (flags | 0x80000004) & 0x300000FF);
                // Nothing moves while a dialog is showing.
                if (MainCanvas.dialogText != null && MainCanvas.dialogActive) {
                    break;
                }
                // Pulls the line up to the camera target when the target is higher.
                if (MainCanvas.targetY < y >> 8) {
                    y = MainCanvas.targetY << 8;
                }
                // Moves down by record byte 16397 hundredths of a pixel per tick; for example, 50
                // adds 128 units, half a pixel. The line never passes the player's y.
                y += (readAttr((short)16397) << 8) / 100;
                if (y > MainCanvas.player.y) {
                    y = MainCanvas.player.y;
                }
                // Drives the camera and sets pendingFlags bit 31. In updateCamera that bit keeps
                // the view at or above the target, and in updatePhysics it kills a player more
                // than 144 px below the camera.
                MainCanvas.setCameraTarget(MainCanvas.targetX, y >> 8);
                pendingFlags |= 0x80000000;
                break;
            }
            case 14:
                tickTrigger();
                break;
            case 15:
                tickCrumble();
                break;
            case 16:
                // Kind 16 only records itself as the player's contact for this tick.
                if (overlapsPlayer()) {
                    contact = this;
                }
                break;
            case 17:
                tickEffect();
                break;
            case 18:
                tickFighter();
                break;
            default:
                break;
        }
        // Kinds with kindFlags bit 0x20 keep their animation in the level data, and activate reads
        // it back into animState.
        if (dataOffset >= 0 && (MainCanvas.kindFlags[kind] & 0x20) != 0) {
            writeAttr((short)16387, animState);
        }
    }

    /**
     * Moves the animation clock on by one tick. A frame advances once frameTick reaches the
     * duration in the low 6 bits of its frame word, so a duration of 3 shows the frame for 3 ticks
     * and 0 or 1 for one tick. Past the last frame the finished flag 0x08000000 is set. The
     * animation then loops, or stays on its last frame while 0x04000000 is set.
     */
    final void advanceFrame() {
        if (spriteSet < 0 || animState < 0) {
            return;
        }
        frameTick++;
        int duration = MainCanvas.animationFrames[spriteSet][animState][frame] & 0x3F;
        if (frameTick < duration) {
            return;
        }
        frameTick = 0;
        frame++;
        if (frame >= MainCanvas.animationLengths[spriteSet][animState]) {
            setFlag(0x48000000);
            if (hasFlag(0x44000000)) {
                frame--;
                return;
            }
            frame = 0;
        }
        applyFrame();
    }

    /**
     * Starts animation anim from frame 0, clears the finished flag and loads the first frame's
     * rects. With a negative sprite set or animation, only animState changes.
     */
    final void setAnimState(int anim)
    {
        animState = anim;
        if (spriteSet < 0 || animState < 0) {
            return;
        }
        frame = 0;
        frameTick = 0;
        clearFlag(0x48000000);
        applyFrame();
        // Velocities are loaded from the animation only while bit 0x02000000 is set. It is set
        // again just below, so clearing it (as clearFlag(0x42000000) does) skips the reload for
        // the next animation change only.
        if (hasFlag(0x42000000)) {
            loadMotion();
        }
        setFlag(0x42000000);
    }

    /**
     * Copies the current cell's rects into local attributes. cellIndexData holds two bytes per
     * cell, and each indexes a 4-byte record in the bounds or extra table. Facing left mirrors
     * every x value, so a body from -6 to 10 becomes -10 to 6. Either way, 8214 ends up as the
     * front edge and 8215 as the back edge.
     */
    final void applyFrame()
    {
        int cell = MainCanvas.animationFrames[spriteSet][animState][frame] >> 6 & 0x3FF;
        byte[] bounds = MainCanvas.spriteBoundsData[spriteSet];
        byte[] extra = MainCanvas.spriteExtraData[spriteSet];
        int boundsIndex = (MainCanvas.cellIndexData[spriteSet][2 * cell] & 0xFF) << 2;
        int extraIndex = (MainCanvas.cellIndexData[spriteSet][2 * cell + 1] & 0xFF) << 2;
        // Vertical values never mirror, so they are written before the branch.
        writeAttr((short)8221, bounds[boundsIndex + 1]);
        writeAttr((short)8223, bounds[boundsIndex + 3]);
        writeAttr((short)8217, extra[extraIndex + 1]);
        writeAttr((short)8219, extra[extraIndex + 3]);
        if (hasFlag(0x80000001)) {
            writeAttr((short)8220, -bounds[boundsIndex + 2]);
            writeAttr((short)8222, -bounds[boundsIndex + 0]);
            writeAttr((short)8216, -extra[extraIndex + 2]);
            writeAttr((short)8218, -extra[extraIndex + 0]);
            writeAttr((short)8214, -bounds[boundsIndex + 2]);
            writeAttr((short)8215, -bounds[boundsIndex + 0]);
            return;
        }
        writeAttr((short)8220, bounds[boundsIndex + 0]);
        writeAttr((short)8222, bounds[boundsIndex + 2]);
        writeAttr((short)8216, extra[extraIndex + 0]);
        writeAttr((short)8218, extra[extraIndex + 2]);
        writeAttr((short)8214, bounds[boundsIndex + 2]);
        writeAttr((short)8215, bounds[boundsIndex + 0]);
    }

    /**
     * Loads velocity and acceleration from the animation's motion entry, four shorts per entry.
     * The x parts are negated when the actor faces left.
     */
    final void loadMotion()
    {
        short[] motion = MainCanvas.motionData[spriteSet];
        int i = MainCanvas.animationMotions[spriteSet][animState] << 2;
        velX = motion[i + 0];
        velY = motion[i + 1];
        accX = motion[i + 2];
        accY = motion[i + 3];
        if (hasFlag(0x80000001)) {
            this.velX = -this.velX;
            accX = -accX;
        }
    }

    /**
     * Copies the body rect (i == 1) or the second rect (any other i) into ss, moves it into world
     * pixels and returns ss.
     */
    final short[] getBoundsRect(int i, short[] ss)
    {
        // 8220 & 0xFF is 28 and 8216 & 0xFF is 24, the first local slots of the two rects.
        System.arraycopy(attributes, ((i == 1 ? 8220 : 8216) & 0xFF), ss, 0, 4);
        MainCanvas.offsetRect(ss, x >> 8, y >> 8);
        return ss;
    }

    // flag masks keep only the low 30 bits
    final boolean hasFlag(int i)
    {
        // Bits 30 and 31 are dropped, so 0x48000000 tests 0x08000000 and 0x80000001 tests 1.
        // With several bits in the mask, all of them must be set.
        int mask = i & 0x3FFFFFFF;
        if ((flags & mask) == mask) {
            return true;
        }
        return false;
    }

    final void setFlag(int i)
    {
        flags |= (i & 0x3FFFFFFF);
    }

    final void clearFlag(int i)
    {
        flags &= ~(i & 0x3FFFFFFF);
    }

    // keys with bit 0x2000 live in the local attributes, others in the level data
    final short readAttr(short s)
    {
        // A local key: the low byte indexes attributes, so 8193 reads slot 1.
        if ((s & 8192) != 0) {
            return attributes[s & 0xFF];
        }
        if (dataOffset < 0) {
            return 0;
        }
        // A record key: the low byte is a byte offset into this actor's record in mapData,
        // sign-extended. 16396 reads byte 12.
        return (short)MainCanvas.mapData[(s & 0xFF) + MainCanvas.itemOffsets[dataOffset]];
    }

    /**
     * Stores a value under the same keys as readAttr. The value is truncated to a short locally or
     * to a byte in the record, and record writes are dropped when dataOffset is negative.
     */
    final void writeAttr(short s, int i)
    {
        if ((s & 8192) != 0) {
            attributes[s & 0xFF] = (short)i;
            return;
        }
        if (dataOffset >= 0) {
            MainCanvas.mapData[(s & 0xFF) + MainCanvas.itemOffsets[dataOffset]] = (byte)i;
        }
    }

    /**
     * Returns the masked cell at (column, row). Outside the grid it returns 0xF, which the
     * solidity tests count as solid.
     */
    static final int tileAt(int column, int row)
    {
        if (column >= 0 && column < rowStride && row >= 0 && row < rowCount) {
            return tileGrid[rowStride * row + column] & 0x4F;
        }
        return 0xF;
    }

    /**
     * Sets (when set is true) or clears the bits of i in every cell under pixel rect ss. Edges are
     * rounded to the nearest cell boundary, and the right and bottom cells are excluded. Example:
     * x from 12 to 28 becomes 16 to 32, which covers columns 2 and 3. ss is rewritten in cell
     * units.
     */
    static final void markRect(short[] ss, int i, boolean set)
    {
        MainCanvas.offsetRect(ss, 4, 4);
        ss[0] = (short)(ss[0] / 8);
        ss[2] = (short)(ss[2] / 8);
        ss[1] = (short)(ss[1] / 8);
        ss[3] = (short)(ss[3] / 8);
        int rowStart = rowStride * ss[1] + ss[0];
        // Clearing ANDs each cell with the complement of i.
        if (!set) {
            i ^= 0xFFFFFFFF;
        }
        for (int row = ss[1]; row < ss[3]; row++) {
            int index = rowStart;
            for (int column = ss[0]; column < ss[2]; column++) {
                if (set) {
                    tileGrid[index] |= i;
                } else {
                    tileGrid[index] &= i;
                }
                index++;
            }
            rowStart += rowStride;
        }
    }

    /**
     * Turns the actor round without reloading the animation. The rects and edges are mirrored in
     * place, and the facing and horizontal motion flip. x moves by left + right so the body covers
     * the same pixels: left -6 and right 10 shift x by 4 px, and the new rect from -10 to 6 spans
     * the old area. Player animations 17 and 34 turn without the shift.
     */
    final void bounce()
    {
        short left = readAttr((short)8220);
        short right = readAttr((short)8222);
        if (kind != 1 && kind != 5 || animState != 17 && animState != 34) {
            x += left + right << 8;
        }
        writeAttr((short)8220, -right);
        writeAttr((short)8222, -left);
        short front = readAttr((short)8214);
        short back = readAttr((short)8215);
        writeAttr((short)8214, -front);
        writeAttr((short)8215, -back);
        short extraLeft = readAttr((short)8216);
        short extraRight = readAttr((short)8218);
        writeAttr((short)8216, -extraRight);
        writeAttr((short)8218, -extraLeft);
        setFacing(-facingSign());
        velX = -velX;
        accX = -accX;
    }

    /**
     * A negative value faces left and a positive one right; zero keeps the current facing.
     */
    final void setFacing(int i)
    {
        if (i < 0) {
            setFlag(0x80000001);
            return;
        }
        if (i > 0) {
            clearFlag(0x80000001);
        }
    }

    final void faceTarget(Actor other)
    {
        setFacing(other.x - x);
    }

    final int facingSign()
    {
        if (hasFlag(0x80000001)) { // facing left
            return -1;
        }
        return 1;
    }

    /**
     * True when other lies in the facing direction: facing right needs x < other.x, and facing
     * left needs x >= other.x. XOR with -1 inverts the sign of the difference.
     */
    final boolean isAheadOf(Actor other)
    {
        if ((x - other.x ^ facingSign()) < 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests the two body rects, using rectA and rectB.
     */
    final boolean overlaps(Actor other)
    {
        getBoundsRect(1, rectA);
        other.getBoundsRect(1, rectB);
        return MainCanvas.rectsOverlap(rectA, rectB);
    }

    /**
     * Tests the player's body against this actor's stored level bounds rather than its animation
     * rect.
     */
    final boolean overlapsPlayer()
    {
        MainCanvas.player.getBoundsRect(1, rectA);
        MainCanvas.readItemBounds(dataOffset, rectB);
        return MainCanvas.rectsOverlap(rectA, rectB);
    }

    /**
     * Points the collision fields at layer 2 of the loaded level; tile queries use whatever level
     * it last loaded.
     */
    public final static void loadLevelData()
    {
        levelWidth = MainCanvas.layerPixelWidths[2];
        levelHeight = MainCanvas.layerPixelHeights[2];
        rowStride = MainCanvas.layerWidths[2];
        rowCount = MainCanvas.layerHeights[2];
        tileGrid = MainCanvas.layerData[2];
    }

    /**
     * Moves by (i, i1) in fixed point, then pulls back out of solid cells. Before the sweep, the
     * start rect is collapsed to a vertical line at the body's centre. After a correction the
     * fractional part of that axis is cleared, so a blocked actor ends on a whole pixel.
     */
    final void moveAndSlide(int i, int i1)
    {
        getBoundsRect(1, rectD);
        x += i;
        y += i1;
        getBoundsRect(1, rectE);
        rectD[0] = rectD[2] = (short)((rectD[0] + rectD[2]) / 2);
        resolveSlide(rectD, rectE, true);
        if (overshootX != 0) {
            x += overshootX;
            x &= ~0xFF;
        }
        if (overshootY != 0) {
            y += overshootY;
            y &= ~0xFF;
        }
    }

    /**
     * Sweeps cell by cell from rect from to rect to. It sets overshootX and overshootY to the
     * fixed-point correction that stops the move at the last free cells. Horizontal sweeps come
     * first, and with adjust set they narrow the columns that the vertical sweeps test. Rows
     * outside the grid are clipped, and a start row above the grid skips the upward sweep.
     */
    static final void resolveSlide(short[] from, short[] to, boolean adjust)
    {
        if (to == null) {
            return;
        }
        // Without a start rect, the start is a point on the top row. It is the row's centre when
        // both top corners are equally solid, and otherwise the top corner on the free side.
        if (from == null) {
            from = rectD;
            boolean leftSolid = tileAt(to[0] / 8, to[1] / 8) >= 10;
            if (leftSolid == (tileAt(to[2] / 8, to[1] / 8) >= 10)) {
                from[0] = from[2] = (short)((to[0] + to[2]) / 2);
                from[1] = from[3] = (short)((to[1] + to[3]) / 2);
            } else
            if (leftSolid) {
                from[0] = from[2] = to[2];
                from[1] = from[3] = to[1];
            } else {
                from[0] = from[2] = to[0];
                from[1] = from[3] = to[1];
            }
        }
        overshootX = 0;
        overshootY = 0;
        // At the level edges, x is held inside 1 to levelWidth - 2. Example: to[0] = -3 gives
        // overshootX 4 and shifts the right edge by 4.
        if (to[0] < 1) {
            overshootX += 1 - to[0];
            to[0] = 0;
            to[2] += overshootX;
        } else if (to[2] >= levelWidth - 1) {
            overshootX += levelWidth - 2 - to[2];
            to[2] = (short)(levelWidth - 2);
            to[0] += overshootX;
        }
        boolean scanUp = true;
        boolean scanDown = true;
        int fromLeft = from[0] / 8;
        int fromRight = from[2] / 8;
        int fromTop = from[1] / 8;
        int fromBottom = from[3] / 8;
        if (fromTop < 0) {
            scanUp = false;
            fromTop = 0;
        }
        if (fromBottom >= rowCount) {
            scanDown = false;
            fromBottom = rowCount - 1;
        }
        if (fromTop > fromBottom) {
            return;
        }
        int toLeft = to[0] / 8;
        int toRight = to[2] / 8;
        int toTop = to[1] / 8;
        int toBottom = to[3] / 8;
        if (toTop < 0) {
            toTop = 0;
        }
        if (toBottom >= rowCount) {
            toBottom = rowCount - 1;
        }
        // Leftward: tests columns from fromLeft - 1 down to toLeft over the start's rows. Example:
        // fromLeft 10, to[0] 60 (cell 7) and one free column give overshootX = 9 * 8 - 60 = 12 px,
        // which puts the left edge at pixel 72, the start of column 9.
        if (toLeft < fromLeft) {
            scanStep = -1;
            scanAcross = rowStride;
            scanCount = fromLeft - toLeft;
            scanLength = fromBottom - fromTop + 1;
            scanOrigin = fromTop * rowStride + fromLeft;
            int free;
            if ((free = countFreeCells()) < scanCount) {
                overshootX += (fromLeft - free) * 8 - to[0];
                if (adjust) {
                    toRight += scanCount - free;
                    toLeft = fromLeft - free;
                }
            }
        }
        // Rightward is the mirror case and leaves the right edge on the last pixel of the last
        // free column. Example: from column 10 with to[2] 108 (cell 13) and one free column, (10 +
        // 1) * 8 + 7 - 108 = -13 px, which puts the right edge at 95.
        if (toRight > fromRight) {
            scanStep = 1;
            scanAcross = rowStride;
            scanCount = toRight - fromRight;
            scanLength = fromBottom - fromTop + 1;
            scanOrigin = fromTop * rowStride + fromRight;
            int free;
            if ((free = countFreeCells()) < scanCount) {
                overshootX += (fromLeft + free) * 8 + 8 - 1 - to[2];
                if (adjust) {
                    toLeft -= scanCount - free;
                    toRight = fromRight + free;
                }
            }
        }
        // The vertical sweeps test the destination columns, already trimmed when adjust is set.
        // The upward sweep runs only when the start's top row lies inside the grid.
        if (toTop < fromTop && scanUp) {
            scanStep = -rowStride;
            scanAcross = 1;
            scanCount = fromTop - toTop;
            scanLength = toRight - toLeft + 1;
            scanOrigin = fromTop * rowStride + toLeft;
            int free;
            if ((free = countFreeCells()) < scanCount) {
                overshootY += ((fromTop - free) * 8 - to[1]);
            }
        }
        // Downward example: fromBottom 20, to[3] 180 (row 22) and no free row give 20 * 8 + 7 -
        // 180 = -13 px, which puts the bottom at pixel 167, the last pixel of row 20.
        if (toBottom > fromBottom && scanDown) {
            scanStep = rowStride;
            scanAcross = 1;
            scanCount = toBottom - fromBottom;
            scanLength = toRight - toLeft + 1;
            scanOrigin = fromBottom * rowStride + toLeft;
            int free;
            if ((free = countFreeCells()) < scanCount) {
                overshootY += (fromBottom + free) * 8 + 8 - 1 - to[3];
            }
        }
        // Corrections are computed in pixels and converted to fixed point here.
        overshootX <<= 8;
        overshootY <<= 8;
    }

    // number of lines that can be crossed before a solid tile is hit
    final static int countFreeCells()
    {
        // The line advances before each test, so the origin line itself is never tested. The count
        // stops at the first line holding a solid cell among its scanLength cells. Example:
        // scanCount 3 with a solid cell on the second line returns 1.
        int line = scanOrigin;
        int count;
        for (count = 0; count < scanCount; count++) {
            int index = line += scanStep;
            int checked = 0;
            while (true) {
                checked++;
                if (checked > scanLength || (tileGrid[index] & 0x4F) >= 10) {
                    break;
                }
                index += scanAcross;
            }
            if (checked <= scanLength) {
                return count;
            }
        }
        return count;
    }

    /**
     * Fills the sensor fields for pixel box (left, top, right, bottom) moving in direction dir,
     * where +1 is right and -1 is left.
     */
    final static void scanNeighbors(short[] box, int dir, int mode)
    {
        deadlyFloor = false;
        blockedAhead = false;
        blockedBehind = false;
        ceilingAbove = false;
        floorBelow = false;
        floorMiddle = false;
        floorFront = false;
        floorBack = false;
        blockedAtFeet = false;
        obstacleAhead = false;
        holeAhead = false;
        ladderAhead = false;
        onClimbMarks = false;
        safeGround = true;
        // Boxes whose bottom is outside pixels 1 to levelHeight - 2 are not scanned, and only
        // deadlyFloor ends up true. The top is raised to 1 in the caller's array, so the pixel row
        // above the box is never negative; the cell row above it is -1 for a top in row 0.
        if (box[3] < levelHeight - 1 && box[3] >= 1) {
            if (box[1] < 1) {
                box[1] = 1;
            }
            // Touching the level's side edges counts as blocked, ahead or behind depending on dir.
            if (box[0] <= 1) {
                if (dir > 0) {
                    blockedBehind = true;
                } else {
                    blockedAhead = true;
                }
            }
            if (box[2] >= levelWidth - 2) {
                if (dir < 0) {
                    blockedBehind = true;
                } else {
                    blockedAhead = true;
                }
            }
            // Cell coordinates of the box edges and of the pixels just outside each edge. middle
            // is the column under the horizontal centre.
            int left = box[0] / 8;
            int right = box[2] / 8;
            int top = box[1] / 8;
            int bottom = box[3] / 8;
            int middle = (box[0] + box[2]) / 16;
            int outerLeft = (box[0] - 1) / 8;
            int outerRight = (box[2] + 1) / 8;
            int outerTop = (box[1] - 1) / 8;
            int outerBottom = (box[3] + 1) / 8;
            int front;
            int back;
            int frontOuter;
            int backOuter;
            int edgePixel;
            // front and back are the columns at the leading and trailing edges. edgePixel picks
            // the near pixel of a cell for grip points.
            if (dir > 0) {
                front = right;
                back = left;
                frontOuter = outerRight;
                backOuter = outerLeft;
                edgePixel = 7;
            } else {
                front = left;
                back = right;
                frontOuter = outerLeft;
                backOuter = outerRight;
                edgePixel = 0;
            }
            int topRow = top * rowStride;
            int bottomRow = bottom * rowStride;
            if ((tileGrid[bottomRow + middle] & 0xF) == 1) {
                onClimbMarks = true;
            }
            int footCell = bottomRow + front;
            if ((tileGrid[footCell] & 0xF) == 7 && (tileGrid[footCell + dir] & 0x4F) >= 10) {
                ladderAhead = true;
                ladderX = front * 8 + edgePixel << 8;
            }
            // Front column, rows top to bottom: any solid cell blocks, and one on the feet row
            // also sets blockedAtFeet. A type 11 cell whose upper neighbour is not solid is a hole
            // edge to hang from.
            int frontIndex = topRow + frontOuter;
            int frontRow = top - 1;
            while (frontRow != bottom) {
                frontRow++;
                byte tile;
                if (((tile = tileGrid[frontIndex]) & 0xF) == 11 && frontRow > 0 && (tileGrid[frontIndex - rowStride] & 0x4F) < 10) {
                    holeAhead = true;
                    holeX = front * 8 + edgePixel << 8;
                    holeY = frontRow * 8 - 1 << 8;
                }
                if ((tile & 0x4F) >= 10) {
                    blockedAhead = true;
                    if (frontRow == bottom) {
                        blockedAtFeet = true;
                    }
                }
                frontIndex += rowStride;
            }
            // The floor row is the feet row, or the row below when the pixel just under the box
            // falls in it. Its columns are scanned from front to back.
            int floorIndex = bottomRow + front;
            if (outerBottom > bottom) {
                floorIndex += rowStride;
            }
            int floorColumn = front + dir;
            if ((tileGrid[floorIndex] & 0xF) == 11) {
                safeGround = false;
            }
            while (floorColumn != back) {
                floorColumn -= dir;
                byte tile;
                if (((tile = tileGrid[floorIndex]) & 0xF) == 11) {
                    obstacleAhead = true;
                    // The climb faces against dir when the next cell along dir is not solid, and
                    // along dir otherwise. obstacleX sits just outside the cell on that side.
                    obstacleDir = (tileGrid[floorIndex + dir] & 0xF) < 10 ? -dir : dir;
                    obstacleY = outerBottom * 8 - 1 << 8;
                    obstacleX = floorColumn * 8 + (obstacleDir > 0 ? -1 : 8) << 8;
                }
                if ((tile & 0x4F) >= 10) {
                    floorBelow = true;
                    if (floorColumn == front) {
                        floorFront = true;
                    }
                    if (floorColumn == back) {
                        floorBack = true;
                    }
                    if (floorColumn == middle) {
                        floorMiddle = true;
                    }
                    if ((tile & 0xF) == 14) {
                        deadlyFloor = true;
                    }
                }
                floorIndex -= dir;
            }
            // Back column, rows top to bottom, for blockedBehind.
            int backIndex = topRow + backOuter;
            int backRow = top - 1;
            while (backRow != bottom) {
                backRow++;
                if ((tileGrid[backIndex] & 0x4F) >= 10) {
                    blockedBehind = true;
                }
                backIndex += rowStride;
            }
            // The column one beyond the front: any solid cell here clears safeGround.
            int nextIndex = topRow + front + dir;
            int nextRow = top - 1;
            while (nextRow != bottom) {
                nextRow++;
                if ((tileGrid[nextIndex] & 0x4F) >= 10) {
                    safeGround = false;
                }
                nextIndex += rowStride;
            }
            // Ceiling row, scanned front to back: a type 11 cell with a solid neighbour along dir
            // is a hole edge above.
            int ceilingIndex = topRow + front;
            if (outerTop < top) {
                ceilingIndex -= rowStride;
            }
            int ceilingColumn = front + dir;
            while (ceilingColumn != back) {
                ceilingColumn -= dir;
                byte tile;
                if (((tile = tileGrid[ceilingIndex]) & 0xF) == 11 && (tileGrid[ceilingIndex + dir] & 0xF) >= 10 && ceilingColumn != back) {
                    holeAhead = true;
                    holeY = outerTop * 8 - 1 << 8;
                    holeX = ceilingColumn * 8 + (dir > 0 ? -1 : 8) << 8;
                }
                if ((tile & 0x4F) >= 10) {
                    ceilingAbove = true;
                }
                ceilingIndex -= dir;
            }
            // After the loop, ceilingIndex sits one cell past the back column, so ceilingIndex +
            // dir is the back cell. A solid back ceiling cell cancels the hole.
            if (ceilingAbove && holeAhead && (tileGrid[ceilingIndex + dir] & 0x4F) >= 10) {
                holeAhead = false;
            }
            return;
        }
        deadlyFloor = true;
    }

    /**
     * Returns the closest other actor whose kind equals wantedKind or whose kindFlags share a bit
     * with kindMask. Distance is approxDistance in pixels and must be strictly below range; range
     * <= 0 means no limit. A positive dirX or dirY keeps only actors at a larger coordinate, a
     * negative one only those at a smaller one, and zero allows either side. For example, (11, 0,
     * 128, 0, -1) finds kind 11 only, above this actor and within 128 px.
     */
    final Actor findAt(int wantedKind, int kindMask, int range, int dirX, int dirY)
    {
        Actor found = null;
        int best = range > 0 ? range : 0x7FFFFFFF;
        int minX = 0;
        int maxX = 0;
        int minY = 0;
        int maxY = 0;
        // The bounds are exclusive, so an actor at exactly the same x passes only when dirX is 0.
        if (dirX >= 0) {
            maxX = 0x7FFFFFFF;
        }
        if (dirX <= 0) {
            minX = 0x80000000;
        }
        if (dirY >= 0) {
            maxY = 0x7FFFFFFF;
        }
        if (dirY <= 0) {
            minY = 0x80000000;
        }
        for (int index = MainCanvas.actorHead; index >= 0; index = MainCanvas.actorNext[index]) {
            Actor other;
            // Skips this actor itself, compared by slot.
            if ((other = MainCanvas.actors[index]).kind != wantedKind && (kindMask & MainCanvas.kindFlags[other.kind]) == 0 || other.slot == slot) {
                continue;
            }
            int dx = other.x - x;
            int dy = other.y - y;
            int distance;
            // Distances are in whole pixels, and ties keep the actor found first.
            if (dx <= minX || dx >= maxX || dy <= minY || dy >= maxY || (distance = MainCanvas.approxDistance(dx >> 8, dy >> 8)) >= best) {
                continue;
            }
            found = other;
            best = distance;
        }
        return found;
    }

    /**
     * Returns the first actor with kindFlags bit 8 and flag 8 on the side given by the sign of i
     * whose body this actor's body rect overlaps once stretched by i pixels that way. An i of 0
     * returns null.
     */
    final Actor findPushTarget(int i)
    {
        if (i == 0) {
            return null;
        }
        for (int index = MainCanvas.actorHead; index >= 0; index = MainCanvas.actorNext[index]) {
            Actor other = MainCanvas.actors[index];
            // Skips actors on the other side: i ^ (other.x - x) is negative when the two signs
            // differ.
            if (0 == (8 & MainCanvas.kindFlags[other.kind]) || other == this || (i ^ other.x - x) < 0 || !other.hasFlag(0x80000008)) {
                continue;
            }
            getBoundsRect(1, rectA);
            other.getBoundsRect(1, rectB);
            if (i > 0) {
                // Only the edge on the pushing side is stretched.
                rectA[2] += i;
            } else {
                rectA[0] += i;
            }
            if (MainCanvas.rectsOverlap(rectA, rectB)) {
                return other;
            }
        }
        return null;
    }

    /**
     * Takes the actor out of the level. It clears the release pin 0x80 and sets retired flag 2,
     * plus 0x10 when permanent. The flags low byte and bits 28-29 are saved into the record, so
     * activate skips the record later unless forced. Horizontal speed is set to zero.
     */
    final void retire(boolean permanent)
    {
        if (slot < 0) {
            return;
        }
        clearFlag(0x80000080);
        setFlag(0x80000002);
        if (permanent) {
            setFlag(0x80000010);
        }
        velX = 0;
        if (dataOffset >= 0) {
            writeAttr((short)16385, flags & 0x300000FF);
        }
        // The successor is read before the slot is freed. If the canvas's update walk was about to
        // visit this slot, it moves on to that successor.
        int ownSlot = slot;
        int next = MainCanvas.actorNext[ownSlot];
        if (MainCanvas.freeActor(slot) != null) {
            clearNearby();
            if (MainCanvas.nextUpdate == ownSlot) {
                MainCanvas.nextUpdate = next;
            }
        }
    }

    /**
     * Moves along y when velY is non-zero and along x otherwise, between pixel bounds 8192 and
     * 8193. A step that would leave them reverses both velocities and moves back instead. Example:
     * with bounds 80 to 130 px, x at 129.5 px and velX +1 px, 130.5 is out, so velX becomes -1 px
     * and x 128.5 px.
     */
    final void oscillate()
    {
        int min = readAttr((short)8192) << 8;
        int max = readAttr((short)8193) << 8;
        boolean vertical = velY != 0;
        int next = vertical ? y + velY : x + velX;
        if (next >= min && next <= max) {
            if (vertical) {
                y += velY;
                return;
            }
            x += velX;
            return;
        }
        velX = -velX;
        velY = -velY;
        if (vertical) {
            y += velY;
            return;
        }
        x += velX;
    }

    /**
     * Kind 12 blade. Flag 0x10000000 toggles running (record byte 16398) and skips the rest of
     * that tick. A running blade oscillates, and its second rect hurts the player for 19.
     */
    final void tickSaw()
    {
        if (hasFlag(0x50000000)) {
            clearFlag(0x50000000);
            if (readAttr((short)16398) == 1) {
                writeAttr((short)16398, 0);
                return;
            }
            writeAttr((short)16398, 1);
            return;
        }
        if (readAttr((short)16398) == 1) {
            oscillate();
        }
        if (touchesPlayerRect()) {
            MainCanvas.player.receiveHit(this, 19);
        }
        Actor victim;
        // Also hits, for 99, the nearest actor with kindFlags bit 1 that overlaps the second rect.
        if ((victim = findAt(-1, 1, -1, 0, 0)) != null) {
            getBoundsRect(2, rectA);
            victim.getBoundsRect(1, rectB);
            if (MainCanvas.rectsOverlap(rectA, rectB)) {
                victim.receiveHit(this, 99);
            }
        }
    }

    /**
     * Spawns relative to this actor. dx is mirrored when flipped, and both offsets are in fixed
     * point.
     */
    final Actor spawnNear(int newKind, int anim, boolean flipped, int dx, int dy)
    {
        return spawn(newKind, anim, x + (flipped ? -dx : dx), y + dy, flipped);
    }

    /**
     * Creates a runtime actor at a fixed-point position; a negative kind gets no sprite set. When
     * anim is given, it is set before resetState so the reset starts it, and set again after
     * setFacing so its rects and motion follow the final facing. The actor ends with flag 8.
     */
    static final Actor spawn(int newKind, int anim, int posX, int posY, boolean flipped)
    {
        Actor actor;
        (actor = MainCanvas.allocActor(-1, true)).x = posX;
        actor.y = posY;
        actor.kind = newKind;
        if (anim != -1) {
            actor.animState = anim;
        }
        actor.spriteSet = newKind < 0 ? -1 : MainCanvas.kindSprites[actor.kind];
        actor.resetState();
        actor.setFacing(flipped ? -1 : 1);
        if (anim != -1) {
            actor.setAnimState(anim);
        }
        actor.setFlag(0x80000008);
        return actor;
    }

    /**
     * Kind 18 fighter: picks the next animation from animState, state and the player each tick,
     * then walks by velX. Animation changes set timer to zero, so timer counts ticks in the
     * current animation.
     */
    final void tickFighter()
    {
        Actor player = MainCanvas.player;
        nextState = animState;
        timer++;
        boolean animDone = hasFlag(0x48000000);
        overlaps(player);
        // Living fighters register as attack candidates, and also as camera candidates while they
        // can see the player.
        if (health > 0) {
            markNearest();
            if (isNearPlayer()) {
                updateNearest();
            }
        }
        // State 27 is a hold started by the player's attack. The fighter is pinned to the player
        // during animation 64 and removed when 64 or 71 ends.
        if (state == 27) {
            if (animState == 64 && overlaps(player)) {
                this.x = alignLeftEdge(player);
            }
            if (animDone && (animState == 64 || animState == 71)) {
                endAttack((short)16397);
            }
        } else {
            // States 10 and 12 end the fighter: 10 at once, 12 when its animation finishes. A
            // non-zero record byte 16397 makes the removal permanent.
            if (state == 10) {
                endAttack((short)16397);
                return;
            }
            if (state == 12) {
                if (hasFlag(0x48000000)) {
                    endAttack((short)16397);
                    return;
                }
            } else {
                switch (animState) {
                    case 65:
                        // Animation 65: flag 0x100 with the player out of sight switches to 69. A
                        // player right behind, facing the same way, gets faced. At each loop end,
                        // a visible player on the same y starts 66.
                        if (hasFlag(0x40000100) && !isNearPlayer()) {
                            nextState = 69;
                            clearFlag(0x40000100);
                            break;
                        }
                        if (edgeGap(player) <= 1 && hasFlag(0x80000001) == player.hasFlag(0x80000001)) {
                            setFacing(player.x - this.x);
                        }
                        if (animDone && isNearPlayer() && y == player.y) {
                            nextState = 66;
                        }
                        break;
                    case 66:
                        // 66: within 1 px on the same y it starts 67 and turns the player to face
                        // the fighter. It then puts the player in held state 34 and records this
                        // fighter as captor.
                        if (!isNearPlayer()) {
                            nextState = 65;
                            break;
                        }
                        if (player.health > 0 && edgeGap(player) <= 1) {
                            if (y == player.y) {
                                nextState = 67;
                                player.setFacing(hasFlag(0x80000001) ? 1 : -1);
                                player.setState(34);
                                captor = this;
                                break;
                            }
                            nextState = 65;
                        }
                        break;
                    case 67:
                        // 67: every finished loop hurts the player for 3 or 4 and clears the
                        // finished flag to wait for the next loop. After 40 ticks, or when sight
                        // is lost, the player is let go.
                        if (animDone) {
                            player.receiveHit(this, MainCanvas.randomRange(3, 4));
                            clearFlag(0x48000000);
                            if (timer > 40) {
                                nextState = 68;
                                captor = null;
                            }
                        }
                        if (!isNearPlayer()) {
                            nextState = 65;
                            captor = null;
                        }
                        break;
                    case 68:
                        // 68: the second rect hits for 9 while it touches the player. The fighter
                        // returns to 65 at the animation's end or when sight is lost.
                        if (touchesPlayerRect()) {
                            MainCanvas.player.receiveHit(this, 9);
                        }
                        if (!animDone && isNearPlayer()) {
                            break;
                        }
                        nextState = 65;
                        break;
                    case 69:
                        // 69 turns the fighter round at its end, then it rests in 76 for 50 ticks.
                        // 70 faces the player and goes to 66.
                        if (animDone) {
                            bounce();
                            nextState = 76;
                        }
                        break;
                    case 70:
                        if (animDone) {
                            setFacing(player.x - this.x);
                            nextState = 66;
                        }
                        break;
                    case 76:
                        if (timer > 50) {
                            nextState = 65;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        if (player.health <= 0) {
            this.velX = 0;
            nextState = 65;
        } else if (nextState == 66 || nextState == 67) {
            // While approaching or holding, the fighter stops in 65 in several cases, based on the
            // sensor fields read after MainCanvas.movePlayer(0). These are a wall on either side,
            // no front floor, a deadly floor, or an active pushable actor within 8 px other than
            // slot 0.
            MainCanvas.movePlayer(0);
            if (!blockedAhead && !blockedBehind && floorFront && !deadlyFloor) {
                Actor blocker;
                if ((blocker = findPushTarget(this.velX > 0 ? 8 : -8)) != null && blocker.slot != 0) {
                    accX = 0;
                    this.velX = 0;
                    nextState = 65;
                }
            } else {
                nextState = 65;
            }
            if (this.velX != 0) {
                // While moving, a kind 8 crusher touching the player stops the fighter. Within 1
                // px it goes to 68, and a player in animation 48 is set to 1 directly, without
                // setAnimState, so the frame and rects are not reset.
                for (int index = MainCanvas.actorHead; index >= 0; index = MainCanvas.actorNext[index]) {
                    Actor other;
                    if ((other = MainCanvas.actors[index]).kind == 8 && other.touchesPlayerRect()) {
                        this.velX = 0;
                        if (edgeGap(player) <= 1) {
                            nextState = 68;
                            if (player.animState == 48) {
                                player.animState = 1;
                            }
                            break;
                        }
                        nextState = 65;
                        break;
                    }
                }
            }
        }
        if (nextState != animState) {
            setAnimState(nextState);
            timer = 0;
        }
        // speedCurve returns its argument, so x moves by velX; accX is not added here.
        this.x += speedCurve(this.velX);
    }

    /**
     * Kind 2 soldier: a state machine over the animations, reacting to hits flagged by receiveHit.
     * timer restarts on state changes. At the end of the tick position is integrated before
     * velocity, so acceleration shows from the next tick.
     */
    final void tickSoldier()
    {
        timer++;
        nextState = animState;
        Actor player = MainCanvas.player;
        int oldState = this.state;
        int distance = MainCanvas.approxDistance(player.x - this.x >> 8, player.y - y >> 8);
        // Registers only within 96 px of the player.
        if (health > 0 && distance < 96) {
            markNearest();
            if (isNearPlayer()) {
                updateNearest();
            }
        }
        boolean touching = overlaps(player);
        short damage = 0;
        // A hit flagged by receiveHit: the soldier reads the damage, turns round when grabbed
        // (0x800) or else faces the player, and enters state 7. The finished flag is cleared,
        // except in animation 58, so state 7 waits for a fresh animation end.
        if (hasFlag(0x40000100)) {
            clearFlag(0x40000100);
            damage = readAttr((short)8201);
            if (hasFlag(0x40000800)) {
                bounce();
            } else {
                setFacing(player.x - this.x);
            }
            this.state = 7;
            if (animState != 58) {
                clearFlag(0x48000000);
            }
        }
        // The cell under the feet, one row below y.
        int column = (this.x >> 8) / 8;
        int row = (y >> 8) / 8 + 1;
        switch (this.state) {
            case 1:
                // State 1 waits until the player is seen or touched; state 3 faces the player and
                // moves to 4.
                if (!isNearPlayer() && !touching) {
                    nextState = 55;
                    break;
                }
                this.state = 3;
                break;
            case 3:
                this.state = 4;
                nextState = 55;
                faceTarget(player);
                break;
            case 4:
                // State 4 chases the player. Lost sight leads to 25 for 10 ticks. More than 18 px
                // away it walks with 56, but only on type 10 or 11 ground with no wall and safe
                // ground. Otherwise it idles in 55 and sets safeGround back for later readers.
                if (!isNearPlayer()) {
                    this.state = 25;
                    break;
                }
                if (edgeGap(player) > 18) {
                    int tile = tileAt(column, row);
                    nextState = 56;
                    MainCanvas.movePlayer(0);
                    if (!blockedAhead && (tile == 10 || tile == 11) && safeGround) {
                        break;
                    }
                    nextState = 55;
                    safeGround = true;
                    break;
                }
                // When close and after 9 ticks it switches to 6. Animation 57 starts only when its
                // top is above the player's y or the player is in state 6.
                if (timer > 9) {
                    this.state = 6;
                    if ((y >> 8) + readAttr((short)8221) >= player.y >> 8 && player.state != 6) {
                        break;
                    }
                    nextState = 57;
                    break;
                }
                nextState = 55;
                break;
            case 6:
                // State 6: if the player is in state 26 while held by another enemy, the soldier
                // goes back to 4. At the animation end it returns to 4 with 55, and its second
                // rect hits for 9 while touching.
                if (captor != this && player.state == 26) {
                    this.state = 4;
                    break;
                }
                if (hasFlag(0x48000000)) {
                    nextState = 57;
                    stunned = false;
                    this.state = 4;
                    nextState = 55;
                    break;
                }
                if (touchesPlayerRect()) {
                    player.receiveHit(this, 9);
                }
                break;
            case 7:
                // State 7 waits for the hit animation, showing 58 when damage came in, then goes
                // back to 4. On death it shows 60 when grabbed, or plays sound 5 and shows 59, and
                // enters state 10, where receiveHit ignores further hits.
                if (!hasFlag(0x48000000) && !hasFlag(0x40000800)) {
                    if (damage != 0) {
                        nextState = 58;
                    }
                    break;
                }
                this.state = 4;
                nextState = 55;
                if (health <= 0) {
                    if (hasFlag(0x40000800)) {
                        nextState = 60;
                    } else {
                        MainCanvas.playSound(5);
                        nextState = 59;
                    }
                    this.state = 10;
                }
                break;
            case 10:
                // State 10 keeps sliding and ends the soldier when its animation finishes.
                moveAndSlide(this.velX, velY);
                if (hasFlag(0x48000000)) {
                    endAttack((short)16397);
                    return;
                }
                break;
            case 22:
                if (timer > 120) {
                    this.state = 1;
                }
                break;
            case 25:
                if (timer > 10) {
                    this.state = 1;
                }
                break;
            case 27:
                if (animState == 63 && overlaps(player)) {
                    this.x = alignLeftEdge(player);
                }
                if (hasFlag(0x48000000) && (animState == 63 || animState == 62)) {
                    endAttack((short)16397);
                }
                break;
            default:
                break;
        }
        if (oldState != this.state) {
            timer = 0;
        }
        if (nextState != animState) {
            setAnimState(nextState);
        }
        // Walking checks the sensors read after MainCanvas.movePlayer(0). Walls stop it. With
        // floor under both ends, an active pushable actor within 8 px (not slot 0) stops it. At a
        // ledge the cell under the feet must be type 10 or 11, checked one column against the
        // facing in state 7.
        if (this.velX != 0) {
            MainCanvas.movePlayer(0);
            if (!blockedAhead && !blockedBehind) {
                if (floorBack && floorFront) {
                    Actor blocker;
                    if ((blocker = findPushTarget(this.velX > 0 ? 8 : -8)) != null && blocker.slot != 0) {
                        accX = 0;
                        this.velX = 0;
                    }
                } else {
                    if (this.state == 7) {
                        column += hasFlag(0x80000001) ? 1 : -1;
                    }
                    int tile;
                    if ((tile = tileAt(column, row)) != 10 && tile != 11) {
                        this.velX = 0;
                    }
                }
            } else {
                this.velX = 0;
            }
            // A soldier stopped outside states 7 and 10 shows 55.
            if (this.velX == 0 && this.state != 7 && this.state != 10) {
                setAnimState(55);
            }
        }
        this.x += this.velX;
        this.velX += accX;
        y += velY;
        velY += accY;
    }

    /**
     * Ends an enemy. It sets the frame two before the end, runs advanceFrame once and moves x to
     * the body centre, (left + right) / 2 px, so -6 and 10 give +2. It then leaves a kind 17
     * effect there, sets flag 0x20 and retires, permanently when record key s is non-zero.
     */
    final void endAttack(short s)
    {
        boolean facingLeft = hasFlag(0x80000001);
        frame = MainCanvas.animationLengths[spriteSet][animState] - 2;
        advanceFrame();
        short left = readAttr((short)8220);
        short right = readAttr((short)8222);
        x += left + right << 8 >> 1;
        spawnNear(17, 4, facingLeft, 0, 0);
        setFlag(0x80000020);
        retire(readAttr(s) != 0);
        writeAttr((short)16385, flags & 0x300000FF);
    }

    /**
     * Applies damage to a non-player actor, or passes it to takeHit for the player. Stunned actors
     * and actors in state 10 ignore it. Health drops before the kind is checked, so kinds without
     * a case lose health but still return false with hitResult 0.
     */
    final boolean receiveHit(Actor attacker, int damage)
    {
        if (isPlayer()) {
            return MainCanvas.player.takeHit(attacker, damage);
        }
        if (stunned) {
            return false;
        }
        if (state == 10) {
            return false;
        }
        hitResult = 1;
        health -= damage;
        switch (kind) {
            case 2:
                MainCanvas.playSound(9);
                // The soldier reacts on its next tick through flag 0x100 and the damage saved in
                // 8201. In animation 61 it takes the damage without reacting.
                writeAttr((short)8201, damage);
                if (animState == 61) {
                    return true;
                }
                setFlag(0x40000100);
                return true;
            case 10:
                // A mode 1 switch sets flag 0x200, which tickSwitch treats as a trigger.
                if (readAttr((short)8192) == 1) {
                    setFlag(0x40000200);
                    return true;
                }
                break;
            case 18:
                // A fighter in 66 or 67 shrugs off the player's hits: its health is restored, and
                // hitResult -1 tells tickAttack to counter.
                if (animState != 66 && animState != 67 || attacker != MainCanvas.player) {
                    MainCanvas.playSound(9);
                    if (health <= 0) {
                        endAttack((short)16397);
                    }
                    return true;
                }
                hitResult = -1;
                health += damage;
                return false;
            default:
                break;
        }
        hitResult = 0;
        return false;
    }

    /**
     * Offers this actor as the nearest enemy on its side of the player, comparing body centres.
     * (left + right) << 7 is half the sum in fixed point, so -6 and 10 give 512, which is 2 px.
     * The existing candidate stays on a tie.
     */
    final void markNearest()
    {
        Actor current;
        Actor player = MainCanvas.player;
        boolean leftOfPlayer = x + ((readAttr((short)8222) + readAttr((short)8220)) << 7) < player.x + ((player.readAttr((short)8222) + player.readAttr((short)8220)) << 7);
        if (leftOfPlayer) {
            current = nearestLeft;
        } else {
            current = nearestRight;
        }
        if (current != null && MainCanvas.approxDistance(player.x - current.x, player.y - current.y) <= MainCanvas.approxDistance(player.x - x, player.y - y)) {
            return;
        }
        if (leftOfPlayer) {
            nearestLeft = this;
            return;
        }
        nearestRight = this;
    }

    /**
     * Works like markNearest but for the camera list. It acts only while this actor's pixel
     * position is inside viewBounds, and the sides split on x alone.
     */
    final void updateNearest()
    {
        Actor current;
        int i = x >> 8;
        int i1 = y >> 8;
        if (i < MainCanvas.viewBounds[0] || i > MainCanvas.viewBounds[2] || i1 < MainCanvas.viewBounds[1] || i1 > MainCanvas.viewBounds[3]) {
            return;
        }
        Actor player = MainCanvas.player;
        if (x < MainCanvas.player.x) {
            current = nearLeft;
        } else {
            current = nearRight;
        }
        if (current != null && MainCanvas.approxDistance(player.x - current.x, player.y - current.y) <= MainCanvas.approxDistance(player.x - x, player.y - y)) {
            return;
        }
        if (x < MainCanvas.player.x) {
            nearLeft = this;
            return;
        }
        nearRight = this;
    }

    /**
     * Kind 3 pad, acting only while the player overlaps it. Animations 1 and 2 change form: 1
     * works when the player is not human and 2 when it is, and only for a living player with no
     * vertical speed. The pad spawns a flash at the player, puts the player into state 14, and
     * goes to 0 with flag 0x40. Animation 3 retires the pad and requests the next stage unless the
     * player shows 30.
     */
    final void tickPad()
    {
        if (overlaps(MainCanvas.player)) {
            switch (animState) {
                case 1:
                case 2:
                    if (MainCanvas.player.health > 0 && MainCanvas.player.velY == 0 && animState == 2 == isHuman) {
                        MainCanvas.player.spawnNear(4, 0, MainCanvas.player.hasFlag(0x80000001), 0, 0).applyPalette(isHuman ? 1 : 0);
                        timer = 0;
                        MainCanvas.player.setState(14);
                        setAnimState(0);
                        setFlag(0x80000040);
                    }
                    break;
                case 3:
                    if (MainCanvas.player.animState != 30) {
                        MainCanvas.playSound(8);
                        retire(false);
                        MainCanvas.advanceRequested = true;
                    }
                    break;
                default:
                    break;
            }
            MainCanvas.needsRedraw = true;
        }
    }

    /**
     * Kind 6 from the map: opens a dialog and, in animation 9, saves the player into its record.
     * It works only for the form chosen by byte 16396 (1 means human); runtime kind 6 actors
     * return at once.
     */
    final void tickCarrier()
    {
        if (dataOffset < 0)
            return;
        short dialogIndex = readAttr((short)16398);
        Actor player = MainCanvas.player;
        boolean forHuman = (readAttr((short)16396) == 1);
        if (isHuman != forHuman) {
            clearFlag(0x40000100);
            return;
        }
        // setAnimState clears the finished flag, so timer counts completed loops. After 10 loops
        // the carrier is rearmed. It also closes the dialog it opened if that dialog is still
        // showing, writing -1 so it does not open again.
        if (hasFlag(0x48000000)) {
            timer++;
            setAnimState(animState);
            if (timer >= 10) {
                clearFlag(0x80000080);
                clearFlag(0x40000100);
                if (dialogIndex >= 0 && MainCanvas.dialogTable != null && MainCanvas.dialogTable.length > dialogIndex && MainCanvas.dialogTable[dialogIndex].equals(MainCanvas.dialogText)) {
                    MainCanvas.dialogActive = false;
                    MainCanvas.dialogText = null;
                    dialogIndex = -1;
                    writeAttr((short)16398, -1);
                }
            }
        }
        // First touch sets flag 0x100, which blocks repeats until rearmed, and dialog entry 16398
        // opens when present.
        if (!hasFlag(0x40000100) && overlapsPlayer()) {
            setFlag(0x40000100);
            if (dialogIndex >= 0) {
                MainCanvas.dialogActive = true;
                if (MainCanvas.dialogTable != null && MainCanvas.dialogTable.length > dialogIndex) {
                    MainCanvas.dialogText = MainCanvas.dialogTable[dialogIndex];
                }
                MainCanvas.statusActor = this;
                MainCanvas.pageIndex = 0;
            }
            // Animation 9 stores the player's pixel position as high and low bytes, plus its flags
            // and kind, in the player's record. It then retires itself and stores progress.
            // Example: x of 300 px gives 1 and 44.
            if (animState == 9) {
                player.writeAttr((short)16388, player.x >> 8 >> 8);
                player.writeAttr((short)16389, player.x >> 8 & 0xFF);
                player.writeAttr((short)16390, player.y >> 8 >> 8);
                player.writeAttr((short)16391, player.y >> 8 & 0xFF);
                player.writeAttr((short)16385, player.flags & 0x300000FF);
                player.writeAttr((short)16384, player.kind);
                retire(false);
                MainCanvas.storeProgress();
            }
            timer = 0;
            setAnimState(animState);
            setFlag(0x80000080);
        }
    }

    /**
     * Kind 4 flash: in animation 0 flashOn toggles each tick, except that it stays off on ticks 17
     * to 23. At the end flashOn is left on and the flash retires.
     */
    final void tickFlash()
    {
        if (animState == 0) {
            timer++;
            if (timer <= 23 && timer >= 17) {
                MainCanvas.flashOn = false;
            } else {
                MainCanvas.flashOn = !MainCanvas.flashOn;
            }
            if (hasFlag(0x48000000)) {
                MainCanvas.flashOn = true;
                retire(false);
            }
        }
    }

    /**
     * Kind 15 floor. A touch starts animation 1. 10 ticks later its cells lose the type 11 bits
     * and it shows 2. 100 ticks after that it returns to 0 with its cells and flag 8 restored.
     */
    final void tickCrumble()
    {
        if (animState == 0) {
            MainCanvas.player.getBoundsRect(1, rectA);
            MainCanvas.readItemBounds(dataOffset, rectB);
            if (MainCanvas.rectsOverlap(rectA, rectB)) {
                setAnimState(animState + 1);
                return;
            }
        } else if (animState == 1) {
            setFlag(0x80000080);
            if (++timer >= 10) {
                timer = 0;
                getBoundsRect(1, rectA);
                markRect(rectA, 8 | 2 | 1, false);
                setAnimState(animState + 1);
                return;
            }
        } else if (animState == 2) {
            // Once animation 2 finishes, the floor loses flag 8 and can be released.
            if (hasFlag(0x48000000)) {
                clearFlag(0x80000008);
                clearFlag(0x80000080);
            }
            if (++timer >= 100) {
                timer = 0;
                setAnimState(animState - 2);
                getBoundsRect(1, rectA);
                markRect(rectA, 8 | 2 | 1, true);
                setFlag(0x80000008);
            }
        }
    }

    /**
     * Kind 8 cycles through 0, 3, 1, 2 and back to 0. 3 and 2 run to their end. 0 and 1 wait more
     * than 30 ticks, or 15 with byte 16397 set, and only while byte 16396 is non-zero. Flag
     * 0x10000000 forces 3 at once. Its second rect hurts the player for 19 and the nearest actor
     * with kindFlags bit 1 for 99.
     */
    final void tickCrusher()
    {
        Actor victim;
        if (hasFlag(0x50000000)) {
            clearFlag(0x50000000);
            setAnimState(3);
            return;
        }
        timer++;
        boolean active = readAttr((short)16396) != 0;
        int rate = readAttr((short)16397) != 0 ? 2 : 1;
        switch (animState) {
            case 0:
                // Example: with 16397 set, 30 / 2 = 15, so 0 gives way to 3 on tick 16.
                if (active && timer > 30 / rate) {
                    setAnimState(3);
                }
                break;
            case 1:
                if (active && timer > 30 / rate) {
                    setAnimState(2);
                }
                break;
            case 2:
                if (hasFlag(0x48000000)) {
                    setAnimState(0);
                    timer = 0;
                }
                break;
            case 3:
                if (hasFlag(0x48000000)) {
                    setAnimState(1);
                    timer = 0;
                }
                break;
            default:
                break;
        }
        if (touchesPlayerRect()) {
            MainCanvas.player.receiveHit(this, 19);
        }
        if ((victim = findAt(-1, 1, -1, 0, 0)) != null) {
            getBoundsRect(2, rectA);
            victim.getBoundsRect(1, rectB);
            if (MainCanvas.rectsOverlap(rectA, rectB)) {
                victim.receiveHit(this, 99);
            }
        }
    }

    /**
     * Kind 10 switch. It is triggered by flag 0x200 from a hit, by overlap with the player in a
     * mode-dependent player state, or in mode 2 by overlap with the nearest actor with kindFlags
     * bit 8. While triggered it writes to up to four linked records every tick. The first trigger
     * steps the animation up and pins the switch, and release steps it back.
     */
    final void tickSwitch()
    {
        boolean triggered = false;
        short mode = readAttr((short)8192);
        if (hasFlag(0x40000200)) {
            clearFlag(0x40000200);
            triggered = true;
        } else if ((mode == 0 && MainCanvas.player.state == 11) || (mode == 1 && (MainCanvas.player.state == 19 || MainCanvas.player.state == 3 || MainCanvas.player.state == 9))) {
            triggered = overlaps(MainCanvas.player);
        } else {
            Actor pusher;
            if (mode == 2 && (pusher = findAt(-1, 8, -1, 0, 0)) != null) {
                triggered = overlaps(pusher);
            }
        }
        if (triggered) {
            // Link A (byte 16396) sets the linked actor's state to 1 once and is then cleared.
            // Links B and C write 1 into the linked record's byte 16396, and link D into its byte
            // 16398. These are the bytes tickCrusher and tickSaw read.
            short linkA;
            if ((linkA = readAttr((short)16396)) >= 0) {
                getLinked(linkA).state = 1;
                writeAttr((short)16396, -1);
            }
            short linkB;
            if ((linkB = readAttr((short)16397)) >= 0) {
                getLinked(linkB).writeAttr((short)16396, 1);
            }
            short linkC;
            if ((linkC = readAttr((short)16398)) >= 0) {
                getLinked(linkC).writeAttr((short)16396, 1);
            }
            short linkD;
            if ((linkD = readAttr((short)16399)) >= 0) {
                getLinked(linkD).writeAttr((short)16398, 1);
            }
            if (!hasFlag(0x40000100)) {
                setFlag(0x80000040);
                setFlag(0x40000100);
                setAnimState(animState + 1);
                setFlag(0x80000080);
                return;
            }
        } else {
            if (hasFlag(0x40000100)) {
                clearFlag(0x80000040);
                clearFlag(0x40000100);
                clearFlag(0x80000080);
                setAnimState(animState - 1);
            }
            // Mode 1 switches stay in the attack candidate list, so the player's strikes can reach
            // them.
            if (mode == 1) {
                markNearest();
            }
        }
    }

    /**
     * Returns the actor for level item i, creating it if none exists yet. A new actor's stored
     * bounds are widened to include this actor's bounds, and its visibility is taken from that
     * rect.
     */
    final Actor getLinked(int i)
    {
        if (MainCanvas.itemActorIds[i] < 0) {
            Actor linked = MainCanvas.getActor(i);
            MainCanvas.readItemBounds(i, rectA);
            MainCanvas.readItemBounds(dataOffset, rectB);
            MainCanvas.unionRect(rectA, rectB);
            linked.writeBounds(rectA);
            MainCanvas.itemVisibility[linked.dataOffset] = MainCanvas.rectOnScreen(rectA);
        }
        return MainCanvas.actors[MainCanvas.itemActorIds[i]];
    }

    /**
     * Stores a pixel rect as cells in bytes 8 to 11; for example, 100 px becomes 12.
     */
    final void writeBounds(short[] ss)
    {
        writeAttr((short)16392, ss[0] >> 3);
        writeAttr((short)16393, ss[1] >> 3);
        writeAttr((short)16394, ss[2] >> 3);
        writeAttr((short)16395, ss[3] >> 3);
    }

    /**
     * Puts an enemy into state s on the player's behalf and applies nextState if it differs. Cases
     * without their own animation use the nextState the caller set beforehand. State 20 faces away
     * from the player, and 21 shows 61 and is stored as state 10.
     */
    final void enterState(int s)
    {
        timer = 0;
        this.state = s;
        switch (s) {
            case 12:
                if (health < 1) {
                    health = 1;
                }
                nextState = readAttr((short)8196);
                break;
            case 13:
                if (kind == 2) {
                    nextState = 55;
                }
                break;
            case 20:
                if (kind == 2) {
                    nextState = 55;
                }
                setFacing(x - MainCanvas.player.x);
                break;
            case 21:
                nextState = 61;
                state = 10;
                break;
            default:
                break;
        }
        if (nextState != animState) {
            setAnimState(nextState);
        }
    }

    /**
     * Kind 9 gate. 8193 holds its resting top line, and limit is that line minus the body height,
     * where the top stops when fully raised. Flag 0x10000000 starts state 1: after waiting while
     * flag 0x100 is set, the gate rises by velY and retires on arrival. State 3 lowers it 3 px a
     * tick back to rest, crushing or pushing the player.
     */
    final void tickGate()
    {
        if (hasFlag(0x50000000)) {
            state = 1;
        }
        short top = readAttr((short)8193);
        int limit = top - (readAttr((short)8223) - readAttr((short)8221));
        // Despite its name, bottom holds the current top edge in pixels, because 8221 is the
        // rect's top.
        int bottom = (y >> 8) + readAttr((short)8221);
        int step = velY >> 8;
        switch (state) {
            case 1:
                if (hasFlag(0x40000100)) {
                    if (timer > 24) {
                        timer = 0;
                        clearFlag(0x40000100);
                        return;
                    }
                    timer++;
                    return;
                }
                setFlag(0x80000080);
                if (bottom > limit) {
                    // The step always points up and never passes limit. Example: with limit 168
                    // and the top at 170, a step of -4 is clipped to -2.
                    if (step > 0) {
                        step = -step;
                    }
                    if (step < limit - bottom) {
                        step = limit - bottom;
                    }
                    break;
                }
                timer = 0;
                state = 2;
                break;
            case 2:
                retire(false);
                return;
            case 3:
                if (bottom < top) {
                    // Tests the player against the gate one step lower before moving. A hanging
                    // player is pushed 8 px back and falls; any other player takes 6 damage. y is
                    // restored here, and the real move happens below together with the tile marks.
                    step = 3;
                    if (3 > top - bottom) {
                        step = top - bottom;
                    }
                    y += step << 8;
                    if (overlaps(MainCanvas.player) && MainCanvas.player.y >> 8 > readAttr((short)8193)) {
                        if (MainCanvas.player.state == 6) {
                            MainCanvas.player.x += (MainCanvas.player.hasFlag(0x80000001) ? 8 : -8) << 8;
                            MainCanvas.player.setState(5);
                            MainCanvas.player.setStateOffset(MainCanvas.player.nextState, (short)8214, (short)8221);
                        } else {
                            MainCanvas.player.receiveHit(this, 6);
                        }
                    }
                    y -= step << 8;
                    break;
                }
                clearFlag(0x80000080);
                state = 0;
                break;
            default:
                break;
        }
        // The solid mark covers the area from the resting top line down to the body's bottom, so
        // it shrinks as the gate rises. Old cells are cleared before the move and new ones set
        // after it.
        if (step != 0 && (state == 1 || state == 3)) {
            getBoundsRect(1, rectA);
            rectA[1] = top;
            markRect(rectA, 64, false);
            y += step << 8;
            getBoundsRect(1, rectA);
            rectA[1] = top;
            markRect(rectA, 64, true);
        }
    }

    /**
     * Kind 17 retires when animation 4 or 9999 finishes.
     */
    final void tickEffect()
    {
        switch (animState) {
            case 4:
                if (hasFlag(0x48000000)) {
                    retire(false);
                    return;
                }
                break;
            case 9999:
                if (hasFlag(0x48000000)) {
                    retire(false);
                }
                break;
            default:
                break;
        }
    }

    final void applyPalette(int i)
    {
        MainCanvas.setPalette(i, MainCanvas.paletteIndex[spriteSet]);
    }

    /**
     * True when this enemy faces the player and, seen from 14 px above its y, the player is within
     * 30 px vertically and 132 px by approxDistance. There must also be line of sight to the
     * player's bottom or top. A fighter cannot see while the player shows animation 11.
     */
    final boolean isNearPlayer()
    {
        Actor player = MainCanvas.player;
        int i = x >> 8;
        int i1 = y >> 8;
        int i2 = player.x >> 8;
        int i3 = player.y >> 8;
        i1 -= 14;
        if (i > i2 != hasFlag(0x80000001)) {
            return false;
        }
        if (player.animState == 11 && kind == 18) {
            return false;
        }
        if (Math.abs(i3 - i1) >= 31) {
            return false;
        }
        if (MainCanvas.approxDistance(i - i2, i1 - i3) > 132) {
            return false;
        }
        if (!MainCanvas.hasLineOfSight(i, i1, i2, i3 + player.readAttr((short)8223)) && !MainCanvas.hasLineOfSight(i, i1, i2, i3 + player.readAttr((short)8221))) {
            return false;
        }
        return true;
    }

    /**
     * Tests this actor's second rect against the player's body.
     */
    final boolean touchesPlayerRect()
    {
        getBoundsRect(2, rectA);
        MainCanvas.player.getBoundsRect(1, rectB);
        return MainCanvas.rectsOverlap(rectA, rectB);
    }

    /**
     * Horizontal gap between the two bodies in pixels, negative when they overlap. Example: x 100
     * with right 8 and other x 120 with left -6 give 114 - 108 = 6.
     */
    final int edgeGap(Actor other) {
        int i;
        if (x < other.x) {
            i = (other.x >> 8) + other.readAttr((short)8220) - ((x >> 8) + readAttr((short)8222));
        } else {
            i = (x >> 8) + readAttr((short)8220) - ((other.x >> 8) + other.readAttr((short)8222));
        }
        return i;
    }

    /**
     * Drops the actor up to 64 px (16384 in fixed point) onto solid ground.
     */
    final void snapToGrid()
    {
        MainCanvas.setCurrentActor(this);
        moveAndSlide(0, 16384);
    }

    /**
     * Returns i unchanged.
     */
    public final int speedCurve(int i)
    {
        return i;
    }

    /**
     * Returns an x for this actor that puts its edge facing other against other's edge facing it.
     * Front or back edges are chosen with isAheadOf.
     */
    final int alignedX(Actor other)
    {
        return edgeOffset(this.isAheadOf(other) ? (short)8214 : (short)8215, other, other.isAheadOf(this) ? (short)8214 : (short)8215);
    }

    /**
     * The x that makes this actor's edge s meet other's edge s1: other.x plus the difference of
     * the two offsets. Example: other at 100 px with edge 8 and this edge -6 give 114, which
     * places this edge at 108, on other's edge.
     */
    final int edgeOffset(short s, Actor other, short s1)
    {
        return (other.x + ((other.readAttr(s1) - readAttr(s)) << 8));
    }

    /**
     * Puts this actor's front edge on other's back edge when both face the same way, and on
     * other's front edge otherwise.
     */
    final int alignLeftEdge(Actor other) {
        return edgeOffset((short)8214, other, facingSign() == other.facingSign() ? (short)8215 : (short)8214);
    }

    /**
     * Puts this actor's back edge on other's back edge when they face opposite ways, and on
     * other's front edge otherwise.
     */
    final int alignRightEdge(Actor other)
    {
        return edgeOffset((short)8215, other, facingSign() != other.facingSign() ? (short)8215 : (short)8214);
    }

    // temporarily shifts by the given attribute offsets while the new animation is applied
    final void setStateOffset(int r, short s, short s1)
    {
        // Net effect: x moves by the old offset minus the new one, so the edge stays put. Example:
        // a front edge of 10 before and 4 after shifts x by 6 px, and the front stays at the old x
        // + 10.
        if (s != -1) {
            x += readAttr(s) << 8;
        }
        if (s1 != -1) {
            y += readAttr(s1) << 8;
        }
        this.nextState = r;
        setAnimState(r);
        if (s != -1) {
            x -= readAttr(s) << 8;
        }
        if (s1 != -1) {
            y -= readAttr(s1) << 8;
        }
    }

    /**
     * Kind 14 trigger. Animations 4 and 5 lock the camera to the trigger's x or y while the player
     * overlaps it. Other animations fire once on overlap and clear the keys. Then 0 sets keyState
     * to 1 << byte 16396 and sets charged, 1 clears charged, and 2 switches the game to state 30
     * and records the linked retreat target. The trigger then retires.
     */
    final void tickTrigger()
    {
        short bit = readAttr((short)16396);
        if (4 == animState || 5 == animState) {
            canReach = overlapsPlayer();
            if (canReach) {
                if (4 == animState) {
                    lockCameraX = x >> 8;
                    lockCameraY = -1;
                    return;
                }
                if (5 == animState) {
                    lockCameraX = -1;
                    lockCameraY = y >> 8;
                    return;
                }
            }
        } else if (overlaps(MainCanvas.player)) {
            MainCanvas.clearKeys();
            switch (animState) {
                case 0:
                    MainCanvas.keyState = (1 << bit);
                    charged = true;
                    break;
                case 1:
                    charged = false;
                    break;
                case 2:
                    MainCanvas.state = 30;
                    retreatTarget = getLinked(readAttr((short)16397));
                    retreatX = retreatTarget.x >> 8;
                    retreatY = retreatTarget.y >> 8;
                    retreatStep = -1;
                    break;
                default:
                    break;
            }
            retire(false);
        }
    }

    /**
     * Resets the player: 90 health, a fresh helper and cleared per-tick references. The form
     * follows the kind, and the player is dropped onto the ground in standing state 0 with the
     * camera placed.
     */
    final void resetAll()
    {
        health = 90;
        maxHealth = 90;
        targetSlot = -1;
        delay = -1;
        // spawnNear makes a kind 6 actor, whose resetState does not lead back here.
        helper = spawnNear(6, 10, false, 0, 0);
        target = null;
        pending = null;
        contact = null;
        nearLeft = null;
        nearRight = null;
        pendingFlags = 0;
        setSide(kind == 5);
        deadlyFloor = false;
        snapToGrid();
        onAllFours = false;
        setState(0);
        setAnimState(nextState);
        updateCamera();
    }

    /**
     * Runs the current player state for one tick. Handlers set nextState and moveFlags and call
     * setState; updatePhysics applies the animation and movement afterwards. timer is increased
     * first, so it is 1 on the first tick after setState.
     */
    final void updateState()
    {
        timer++;
        switch (state) {
            case 0:
                tickStand();
                return;
            case 1:
                tickOnAllFours();
                return;
            case 2:
                tickWalk();
                return;
            case 3:
                tickJump();
                return;
            case 4:
                // State 4, low posture: animation 14 adds floor checks and at its end returns to 7
                // or 8.
                if (animState != 7 && animState != 8) {
                    if (animState == 14) {
                        moveFlags |= 5;
                        if (hasFlag(0x48000000)) {
                            nextState = onAllFours ? 8 : 7;
                            return;
                        }
                    }
                    break;
                }
                // In 7 or 8, key 14 stands the player up when none of three probes finds a
                // ceiling, and the final movePlayer(0) runs again at the real position. The
                // forward lane key with 0x100 moves (animation 14), backward turns, and 16384
                // attacks when no ceiling is above.
                moveFlags |= 4;
                if (MainCanvas.keyHit(14)) {
                    // Probes at 0, 8 and 16 px above the current y, restoring y after each, and
                    // stops at the first height where ceilingAbove is set.
                    for (int i = 0; i < 3; i++) {
                        this.y -= 8 * i << 8;
                        MainCanvas.movePlayer(0);
                        this.y += 8 * i << 8;
                        if (ceilingAbove) {
                            break;
                        }
                    }
                    if (!ceilingAbove) {
                        setState(0);
                    }
                    MainCanvas.movePlayer(0);
                    return;
                }
                if (MainCanvas.keyHit(0x100 | laneFlag(true))) {
                    nextState = 14;
                    moveFlags |= 5;
                    return;
                }
                if (MainCanvas.keyHit(laneFlag(false))) {
                    bounce();
                    return;
                }
                if (MainCanvas.keyHit(16384)) {
                    MainCanvas.movePlayer(0);
                    if (!ceilingAbove) {
                        setState(15);
                        return;
                    }
                }
                break;
            case 5:
                // State 5, falling: reactions come first, and the human in animation 10 may grab a
                // hook.
                if (updateReactions()) {
                    return;
                }
                if (animState == 10 && isHuman && MainCanvas.keyHit(16384) && startGrab(null)) {
                    return;
                }
                break;
            case 6:
                tickHang();
                return;
            case 7:
                // State 7, climbing. In 12 it strikes and pushes what is in front while there is
                // no wall or ceiling, and ends in state 0 with the front edge kept. If blocked, it
                // restores its position and switches to 13 with 0x8000, so checkLedgeDrop can let
                // the player drop. The end of 13 leads to hanging state 6.
                if (animState == 12) {
                    int savedX = this.x;
                    int savedY = this.y;
                    MainCanvas.movePlayer(0);
                    if (!blockedAhead && !ceilingAbove) {
                        strikeNearest(-1);
                        Actor pushed;
                        if ((pushed = findPushTarget(hasFlag(0x80000001) ? -4 : 4)) != null) {
                            pushed.x = pushed.alignedX(this);
                        }
                        if (hasFlag(0x48000000)) {
                            setState(0);
                            setStateOffset(nextState, (short)8214, (short)-1);
                            return;
                        }
                        break;
                    }
                    this.x = savedX;
                    this.y = savedY;
                    nextState = 13;
                    setFlag(0x40008000);
                    return;
                }
                if (animState == 13 && hasFlag(0x48000000)) {
                    setState(6);
                    return;
                }
                break;
            case 9:
                // State 9: at its end the player turns round, recentres by half of front minus
                // back, and continues as an airborne jump with momentum 0x400. 0x1000 makes
                // setState(3) take that path. 0x100 from tickHang picks animation 6, otherwise 4.
                if (hasFlag(0x48000000)) {
                    bounce();
                    int shift = (readAttr((short)8214) - readAttr((short)8215)) / 2;
                    this.x += -shift << 8;
                    setFlag(0x40000400);
                    setFlag(0x40001000);
                    setState(3);
                    clearFlag(0x41000000);
                    if (hasFlag(0x40000100)) {
                        clearFlag(0x40000100);
                        nextState = 6;
                        return;
                    }
                    nextState = 4;
                    return;
                }
                break;
            case 10:
                tickPole();
                return;
            case 11:
                tickClimbMarks();
                return;
            case 13:
                // State 13 is the posture change from switchState. At its end the player stands
                // and enters the state stored in 8192.
                if (tryGrab(isHuman ? 2 : 1)) {
                    return;
                }
                if (hasFlag(0x48000000)) {
                    onAllFours = false;
                    setState(readAttr((short)8192));
                    return;
                }
                break;
            case 14:
                // State 14, form change: cooldown is held at 5, so hits are ignored. The end of
                // animation 22 switches form and shows 23; any other end returns to state 0.
                cooldown = 5;
                if (hasFlag(0x48000000)) {
                    if (animState == 22) {
                        setSide(!isHuman);
                        nextState = 23;
                        return;
                    }
                    setState(0);
                    cooldown = 0;
                    setFlag(0x80000040);
                    return;
                }
                break;
            case 15:
                tickAttack();
                return;
            case 16:
                tickHurt();
                return;
            case 17:
                tickPounce();
                return;
            case 19:
                tickWallRun();
                return;
            case 20:
                // State 20 lasts while the backward lane key is held.
                moveFlags |= 6;
                if (!MainCanvas.keyHeld(laneFlag(false))) {
                    setState(1);
                    return;
                }
                break;
            case 21:
                // State 21, landing: standing controls apply until the animation ends.
                tickStand();
                if (hasFlag(0x48000000)) {
                    setState(0);
                    return;
                }
                break;
            case 23:
                startDrag(false);
                return;
            case 24:
                // State 24, flight to the hook: a reaction drops the rope. After the number of
                // ticks that startDrag put in 8198, the hook becomes pending and swing state 25
                // begins.
                if (updateReactions()) {
                    setFlag(0x42000000);
                    target = null;
                    return;
                }
                if (timer > readAttr((short)8198)) {
                    pending = target;
                    target = null;
                    setState(25);
                    return;
                }
                break;
            case 25:
                tickSwing();
                return;
            case 27:
                // State 27 rides the contact. A hook takes over, and a wall drops the player 32 px
                // lower into falling state 5.
                if (pending != null) {
                    setState(25);
                    return;
                }
                MainCanvas.movePlayer(0);
                if (blockedAhead) {
                    setState(5);
                    this.y += 8192;
                    return;
                }
                break;
            case 31:
                // State 31 holds a grabbed enemy until the animation ends. The non-human form
                // keeps its edge on the captor and, against a soldier, turns flashOn off on frames
                // 4 and 5. The human form makes the captor its target from frame 8.
                if (hasFlag(0x48000000)) {
                    setState(1);
                    captor = null;
                    target = null;
                    return;
                }
                if (!isHuman) {
                    this.x = alignLeftEdge(captor);
                    if (captor.kind == 2) {
                        MainCanvas.flashOn = frame != 4 && frame != 5;
                        return;
                    }
                    break;
                }
                if (frame >= 8) {
                    target = captor;
                    return;
                }
                break;
            case 33: {
                // State 33, on a platform: the player is kept between 8203 and 8204 and at height
                // 8206, all set by updateReactions from the contact's record.
                int minX = readAttr((short)8203) << 8;
                int maxX = readAttr((short)8204) << 8;
                if (this.x < minX) {
                    this.x = minX;
                } else if (this.x > maxX) {
                    this.x = maxX;
                }
                this.y = readAttr((short)8206) << 8;
                moveFlags |= 1;
                // The human may grab from here. The rope starts 8 px higher with the top edge
                // kept.
                if (isHuman && MainCanvas.keyHit(16384) && startGrab(null)) {
                    setStateOffset(nextState, (short)-1, (short)8221);
                    this.y -= 2048;
                    startDrag(true);
                    return;
                }
                if (animState == 50) {
                    if (!MainCanvas.keyHit(laneFlag(true)) && !MainCanvas.keyHeld(laneFlag(true))) {
                        if (MainCanvas.keyHit(laneFlag(false))) {
                            bounce();
                            return;
                        }
                        if (!MainCanvas.keyHit(256) && contact != null) {
                            if (MainCanvas.keyHit(4)) {
                                nextState = 54;
                                return;
                            }
                            break;
                        }
                        setState(5);
                        setAnimState(nextState);
                        this.y += 8 - readAttr((short)8221) << 8;
                        targetLost();
                        return;
                    }
                    nextState = 51;
                    return;
                }
                if (animState == 51) {
                    targetLost();
                    if (!MainCanvas.keyHeld(laneFlag(true))) {
                        nextState = 50;
                        return;
                    }
                    break;
                }
                if (animState == 54 && hasFlag(0x48000000)) {
                    nextState = 50;
                }
                break;
            }
            case 34:
                moveFlags |= 6;
                helper.clearFlag(0x40000100);
                helper.y = this.y - 8192;
                helper.x = this.x;
                helper.setAnimState(0);
                if (captor != null && captor.health > 0 && captor.slot != -1) {
                    if (animState == 72) {
                        this.x = alignRightEdge(captor);
                        if (hasFlag(0x48000000)) {
                            bounce();
                            this.x += (readAttr((short)8214) + readAttr((short)8215) << 8) / 2;
                            setState(1);
                            captor = null;
                            return;
                        }
                        break;
                    }
                    if (animState == 48) {
                        faceTarget(captor);
                        this.x = alignLeftEdge(captor);
                        MainCanvas.movePlayer(0);
                        if (blockedBehind) {
                            captor.x = captor.alignLeftEdge(this);
                        }
                        if (MainCanvas.keyHit(sideKey(true) | 4)) {
                            captor.setAnimState(69);
                            nextState = 72;
                            setFlag(0x44000000);
                            moveFlags = 0;
                            return;
                        }
                        helper.setFlag(0x40000100);
                        return;
                    }
                    break;
                }
                setState(1);
                return;
            default:
                break;
        }
    }

    final void setState(int newState)
    {
        boolean wasInAir = inAir;
        inAir = false;
        previousState = this.state;
        this.state = newState;
        timer = 0;
        moveFlags = 8;
        setFlag(0x44000000);
        clearFlag(0x80000040);
        cameraMode = 780;
        switch (newState) {
            case 0:
                MainCanvas.flashOn = true;
                clearFlag(0x44000000);
                if (onAllFours) {
                    // States 0 and 1 forward to each other depending on onAllFours and isHuman.
                    // The nested call sets or clears onAllFours first, so it cannot loop.
                    setState(1);
                } else {
                    nextState = 0;
                }
                moveFlags |= 6;
                return;
            case 1:
                if (isHuman) {
                    onAllFours = false;
                    setState(0);
                    return;
                }
                onAllFours = true;
                clearFlag(0x44000000);
                nextState = 1;
                moveFlags |= 6;
                return;
            case 2:
                nextState = 2;
                clearFlag(0x44000000);
                clearFlag(0x40010000);
                moveFlags |= 5;
                return;
            case 3: {
                writeAttr((short)8194, y >> 8);
                if (hasFlag(0x40001000)) {
                    inAir = true;
                    setFlag(0x41000000);
                    clearFlag(0x40001000);
                    return;
                }
                clearFlag(0x41000000);
                setFlag(0x40000400);
                int ledge;
                if ((ledge = findLedge()) != -1 && ledge != -3) {
                    if (ledge >= 0) {
                        x = ledge - readAttr((short)8214) << 8;
                        nextState = 3;
                        return;
                    }
                    break;
                }
                nextState = 3;
                return;
            }
            case 4:
                onAllFours = isHuman ? false : onAllFours;
                nextState = onAllFours ? 8 : 7;
                if (isHuman) {
                    return;
                }
                break;
            case 5:
                inAir = true;
                moveFlags = 0;
                nextState = 9;
                if (this.velX == 0) {
                    clearFlag(0x40000400);
                } else {
                    setFlag(0x40000400);
                }
                writeAttr((short)8194, (y >> 8) + readAttr((short)8223));
                return;
            case 6:
                inAir = true;
                moveFlags = 0;
                nextState = 11;
                return;
            case 7:
                cooldown = 15;
                moveFlags = 0;
                nextState = readAttr((short)8193);
                setFlag(0x42000000);
                setAnimState(nextState);
                if (nextState == 13) {
                    setFlag(0x40008000);
                    return;
                }
                break;
            case 10: {
                MainCanvas.readItemBounds(contact.dataOffset, rectA);
                writeAttr((short)8203, rectA[1]);
                if (y < rectA[1] << 8) {
                    y = rectA[1] << 8;
                }
                inAir = true;
                moveFlags = 0;
                setStateOffset(17, (short)-1, (short)8221);
                nextState = 17;
                cameraMode = 2055;
                clearFlag(0x40000200);
                return;
            }
            case 11:
                writeAttr((short)8194, y >> 8);
                inAir = true;
                nextState = 19;
                cameraMode |= 0x2000000;
                return;
            case 13:
                nextState = 21;
                return;
            case 14:
                cooldown = 15;
                setAnimState(22);
                nextState = 22;
                target = null;
                MainCanvas.playSound(0);
                return;
            case 15: {
                moveFlags |= 5;
                onAllFours = !isHuman;
                Actor near = hasFlag(0x80000001) ? nearLeft : nearRight;
                if (!isHuman && near != null && near.kind == 18 && near.animState != 66 && near.animState != 67) {
                    MainCanvas.playSound(9);
                    nextState = 73;
                    near.setAnimState(70);
                } else {
                    nextState = isHuman ? 45 : 42;
                }
                scheduleCombo(nextState + 1);
                return;
            }
            case 16:
                moveFlags |= 2;
                cooldown = 15;
                return;
            case 17: {
                moveFlags = 0;
                // Speed is lowered for this state and restored from kindSpeeds when tickPounce ends
                // it.
                speed -= 10;
                short move;
                switch (move = readAttr((short)8196)) {
                    case 2:
                        inAir = true;
                        nextState = 39;
                        setAnimState(nextState);
                        // Covers a quarter of the distance per tick, so the throw reaches the
                        // captor after four ticks, when tickPounce switches to animation 40.
                        this.velX = (captor.x - x) / 4;
                        velY = (captor.y - y + (captor.readAttr((short)8221) - readAttr((short)8223) << 8)) / 4;
                        break;
                    case 4:
                        nextState = 41;
                        clearFlag(0x42000000);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 19:
                cameraMode = 780;
                inAir = true;
                x = ladderX - (readAttr((short)8214) << 8);
                setStateOffset(20, (short)8214, (short)-1);
                return;
            case 20:
                clearFlag(0x44000000);
                moveFlags |= 2;
                nextState = 29;
                return;
            case 21: {
                short startY = readAttr((short)8194);
                int currentY = y >> 8;
                y &= 0xffff00;
                // fall damage depends on the drop height
                if (currentY - startY > 56) {
                    receiveHit(this, 9);
                    MainCanvas.needsRedraw = true;
                }
                if (currentY - startY <= 72 && health > 0) {
                    setState(0);
                    return;
                }
                receiveHit(this, health);
                nextState = 30;
                return;
            }
            case 23:
                if (wasInAir) {
                    nextState = pullState();
                } else {
                    nextState = pushState();
                }
                clearFlag(0x42000000);
                return;
            case 24:
                inAir = true;
                writeAttr((short)8194, y >> 8);
                clearFlag(0x42000000);
                nextState = pullState();
                return;
            case 25:
                inAir = true;
                cameraMode = 777;
                targetSlot = pending.dataOffset;
                clearFlag(0x44000000);
                setFlag(0x42000000);
                nextState = 34;
                x = pending.x;
                y = pending.y;
                clearFlag(0x40000200);
                clearFlag(0x40020000);
                setFlag(0x41000000);
                autoDrive = false;
                // Hook level byte 16397 == 1 sets autoDrive, with 0x200 set when 16396 == 1
                // differs from the facing. Byte 16398 == 1 sets 0x2000, which tickSwing uses to
                // switch the linked actor.
                if (pending.readAttr((short)16397) == 1) {
                    if (pending.readAttr((short)16396) == 1 != hasFlag(0x80000001)) {
                        setFlag(0x40000200);
                    } else {
                        clearFlag(0x40000200);
                    }
                    autoDrive = true;
                }
                if (pending.readAttr((short)16398) == 1) {
                    setFlag(0x40002000);
                } else {
                    clearFlag(0x40002000);
                }
                writeAttr((short)8205, pending.dataOffset);
                moveFlags = 0;
                return;
            case 27:
                cameraMode = 772;
                nextState = 36;
                setAnimState(nextState);
                clearFlag(0x44000000);
                return;
            case 31:
                moveFlags = 0;
                return;
            case 33: {
                int minX = readAttr((short)8203) << 8;
                int maxX = readAttr((short)8204) << 8;
                if (x <= minX) {
                    x = minX + 256;
                } else if (x >= maxX) {
                    x = maxX - 256;
                }
                moveFlags |= 1;
                nextState = 50;
                setAnimState(nextState);
                clearFlag(0x44000000);
                cameraMode = 772;
                break;
            }
            case 34:
                nextState = 48;
                setAnimState(nextState);
                clearFlag(0x44000000);
                return;
            default:
                break;
        }
    }

    final void updatePhysics()
    {
        if ((pendingFlags & 0x80000000) != 0 && y >> 8 > MainCanvas.cameraY + 144 && health > 0) {
            receiveHit(this, health);
            MainCanvas.playSound(1);
        }
        if (cooldown > 0) {
            cooldown--;
        }
        // While delay runs, pressing 16384 sets the combo request bit that tickAttack reads.
        if (delay > 0) {
            delay--;
            if (MainCanvas.keyHit(16384)) {
                delay = -1;
                setFlag(0x40800000);
            }
        }
        boolean facedLeft = hasFlag(0x80000001);
        nextState = animState;
        updateState();
        // A facing change re-applies the animation so the bounds are mirrored. While bit 0x40000
        // is set the test is inverted, which keeps tickSwing's own flip.
        if (nextState != animState || (facedLeft ^ hasFlag(0x80000001)) != hasFlag(0x40040000)) {
            setAnimState(nextState);
        }
        boolean blocked = false;
        if ((moveFlags & 7) != 0) {
            MainCanvas.movePlayer(0);
            if ((moveFlags & 1) != 0 && blockedAhead) {
                blocked = true;
            }
            if ((moveFlags & 2) != 0 && blockedBehind) {
                blocked = true;
            }
            if ((moveFlags & 4) != 0) {
                // With bit 4 set, deadlyFloor is lethal, a missing floor starts a fall and an
                // obstacle starts climb state 7.
                if (deadlyFloor) {
                    receiveHit(this, health);
                    setAnimState(30);
                } else if (!floorBelow) {
                    setState(5);
                    setAnimState(9);
                } else if (obstacleAhead && !floorMiddle) {
                    setFacing(obstacleDir);
                    this.x = obstacleX;
                    y = obstacleY;
                    writeAttr((short)8193, 13);
                    switchState(7);
                    setAnimState(nextState);
                }
            }
        }
        if ((moveFlags & 8) != 0) {
            int dir;
            if ((dir = this.velX >> 8) == 0) {
                dir = hasFlag(0x80000001) ? -1 : 1;
            }
            Actor pushed;
            if ((pushed = findPushTarget(dir)) != null) {
                if (blocked) {
                    pushed.x = pushed.alignedX(this);
                } else {
                    this.x = alignedX(pushed);
                }
                blocked = true;
            }
        }
        if (this.velX != 0 || velY != 0) {
            if ((moveFlags & 0x10) == 0) {
                moveAndSlide(blocked ? 0 : this.velX, velY);
            } else {
                this.x += this.velX;
                y += velY;
            }
        }
        this.velX += accX;
        velY += accY;
        updateCamera();
        nearestLeft = null;
        nearestRight = null;
        nearLeft = null;
        nearRight = null;
        pending = null;
        contact = null;
    }

    // camera placement; pendingFlags overrides the parts of cameraMode it sets
    final void updateCamera()
    {
        int high = (pendingFlags != 0 ? pendingFlags : cameraMode) & ~0xffffff;
        int mode;
        // pendingFlags with only low bits replaces the mode whole. Otherwise each of the two low
        // bytes comes from pendingFlags when it is non-zero there, and the high bits come from
        // pendingFlags, or from cameraMode when pendingFlags is zero.
        if (pendingFlags != 0 && high == 0) {
            mode = pendingFlags;
        } else {
            mode = high | ((pendingFlags & 0xff) != 0 ? pendingFlags : cameraMode) & 0xff | ((pendingFlags & 0xff00) != 0 ? pendingFlags : cameraMode) & 0xff00;
        }
        int cameraY;
        // Exactly 0x2000000 in the high bits holds the vertical target. 0x3000000 from
        // tickHurt does not match and holds only the horizontal one.
        if ((mode & ~0xffffff) == 0x2000000) {
            cameraY = MainCanvas.targetY;
        } else {
            cameraY = (y >> 8) - ((mode & 0xff) - 8) * 4;
            if ((mode & 0x80000000) != 0 && MainCanvas.targetY < cameraY) {
                cameraY = MainCanvas.targetY;
            }
        }
        if (nearLeft == null && nearRight == null) {
            int lead = (mode & 0x1000000) != 0 ? (x >> 8) - MainCanvas.targetX : ((mode & 0xff00) - 2048 >> 8) * 5;
            if ((mode & 0x1000000) == 0 && (pendingFlags & 0xff00) == 0 && hasFlag(0x80000001)) {
                lead = -lead;
            }
            MainCanvas.setCameraTarget((x >> 8) - lead, cameraY);
        } else {
            int cameraX;
            if (nearLeft == null) {
                cameraX = nearRight.x + x >> 9;
            } else if (nearRight == null) {
                cameraX = nearLeft.x + x >> 9;
            } else {
                cameraX = x >> 8;
            }
            MainCanvas.setCameraTarget(cameraX, cameraY);
        }
        if (10 == state) {
            MainCanvas.setCameraTarget(x >> 8, cameraY);
        }
        if (canReach && animState != 34) {
            if (lockCameraX != -1) {
                MainCanvas.setCameraTarget(lockCameraX, cameraY);
            } else if (lockCameraY != -1) {
                MainCanvas.setCameraTarget(MainCanvas.targetX, lockCameraY);
            }
        }
        pendingFlags = 0;
    }

    final void tickStand()
    {
        MainCanvas.movePlayer(0);
        boolean hasNear = !(nearLeft == null && nearRight == null);
        if (tryGrab(isHuman ? 2 : 1)) {
            return;
        }
        if (MainCanvas.keyHit(256)) {
            if (obstacleAhead && (!floorFront || !floorBack)) {
                setFacing(obstacleDir);
                this.x = obstacleX;
                y = obstacleY;
                writeAttr((short)8193, 13);
                setState(7);
                return;
            }
            setState(4);
            return;
        }
        if (!MainCanvas.keyHit(laneFlag(true)) && !MainCanvas.keyHeld(laneFlag(true))) {
            if (MainCanvas.keyHit(laneFlag(false))) {
                bounce();
                moveFlags |= 1;
                return;
            }
            if (MainCanvas.keyHit(4 | sideKey(true))) {
                if (!isHuman && !onAllFours && ladderAhead) {
                    setState(19);
                    return;
                }
                clearFlag(0x40001000);
                setState(3);
                return;
            }
            if (MainCanvas.keyHit(sideKey(false))) {
                if (!hasNear) {
                    bounce();
                    switchState(3);
                }
                return;
            }
            if (MainCanvas.keyHit(16384)) {
                if (isHuman && tryGrabNearest()) {
                    return;
                }
                setState(15);
                return;
            }
            return;
        }
        setState(2);
    }

    final void tickOnAllFours()
    {
        boolean hasNear = !(nearLeft == null && nearRight == null);
        Actor behind = hasFlag(0x80000001) ? nearRight : nearLeft;
        Actor ahead = hasFlag(0x80000001) ? nearLeft : nearRight;
        if (tryGrab(1)) {
            return;
        }
        if (!MainCanvas.keyHit(laneFlag(true)) && !MainCanvas.keyHeld(laneFlag(true))) {
            if (MainCanvas.keyHit(laneFlag(false))) {
                if (ahead != null) {
                    setState(20);
                    return;
                }
                if (behind != null) {
                    bounce();
                    return;
                }
                bounce();
                switchState(2);
                return;
            }
            if (!MainCanvas.keyHit(4) && !MainCanvas.keyHeld(4)) {
                if (MainCanvas.keyHit(sideKey(true)) && !hasNear) {
                    switchState(3);
                }
                if (MainCanvas.keyHit(16384)) {
                    setState(15);
                    return;
                }
                if (MainCanvas.keyHit(256)) {
                    if (obstacleAhead && (!floorFront || !floorBack)) {
                        setFacing(obstacleDir);
                        x = obstacleX;
                        y = obstacleY;
                        writeAttr((short)8193, 13);
                        setState(7);
                    } else {
                        setState(4);
                    }
                }
                if (MainCanvas.keyHit(1)) {
                    switchState(0);
                    return;
                }
                return;
            }
            if (!hasNear) {
                switchState(3);
            }
            return;
        }
        if (hasNear) {
            setState(2);
            return;
        }
        switchState(2);
    }

    final void switchState(int s)
    {
        if (onAllFours) {
            writeAttr((short)8192, s);
            setState(13);
            return;
        }
        onAllFours = false;
        setState(s);
    }

    final void tickWalk()
    {
        MainCanvas.movePlayer(0);
        moveFlags |= 5;
        if (tryGrab(isHuman ? 2 : 1)) {
            return;
        }
        if (!isHuman && !onAllFours && ladderAhead && MainCanvas.keyHeld(laneFlag(true))) {
            setState(19);
            return;
        }
        if (hasFlag(0x48000000) && !onAllFours) {
            setFlag(0x40010000);
        }
        if (!MainCanvas.keyHeld(laneFlag(true))) {
            setState(0);
        }
    }

    final void tickPole()
    {
        moveFlags = 0;
        switch (animState) {
            case 16: {
                int minY = readAttr((short)8203) << 8;
                if (y < minY) {
                    y = minY;
                }
                moveFlags = 8;
                if (hasFlag(0x48000000) && !MainCanvas.keyHeld(4)) {
                    nextState = 17;
                    return;
                }
                MainCanvas.movePlayer(0);
                if (ceilingAbove) {
                    velY = 0;
                }
                break;
            }
            case 17:
                moveFlags = 8;
                if (MainCanvas.keyHit(80)) {
                    bounce();
                    nextState = 17;
                    return;
                }
                if (!MainCanvas.keyHit(sideKey(false)) && !hasFlag(0x40000200)) {
                    if (MainCanvas.keyHit(sideKey(true))) {
                        bounce();
                        nextState = 17;
                        setFlag(0x40000200);
                        return;
                    }
                    if (MainCanvas.keyHit(4)) {
                        nextState = 16;
                        clearFlag(0x44000000);
                        return;
                    }
                    if (MainCanvas.keyHit(256)) {
                        if (targetLost()) {
                            return;
                        }
                        nextState = 18;
                        clearFlag(0x44000000);
                        return;
                    }
                    break;
                }
                clearFlag(0x40000200);
                bounce();
                setFlag(0x40001000);
                setFlag(0x40000400);
                setState(3);
                nextState = 6;
                setStateOffset(nextState, (short)-1, (short)8221);
                this.x += (hasFlag(0x80000001) ? -8 : 8) << 8;
                return;
            case 18:
                moveFlags = 8;
                if (targetLost()) {
                    return;
                }
                if (!MainCanvas.keyHeld(256)) {
                    nextState = 17;
                    return;
                }
                break;
            default:
                break;
        }
    }

    final boolean targetLost()
    {
        if (contact == null) {
            setState(5);
            setStateOffset(9, (short)8214, (short)8221);
            return true;
        }
        return false;
    }

    final void tickWallRun()
    {
        MainCanvas.movePlayer(0);
        if (holeAhead) {
            this.x = holeX;
            y = holeY;
            setState(6);
            return;
        }
        if (ceilingAbove) {
            setFlag(0x40000400);
            setState(5);
            setStateOffset(9, (short)8214, (short)-1);
            return;
        }
        if (hasFlag(0x48000000)) {
            setState(9);
            nextState = 15;
        }
    }

    final void tickClimbMarks()
    {
        if (pending != null) {
            setState(25);
            return;
        }
        writeAttr((short)8197, timer);
        setFlag(0x40004000);
        if (timer < 12 && tryGrab(16)) {
            return;
        }
        clearFlag(0x40004000);
        if (timer >= 12) {
            helper.clearFlag(0x40000100);
        }
        if (landOrFall()) {
            return;
        }
        if (!MainCanvas.keyHeld(4 | sideKey(true)) || hasFlag(0x48000000)) {
            int keptVelX = this.velX >>= 1;
            int keptVelY = velY > 0 ? velY : 0;
            setState(5);
            moveFlags |= 8;
            setAnimState(nextState);
            this.velX = keptVelX;
            velY = keptVelY;
        }
    }

    /**
     * Returns false only when onClimbMarks holds without ceilingAbove or floorFront and floorBelow
     * is clear; in every other case the state has already been changed.
     */
    final boolean landOrFall()
    {
        MainCanvas.movePlayer(0);
        if (contact != null && contact.animState == 2) {
            this.x = contact.x;
            y = contact.y;
            setState(27);
        } else if (onClimbMarks && !ceilingAbove && !floorFront) {
            if (!floorBelow) {
                return false;
            }
            setState(21);
            setStateOffset(nextState, (short)-1, (short)8223);
        } else {
            setState(5);
        }
        return true;
    }

    final void tickAttack()
    {
        Actor near = hasFlag(0x80000001) ? nearestLeft : nearestRight;
        moveFlags |= 1;
        if (strikeNearest(-1)) {
            setFlag(0x40080000);
        } else if (hitResult == -1 && near != null && near.kind == 18) {
            nextState = 77;
            return;
        }
        if (hasFlag(0x48000000)) {
            finish: {
                if (hasFlag(0x40800000) && near != null && near.health > 0) {
                    if (!isHuman) {
                        if (animState == 42) {
                            nextState = animState + 1;
                            scheduleCombo(nextState);
                        } else if (hasFlag(0x40080000)) {
                            int hold = -1;
                            if (near.kind == 2) {
                                nextState = 44;
                                hold = 62;
                            } else if (near.kind == 18 && animState == 73) {
                                nextState = animState + 1;
                                scheduleCombo(74);
                                near.nextState = 71;
                                near.enterState(27);
                                break finish;
                            }
                            if (hold >= 0) {
                                captor = near;
                                captor.clearFlag(0x40000100);
                                setState(31);
                                captor.nextState = hold;
                                captor.enterState(27);
                                captor.setFlag(0x44000000);
                            } else {
                                setState(1);
                                setStateOffset(nextState, (short)8214, (short)-1);
                                MainCanvas.clearKeys();
                            }
                        } else {
                            setState(1);
                            setStateOffset(nextState, (short)8214, (short)-1);
                            MainCanvas.clearKeys();
                        }
                    } else if (hasFlag(0x40080000)) {
                        if (animState == 45) {
                            nextState = animState + 1;
                            scheduleCombo(nextState);
                        } else if (hasFlag(0x40080000)) {
                            if (near.kind == 2 || near.kind == 18) {
                                int hold;
                                if (near.kind == 18) {
                                    hold = 64;
                                } else {
                                    hold = 63;
                                }
                                nextState = 47;
                                captor = near;
                                captor.clearFlag(0x40000100);
                                setState(31);
                                captor.nextState = hold;
                                captor.enterState(27);
                                captor.setFlag(0x44000000);
                            } else {
                                setState(1);
                                setStateOffset(nextState, (short)8214, (short)-1);
                                MainCanvas.clearKeys();
                            }
                        } else {
                            setState(1);
                            setStateOffset(nextState, (short)8214, (short)-1);
                            MainCanvas.clearKeys();
                        }
                    } else {
                        setState(1);
                        setStateOffset(nextState, (short)8214, (short)-1);
                        MainCanvas.clearKeys();
                    }
                } else {
                    setState(1);
                    setStateOffset(nextState, (short)8214, (short)-1);
                    MainCanvas.clearKeys();
                }
            }
            clearFlag(0x40080000);
            clearFlag(0x40800000);
        }
    }

    /**
     * Hits at most one of nearestLeft and nearestRight, left first, using the attack rect.
     * Negative damage means a random amount from randomRange(2, 9). Actors with kindFlags bit 8
     * also need a line of sight from their top to the striker.
     */
    final boolean strikeNearest(int damage)
    {
        if (damage < 0) {
            damage = MainCanvas.randomRange(2, 9);
        }
        getBoundsRect(2, rectA);
        if (nearestLeft != null) {
            nearestLeft.getBoundsRect(1, rectB);
            if (MainCanvas.rectsOverlap(rectA, rectB)
                    && (0 == (8 & MainCanvas.kindFlags[nearestLeft.kind]) || MainCanvas.hasLineOfSight(nearestLeft.x >> 8, (nearestLeft.y >> 8) + nearestLeft.readAttr((short)8221), x >> 8, y >> 8))) {
                return nearestLeft.receiveHit(this, damage);
            }
        }
        if (nearestRight != null) {
            nearestRight.getBoundsRect(1, rectB);
            if (MainCanvas.rectsOverlap(rectA, rectB)
                    && (0 == (8 & MainCanvas.kindFlags[nearestRight.kind]) || MainCanvas.hasLineOfSight(nearestRight.x >> 8, (nearestRight.y >> 8) + nearestRight.readAttr((short)8221), x >> 8, y >> 8))) {
                return nearestRight.receiveHit(this, damage);
            }
        }
        return false;
    }

    final void tickSwing()
    {
        timer %= 10;
        switch (animState) {
            case 34: {
                strikeNearest(99);
                clearFlag(0x40040000);
                if (autoDrive) {
                    if (timer == 1 && !hasFlag(0x40000200)) {
                        setFlag(0x40020000);
                        writeAttr((short)8195, 4);
                        if (hasFlag(0x40002000)) {
                            Actor linked = MainCanvas.actors[MainCanvas.itemActorIds[readAttr((short)8205)]];
                            linked.setFlag(0x44000000);
                            linked.setAnimState(1);
                        }
                    }
                } else {
                    if (MainCanvas.keyHit(14)) {
                        writeAttr((short)8195, MainCanvas.keysPressed);
                        setFlag(0x40020000);
                    }
                    if (MainCanvas.keyHit(80)) {
                        setFlag(0x40000200);
                    }
                }
                if (hasFlag(0x40020000)) {
                    if (timer == 3 && hasFlag(0x40002000)) {
                        timer = 0;
                        clearFlag(0x44000000);
                        nextState = 49;
                    }
                    if (timer == 4) {
                        clearFlag(0x44000000);
                        nextState = 35;
                        timer = 0;
                        short direction;
                        if ((direction = readAttr((short)8195)) == 4) {
                            direction = hasFlag(0x80000001) ? (short)2 : (short)8;
                        }
                        if (direction == 2 != hasFlag(0x80000001)) {
                            bounce();
                        }
                        x += (direction == 2 ? -12 : 12) << 8;
                        setFlag(0x40000400);
                    }
                }
                if (timer == 6 && hasFlag(0x40000200)) {
                    clearFlag(0x40000200);
                    bounce();
                    setAnimState(34);
                    for (int i = 0; i < 6; i++) {
                        advanceFrame();
                    }
                    setFlag(0x40040000);
                }
                if (MainCanvas.keyHit(256) && !autoDrive) {
                    clearFlag(0x40040000);
                    setState(5);
                    setAnimState(9);
                    y += 8 - readAttr((short)8221) << 8;
                    return;
                }
                break;
            }
            case 35:
                if ((timer <= 4 || !updateReactions()) && isHuman && MainCanvas.keyHit(16384)) {
                    startGrab(null);
                }
                if (hasFlag(0x48000000)) {
                    setState(5);
                    moveFlags |= 9;
                    nextState = 10;
                    setStateOffset(nextState, (short)8214, (short)-1);
                }
                break;
            case 49:
                if (timer > 3 && updateReactions()) {
                    return;
                }
                if (isHuman && MainCanvas.keyHit(16384) && startGrab(null)) {
                    return;
                }
                break;
            default:
                break;
        }
    }

    final void tickJump()
    {
        switch (animState) {
            case 3: {
                MainCanvas.movePlayer(0);
                if (holeAhead) {
                    this.x = holeX;
                    y = holeY;
                    setState(6);
                    return;
                }
                if (hasFlag(0x48000000)) {
                    nextState = animState == 3 ? 4 : 5;
                    moveFlags |= 1;
                    timer = 0;
                    inAir = true;
                    return;
                }
                break;
            }
            case 6: {
                MainCanvas.movePlayer(0);
            }
            // falls through
            case 4:
            case 5:
                inAir = true;
                if (updateReactions()) {
                    return;
                }
                if (!isHuman) {
                    if (MainCanvas.keyHeld(4 | sideKey(true)) && onClimbMarks && velY <= 0) {
                        setState(11);
                        return;
                    }
                    if (MainCanvas.keyHit(14)) {
                        setFlag(0x41000000);
                        return;
                    }
                } else if (MainCanvas.keyHit(16384)) {
                    startGrab(null);
                }
                break;
            default:
                break;
        }
    }

    // returns a ledge x position, -2 when a hook was taken, -3 when one is near, -1 otherwise
    final int findLedge()
    {
        Actor hook;
        if ((hook = findAt(11, 0, 128, 0, -1)) != null) {
            int dx = Math.abs(hook.x - x);
            int dy = Math.abs(hook.y - y);
            if (dx < 4096 && dy < 12288) {
                if (hook.hasFlag(0x80000008)) {
                    pending = hook;
                    setState(25);
                    return -2;
                }
                if (hook.facingSign() == facingSign() && isAheadOf(hook)) {
                    return hook.x >> 8;
                }
            } else if (hasFlag(0x80000001) == hook.x < x && dx < 12288 && dy < 12288) {
                return -3;
            }
        }
        return -1;
    }

    final void startDrag(boolean force)
    {
        if (hasFlag(0x48000000) || force) {
            int targetX = target.x;
            int targetY = target.y;
            int startX = this.x;
            int handY = this.y + (readAttr((short)8217) << 8);
            if (dragX <= 0 && dragY <= 0) {
                dragX = startX;
                dragY = handY;
            }
            int dx = targetX - startX;
            int dy = targetY - handY;
            int angle = MainCanvas.angle(dx, dy);
            int stepX = MainCanvas.projectX(7680, angle);
            int stepY = MainCanvas.projectY(7680, angle);
            if (Math.abs(stepX) >= Math.abs(dragX - targetX) || Math.abs(stepY) >= Math.abs(dragY - targetY) || force) {
                dragX = 0;
                dragY = 0;
                setState(24);
                if (hasFlag(0x80000001) != dx < 0) {
                    bounce();
                }
                this.velX = MainCanvas.projectX(5120, angle);
                velY = MainCanvas.projectY(5120, angle);
                writeAttr((short)8198, Math.abs(this.velX) > Math.abs(velY) ? dx / this.velX : dy / velY);
                return;
            }
            dragX += stepX;
            dragY += stepY;
        }
    }

    final boolean tryGrabNearest()
    {
        Actor hook = findHook();
        Actor enemy;
        if ((enemy = hasFlag(0x80000001) ? nearestLeft : nearestRight) != null && hook != null
                && MainCanvas.approxDistance(x - enemy.x, y - enemy.y) < MainCanvas.approxDistance(x - hook.x, y - hook.y)) {
            return false;
        }
        if (hook == null) {
            return false;
        }
        return startGrab(hook);
    }

    final int pullState()
    {
        return 31;
    }

    final int pushState()
    {
        setFacing(-(x - target.x >> 8));
        return 32;
    }

    final boolean startGrab(Actor hook)
    {
        if (hook == null) {
            hook = findHook();
        }
        if (hook == null) {
            return false;
        }
        if (!MainCanvas.hasLineOfSight(hook.x >> 8, hook.y >> 8, x >> 8, y >> 8)) {
            return false;
        }
        setFacing(hook.x - x);
        dragX = -1;
        dragY = -1;
        target = hook;
        setState(23);
        return true;
    }

    final Actor findHook()
    {
        Actor best = null;
        int bestDistance = Integer.MAX_VALUE;
        int range = inAir ? 45 : 67;
        int maxBelow = inAir ? range : 0;
        targetSlot = inAir ? targetSlot : -1;
        for (int index = MainCanvas.actorHead; index >= 0; index = MainCanvas.actorNext[index]) {
            Actor other;
            if ((other = MainCanvas.actors[index]).kind == 11 && other.dataOffset != targetSlot) {
                int dx = other.x - x >> 8;
                int dy = other.y - y >> 8;
                int distance;
                if (dx > -range && dx < range && dy > -range && dy < maxBelow && (distance = MainCanvas.approxDistance(dx, dy)) < bestDistance) {
                    best = other;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    final int laneFlag(boolean forward)
    {
        if (forward ^ hasFlag(0x80000001)) {
            return 64;
        }
        return 16;
    }

    final int sideKey(boolean forward)
    {
        if (forward != hasFlag(0x80000001)) {
            return 8;
        }
        return 2;
    }

    final boolean checkLedgeDrop()
    {
        if (hasFlag(0x40008000) && !MainCanvas.keyHit(4)) {
            if (!MainCanvas.keyHit(256) && tileAt(((x >> 8) + (hasFlag(0x80000001) ? -2 : 2)) / 8, ((y >> 8) + 2) / 8) >= 10) {
                return false;
            }
            setState(5);
            y = ((y >> 8) + 24) / 8 * 8 << 8;
            setStateOffset(9, (short)8214, (short)-1);
            return true;
        }
        writeAttr((short)8193, 12);
        setState(7);
        return true;
    }

    final boolean updateReactions()
    {
        setFlag(0x40004000);
        if (tryGrab(4)) {
            return true;
        }
        clearFlag(0x40004000);
        if (contact != null) {
            if (contact.animState == 0 && (previousState != 33 || timer > 3)) {
                y = contact.y;
                MainCanvas.readItemBounds(contact.dataOffset, rectA);
                writeAttr((short)8203, rectA[0]);
                writeAttr((short)8204, rectA[2]);
                writeAttr((short)8206, contact.y >> 8);
                if (this.x < rectA[0] << 8) {
                    this.x = rectA[0] << 8;
                } else if (this.x > rectA[2] << 8) {
                    this.x = rectA[2] << 8;
                }
                setState(33);
            } else if (contact.animState == 2 && (previousState != 27 || timer > 3)) {
                this.x = contact.x;
                y = contact.y;
                setFacing(contact.facingSign());
                setState(27);
            } else if (contact.animState == 1 && (previousState != 10 || timer > 3)) {
                this.x = contact.x;
                setState(10);
                int minY = contact.readAttr((short)16393) << 8;
                if (y < minY) {
                    y = minY;
                }
            }
            return true;
        }
        if (pending != null && (state != 24 || pending == target)) {
            setState(25);
            return true;
        }
        MainCanvas.movePlayer(0);
        if (deadlyFloor) {
            receiveHit(this, health);
            nextState = 30;
            return true;
        }
        if (holeAhead && (previousState != 6 || timer > 5) && velY < 4096) {
            helper.clearFlag(0x40000100);
            this.x = holeX;
            y = holeY;
            setState(6);
            return true;
        }
        if (blockedAhead) {
            this.velX = 0;
            if (!isHuman && velY < 4096 && hasFlag(0x40000400) && (MainCanvas.keyHit(4 | sideKey(false)) || hasFlag(0x41000000)) && blockedAtFeet) {
                setState(9);
                setStateOffset(15, (short)8214, (short)-1);
                return true;
            }
        }
        if (inAir && floorBelow) {
            if (obstacleAhead && (!floorFront && !floorMiddle || !floorBack) && velY < 4096) {
                this.x = obstacleX;
                y = obstacleY;
                setFacing(obstacleDir);
                writeAttr((short)8193, 13);
                setState(7);
                clearFlag(0x40008000);
            } else {
                setState(21);
            }
            return true;
        }
        if (ceilingAbove && velY < 0) {
            velY = 0;
        }
        return false;
    }

    final void tickHang()
    {
        if (!checkLedgeDrop()) {
            if (MainCanvas.keyHit(14)) {
                cameraMode = 780;
                setState(9);
                setStateOffset(15, (short)-1, (short)8223);
                setFlag(0x40000100);
                return;
            }
        } else {
            clearFlag(0x40008000);
        }
    }

    final boolean takeHit(Actor attacker, int damage)
    {
        hitResult = 1;
        if (health <= 0) {
            hitResult = -1;
            return false;
        }
        if (MainCanvas.hitCounter <= 0 || MainCanvas.hitCounter >= 8) {
            MainCanvas.hitCounter = 1;
        }
        if (state == 17 && attacker != captor) {
            hitResult = -1;
            return false;
        }
        boolean armored = false;
        if (cooldown > 0 && attacker != this) {
            return false;
        }
        if (state == 21) {
            armored = true;
        } else if (animState == 48) {
            armored = true;
        }
        if (attacker != this) {
            faceTarget(attacker);
        }
        if (attacker.kind == 9) {
            applyFrame();
            x = alignLeftEdge(attacker);
        }
        if (damage > 0) {
            cooldown = 15;
            health -= damage;
            if (health < 0) {
                health = 0;
            }
            MainCanvas.needsRedraw = true;
        }
        nextState = animState;
        if (health > 0) {
            if (armored) {
                if (damage > 0) {
                    return true;
                }
                return false;
            }
            if (state == 33) {
                moveFlags &= ~2;
                nextState = 52;
            } else if (state == 4) {
                nextState = 28;
            } else if (inAir) {
                nextState = 26;
            } else {
                // Non short-circuit |: the result is 24 unless the actor is on all fours and not
                // human.
                nextState = !onAllFours | isHuman ? 24 : 25;
                moveFlags |= 4;
            }
        } else {
            if (state == 33) {
                nextState = 53;
            } else {
                nextState = 30;
                hitResult = -1;
            }
            MainCanvas.playSound(1);
            setFlag(0x42000000);
        }
        if (health <= 0) {
            setStateOffset(nextState, (short)-1, (short)8223);
        } else {
            setAnimState(nextState);
        }
        target = null;
        boolean keepInAir = inAir;
        setState(16);
        inAir = keepInAir;
        MainCanvas.flashOn = true;
        if (damage > 0) {
            return true;
        }
        return false;
    }

    final void tickHurt()
    {
        moveFlags |= 2;
        boolean animDone = hasFlag(0x48000000);
        if (deadlyFloor) {
            health = 0;
            nextState = 30;
        }
        switch (animState) {
            case 24:
            case 25:
                if (animDone) {
                    setState(0);
                    return;
                }
                break;
            case 26: {
                MainCanvas.movePlayer(0);
                if (floorBelow) {
                    if (health > 0) {
                        setState(21);
                        return;
                    }
                    nextState = 30;
                    hitResult = -1;
                    return;
                }
                if (health > 0 && timer > 4 && updateReactions()) {
                    return;
                }
                break;
            }
            case 28:
                if (animDone) {
                    setState(4);
                    return;
                }
                break;
            case 52:
                if (hasFlag(0x48000000)) {
                    setState(33);
                    return;
                }
                break;
            default:
                accX = 0;
                velX = 0;
                if (velY > 0) {
                    MainCanvas.movePlayer(0);
                    if (floorBelow) {
                        velY = 0;
                        accY = 0;
                        nextState = 30;
                    }
                }
                if (animDone && timer == 30) {
                    MainCanvas.changeScreen(24);
                }
                pendingFlags |= 0x3000000;
                break;
        }
    }

    final void tickPounce()
    {
        boolean animDone = hasFlag(0x48000000);
        switch (animState) {
            case 39:
                if (timer >= 4) {
                    nextState = 40;
                    setAnimState(nextState);
                    y = captor.y + (captor.readAttr((short)8221) << 8);
                    MainCanvas.playSound(5);
                    captor.receiveHit(this, 99);
                    return;
                }
                break;
            case 40:
                if (animDone) {
                    int ledge;
                    if ((ledge = findLedge()) == -3) {
                        setFlag(0x40000400);
                        setFlag(0x40001000);
                        setState(3);
                        nextState = 4;
                    } else if (ledge != -2) {
                        speed = MainCanvas.kindSpeeds[kind];
                        captor = null;
                        setState(0);
                    }
                    MainCanvas.playSound(5);
                    return;
                }
                break;
            case 41: {
                boolean landed = landOrFall();
                if (timer == 4) {
                    speed = MainCanvas.kindSpeeds[kind];
                    MainCanvas.playSound(5);
                    captor.receiveHit(this, 99);
                    captor = null;
                }
                if (animDone && !landed) {
                    int keptVelX = this.velX;
                    setState(5);
                    setAnimState(nextState);
                    this.velX = keptVelX;
                    setFlag(0x40100000);
                }
                break;
            }
            case 9999:
                if (animDone) {
                    speed = MainCanvas.kindSpeeds[kind];
                    onAllFours = false;
                    setState(0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    final Actor findGrabTarget(int move)
    {
        Actor enemy;
        if ((enemy = hasFlag(0x80000001) ? nearestLeft : nearestRight) == null) {
            return null;
        }
        if (enemy.health <= 0) {
            return null;
        }
        if (enemy.kind != 2 && enemy.kind != 18 || enemy.hasFlag(0x80000001) != hasFlag(0x80000001) || enemy.hasFlag(0x80000001) != x > enemy.x) {
            return null;
        }
        if (!MainCanvas.hasLineOfSight(enemy.x >> 8, (enemy.y >> 8) + readAttr((short)8221), x >> 8, (y >> 8) + readAttr((short)8221))) {
            return null;
        }
        getBoundsRect(1, rectA);
        int footY = (enemy.y >> 8) + enemy.readAttr((short)8223);
        rectA[0] -= enemy.x >> 8;
        rectA[1] -= footY;
        rectA[2] -= enemy.x >> 8;
        rectA[3] -= footY;
        System.arraycopy(grabBoxes, move << 2, rectB, 0, 4);
        if (MainCanvas.rectsOverlap(rectA, rectB)) {
            if (move != 0 && move != 1) {
                return enemy;
            }
            System.arraycopy(grabInnerBoxes, move << 2, rectB, 0, 4);
            if (!MainCanvas.rectsOverlap(rectA, rectB) || enemy.dataOffset == 20 && MainCanvas.eventFlag == 0) {
                return enemy;
            }
            enemy.bounce();
        }
        return null;
    }

    final boolean tryGrab(int mask)
    {
        if ((3 & mask) != 0) {
            return false;
        }
        int move = 0;
        for (; mask != 0; mask >>= 1) {
            if ((mask & 1) != 0) {
                captor = findGrabTarget(move);
                if (captor != null) {
                    break;
                }
            }
            move++;
        }
        if (captor == null) {
            if (!helper.hasFlag(0x40000200)) {
                helper.clearFlag(0x40000100);
            }
            return false;
        }
        if (captor.kind == 18 && move != -1) {
            captor.setAnimState(65);
            captor.faceTarget(this);
            return false;
        }
        helper.y = captor.y - 8192;
        helper.x = captor.x;
        helper.setFlag(0x40000100);
        if (helper.animState != 10) {
            helper.setAnimState(10);
        }
        // The grab needs key 16384 unless bit 0x4000 is set, which tickClimbMarks and updateReactions
        // set for windows where overlap alone is enough.
        if (!MainCanvas.keyHit(16384) && !hasFlag(0x40004000)) {
            return false;
        }
        clearFlag(0x40004000);
        if (move == -1) {
            setState(32);
            return true;
        }
        helper.clearFlag(0x40000100);
        captor.enterState(13);
        captor.setFlag(0x40000800);
        writeAttr((short)8196, move);
        setState(17);
        return true;
    }

    final void drawRope()
    {
        if (isHuman && dragX >= 0 && dragY >= 0 && target != null) {
            int endX;
            int endY;
            if (dragX > 0 && dragY > 0) {
                endX = dragX >> 8;
                endY = dragY >> 8;
            } else {
                endX = target.readAttr(hasFlag(0x80000001) ? (short)8218 : (short)8216) + (target.x >> 8);
                endY = target.readAttr((short)8217) + (target.y >> 8);
            }
            paintLine(readAttr(hasFlag(0x80000001) ? (short)8216 : (short)8218) + (x >> 8), readAttr((short)8217) + (y >> 8), endX, endY, spriteSet, 33, 5);
        }
    }

    final void paintSprite(Graphics g)
    {
        drawRope();
        y -= 1024;
        int cell = MainCanvas.animationFrames[spriteSet][animState][frame] >> 6 & 0x3ff;
        if (isHuman) {
            MainCanvas.setPalette(1, MainCanvas.paletteIndex[spriteSet]);
        } else {
            MainCanvas.setPalette(0, MainCanvas.paletteIndex[spriteSet]);
        }
        if (state == 14) {
            g.setClip(0, 0, 128, 112);
            int ringY = (y >> 8) - MainCanvas.cameraY;
            ringY -= 29;
            drawRing(g, colors[timer % 4], (x >> 8) - MainCanvas.cameraX, ringY);
        }
        MainCanvas.drawAnimation(cell, (x >> 8) - MainCanvas.cameraX, (y >> 8) - MainCanvas.cameraY, hasFlag(0x80000001), spriteSet);
        y += 1024;
    }

    final void setSide(boolean human)
    {
        isHuman = human;
        kind = human ? 5 : 1;
        onAllFours = false;
    }

    public final void scheduleCombo(int i)
    {
        delay = 10;
        clearFlag(0x40800000);
        timer = 0;
        writeAttr((short)8200, i);
    }
}
