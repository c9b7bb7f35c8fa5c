/*
 * Plays sound through the MIDP tone device: init builds one shared, endlessly looping
 * tone-sequence player, play sounds a single short tone pitched by id, and the music methods
 * rewind, resume or stop that player. Every method swallows its exceptions, so init must run first
 * for the music to sound.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

final class Audio
{
    private static Player music;

    static void init() {
        try {
            (music = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR)).realize();
            ((ToneControl) music.getControl("ToneControl")).setSequence(new byte[] {
                    ToneControl.VERSION, 1, ToneControl.TEMPO, 40,
                    60, 8, 64, 8, 67, 8, 64, 8, 62, 8, 65, 8, 69, 16});
            music.setLoopCount(-1);
        } catch (Exception _ex) {}
    }

    static void play(int id) {
        try {
            Manager.playTone(60 + id, 80, 60);
        } catch (Exception _ex) {}
    }

    static void playRaceMusic() {
        try {
            music.setMediaTime(0);
            resumeMusic();
        } catch (Exception _ex) {}
    }

    static void resumeMusic() {
        try {
            music.start();
        } catch (Exception _ex) {}
    }

    static void stop() {
        try {
            music.stop();
        } catch (Exception _ex) {}
    }
}
