/*
 * Plays one of four preloaded MIDI tracks at a time. prepare must run first to build the players.
 * play stops the current player, records the track even when music is off, and starts the chosen
 * player from its start at the stored volume.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    /**
     * When 0, play only records the track and stays silent.
     */
    public int enabled;
    public int volume = 60;
    // The track asked for last; stop() keeps it so a paused game can play it again.
    public int currentTrack = 0;
    /**
     * The index is the track number, loaded from /music/{i}.mid; an entry stays null if creating
     * it fails, and play skips it.
     */
    private Player[] players = new Player[4];
    private Player player;

    /** Tracks: 0 menu, 1 result, 2 death, 3 battle. */
    public final void prepare() {
        for (int i = 0; i < this.players.length; i++) {
            try {
                this.players[i] = Manager.createPlayer(getClass().getResourceAsStream("/music/" + i + ".mid"), "audio/midi");
                this.players[i].realize();
                this.players[i].prefetch();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void play(int track) {
        stop();
        this.currentTrack = track;
        if (this.enabled == 0 || this.players[track] == null) {
            return;
        }
        this.player = this.players[track];
        try {
            // menu and battle music loop, the result and death tunes play once
            this.player.setLoopCount(track == 0 || track == 3 ? -1 : 1);
            // Rewinding makes a track played again start from its beginning.
            this.player.setMediaTime(0);
            applyVolume();
            this.player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stop() {
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clearing the player makes later stop and applyVolume calls do nothing.
            this.player = null;
        }
    }

    public final void applyVolume() {
        if (this.player != null) {
            VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(this.volume);
            }
        }
    }
}
