/*
 * Runs the game on its own thread at about 15 ticks a second. tick and paint both lock
 * MainCanvas.class, so a frame never sees a half-finished update. The constructor makes 48 free
 * actor slots, reads the shared tables and images, and loads the stored progress before the loop
 * starts. Each tick binds level items to pooled actors while their bounds overlap the 128x112
 * view, frees them when they leave, ticks the live actors in list order and then eases the camera
 * toward its target. Level, table and dialog data come from text resources through one number
 * reader, and progress is one record holding the level number and the item bytes.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: the loop, input, the loaded data, the actor pool and the streaming of level
 * items, the camera, the drawing, the screens, the sound and the saved progress. Everything is
 * static, as Actor reaches it through MainCanvas.xxx.
 */
public final class MainCanvas extends Canvas implements Runnable {

    /**
     * The actor started for the level's player item by loadLevel: the last item of kind 1 or 5, or
     * item 0 when there is none.
     */
    static Actor player;
    /**
     * Top-left pixel of the 128x112 view; moveCamera keeps it inside the layer-2 map.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Pixel point the camera eases toward; moveCamera places it 64 px from the left and 56 px from
     * the top of the view.
     */
    static int targetX;
    static int targetY;
    /**
     * Left, top, right and bottom of the view in pixels, refreshed by each moveCamera call and
     * tested by rectOnScreen.
     */
    static int[] viewBounds = new int[4];

    // 16 bytes per item: kind, flags, 0, animation, x (2), y (2), bounds in 8 px units (4), parameters (4)
    static byte[] mapData;
    /**
     * Start of each item's 16 bytes in mapData, set to i * 16 by loadLevel.
     */
    static int[] itemOffsets;
    /**
     * Pool slot bound to each item, or -1 while the item has no actor.
     */
    static int[] itemActorIds;
    /**
     * Whether each item's bounds overlapped the view on the last updateWorld pass.
     */
    static boolean[] itemVisibility;

    /**
     * Fixed pool; a slot value of -1 marks a free actor.
     */
    static Actor[] actors = new Actor[48];
    /**
     * First slot of the live list linked through actorNext, or -1 when empty; allocActor appends
     * at the tail, so the list runs in allocation order.
     */
    static int actorHead = -1;
    static int[] actorNext = new int[48];
    /**
     * Read before the current actor ticks, because an actor freed and reused during its own tick
     * has its link reset to -1, which would cut the walk short.
     */
    static int nextUpdate;

    // per kind
    static byte[] kindSprites;
    static byte[] kindSpeeds;
    static byte[] kindFlags;
    // per sprite set
    static byte[] paletteIndex;
    // pixels the drawn cells sit below the anchor, per set
    static byte[] drawOffsets;
    /**
     * Per set, per animation, the frames, each packed by loadTables as first number << 6 | second
     * number.
     */
    static short[][][] animationFrames;
    static byte[][] animationLengths;
    static byte[][] animationMotions;
    static short[][] motionData;
    /**
     * Two bytes per cell; drawAnimation multiplies the first byte by 4 to index spriteBoundsData.
     */
    static byte[][] cellIndexData;
    /**
     * Four signed bytes per entry: left, top, right and bottom offsets from the anchor, so the
     * width is right minus left.
     */
    static byte[][] spriteBoundsData;
    static byte[][] spriteExtraData;

    /**
     * All three layers share the size read by loadLevel; paint draws layers 0 and 1, and the
     * camera clamps against layer 2's pixel size.
     */
    static byte[][] layerData = new byte[3][];
    static int[] layerWidths = new int[3];
    static int[] layerHeights = new int[3];
    static int[] layerPixelWidths = new int[3];
    static int[] layerPixelHeights = new int[3];

    /**
     * Bits of keys pressed since the last tick; tick clears it at its end, so a press is seen in
     * one tick only.
     */
    static int keysPressed;
    /**
     * Bits of keys held now; presses and releases leave it untouched while Actor.charged is set.
     */
    static int keyState;

    /**
     * One entry per line of dialog.txt.
     */
    static String[] dialogTable;
    /**
     * Wrapped by lineStart and shown three lines to a page, pageIndex counting the pages.
     */
    static String dialogText;
    static boolean dialogActive;
    static int pageIndex;
    static Actor statusActor;

