public final class SoundTask implements Runnable {
    /**
     * Both arguments are ignored.
     */
    public SoundTask(GameMIDlet midlet, GameCanvas canvas) {
    }

    /** Prepares the music players before the game loop starts. */
    public final void run() {
        GameCanvas.musicPlayer.prepare();
    }
}
