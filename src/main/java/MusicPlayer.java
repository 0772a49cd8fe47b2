import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays a MIDI resource through MMAPI, looping loopCount times (-1 for ever). Without a sound
 * device the errors are dropped and the game goes on silently.
 */
public class MusicPlayer {

    private final String resource;
    private final int loopCount;
    Player player;

    public MusicPlayer(String resource, int loopCount) {
        this.resource = resource;
        this.loopCount = loopCount;
    }

    public void play() {
        try {
            if (player == null) {
                player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
                player.setLoopCount(loopCount);
            }
            player.start();
        } catch (Exception e) {
        }
    }

    public void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }
}