    static boolean flashOn = true;
    static boolean waterVisible;
    static int waterY;
    static int renderMode;
    static int eventFlag;
    static int hitCounter;
    /**
     * When set, the next paint redraws the health bar into strip and clears it.
     */
    static boolean needsRedraw;
    /**
     * Handled by the next normal tick, which loads level + 1 and stores progress.
     */
    static boolean advanceRequested;
    /**
     * 24 shows the death text until progress is reloaded, 30 runs the retreat camera sequence, and
     * any other value runs the normal update.
     */
    static int state;

    static int level;
    /**
     * Ticks since the last changeScreen; tick increments it first, so the first tick after a
     * change sees 1.
     */
    static int screenTicks;
    static Actor currentActor;
    static Random random = new Random();
    // images by number; setPalette puts a palette image in the place of an image number
    static Image[] images;
    /**
     * Three images loaded once; setPalette copies one of them into an images entry.
     */
    static Image[] palettes = new Image[3];
    /**
     * 8x8 tiles side by side; tile t is taken from x = t * 8.
     */
    static Image tiles;
    /**
     * Status area drawn below the 112 view rows; it is rebuilt only when needsRedraw is set.
     */
    static Image strip = Image.createImage(128, 16);
    /**
     * The Graphics of the paint in progress, used by drawAnimation.
     */
    static Graphics graphics;

    // number reader state: the open resource and a pending run written as count*value
    static InputStream in;
    /**
     * Values of a count*value run still to be returned before num reads further.
     */
    static int repeat;
    static int repeatValue;

