import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ContinueIntoStage3Test {
    /** A destroyed cannon on stage 3 entered straight from Continue still lets the frame draw. */
    @Test
    public void aDestroyedCannonOnStage3FromContinueLeavesTheFrameDrawn() throws Exception {
        Phone.start();
        // The save a player leaves in an earlier run by clearing stage 2 and answering Yes.
        RecordStore store = RecordStore.openRecordStore("JXYX", true);
        // Twelve bytes, which savedRecord would read back as three big-endian ints.
        byte[] record = {0, 0, 0, 2, 0, 0, 1, (byte) 0xf4, 0, 0, 0, 1};
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();

        // Title item 6 is Continue; with a save present it loads the stage after the saved one.
        Phone.selectTitleItem(6);
        Phone.press(Phone.SELECT);
        Phone.waitForState(8, 10000);
        assertEquals(3, Phone.get("stage"));
        int cannon = -1;
        for (int i = 0; i < 20; i++) {
            // Type 13 above y 120 picks the cannon; if several match, the last slot wins.
            if (Phone.ints("itemType")[i] == 13 && Phone.ints("itemY")[i] < 120) {
                cannon = i;
            }
        }
        // The tank is put under the cannon, clear of the wall and bombs beside it.
        Phone.set("playerY", 150);
        Phone.set("playerX", Phone.ints("itemX")[cannon] - 30);
        int slot = cannon;
        // A final copy, because the lambda cannot read cannon, which is reassigned above.
        Phone.waitFor("the cannon to fall", 10000, () -> Phone.ints("itemHp")[slot] <= 0);
        // Read once: it is the game's own array, so anim[5] keeps showing the live counter as
        // frames are drawn.
        int[] anim = Phone.ints("animCounters");
        int seen = anim[5];
        int changes = 0;
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            if (anim[5] != seen) {
                changes++;
                seen = anim[5];
            }
        }
        assertNotEquals("the HUD stopped being drawn", 0, changes);
    }
}
