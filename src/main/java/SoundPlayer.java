/*
 * Plays short tunes through the Nokia Sound API. Each tune is a fixed byte array in tone format.
 * The constructor wraps every array in its own Sound object. play takes an id and, while enabled
 * is true, re-initialises that Sound with the same bytes and plays it once. Ids without a case, or
 * a cleared enabled flag, produce no sound.
 */
import com.nokia.mid.sound.Sound;

public class SoundPlayer {

    Sound titleSound;
    Sound rightSound;
    Sound wrongSound;
    Sound gameOverSound;
    Sound goServeSound;
    Sound introSound;

    /**
     * This is checked at the start of each play call, so clearing it mutes later calls but does
     * not act on a sound already started.
     */
    boolean enabled = true;

    /**
     * These arrays are passed unchanged to Sound with FORMAT_TONE; being static and final, all
     * SoundPlayer instances share them.
     */
    final private static byte titleData[] = {2, 74, 58, 64, 4, 0, 99, 32, -53, 74, 43, 2, 16, -74, 86, 6, 32, 86, 4, 32, 86, 23, 12, 66, -47, -88, 16, -123, -45, 16, 33, 11, -59, 81, 108, -44, 8, 66, -31, -120, 26, -123, -91, -111, -127, 8, 88, 39, 2, 16, -76, 85, -124, 32, 86, -106, -55, -46, -31, 88, 16, -123, -77, 16, 33, 11, -122, -112, 0};
    final private static byte rightData[] = {2, 74, 58, 64, 4, 0, 19, 24, -53, -54, 53, 69, -111, -95, 90, 17, -96, 0};
    final private static byte wrongData[] = {2, 74, 58, 64, 4, 0, 19, 24, -53, -54, 53, 66, -76, 73, -86, 26, -96, 0};
    final private static byte gameOverData[] = {2, 74, 58, 64, 4, 0, 83, 32, -53, 10, 35, 2, 16, 35, 11, 101, 105, 104, -59, 44, -102, -127, 8, 88, 89, 24, 16, -123, -59, 26, 69, -77, 8, -78, -78, 48, 33, 11, 74, 53, 10, -58, 33, 101, 100, -32, 66, 22, -118, -64, -124, 45, -111, 64, 0};
    final private static byte goServeData[] = {2, 74, 58, 64, 4, 0, 19, 24, -53, -53, 35, 69, 26, -95, -118, 26, 104, 0};
    final private static byte introData[] = {2, 74, 58, 64, 4, 0, 85, 32, -53, 102, -104, 66, 22, 13, 82, -54, -120, -46, -39, 88, 16, -123, -94, 112, 33, 11, 4, 96, 66, 22, 73, -64, -124, 45, 21, 69, -78, -80, 33, 10, -27, 97, 100, -99, 8, -46, -63, 56, 16, -127, 26, 89, 39, 66, -76, -76, 98, -122, -112, 0};


    public SoundPlayer() {
        titleSound = new Sound(titleData, Sound.FORMAT_TONE);
        rightSound = new Sound(rightData, Sound.FORMAT_TONE);
        wrongSound = new Sound(wrongData, Sound.FORMAT_TONE);
        gameOverSound = new Sound(gameOverData, Sound.FORMAT_TONE);
        goServeSound = new Sound(goServeData, Sound.FORMAT_TONE);
        introSound = new Sound(introData, Sound.FORMAT_TONE);
    }

    /**
     * Ids are 0 title, 1 right serve, 2 wrong serve, 3 game over, 4 go serve, 5 intro; any other
     * id, or enabled set to false, plays nothing.
     */
    public void play(int id) {
        if (enabled) {
            switch (id) {
                case 0:
                    // Each case calls init with the same array before play(1). The Sound is
                    // therefore reloaded before every playback and plays one time per call.
                    titleSound.init(titleData, Sound.FORMAT_TONE);
                    titleSound.play(1);
                    break;
                case 1:
                    rightSound.init(rightData, Sound.FORMAT_TONE);
                    rightSound.play(1);
                    break;
                case 2:
                    wrongSound.init(wrongData, Sound.FORMAT_TONE);
                    wrongSound.play(1);
                    break;
                case 3:
                    gameOverSound.init(gameOverData, Sound.FORMAT_TONE);
                    gameOverSound.play(1);
                    break;
                case 4:
                    goServeSound.init(goServeData, Sound.FORMAT_TONE);
                    goServeSound.play(1);
                    break;
                case 5:
                    introSound.init(introData, Sound.FORMAT_TONE);
                    introSound.play(1);
                    break;
            }
        }
    }

}
