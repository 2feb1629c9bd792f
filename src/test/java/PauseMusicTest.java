/*
 * Checks that music follows the game: the menu plays track 0 and a battle plays track 3. pauseApp
 * releases the player and marks the canvas paused, and the next key resumes the same track.
 * MusicPlayer's private player is read by reflection, and null means no player is held. The last
 * test listens to emulator messages to see the more-games item hand its address to the phone and
 * close the MIDlet.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMusicTest extends GameHarness {
    static Player player() throws Exception {
        Field f = MusicPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        return (Player) f.get(GameCanvas.musicPlayer);
    }

    @Test
    public void a_menuMusicPlaysThenPauseStopsItAndAKeyResumesIt() throws Exception {
        waitScreen(2);
        assertEquals(0, GameCanvas.musicPlayer.currentTrack);
        assertEquals(Player.STARTED, player().getState());
        midlet.pauseApp();
        assertNull("stopped", player());
        assertTrue((Boolean) get("paused"));
        keys(-5);
        assertFalse((Boolean) get("paused"));
        // The key that ends the pause is used up by it, so the title intro stays up.
        assertTrue("the key only resumes", (Boolean) get("titleIntro"));
        assertEquals(0, GameCanvas.musicPlayer.currentTrack);
        assertEquals(Player.STARTED, player().getState());
    }

    @Test
    public void b_battlePlaysItsTrackAndResumesItAfterAPause() throws Exception {
        // Battle music is track 3, the 3.mid that MakeData writes.
        toBattle();
        assertEquals(3, GameCanvas.musicPlayer.currentTrack);
        midlet.pauseApp();
        keys(-5);
        assertEquals(3, GameCanvas.musicPlayer.currentTrack);
        assertEquals(Player.STARTED, player().getState());
    }

    @Test
    public void c_moreGamesAsksThePhoneToOpenTheAddressAndExits() throws Exception {
        Vector<String> messages = new Vector<>();
        Message.addListener((level, title, text, e) -> messages.add(text));
        set("battleState", (byte) 0);
        keys(-21);
        set("menuCursor", 5);
        keys(-5, -5);
        waitScreen(2);
        set("menuCursor", 2);
        keys(-5);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        waitFor(() -> messages.size() > 0);
        // The emulator reports the platform request as a message whose text ends with the address.
        assertTrue(messages.get(0).endsWith(Globals.moreGamesUrl));
        assertNull(player());
    }
}
