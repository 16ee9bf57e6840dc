import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MovesTest {

    @Before
    public void start() throws Exception {
        Game.start();
    }

    @Test
    public void startShowsLevelZeroWithThePlayerStandingAndFullHealth() throws Exception {
        assertArrayEquals(new int[] {0, 0, 19, 90}, Game.started);
        synchronized (MainCanvas.class) {
            Game.level(0, -1, 0);
            Image screen = Image.createImage(128, 128);
            MainCanvas.needsRedraw = true;
            CMidlet.mainScreen.paint(screen.getGraphics());
            int[] rgb = new int[128 * 128];
            screen.getRGB(rgb, 0, 128, 0, 0, 128, 128);
            Actor p = MainCanvas.player;
            int feetX = (p.x >> 8) - MainCanvas.cameraX, feetY = (p.y >> 8) - MainCanvas.cameraY;
            assertEquals("floor tile under the feet", 0x505878, rgb[(feetY + 4) * 128 + feetX] & 0xFFFFFF);
            assertEquals("player above them", 0x4080FF, rgb[(feetY - 2) * 128 + feetX] & 0xFFFFFF);
            assertEquals("full health bar", 0xC00000, rgb[120 * 128 + 125] & 0xFFFFFF);
        }
    }

    @Test
    public void walkingStopsAtAWallStandsOnReleaseAndTurnsBack() {
        synchronized (MainCanvas.class) {
            Actor p = Game.level(0, 52, 159);
            Game.press(Game.RIGHT);
            Game.run(5);
            assertEquals(2, p.state);
            assertEquals(62, p.x >> 8);
            Game.run(40);
            assertEquals("stopped by the platform's wall", 123, p.x >> 8);
            Game.release(Game.RIGHT);
            Game.run(2);
            assertEquals(0, p.state);
            Game.press(Game.LEFT);
            Game.release(Game.LEFT);
            Game.run(2);
            assertEquals(-1, p.facingSign());
            assertEquals(123, p.x >> 8);
        }
    }

    @Test
    public void walkingOffAnEdgeFallsAndLands() {
        synchronized (MainCanvas.class) {
            Actor p = Game.level(0, 200, 135);
            Game.press(Game.RIGHT);
            assertTrue(Game.until(5, 30) > 0);
            Game.release(Game.RIGHT);
            assertTrue(Game.until(0, 30) > 0);
            assertEquals(21, Actor.previousState);
            assertEquals(159, p.y >> 8);
            assertEquals("a 24 px drop is free", 90, p.health);
        }
    }

    @Test
    public void fallDamageGrowsWithTheHeight() {
        synchronized (MainCanvas.class) {
            Actor p = Game.level(0, 300, 159);
            Game.press(Game.RIGHT);
            Game.until(5, 30);
            Game.release(Game.RIGHT);
            Game.until(0, 40);
            assertEquals(223, p.y >> 8);
            assertEquals("a 64 px drop costs 9", 81, p.health);
            p = Game.level(0, 52, 79);
            assertTrue(Game.until(16, 40) > 0);
            assertEquals("an 80 px drop kills", 0, p.health);
        }
    }
}
