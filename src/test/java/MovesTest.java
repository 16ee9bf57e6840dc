/*
 * Checks the player's basic moves on level 0 and one rendered frame: walking, falling with damage
 * by height, jumping to ledges, hanging, crouching, the beast form's climbing, and bars, poles and
 * rides. Each test places the player with Game.level, drives keys and ticks, and reads p.state,
 * p.animState and whole-pixel positions as x >> 8 and y >> 8. The tests treat Game.until(state,
 * limit) as returning a non-negative value when the state is reached within the limit, and -1 when
 * it is not.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MovesTest {

    @Before
    public void start() throws Exception {
        Game.start();
    }

    @Test
    public void startShowsLevelZeroWithThePlayerStandingAndFullHealth() throws Exception {
        // Game.start must have recorded exactly these four values.
        assertArrayEquals(new int[] {0, 0, 19, 90}, Game.started);
        synchronized (MainCanvas.class) {
            Game.level(0, -1, 0);
            MainCanvas.needsRedraw = true;
            int[] rgb = Game.screen();
            Actor p = MainCanvas.player;
            // Screen pixels are indexed row * 128 + column, with world pixels offset by the camera
            // origin. For example, feet at world x 60 with cameraX 0 fall in column 60.
            int feetX = (p.x >> 8) - MainCanvas.cameraX, feetY = (p.y >> 8) - MainCanvas.cameraY;
            assertEquals("floor tile under the feet", 0x505878, rgb[(feetY + 4) * 128 + feetX] & 0xFFFFFF);
            assertEquals("player above them", 0x4080FF, rgb[(feetY - 2) * 128 + feetX] & 0xFFFFFF);
            // Pixel (125, 120) lies on the health bar, which is red at full health.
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
            // Five ticks move 10 px, from 52 to 62, which is 2 px a tick on average.
            assertEquals(62, p.x >> 8);
            Game.run(40);
            // From 62, forty more ticks at that pace would cover 80 px, so stopping at 123 shows
            // that the wall blocks.
            assertEquals("stopped by the platform's wall", 123, p.x >> 8);
            Game.release(Game.RIGHT);
            Game.run(2);
            assertEquals(0, p.state);
            Game.press(Game.LEFT);
            // A press and release with no tick between them still registers: two ticks later the
            // player faces left without moving.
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
            // previousState is 21 when the player stands again after the landing.
            assertEquals(21, Actor.previousState);
            assertEquals(159, p.y >> 8);
            // From y 135 to 159 is a 24 px drop, which costs no health.
            assertEquals("a 24 px drop is free", 90, p.health);
        }
    }

    @Test
    public void fallDamageGrowsWithTheHeight() {
        synchronized (MainCanvas.class) {
            Actor p = Game.level(0, 270, 159);
            Game.press(Game.RIGHT);
            Game.until(5, 30);
            Game.release(Game.RIGHT);
            Game.until(0, 40);
            assertEquals(223, p.y >> 8);
            // 223 - 159 = 64 px, which costs 9 of the 90 health.
            assertEquals("a 64 px drop costs 9", 81, p.health);
            // placed 144 px up: the start drops it 64 px onto nothing, then it falls 80 px
            p = Game.level(0, 52, 15);
            assertTrue(Game.until(16, 40) > 0);
            assertEquals("an 80 px drop kills", 0, p.health);
        }
    }

    @Test
    public void jumpCatchesALedgeCornerHangsAndClimbsOn() {
        synchronized (MainCanvas.class) {
            Actor p = Game.level(0, 118, 159);
            Game.tap(Game.UP);
            Game.run(1);
            // On the first tick after the UP tap the state is 3 with animState 3. Four ticks later
            // animState is 4 and the player has risen above 159.
            assertEquals(3, p.state);
            assertEquals(3, p.animState);
            Game.run(4);
            assertEquals(4, p.animState);
            assertTrue(p.y >> 8 < 159);
            assertTrue(Game.until(6, 10) >= 0);
            assertEquals("hangs at the corner's outer pixel", 127, p.x >> 8);
            assertTrue(Game.until(7, 3) >= 0);
            assertTrue(Game.until(0, 20) >= 0);
            // After climbing (state 7) the player stands at y 135, 24 px above the floor it jumped
            // from.
            assertEquals("stands on the platform", 135, p.y >> 8);
            assertTrue(p.x >> 8 > 128);

            // a corner in the top row, in front of a box whose top is in that row, has no row
            // above it and is no ledge to catch
            Actor.tileGrid[18] = 11;
            // The tile at index 18 is set to 11 only around this call. blockedAhead and holeAhead
            // are static fields set by scanNeighbors, so restoring the tile before the asserts
            // does not change them.
            Actor.scanNeighbors(new short[] {136, 2, 150, 20}, 1, 0);
            Actor.tileGrid[18] = 0;
            assertTrue(Actor.blockedAhead);
            assertFalse(Actor.holeAhead);
        }
    }

    @Test
    public void downAtAnEdgeHangsThenDownDropsAndUpDiagonalJumpsAway() {
        synchronized (MainCanvas.class) {
            Actor p = Game.level(0, 386, 159);
            Game.tap(Game.LEFT);
            Game.run(1);
            Game.tap(Game.DOWN);
            Game.run(1);
            // A DOWN tap at the edge after turning left starts state 7, then hanging (state 6) at
            // x 383, 3 px left of the start.
            assertEquals(7, p.state);
            assertTrue(Game.until(6, 20) >= 0);
            assertEquals(383, p.x >> 8);
            Game.run(5);
            assertEquals("keeps hanging", 6, p.state);
            // UP_LEFT from the hang starts state 9, which leads to state 3 with animState 6,
            // facing left.
            Game.tap(Game.UP_LEFT);
            Game.run(1);
            assertEquals(9, p.state);
            assertTrue(Game.until(3, 20) >= 0);
            assertEquals(6, p.animState);
            assertEquals(-1, p.facingSign());

            p = Game.level(0, 386, 159);
            Game.tap(Game.LEFT);
            Game.run(1);
            Game.tap(Game.DOWN);
            Game.until(6, 20);
            // A second DOWN from the hang lets go into state 5. The player lands on the step at y
            // 191, 32 px below the start.
            Game.tap(Game.DOWN);
            Game.run(1);
            assertEquals(5, p.state);
            assertTrue(Game.until(0, 40) >= 0);
            assertEquals("on the step in the pit", 191, p.y >> 8);
        }
    }

    @Test
    public void crouchCrawlsUnderALowCeilingAndStandsOnlyWithRoom() {
        synchronized (MainCanvas.class) {
            Actor p = Game.level(0, 443, 159);
            Game.tap(Game.DOWN);
            Game.run(2);
            assertEquals(4, p.state);
            assertEquals(7, p.animState);
            // Each RIGHT tap plus 9 ticks crawls one step. Three steps move 24 px, from 443 to
            // 467.
            for (int i = 0; i < 3; i++) {
                Game.tap(Game.RIGHT);
                Game.run(9);
            }
            assertEquals(467, p.x >> 8);
            Game.tap(Game.UP);
            Game.run(2);
            // UP is refused under the ceiling. After four more steps there is room, and the same
            // UP gives state 0.
            assertEquals("no room to stand under the ceiling", 4, p.state);
            for (int i = 0; i < 4; i++) {
                Game.tap(Game.RIGHT);
                Game.run(9);
            }
            Game.tap(Game.UP);
            Game.run(2);
            assertEquals(0, p.state);
        }
    }

    @Test
    public void beastRunsUpAWallFromALadderFootAndClimbsMarks() {
        synchronized (MainCanvas.class) {
            Actor p = Game.level(0, 630, 159);
            p.setSide(false);
            Game.tap(Game.UP);
            Game.run(1);
            // In the beast form, UP at the ladder foot starts the wall run (state 19). It ends
            // standing on top at y 95, 64 px above the start.
            assertEquals(19, p.state);
            assertTrue(Game.until(6, 30) >= 0);
            assertTrue(Game.until(0, 20) >= 0);
            assertEquals("on top of the wall", 95, p.y >> 8);

            p = Game.level(0, 722, 159);
            p.setSide(false);
            Game.press(Game.UP);
            // Holding UP at the marks reaches state 11 within 8 ticks. Four more ticks take the
            // player above y 145.
            assertTrue(Game.until(11, 8) >= 0);
            assertEquals(19, p.animState);
            Game.run(4);
            assertTrue(p.y >> 8 < 145);
            Game.release(Game.UP);

            p = Game.level(0, 722, 159);
            Game.press(Game.UP);
            // Without setSide(false) the same hold never reaches state 11.
            assertEquals("the human does not climb marks", -1, Game.until(11, 20));
            Game.release(Game.UP);
        }
    }

    @Test
    public void barsPolesAndRidesAreHeldByTheirAnimation() {
        synchronized (MainCanvas.class) {
            Actor p = Game.level(0, 840, 159);
            Game.tap(Game.UP);
            assertTrue(Game.until(33, 10) >= 0);
            // UP under the bar reaches state 33 with the player at y 112.
            assertEquals(112, p.y >> 8);
            Game.press(Game.RIGHT);
            Game.run(10);
            assertEquals(51, p.animState);
            // Ten ticks of RIGHT along the bar move the player 26 px, to 866, with animState 51.
            assertEquals(866, p.x >> 8);
            Game.release(Game.RIGHT);
            Game.run(2);
            Game.tap(Game.DOWN);
            Game.run(1);
            // DOWN lets go of the bar into the fall state 5.
            assertEquals(5, p.state);

            p = Game.level(0, 925, 159);
            Game.tap(Game.UP);
            assertTrue(Game.until(10, 10) >= 0);
            // Grabbing the pole (state 10) sets x to 932.
            assertEquals(932, p.x >> 8);
            Game.press(Game.UP);
            Game.run(10);
            assertEquals(16, p.animState);
            Game.release(Game.UP);
            Game.run(3);
            int top = p.y >> 8;
            assertTrue(top < 154);
            Game.press(Game.DOWN);
            Game.run(5);
            assertEquals(18, p.animState);
            // Five ticks of DOWN slide exactly 10 px, 2 px a tick, with animState 18.
            assertEquals(top + 10, p.y >> 8);
            Game.release(Game.DOWN);

            p = Game.level(0, 990, 159);
            Game.tap(Game.UP);
            assertTrue(Game.until(27, 10) >= 0);
            assertEquals(112, p.y >> 8);
            // The value returned by until must exceed 30 before the fall state 5. The ride stops
            // at x 1099 against the wall.
            assertTrue(Game.until(5, 40) > 30);
            assertEquals("blocked by the wall", 1099, p.x >> 8);
        }
    }
}
