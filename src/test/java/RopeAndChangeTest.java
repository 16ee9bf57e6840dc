/*
 * Checks the rope thrown at hooks and the pads that change the player's form. A FIRE tap near a
 * reachable hook starts state 23, then state 24 while the rope is drawn, then state 25 while
 * swinging from the hook. One test samples the rendered frame for the rope, and another samples it
 * for the pad's ring. The pad test walks the actor list through actorHead and actorNext, and reads
 * item bytes from mapData to check that used pads stay used.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class RopeAndChangeTest {

    @Before
    public void start() throws Exception {
        Game.start();
    }



    @Test
    public void ropeFromTheGroundIsDrawnFliesToTheHookSwingsAndUpLeaves() {
        synchronized (MainCanvas.class) {
            Actor p = Game.level(1, 100, 159);
            Actor hook = Game.item(1);
            Game.tap(Game.FIRE);
            Game.run(1);
            assertEquals(23, p.state);
            assertTrue(Game.until(24, 10) >= 0);
            int[] rgb = Game.screen();
            // half way from the hand, 6 px ahead and 18 px up, to the hook
            int midX = ((p.x + 1536 + hook.x >> 9) - MainCanvas.cameraX), midY = ((p.y - 4608 + hook.y >> 9) - MainCanvas.cameraY);
            int drawn = 0;
            // ORs the colours of the 5 by 5 block around the midpoint, so a single lit pixel is
            // enough.
            for (int i = -2; i <= 2; i++) {
                for (int j = -2; j <= 2; j++) {
                    drawn |= rgb[(midY + i) * 128 + midX + j] & 0xFFFFFF;
                }
            }
            assertNotEquals("rope between hand and hook", 0, drawn);
            assertTrue(Game.until(25, 10) >= 0);
            // While swinging, the player's fixed-point position equals the hook's exactly.
            assertEquals(hook.x, p.x);
            assertEquals(hook.y, p.y);
            Game.run(10);
            assertEquals("swings until a key", 25, p.state);
            Game.tap(Game.UP);
            Game.run(6);
            // UP leaves the swing with animState 35, ending right of the hook and then falling
            // (state 5).
            assertEquals(35, p.animState);
            assertTrue(p.x > hook.x);
            assertTrue(Game.until(5, 10) >= 0);
        }
    }

    @Test
    public void theHigherHookIsReachedOnlyFromAJump() {
        synchronized (MainCanvas.class) {
            Actor p = Game.level(1, 200, 159);
            Game.tap(Game.FIRE);
            Game.run(1);
            // From the ground this hook is out of reach, so FIRE attacks (state 15). After a jump,
            // FIRE throws the rope with animState 31.
            assertEquals("out of reach: an attack", 15, p.state);
            Game.run(10);
            Game.tap(Game.UP);
            Game.run(12);
            Game.tap(Game.FIRE);
            Game.run(1);
            assertEquals(23, p.state);
            assertEquals(31, p.animState);
            assertTrue(Game.until(25, 20) >= 0);
            assertEquals(Game.item(2).y, p.y);
        }
    }

    @Test
    public void hooksThatDriveThemselvesLetGoAndPlayTheirAnimation() {
        synchronized (MainCanvas.class) {
            Actor p = Game.level(1, 300, 159);
            Game.tap(Game.FIRE);
            assertTrue(Game.until(25, 20) >= 0);
            // This hook lets the player go by itself, into the fall state, with no key pressed.
            assertTrue("leaves with no key", Game.until(5, 30) > 0);

            p = Game.level(1, 260, 159);
            Actor hook = Game.item(4);
            Game.tap(Game.FIRE);
            assertTrue(Game.until(25, 20) >= 0);
            // Item 4's animation stays at 0 when the swing starts and steps to 1 three ticks
            // later.
            assertEquals(0, hook.animState);
            Game.run(3);
            assertEquals(1, hook.animState);
        }
    }

    @Test
    public void padsChangeTheFormWithTheFlashAndTheRingAndAreUsed() {
        synchronized (MainCanvas.class) {
            Actor p = Game.level(0, 560, 159);
            Game.press(Game.RIGHT);
            assertTrue(Game.until(14, 20) >= 0);
            Game.release(Game.RIGHT);
            Actor pad = Game.item(8);
            assertEquals(0, pad.animState);
            boolean flash = false;
            // The list ends at a negative index. A kind-4 actor must be present right after the
            // pad is stepped on.
            for (int i = MainCanvas.actorHead; i >= 0; i = MainCanvas.actorNext[i]) {
                flash |= MainCanvas.actors[i].kind == 4;
            }
            assertTrue(flash);
            Game.run(1);
            int[] rgb = Game.screen();
            // The sample point is 21 px left of the feet and 33 px above them (4 + 29), in screen
            // coordinates. Its colour is Actor.colors at timer % 4.
            int ringX = (p.x >> 8) - MainCanvas.cameraX - 21, ringY = (p.y >> 8) - 4 - MainCanvas.cameraY - 29;
            assertEquals(Actor.colors[p.timer % 4], rgb[ringY * 128 + ringX] & 0xFFFFFF);
            assertEquals(22, p.animState);
            assertTrue(Game.until(0, 60) > 0);
            // The first pad turns kind 5 into kind 1. The second pad, reached within 200 ticks,
            // turns it back to kind 5.
            assertEquals(1, p.kind);
            assertFalse(Actor.isHuman);

            Game.press(Game.RIGHT);
            assertTrue(Game.until(14, 200) >= 0);
            Game.release(Game.RIGHT);
            assertTrue(Game.until(0, 60) > 0);
            assertEquals(5, p.kind);
            // Byte 3 of both pad records must be 0 after use. ORing the two bytes checks both at
            // once.
            assertEquals("the used pads stay used", 0, MainCanvas.mapData[MainCanvas.itemOffsets[8] + 3] | MainCanvas.mapData[MainCanvas.itemOffsets[9] + 3]);
        }
    }
}
