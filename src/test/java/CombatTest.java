/*
 * Checks combat by driving the running game through Game: each test loads level 0 with the player
 * placed near soldier item 4 or 6 or fighter item 7, taps or holds keys through the canvas's
 * handlers, ticks a counted number of times and compares the state and animation numbers, health
 * values and retired flags the game code sets. Each test holds MainCanvas.class, so the game
 * thread cannot tick between its steps and the counts stay exact.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class CombatTest {

    /**
     * Runs before each test; Game.start boots the MIDlet only the first time, and each test then
     * loads its own level.
     */
    @Before
    public void start() throws Exception {
        Game.start();
    }



    /**
     * The first live actor of kind 17 in list order, or null when none is live.
     */
    static Actor effect() {
        for (int i = MainCanvas.actorHead; i >= 0; i = MainCanvas.actorNext[i]) {
            if (MainCanvas.actors[i].kind == 17) {
                return MainCanvas.actors[i];
            }
        }
        return null;
    }

    /** The player at x facing right, and soldier item 4 walked up to it. */
    static Actor meetSoldier(boolean human) {
        Actor p = Game.level(0, 1120, 159);
        p.setSide(human);
        Actor s = Game.item(4);
        // Stops at animation 57 or after 60 ticks, so a soldier that never reaches it does not
        // hang the test.
        for (int i = 0; i < 60 && s.animState != 57; i++) {
            Game.run(1);
        }
        return s;
    }

    @Test
    public void soldierNoticesWalksUpAndStrikes() {
        synchronized (MainCanvas.class) {
            Actor p = Game.level(0, 1120, 159);
            Actor s = Game.item(4);
            Game.run(1);
            assertEquals(-1, s.facingSign());
            assertEquals(56, s.animState);
            for (int i = 0; i < 60 && p.health == 90; i++) {
                Game.run(1);
            }
            assertEquals(6, s.state);
            assertEquals(81, p.health);
            assertEquals(16, p.state);
            assertEquals(24, p.animState);
        }
    }

    /** Three presses in the windows chain attacks first to first + 2, the last a hold. */
    static Actor comboIntoHold(boolean human, int first, int soldierHold) {
        Actor s = meetSoldier(human);
        Actor p = MainCanvas.player;
        // tap presses and releases in one step, so only keysPressed carries fire, and only for the
        // next tick; the 2, 4 and 6 tick runs are the windows between presses.
        Game.tap(Game.FIRE);
        Game.run(2);
        assertEquals(first, p.animState);
        Game.tap(Game.FIRE);
        Game.run(4);
        assertEquals(first + 1, p.animState);
        Game.tap(Game.FIRE);
        Game.run(6);
        assertEquals(31, p.state);
        assertEquals(first + 2, p.animState);
        assertEquals(soldierHold, s.animState);
        return s;
    }

    @Test
    public void humanComboChainsIntoAHoldThatKillsTheSoldier() {
        synchronized (MainCanvas.class) {
            Actor s = comboIntoHold(true, 45, 63);
            assertEquals(27, s.state);
            // Retired means flag bit 2 is set in the item's data and no actor is bound; the player
            // is expected back in state 0 within 10 ticks.
            Game.run(15);
            assertTrue(Game.retired(4));
            assertNotNull(effect());
            assertTrue(Game.until(0, 10) >= 0);
        }
    }

    @Test
    public void beastComboChainsIntoItsOwnHold() {
        synchronized (MainCanvas.class) {
            comboIntoHold(false, 42, 62);
            Game.run(15);
            assertTrue(Game.retired(4));
        }
    }

    @Test
    public void aStrikeWithoutTheSecondPressEndsTheAttack() {
        synchronized (MainCanvas.class) {
            // One press with no follow-up returns the player to state 0 within 6 ticks and still
            // damages the soldier.
            Actor s = meetSoldier(true);
            Actor p = MainCanvas.player;
            Game.tap(Game.FIRE);
            Game.run(6);
            assertEquals(0, p.state);
            assertTrue(s.health < 60);
        }
    }

    @Test
    public void aHurtSoldierDiesLeavesTheEffectAndIsRetired() {
        synchronized (MainCanvas.class) {
            Actor s = meetSoldier(true);
            // Health 1 makes one strike fatal; the test expects animation 58, then 59, retirement
            // after 12 more ticks, and an effect with animation 4 that is gone within 10 ticks.
            s.health = 1;
            Game.tap(Game.FIRE);
            Game.run(4);
            assertEquals(58, s.animState);
            Game.run(6);
            assertEquals(59, s.animState);
            Game.run(12);
            assertTrue(Game.retired(4));
            Actor e = effect();
            assertEquals(4, e.animState);
            Game.run(10);
            assertNull("the effect ends", effect());
        }
    }

    @Test
    public void fallingOntoASoldiersBackPouncesAndKillsIt() {
        synchronized (MainCanvas.class) {
            // The player starts higher, at row 111, and right is held until state 17 is reached
            // within 20 ticks.
            Actor p = Game.level(0, 1395, 111);
            Actor s = Game.item(6);
            assertEquals(1, s.facingSign());
            Game.press(Game.RIGHT);
            assertTrue(Game.until(17, 20) >= 0);
            Game.release(Game.RIGHT);
            assertEquals(39, p.animState);
            Game.run(5);
            assertEquals(40, p.animState);
            assertTrue(s.health <= 0);
            Game.run(20);
            assertTrue(Game.retired(6));
        }
    }

    @Test
    public void fighterGripsHurtsEachLoopAndLetsGo() {
        synchronized (MainCanvas.class) {
            Actor p = Game.level(0, 1660, 159);
            Actor f = Game.item(7);
            assertTrue(Game.until(34, 100) >= 0);
            assertEquals(67, f.animState);
            assertEquals(48, p.animState);
            // held counts ticks in the grip; the health check allows at least 3 lost per 16 ticks,
            // so 48 ticks must leave 81 or less.
            int held = Game.until(0, 80);
            assertTrue(held > 40);
            assertTrue("hurt at least once a loop", p.health <= 90 - 3 * (held / 16));
            assertEquals(68, f.animState);
        }
    }

    @Test
    public void upBreaksFreeAndHitsOnAnApproachingFighterAreRefused() {
        synchronized (MainCanvas.class) {
            Actor p = Game.level(0, 1660, 159);
            Actor f = Game.item(7);
            // Ticks until the fighter is at or left of x 1688, then fires while it approaches:
            // animation 77, hitResult -1 and health still 40.
            while (f.x >> 8 > 1688) {
                Game.run(1);
            }
            assertEquals(66, f.animState);
            Game.tap(Game.FIRE);
            for (int i = 0; i < 5 && p.animState != 77; i++) {
                Game.run(1);
            }
            assertEquals(77, p.animState);
            assertEquals(-1, Actor.hitResult);
            assertEquals(40, f.health);
            assertTrue(Game.until(34, 60) >= 0);
            Game.tap(Game.UP);
            Game.run(1);
            assertEquals(72, p.animState);
            assertEquals(69, f.animState);
            assertTrue(Game.until(0, 20) >= 0);
        }
    }

    @Test
    public void theBeastStrikesAFighterThatDiesAndLeavesTheEffect() {
        synchronized (MainCanvas.class) {
            Actor p = Game.level(0, 1700, 159);
            p.setSide(false);
            Actor f = Game.item(7);
            // Health 1 makes the first strike fatal, and the item is retired within 4 ticks.
            f.health = 1;
            Game.tap(Game.FIRE);
            Game.run(1);
            assertEquals(73, p.animState);
            assertEquals(70, f.animState);
            Game.run(4);
            assertTrue(Game.retired(7));
            assertNotNull(effect());
        }
    }
}
