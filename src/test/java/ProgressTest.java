/*
 * Covers dialogs, death and resuming at a checkpoint, and level exits that save the level number
 * in the record store named progress. storedLevel opens that store without creating it and reads
 * the first byte of record 1. boxPixel samples screen pixel (3, 3), where the open dialog box
 * shows. Tests read MainCanvas fields directly, including mapData bytes at each item's offset. One
 * test builds a new screen through CMidlet.startApp to check that a fresh start resumes from the
 * saved checkpoint.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class ProgressTest {

    @Before
    public void start() throws Exception {
        Game.start();
    }

    static int storedLevel() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("progress", false);
        // Record IDs in a RecordStore start at 1. Only byte 0 of that record is read.
        int level = rs.getRecord(1)[0];
        rs.closeRecordStore();
        return level;
    }

    static int boxPixel() {
        return Game.screen()[3 * 128 + 3] & 0xFFFFFF;
    }

    @Test
    public void aDialogShowsWhileThePlayerIsThereFirePagesAndCloses() {
        synchronized (MainCanvas.class) {
            Actor p = Game.level(1, 40, 159);
            Game.press(Game.RIGHT);
            Game.run(6);
            assertTrue(MainCanvas.dialogActive);
            // The dialog shown is entry 0 of dialogTable.
            assertEquals(MainCanvas.dialogTable[0], MainCanvas.dialogText);
            Game.run(3);
            assertEquals("input is held back", 0, p.state);
            Game.release(Game.RIGHT);
            // While the dialog is open, the sampled pixel has the box colour 0x000040.
            assertEquals(0x000040, boxPixel());
            Game.tap(Game.FIRE);
            Game.run(1);
            // Each FIRE tap turns one page: the first moves pageIndex to 1, and the second closes
            // the dialog.
            assertEquals(1, MainCanvas.pageIndex);
            assertTrue(MainCanvas.dialogActive);
            assertEquals("FIRE pages, it does not attack", 0, p.state);
            Game.tap(Game.FIRE);
            Game.run(1);
            assertFalse(MainCanvas.dialogActive);
            assertNotEquals(0x000040, boxPixel());
        }
    }

    @Test
    public void aDialogClosesAfterItsAnimationPlayedTenTimes() {
        synchronized (MainCanvas.class) {
            Game.level(1, 40, 159);
            Game.press(Game.RIGHT);
            Game.run(6);
            Game.release(Game.RIGHT);
            assertTrue(MainCanvas.dialogActive);
            // After 70 ticks the dialog is still open. By 85 ticks it has closed and its text is
            // cleared.
            Game.run(70);
            assertTrue(MainCanvas.dialogActive);
            Game.run(15);
            assertFalse(MainCanvas.dialogActive);
            assertNull(MainCanvas.dialogText);
        }
    }

    @Test
    public void deathShowsItsScreenThenResumesAtTheCheckpointAsANewStartDoes() throws Exception {
        synchronized (MainCanvas.class) {
            Actor p = Game.level(0, 400, 159);
            Game.press(Game.RIGHT);
            Game.run(6);
            Game.release(Game.RIGHT);
            assertEquals(0, storedLevel());
            // The checkpoint x is the big-endian 16-bit value in bytes 4 and 5 of item 0's record.
            // Masking with & 0xFF keeps the low byte from sign-extending; bytes 0x02 and 0xBC give
            // 700.
            int checkpointX = MainCanvas.mapData[MainCanvas.itemOffsets[0] + 4] << 8 | MainCanvas.mapData[MainCanvas.itemOffsets[0] + 5] & 0xFF;

            p = Game.level(1, 1400, 159);
            Game.press(Game.RIGHT);
            Game.until(16, 20);
            Game.release(Game.RIGHT);
            // Waits at most 60 ticks for state 24, which then holds until FIRE.
            for (int i = 0; i < 60 && MainCanvas.state != 24; i++) {
                Game.run(1);
            }
            assertEquals(24, MainCanvas.state);
            Game.run(5);
            assertEquals("stays until FIRE", 24, MainCanvas.state);
            Game.tap(Game.FIRE);
            Game.run(1);
            assertEquals(0, MainCanvas.state);
            // FIRE resumes on level 0, where the checkpoint was passed, not on level 1 where the
            // player died. The player returns with kind 5 and 90 health.
            assertEquals(0, MainCanvas.level);
            p = MainCanvas.player;
            assertEquals(checkpointX, p.x >> 8);
            assertEquals(5, p.kind);
            assertEquals(90, p.health);
            // The 2 bit of the flag byte at offset 1 of item 11's record must be set.
            assertTrue("the checkpoint is used", (MainCanvas.mapData[MainCanvas.itemOffsets[11] + 1] & 2) != 0);

            p = Game.level(0, 680, 159);
            p.setSide(false);
            Game.press(Game.RIGHT);
            Game.run(6);
            Game.release(Game.RIGHT);
            // Clearing mainScreen and calling startApp must build a new MainCanvas. That screen
            // must resume at the checkpoint passed near x 680, in the non-human form (kind 1).
            MainCanvas old = CMidlet.mainScreen;
            CMidlet.mainScreen = null;
            CMidlet.instance.startApp();
            assertNotSame(old, CMidlet.mainScreen);
            p = MainCanvas.player;
            assertEquals(0, MainCanvas.level);
            assertEquals("the form the checkpoint wrote", 1, p.kind);
            assertFalse(Actor.isHuman);
            assertTrue(Math.abs((p.x >> 8) - 700) < 16);
        }
    }

    @Test
    public void theExitLoadsTheNextLevelAndStoresIt() throws Exception {
        synchronized (MainCanvas.class) {
            Game.level(0, 1850, 159);
            Game.press(Game.RIGHT);
            // Advances tick by tick until the level number changes, for at most 20 ticks.
            for (int i = 0; i < 20 && MainCanvas.level == 0; i++) {
                Game.run(1);
            }
            Game.release(Game.RIGHT);
            assertEquals(1, MainCanvas.level);
            assertEquals(1, storedLevel());
            assertEquals(40, MainCanvas.player.x >> 8);

            Game.level(1, 1975, 159);
            Game.press(Game.RIGHT);
            for (int i = 0; i < 20 && MainCanvas.level == 1; i++) {
                Game.run(1);
            }
            Game.release(Game.RIGHT);
            // Leaving level 1 wraps to level 0, and 0 is stored.
            assertEquals("after the last level, the first", 0, MainCanvas.level);
            assertEquals(0, storedLevel());
        }
    }
}
