/*
 * Drives the game through scenes, mostly on level 1: Game.level places the player, keys are
 * pressed or tapped, and Game.run steps ticks before health, tiles, item states and MainCanvas
 * camera fields are checked. The @Before method restarts with Game.start. Each test holds the
 * MainCanvas class lock for its whole body, because the player, camera, key state and map are
 * static fields read between steps. Several tests call Game.level again part way through, so later
 * checks in a test depend on the scene that call sets up.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class HazardsAndTriggersTest {

    @Before
    public void start() throws Exception {
        Game.start();
    }



    /**
     * Runs one tick at a time and keeps the lowest health seen, so a brief hit still shows even if
     * health changes again before the loop ends. With ticks of 0 it returns the current health
     * without running the game. It reads MainCanvas.player on every tick.
     */
    static int lowestHealthWithin(int ticks) {
        int health = MainCanvas.player.health;
        for (int i = 0; i < ticks; i++) {
            Game.run(1);
            health = Math.min(health, MainCanvas.player.health);
        }
        return health;
    }

    @Test
    public void sawsAndCrushersHurtByNineteenAndKillSoldiers() {
        synchronized (MainCanvas.class) {
            Game.level(1, 500, 159);
            Game.press(Game.RIGHT);
            // Full health is 90, as MovesTest checks, so 71 means exactly one hit of 19 within 25
            // ticks.
            assertEquals(71, lowestHealthWithin(25));
            Game.release(Game.RIGHT);
            // Polls for at most 80 ticks and stops as soon as item 6 is retired, so a missing kill
            // fails the assertion instead of looping on.
            for (int i = 0; i < 80 && !Game.retired(6); i++) {
                Game.run(1);
            }
            assertTrue("the soldier in the saw's way", Game.retired(6));

            Game.level(1, 712, 159);
            assertEquals(0, Game.item(7).animState);
            // Standing still at x 712, the player must still take exactly one 19-point hit within
            // 50 ticks.
            assertEquals(71, lowestHealthWithin(50));
        }
    }

    @Test
    public void crumblingFloorDropsAwayAndComesBack() {
        synchronized (MainCanvas.class) {
            Actor p = Game.level(1, 1300, 159);
            // Tile 11 at column 165, row 20 is the floor piece that later reads 0 and then 11
            // again after 100 more ticks.
            assertEquals(11, Actor.tileAt(165, 20));
            Game.press(Game.RIGHT);
            Game.run(12);
            Game.release(Game.RIGHT);
            // The test treats a non-negative result from Game.until as the state being reached in
            // time. The floor cell must be empty once state 5 begins.
            assertTrue(Game.until(5, 20) >= 0);
            assertEquals(0, Actor.tileAt(165, 20));
            assertTrue(Game.until(0, 20) >= 0);
            // 207 is 48 px below the start y of 159, where the player lands after the floor gives
            // way.
            assertEquals(207, p.y >> 8);
            Game.run(100);
            assertEquals(11, Actor.tileAt(165, 20));
        }
    }

    @Test
    public void deadlyCellsKill() {
        synchronized (MainCanvas.class) {
            Actor p = Game.level(1, 1400, 159);
            Game.press(Game.RIGHT);
            assertTrue(Game.until(16, 20) >= 0);
            Game.release(Game.RIGHT);
            // Reaching state 16 here must come with health already at 0.
            assertEquals(0, p.health);
        }
    }

    @Test
    public void aStruckTallSwitchOpensItsGateAndStartsACrusherAndASaw() {
        synchronized (MainCanvas.class) {
            Game.level(1, 820, 159);
            // This check treats tile values of 10 and above as solid and values below 10 as
            // passable.
            assertTrue("the closed gate is solid", Actor.tileAt(108, 19) >= 10);
            Actor saw = Game.item(11);
            int sawX = saw.x;
            Game.tap(Game.FIRE);
            Game.run(6);
            assertEquals(1, Game.item(10).state);
            assertEquals(1, Game.item(8).readAttr((short)16396));
            Game.run(40);
            assertTrue(Game.retired(10));
            assertTrue("the open gate is free", Actor.tileAt(108, 19) < 10);
            assertNotEquals(0, Game.item(8).animState);
            // sawX was read before FIRE, so a different x shows that item 11 moved only after the
            // switch was struck.
            assertNotEquals(sawX, saw.x);
        }
    }

    @Test
    public void theBeastClimbingPressesTheSquareSwitchAndASoldierTheWideOne() {
        synchronized (MainCanvas.class) {
            Actor p = Game.level(1, 1004, 159);
            Game.press(Game.UP);
            Game.run(20);
            Game.release(Game.UP);
            // Fails on either outcome: the switch retired, or merely set to state 1.
            assertFalse("the human climbs no marks", Game.retired(14) || Game.item(14).state == 1);
            p = Game.level(1, 1004, 159);
            // setSide(false) gives the form that the test names call the beast. Only that form
            // climbs to the switch here.
            p.setSide(false);
            Game.press(Game.UP);
            Game.run(20);
            Game.release(Game.UP);
            // Forty more ticks with no key pressed give the switch time to be retired after the
            // climb.
            Game.run(40);
            assertTrue(Game.retired(14));

            Game.level(1, 1110, 159);
            // Item 18 is still present right after placement and must be retired within 80 idle
            // ticks with no key pressed.
            assertFalse(Game.retired(18));
            Game.run(80);
            assertTrue(Game.retired(18));
        }
    }

    @Test
    public void cameraLocksHoldTheTargetWhileThePlayerIsInside() {
        synchronized (MainCanvas.class) {
            Game.level(1, 1500, 159);
            // Two ticks run before targetX is read at x 1500. At 1400 it is read right after
            // placement, with no ticks run.
            Game.run(2);
            assertEquals(1520, MainCanvas.targetX);
            Game.level(1, 1400, 159);
            assertEquals(1425, MainCanvas.targetX);

            Game.level(0, 340, 223);
            Game.run(2);
            assertEquals(176, MainCanvas.targetY);
        }
    }

    @Test
    public void aTriggerDrivesThePlayerWithOneKeyUntilTheNextGivesThemBack() {
        synchronized (MainCanvas.class) {
            Actor p = Game.level(1, 1640, 159);
            Game.press(Game.RIGHT);
            Game.run(8);
            Game.release(Game.RIGHT);
            // After 8 ticks of RIGHT the trigger has set charged, and keyState holds 64 while
            // charged.
            assertTrue(Actor.charged);
            assertEquals(64, MainCanvas.keyState);
            // A LEFT tap must not turn the player: it keeps walking (state 2) facing right (+1).
            Game.tap(Game.LEFT);
            Game.run(10);
            assertEquals("walks on by itself", 2, p.state);
            assertEquals(1, p.facingSign());
            Game.run(20);
            // Twenty ticks later the next trigger has cleared charged and keyState, and two more
            // ticks bring the player to standing (state 0).
            assertFalse(Actor.charged);
            assertEquals(0, MainCanvas.keyState);
            Game.run(2);
            assertEquals(0, p.state);
        }
    }

    @Test
    public void aShowTriggerSendsTheCameraToTheGateWhichOpensThenReturns() {
        synchronized (MainCanvas.class) {
            Actor p = Game.level(1, 1745, 159);
            Game.press(Game.RIGHT);
            Game.run(3);
            Game.release(Game.RIGHT);
            // Three ticks of RIGHT enter state 30, and trigger item 23 is already retired.
            assertEquals(30, MainCanvas.state);
            assertTrue(Game.retired(23));
            int ticks = 0;
            for (; MainCanvas.state == 30 && ticks < 60; ticks++) {
                Game.run(1);
                // Whenever retreatStep is 0 the camera must sit at 1880 - 64 = 1816. The loop ends
                // when state leaves 30 or after 60 ticks.
                if (Actor.retreatStep == 0) {
                    assertEquals(1880 - 64, MainCanvas.cameraX);
                }
            }
            assertEquals(0, MainCanvas.state);
            // Back in state 0, item 24 has a positive state. Twenty ticks later the camera is
            // within 100 px of the player's x.
            assertTrue(Game.item(24).state > 0);
            Game.run(20);
            assertTrue(Math.abs(MainCanvas.cameraX - (p.x >> 8)) < 100);
        }
    }

    @Test
    public void theDescentCarriesTheCameraDownAndAPlayerLeftBelowDies() {
        synchronized (MainCanvas.class) {
            Actor p = Game.level(1, 1925, 159);
            // cameraY is saved before the run so the last check can show that the camera moved
            // down afterwards.
            int cameraY = MainCanvas.cameraY;
            Game.press(Game.RIGHT);
            assertTrue(Game.until(16, 40) >= 0);
            Game.release(Game.RIGHT);
            assertTrue("dies in the air", p.y >> 8 < 360);
            // At death the player is more than 144 px below the camera's top. Ten ticks later
            // cameraY has grown.
            assertTrue(p.y >> 8 > MainCanvas.cameraY + 144);
            Game.run(10);
            assertTrue(MainCanvas.cameraY > cameraY);
        }
    }
}
