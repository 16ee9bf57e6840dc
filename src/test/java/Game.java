import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts CMidlet once in MicroEmulator's headless host, in this class loader, and drives the
 * game through the canvas's own key handlers and loop. Callers hold the loop's lock
 * (MainCanvas.class) so the game thread does not tick between their steps.
 */
final class Game {

    /**
     * Digit codes, so keyBit gives 1 << n for each; 5 maps to 16384, the fire bit.
     */
    static final int LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8,
            UP_LEFT = Canvas.KEY_NUM1, UP_RIGHT = Canvas.KEY_NUM3, FIRE = Canvas.KEY_NUM5;

    /** Level, player state, feet row and health as the first start left them. */
    static int[] started;

    static synchronized void start() throws InterruptedException {
        // Boots only once. The wait lasts until the constructor has returned and loaded a level,
        // plus 300 ms for the loop to start.
        if (CMidlet.mainScreen == null) {
            Headless.main(new String[] {"--usesystemclassloader", "CMidlet"});
            while (CMidlet.mainScreen == null || MainCanvas.player == null) {
                Thread.sleep(20);
            }
            Thread.sleep(300);
            synchronized (MainCanvas.class) {
                Actor p = MainCanvas.player;
                // The feet row is the player's y in pixels divided by the 8 px tile size.
                started = new int[] {MainCanvas.level, p.state, (p.y >> 8) / 8, p.health};
            }
        }
    }

    /**
     * Level n as it ships, started as a stored copy whose player item is at x, y (pixels) when
     * x >= 0, after a few ticks.
     */
    static Actor level(int n, int x, int y) {
        // The plain load gives the item layout. The copy shifts it by the leading level byte, then
        // writes x and y big-endian: 1120 becomes 4 and 96.
        MainCanvas.loadLevel(n, null);
        if (x >= 0) {
            byte[] saved = new byte[MainCanvas.mapData.length + 1];
            System.arraycopy(MainCanvas.mapData, 0, saved, 1, MainCanvas.mapData.length);
            int o = MainCanvas.itemOffsets[MainCanvas.player.dataOffset] + 1;
            saved[o + 4] = (byte)(x >> 8);
            saved[o + 5] = (byte)x;
            saved[o + 6] = (byte)(y >> 8);
            saved[o + 7] = (byte)y;
            MainCanvas.loadLevel(n, saved);
        }
        // The ticks let updateWorld bind actors to the items inside the view.
        run(3);
        return MainCanvas.player;
    }

    static void press(int key) {
        CMidlet.mainScreen.keyPressed(key);
    }

    static void release(int key) {
        CMidlet.mainScreen.keyReleased(key);
    }

    /**
     * The release clears keyState, but keysPressed keeps the press until the next tick.
     */
    static void tap(int key) {
        press(key);
        release(key);
    }

    static void run(int ticks) {
        for (int i = 0; i < ticks; i++) {
            MainCanvas.tick();
        }
    }

    /** Ticks until the player is in state s, at most max ticks; returns the ticks taken or -1. */
    static int until(int s, int max) {
        for (int i = 0; i < max; i++) {
            if (MainCanvas.player.state == s) {
                return i;
            }
            MainCanvas.tick();
        }
        // Checks one last time after the final tick.
        return MainCanvas.player.state == s ? max : -1;
    }

    /** The actor bound to item i, or null. */
    static Actor item(int i) {
        int slot = MainCanvas.itemActorIds[i];
        return slot < 0 ? null : MainCanvas.actors[slot];
    }

    /** Item i is retired in the level data and has no actor. */
    static boolean retired(int i) {
        // Bit 2 of the flags byte, with no actor left bound.
        return (MainCanvas.mapData[MainCanvas.itemOffsets[i] + 1] & 2) != 0 && MainCanvas.itemActorIds[i] < 0;
    }

    /** The canvas painted into a 128x128 image, as RGB. */
    static int[] screen() {
        // 112 rows of view plus the 16-row strip.
        Image screen = Image.createImage(128, 128);
        CMidlet.mainScreen.paint(screen.getGraphics());
        int[] rgb = new int[128 * 128];
        screen.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        return rgb;
    }
}