    /**
     * The order matters: the slots must exist and the tables be loaded before loadProgress starts
     * a level, and the thread starts last, so its first tick sees a loaded level.
     */
    public MainCanvas() {
        setFullScreenMode(true);
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Actor();
            actors[i].slot = -1;
        }
        loadTables();
        loadProgress();
        new Thread(this).start();
    }

    // runs while this canvas is the MIDlet's (null until the constructor returns), so a new
    // start of the MIDlet leaves one loop
    public void run() {
        while (CMidlet.mainScreen == this || CMidlet.mainScreen == null) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            // about 15 ticks a second
            long wait = 66 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                // An interrupt ends the loop for good.
                return;
            }
        }
    }

    static synchronized void tick() {
        screenTicks++;
        if (state == 24) {
            // Fire (bit 16384), or 45 ticks (about 3 s), reloads the stored level and items.
            if (keyHit(16384) || screenTicks > 45) {
                loadProgress();
            }
        } else if (state == 30) {
            // Keys are cleared each tick here, so the player gets no input during the sequence.
            clearKeys();
            // A negative step means the camera is still travelling; once moveCamera reports
            // arrival, the target gets flag 0x50000000 and counting starts at 0.
            if (Actor.retreatStep < 0) {
                setCameraTarget(Actor.retreatX, Actor.retreatY);
                if (moveCamera()) {
                    Actor.retreatTarget.setFlag(0x50000000);
                    Actor.retreatStep = 0;
                }
            } else if (++Actor.retreatStep < 20) {
                updateWorld();
                setCameraTarget(Actor.retreatX, Actor.retreatY);
                moveCamera();
            } else {
                changeScreen(0);
            }
        } else {
            updateWorld();
            // The next level loads after this tick's update, and progress is stored after the
            // load, so the record holds the new level number with its fresh items.
            if (advanceRequested) {
                advanceRequested = false;
                loadLevel(level + 1, null);
                storeProgress();
            }
            // Fire turns the page; the dialog closes once the new page's first line would start at
            // or past the end of the text.
            if (dialogActive && dialogText != null && keyHit(16384)) {
                pageIndex++;
                if (lineStart(dialogText, pageIndex * 3) >= dialogText.length()) {
                    dialogActive = false;
                }
            }
            moveCamera();
        }
        keysPressed = 0;
    }

    // streams items in and out of the pool, then ticks every live actor in list order
    static void updateWorld() {
        short[] r = Actor.rectE;
        for (int i = 0; i < itemActorIds.length; i++) {
            // Item bounds are read into Actor.rectE, which serves as scratch space.
            readItemBounds(i, r);
            boolean on = itemVisibility[i] = rectOnScreen(r);
            // Allocation fails when no slot is free or activate refuses; the item stays unbound
            // and is tried again on each tick it stays on screen.
            if (on && itemActorIds[i] < 0) {
                Actor a = allocActor(i, false);
                if (a != null) {
                    a.resetState();
                }
            } else if (!on && itemActorIds[i] >= 0) {
                // freeActor returns null without unbinding when release refuses, so the item keeps
                // its actor.
                freeActor(itemActorIds[i]);
            }
        }
        for (int i = actorHead; i >= 0; i = nextUpdate) {
            nextUpdate = actorNext[i];
            Actor a = actors[i];
            setCurrentActor(a);
            a.tick();
            a.advanceFrame();
        }
    }

    // moves the camera half way to the target each tick; true once it is there
    static boolean moveCamera() {
        // Example: a 40-tile layer is 320 px wide, so x is capped at 192; a target at 300 gives
        // 236, which becomes 192, and a target at 20 gives -44, which becomes 0.
        int goalX = clamp(targetX - 64, layerPixelWidths[2] - 128);
        int goalY = clamp(targetY - 56, layerPixelHeights[2] - 112);
        int dx = goalX - cameraX;
        int dy = goalY - cameraY;
        // d / 2 + d % 2 rounds away from zero, so the last pixel is never left over
        cameraX += dx / 2 + dx % 2;
        cameraY += dy / 2 + dy % 2;
        viewBounds[0] = cameraX;
        viewBounds[1] = cameraY;
        viewBounds[2] = cameraX + 128;
        viewBounds[3] = cameraY + 112;
        // The distance is measured before the move, so the call that lands on the goal returns
        // false and only the next call returns true.
        return dx == 0 && dy == 0;
    }

    /**
     * Limits v to 0..max; a max below 0, when the map is smaller than the view, gives 0.
     */
    static int clamp(int v, int max) {
        return v > max ? (max > 0 ? max : 0) : (v < 0 ? 0 : v);
    }

    /**
     * Every press sets its bit in keysPressed, even while charged, so keyHit still sees taps that
     * keyState ignores.
     */
    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        keysPressed |= bit;
        if (!Actor.charged) {
            keyState |= bit;
        }
    }

    protected void keyReleased(int keyCode) {
        // While charged, releases are dropped too, so a key held when charging began stays held
        // until charged clears.
        if (!Actor.charged) {
            keyState &= ~keyBit(keyCode);
        }
    }

    // digit n gives 1 << n, 5 and FIRE give 16384, the arrows give the bits of 2, 4, 6 and 8
    int keyBit(int keyCode) {
        // Digits are checked before game actions, and 2, 4, 6 and 8 give the same bits as UP,
        // LEFT, RIGHT and DOWN, so either mapping reads the same.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode == KEY_NUM5 ? 16384 : 1 << keyCode - KEY_NUM0;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 4;
            case LEFT:
                return 16;
            case RIGHT:
                return 64;
            case DOWN:
                return 256;
            case FIRE:
                return 16384;
            default:
                return 0;
        }
    }

    static boolean keyHit(int mask) {
        return (keysPressed & mask) != 0;
    }

    static boolean keyHeld(int mask) {
        return (keyState & mask) != 0;
    }

    static void clearKeys() {
        keysPressed = 0;
        keyState = 0;
    }

    static void setCurrentActor(Actor a) {
        currentActor = a;
    }

    // fills Actor's neighbour flags for the current actor; it moves nothing
    static void movePlayer(int mode) {
        Actor.scanNeighbors(currentActor.getBoundsRect(1, Actor.rectC), currentActor.facingSign(), mode);
    }

    /**
     * Takes the lowest free slot; if activate refuses it, null is returned without trying higher
     * slots. A negative item makes an actor bound to no item.
     */
    static Actor allocActor(int item, boolean force) {
        for (int s = 0; s < actors.length; s++) {
            Actor a = actors[s];
            if (a.slot < 0) {
                if (!a.activate(s, item, force)) {
                    return null;
                }
                actorNext[s] = -1;
                if (actorHead < 0) {
                    actorHead = s;
                } else {
                    int last = actorHead;
                    while (actorNext[last] >= 0) {
                        last = actorNext[last];
                    }
                    actorNext[last] = s;
                }
                if (item >= 0) {
                    itemActorIds[item] = s;
                }
                return a;
            }
        }
        return null;
    }

    /**
     * A forced allocation followed by resetState, as updateWorld does for items coming into view.
     */
    static Actor getActor(int item) {
        Actor a = allocActor(item, true);
        a.resetState();
        return a;
    }

    /**
     * The slot must be in the live list, since the unlinking walk starts from the head and follows
     * actorNext until it finds the slot.
     */
    static Actor freeActor(int slot) {
        Actor a = actors[slot];
        if (!a.release()) {
            return null;
        }
        if (actorHead == slot) {
            actorHead = actorNext[slot];
        } else {
            int prev = actorHead;
            while (actorNext[prev] != slot) {
                prev = actorNext[prev];
            }
            actorNext[prev] = actorNext[slot];
        }
        // dataOffset is the bound item's index; the binding is cleared only if it still points at
        // this slot.
        if (a.dataOffset >= 0 && itemActorIds[a.dataOffset] == slot) {
            itemActorIds[a.dataOffset] = -1;
        }
        return a;
    }

    static void readItemBounds(int item, short[] r) {
        for (int i = 0; i < 4; i++) {
            // The stored bytes are read unsigned and multiplied by 8, so 20 becomes 160 px, in the
            // order left, top, right, bottom.
            r[i] = (short)((mapData[itemOffsets[item] + 8 + i] & 0xFF) << 3);
        }
    }

    static void offsetRect(short[] r, int dx, int dy) {
        r[0] += dx;
        r[1] += dy;
        r[2] += dx;
        r[3] += dy;
    }

    static void unionRect(short[] a, short[] b) {
        a[0] = (short)Math.min(a[0], b[0]);
        a[1] = (short)Math.min(a[1], b[1]);
        a[2] = (short)Math.max(a[2], b[2]);
        a[3] = (short)Math.max(a[3], b[3]);
    }

    static boolean rectsOverlap(short[] a, short[] b) {
        // Comparisons are strict, so rects that only share an edge (a right of 100 against b left
        // of 100) do not overlap.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    static boolean rectOnScreen(short[] r) {
        return r[0] < viewBounds[2] && viewBounds[0] < r[2] && r[1] < viewBounds[3] && viewBounds[1] < r[3];
    }

    static boolean hasLineOfSight(int x0, int y0, int x1, int y1) {
        // Tests steps + 1 points, ends included, for a tile of 10 or more; for a gap of 40 by 10
        // there are 6 steps, so 7 points about 7 px apart.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 8 + 1;
        for (int i = 0; i <= steps; i++) {
            if (Actor.tileAt(x0 + (x1 - x0) * i / steps >> 3, y0 + (y1 - y0) * i / steps >> 3) >= 10) {
                return false;
            }
        }
        return true;
    }

    // the longer side plus 3/8 of the shorter, within 7% of the length
    static int approxDistance(int dx, int dy) {
        dx = Math.abs(dx);
        dy = Math.abs(dy);
        // Example: (30, 40) gives 40 + 11 = 51 against a true 50.
        return dx > dy ? dx + dy * 3 / 8 : dy + dx * 3 / 8;
    }

    /**
     * Radians with 10 fractional bits, 0 along +x and pi/2 along +y, from atan(z) ~ z * (pi/4 +
     * 0.273 * (1 - z)) for 0 <= z <= 1, within 0.005 rad.
     */
    static int angle(int dx, int dy) {
        // Examples: (1, 1) gives 804, (-1, 0) gives 3216, (0, -5) gives -1608; (0, 0) divides 0 by
        // 0, and the NaN casts to 0.
        double ax = Math.abs(dx);
        double ay = Math.abs(dy);
        double z = ax > ay ? ay / ax : ax / ay;
        double a = z * (Math.PI / 4 + 0.273 * (1 - z));
        if (ay > ax) {
            a = Math.PI / 2 - a;
        }
        if (dx < 0) {
            a = Math.PI - a;
        }
        return (int)((dy < 0 ? -a : a) * 1024);
    }

    static int projectX(int len, int a) {
        // Takes angle's units back to radians and truncates toward zero: length 100 at 804 gives
        // 70.
        return (int)(len * Math.cos(a / 1024.0));
    }

    static int projectY(int len, int a) {
        return (int)(len * Math.sin(a / 1024.0));
    }

    static int randomRange(int a, int b) {
        // Both ends are included; b below a makes nextInt throw.
        return a + random.nextInt(b - a + 1);
    }

    static void setCameraTarget(int x, int y) {
        targetX = x;
        targetY = y;
    }

    static void setPalette(int slot, int image) {
        // Every set whose paletteIndex is this image draws with the palette from then on; the
        // replaced image is not kept.
        images[image] = palettes[slot];
    }

    static void changeScreen(int s) {
        // Resetting screenTicks makes timeouts such as state 24's count from the change.
        state = s;
        screenTicks = 0;
    }

    static void playSound(int id) {
        try {
            // Note 60 + 3 * id, 80 ms long, at volume 60.
            Manager.playTone(60 + id * 3, 80, 60);
        } catch (Exception e) {
            // no sound device: the game goes on silent
        }
    }

    // the cell's body rect, mirrored when flipped, in the image of the set
    static void drawAnimation(int cell, int x, int y, boolean flipped, int set) {
        byte[] b = spriteBoundsData[set];
        // The region is always taken from the image's top-left, sized by the bounds; empty or
        // inverted bounds draw nothing.
        int i = (cellIndexData[set][2 * cell] & 0xFF) << 2;
        int w = b[i + 2] - b[i];
        int h = b[i + 3] - b[i + 1];
        if (w <= 0 || h <= 0) {
            return;
        }
        if (waterVisible) {
            // clipRect intersects the current clip, hiding rows above waterY; paint turns
            // waterVisible off after each actor.
            graphics.clipRect(0, waterY, 128, 112);
        }
        // Mirroring places the region from x - right to x - left: bounds -4..6 draw at x-4..x+6
        // unflipped and at x-6..x+4 flipped.
        graphics.drawRegion(images[paletteIndex[set]], 0, 0, w, h, flipped ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                x + (flipped ? -b[i + 2] : b[i]), y + b[i + 1] + drawOffsets[set], Graphics.TOP | Graphics.LEFT);
    }

    protected void paint(Graphics g) {
        synchronized (MainCanvas.class) {
            graphics = g;
            // The whole screen is cleared to black, then drawing is clipped to the 128x112 view.
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setClip(0, 0, 128, 112);
            for (int l = 0; l < 2; l++) {
                int w = layerWidths[l];
                // Only tiles touching the view are drawn: cameraY 13 gives rows 1 to 15. Tile 0 is
                // left empty.
                for (int row = cameraY >> 3; row <= cameraY + 111 >> 3 && row < layerHeights[l]; row++) {
                    for (int col = cameraX >> 3; col <= cameraX + 127 >> 3 && col < w; col++) {
                        int t = layerData[l][row * w + col] & 0xFF;
                        if (t != 0) {
                            g.drawRegion(tiles, t * 8, 0, 8, 8, Sprite.TRANS_NONE, col * 8 - cameraX, row * 8 - cameraY,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
            for (int i = actorHead; i >= 0; i = actorNext[i]) {
                actors[i].paint(g);
                // Each actor's water clip is reset before the next actor draws.
                waterVisible = false;
                g.setClip(0, 0, 128, 112);
            }
            Font f = Font.getDefaultFont();
            if (dialogActive && dialogText != null) {
                g.setColor(0x000040);
                // A box three text lines high, the page being lines pageIndex * 3 to pageIndex * 3
                // + 2.
                g.fillRect(2, 2, 124, 3 * f.getHeight() + 4);
                g.setColor(0xFFFFFF);
                for (int line = 0; line < 3; line++) {
                    int from = lineStart(dialogText, pageIndex * 3 + line);
                    int to = lineStart(dialogText, pageIndex * 3 + line + 1);
                    g.drawSubstring(dialogText, from, to - from, 4, 4 + line * f.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }
            if (state == 24) {
                g.setColor(0xFFFFFF);
                g.drawString("You died", 64, 50, Graphics.TOP | Graphics.HCENTER);
            }
            if (needsRedraw) {
                needsRedraw = false;
                Graphics s = strip.getGraphics();
                s.setColor(0x202020);
                s.fillRect(0, 0, 128, 16);
                s.setColor(0xC00000);
                // Bar width scales health to 124 px: 45 of 90 gives 62.
                s.fillRect(2, 4, player.health * 124 / Actor.maxHealth, 8);
            }
            // The strip is drawn into the 16 rows below the view.
            g.setClip(0, 112, 128, 16);
            g.drawImage(strip, 0, 112, Graphics.TOP | Graphics.LEFT);
        }
    }

    // index of the first character of line n when the text is wrapped at spaces to 120 px
    static int lineStart(String s, int n) {
        Font f = Font.getDefaultFont();
        int start = 0;
        // Each pass starts from the first word, kept even when too wide, extends to the next space
        // while the text from start still fits in 120 px, and steps past the breaking space. n = 0
        // gives 0, and lines past the text give its length.
        while (n-- > 0 && start < s.length()) {
            int end = s.indexOf(' ', start);
            if (end < 0) {
                end = s.length();
            }
            while (end < s.length()) {
                int next = s.indexOf(' ', end + 1);
                if (next < 0) {
                    next = s.length();
                }
                if (f.substringWidth(s, start, next - start) > 120) {
                    break;
                }
                end = next;
            }
            start = Math.min(end + 1, s.length());
        }
        return start;
    }

    static InputStream open(int n) {
        // Returns null when the resource is missing, which loadLevel treats as the end of the
        // levels.
        return MainCanvas.class.getResourceAsStream("/level" + n + ".txt");
    }

    /**
     * Returns the next integer, skipping characters up to space and #-comments to the end of the
     * line; the character after the digits is consumed.
     */
    static int num() {
        if (repeat > 0) {
            repeat--;
            return repeatValue;
        }
        try {
            int c = in.read();
            while (c == '#' || c >= 0 && c <= ' ') {
                if (c == '#') {
                    while (c >= 0 && c != '\n') {
                        c = in.read();
                    }
                } else {
                    c = in.read();
                }
            }
            boolean negative = c == '-';
            if (negative) {
                c = in.read();
            }
            int n = 0;
            // At the end of the stream nothing is read, and 0 is returned.
            while (c >= '0' && c <= '9') {
                n = n * 10 + c - '0';
                c = in.read();
            }
            // "3*7" returns 7 three times, this call counting as the first; the value is read by a
            // nested num, so "2*-5" gives -5 twice.
            if (c == '*') {
                repeatValue = num();
                repeat = n - 1;
                return repeatValue;
            }
            return negative ? -n : n;
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    static byte[] bytes(int count) {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) {
            // Values are narrowed to bytes, so 200 is kept as -56, and readers mask with 0xFF.
            b[i] = (byte)num();
        }
        return b;
    }

    /**
     * tables.txt is read in this order: the kind count and three numbers per kind, then the set
     * count and, for each set, its image, draw offset, the counts and contents of cells, bounds,
     * extra and motion entries, and its animations.
     */
    static void loadTables() {
        in = MainCanvas.class.getResourceAsStream("/tables.txt");
        int kinds = num();
        kindSprites = new byte[kinds];
        kindSpeeds = new byte[kinds];
        kindFlags = new byte[kinds];
        for (int k = 0; k < kinds; k++) {
            kindSprites[k] = (byte)num();
            kindSpeeds[k] = (byte)num();
            kindFlags[k] = (byte)num();
        }
        int sets = num();
        paletteIndex = new byte[sets];
        drawOffsets = new byte[sets];
        animationFrames = new short[sets][][];
        animationLengths = new byte[sets][];
        animationMotions = new byte[sets][];
        motionData = new short[sets][];
        cellIndexData = new byte[sets][];
        spriteBoundsData = new byte[sets][];
        spriteExtraData = new byte[sets][];
        int imageCount = 0;
        for (int s = 0; s < sets; s++) {
            paletteIndex[s] = (byte)num();
            drawOffsets[s] = (byte)num();
            // One image is loaded for every number up to the highest paletteIndex.
            imageCount = Math.max(imageCount, paletteIndex[s] + 1);
            cellIndexData[s] = bytes(2 * num());
            spriteBoundsData[s] = bytes(4 * num());
            spriteExtraData[s] = bytes(4 * num());
            short[] motion = motionData[s] = new short[4 * num()];
            for (int i = 0; i < motion.length; i++) {
                motion[i] = (short)num();
            }
            int anims = num();
            animationFrames[s] = new short[anims][];
            animationLengths[s] = new byte[anims];
            animationMotions[s] = new byte[anims];
            for (int a = 0; a < anims; a++) {
                animationMotions[s][a] = (byte)num();
                short[] frames = animationFrames[s][a] = new short[animationLengths[s][a] = (byte)num()];
                for (int f = 0; f < frames.length; f++) {
                    // Java evaluates the left operand first, so the first number is the high part:
                    // 3 then 5 gives 197.
                    frames[f] = (short)(num() << 6 | num());
                }
            }
        }
        images = new Image[imageCount];
        try {
            for (int i = 0; i < imageCount; i++) {
                images[i] = Image.createImage("/image" + i + ".png");
            }
            for (int i = 0; i < 3; i++) {
                palettes[i] = Image.createImage("/palette" + i + ".png");
            }
            tiles = Image.createImage("/tiles.png");
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        in = MainCanvas.class.getResourceAsStream("/dialog.txt");
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            // A line is added at each newline; text after the last newline is not kept, and each
            // byte becomes one char.
            for (int c = in.read(); c >= 0; c = in.read()) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else {
                    line.append((char)c);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        dialogTable = new String[lines.size()];
        lines.copyInto(dialogTable);
    }

    /**
     * Frees the whole pool, reads the layers and the items of level n (level 0 when there is no
     * level n), puts saved over the items
     * when it is a stored copy of them, and starts the player's item in slot 0.
     */
    static synchronized void loadLevel(int n, byte[] saved) {
        // Slots are freed by marking them, without release, so the pool starts empty and the
        // player's item gets slot 0.
        for (int i = 0; i < actors.length; i++) {
            actors[i].slot = -1;
        }
        actorHead = -1;
        Actor.charged = false;
        Actor.canReach = false;
        in = open(n);
        if (in == null) {
            // after the last level, the first
            in = open(n = 0);
        }
        level = n;
        // Each layer is w * h tile bytes in row order.
        int w = num();
        int h = num();
        for (int l = 0; l < 3; l++) {
            layerWidths[l] = w;
            layerHeights[l] = h;
            layerPixelWidths[l] = w * 8;
            layerPixelHeights[l] = h * 8;
            layerData[l] = bytes(w * h);
        }
        int count = num();
        mapData = new byte[count * 16];
        itemOffsets = new int[count];
        itemActorIds = new int[count];
        itemVisibility = new boolean[count];
        int playerItem = 0;
        for (int i = 0; i < count; i++) {
            int o = itemOffsets[i] = i * 16;
            itemActorIds[i] = -1;
            mapData[o] = (byte)num();
            // A later item of kind 1 or 5 replaces an earlier one as the player's.
            if (mapData[o] == 1 || mapData[o] == 5) {
                playerItem = i;
            }
            mapData[o + 1] = (byte)num();
            mapData[o + 3] = (byte)num();
            // positions are written in pixels and kept as a high and a low byte
            for (int k = 4; k < 8; k += 2) {
                int v = num();
                mapData[o + k] = (byte)(v >> 8);
                mapData[o + k + 1] = (byte)v;
            }
            for (int k = 8; k < 16; k++) {
                mapData[o + k] = (byte)num();
            }
        }
        // A stored copy is used only when its length is the item bytes plus the level byte, so a
        // record whose item count differs from the level file is ignored.
        if (saved != null && saved.length == mapData.length + 1) {
            System.arraycopy(saved, 1, mapData, 0, mapData.length);
        }
        Actor.loadLevelData();
        player = allocActor(playerItem, true);
        player.resetState();
        changeScreen(0);
        needsRedraw = true;
        dialogActive = false;
        dialogText = null;
        // Actor positions are shifted right by 8 to get pixels; the camera is put straight on its
        // goal, so the level opens without a pan, and moveCamera then fills viewBounds.
        targetX = player.x >> 8;
        targetY = player.y >> 8;
        cameraX = clamp(targetX - 64, layerPixelWidths[2] - 128);
        cameraY = clamp(targetY - 56, layerPixelHeights[2] - 112);
        moveCamera();
    }

    static void storeProgress() {
        try {
            // Record 1 holds the level number as one byte, then mapData; the first save adds it
            // and later saves overwrite it. Errors are printed and the game goes on.
            RecordStore rs = RecordStore.openRecordStore("progress", true);
            byte[] d = new byte[mapData.length + 1];
            d[0] = (byte)level;
            System.arraycopy(mapData, 0, d, 1, mapData.length);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(d, 0, d.length);
            } else {
                rs.setRecord(1, d, 0, d.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // the stored level with the stored items over it, or level 0 when nothing is stored
    static void loadProgress() {
        byte[] d = null;
        try {
            RecordStore rs = RecordStore.openRecordStore("progress", true);
            if (rs.getNumRecords() > 0) {
                d = rs.getRecord(1);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // loadLevel checks the record's length before using its item bytes.
        loadLevel(d == null ? 0 : d[0], d);
    }
}
