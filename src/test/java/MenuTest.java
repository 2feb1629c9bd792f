/*
 * Walks one running game through loading, title, main menu, settings, help, about and exit.
 * NAME_ASCENDING makes each test start on the screen the one before it left. Screen states and
 * settings are read by reflection. Key codes 50, 54 and 56 are the phone's digit keys 2, 6 and 8.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start and the main menu's screens, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {
    @Test
    public void a_loadingCountsToTheTitleWhichWaitsForAKey() throws Exception {
        int seen = 0;
        // Busy-polls the loading screen (state 7) and keeps the highest progress read, since the
        // last steps can pass between two reads; hence 95 and not 100.
        while (num("screenState") == 7) {
            seen = Math.max(seen, num("loadingProgress"));
        }
        assertTrue(seen >= 95);
        assertEquals(2, num("screenState"));
        assertTrue((Boolean) get("titleIntro"));
        Thread.sleep(300);
        assertTrue("the title waits", (Boolean) get("titleIntro"));
        // A one-byte record in the game's store counts as a save for the title's key handler; the
        // store is deleted at the end, so later tests start without a save.
        RecordStore store = RecordStore.openRecordStore(Globals.recordStoreName, true);
        store.addRecord(new byte[1], 0, 1);
        store.closeRecordStore();
        keys(-5);
        assertFalse((Boolean) get("titleIntro"));
        assertEquals("a save puts the cursor on 继续游戏", 1, num("menuCursor"));
        RecordStore.deleteRecordStore(Globals.recordStoreName);
    }

    @Test
    public void b_menuCursorWrapsOverSevenItems() throws Exception {
        // Down (-2) and 56 both move down: five moves from cursor 1 reach 6, the last of seven
        // items, one more wraps to 0, and 50 wraps from 0 back up to 6.
        keys(-2, 56, -2, 56, -2);
        assertEquals(6, num("menuCursor"));
        keys(-2);
        assertEquals(0, num("menuCursor"));
        keys(50);
        assertEquals(6, num("menuCursor"));
        keys(-1);
        assertEquals(5, num("menuCursor"));
    }

    @Test
    public void c_settingsSetVolumeAndDifficulty() throws Exception {
        set("menuCursor", 3);
        keys(-5);
        assertEquals(5, num("screenState"));
        // Four right presses end at level 7 with music volume 100, eight left presses stop at 0
        // with volume 0, and two presses of 54 then give 40.
        keys(-4, -4, -4, -4);
        assertEquals(7, num("volumeLevel"));
        assertEquals(100, GameCanvas.musicPlayer.volume);
        keys(-3, -3, -3, -3, -3, -3, -3, -3);
        assertEquals(0, num("volumeLevel"));
        assertEquals(0, GameCanvas.musicPlayer.volume);
        keys(54, 54);
        assertEquals(40, GameCanvas.musicPlayer.volume);
        // Difficulty 2 has a 230 beat window, two presses of 56 bring it to 200, and difficulty 0
        // gives 260, so a lower difficulty gives a wider window.
        keys(-2);
        assertEquals(2, num("difficulty"));
        assertEquals(230, num("beatWindow"));
        keys(56, 56);
        assertEquals(200, num("beatWindow"));
        keys(-1, 50, 50, 50);
        assertEquals(0, num("difficulty"));
        assertEquals(260, num("beatWindow"));
        keys(-21);
        assertEquals(2, num("screenState"));
    }

    @Test
    public void d_helpAndAboutAreWrappedToTheScreen() throws Exception {
        int[] items = {4, 5};
        String[] texts = {"helpText", "aboutText"};
        // Items 4 and 5 open screens 3 and 4; each wrapped line must fit the screen width less 40,
        // and the lines joined must equal the text without its newlines, so wrapping loses no
        // characters.
        for (int i = 0; i < 2; i++) {
            set("menuCursor", items[i]);
            keys(-5);
            assertEquals(3 + i, num("screenState"));
            StringBuffer joined = new StringBuffer();
            for (String line : (String[]) get("textLines")) {
                assertTrue(Globals.font.stringWidth(line) <= Globals.screenWidth - 40);
                joined.append(line);
            }
            assertEquals(((String) get(texts[i])).replace("\n", ""), joined.toString());
            keys(-21);
            assertEquals(2, num("screenState"));
        }
    }

    @Test
    public void e_exitAsksTwiceThenLeaves() throws Exception {
        set("menuCursor", 6);
        keys(-5);
        // The exit prompt (screen 13) opens on choice 0; -22 cancels back to the menu, and after
        // reopening, -21 moves the choice to 1 and a second -21 ends the MIDlet.
        assertEquals(13, num("screenState"));
        assertEquals(0, num("exitChoice"));
        keys(-22);
        assertEquals("back to the menu", 2, num("screenState"));
        keys(-5, -21);
        assertEquals(1, num("exitChoice"));
        keys(-21);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
