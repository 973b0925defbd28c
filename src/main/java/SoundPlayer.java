/*
 * Loads hex-encoded sound clips from the /Sound.dat resource and plays or stops them through the
 * device Sound class. initSounds must run before playSound or stopSound. It calls loadSounds,
 * which fills the static soundData table with one slot per text line, and then builds one Sound
 * per non-empty slot at the same index. Both playSound and stopSound ignore any failure, so a
 * missing clip or an index past the table does nothing.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.InputStream;

public final class SoundPlayer implements SoundListener {
    /**
     * The constructor sets this to true. While it is false, playSound does nothing, but stopSound
     * still works.
     */
    public boolean enabled = false;
    private Sound[] sounds;
    public static byte[][] soundData;

    public SoundPlayer() {
        this.enabled = true;
    }

    /**
     * Only mode 1 plays. The gain is applied before play(loops) starts the clip.
     */
    public final void playSound(int index, int gain, int mode, int loops) {
        if (this.enabled) {
            try {
                if (mode == 1) {
                    this.sounds[index].setGain(gain);
                    this.sounds[index].play(loops);
                }
            }
            catch (Exception exception) {}
        }
    }

    public final void soundStateChanged(Sound sound, int event) {
    }

    /**
     * Only mode 0 stops the clip, and any other mode is ignored.
     */
    public final void stopSound(int index, int mode) {
        try {
            if (mode == 0) {
                this.sounds[index].stop();
            }
        }
        catch (Exception exception) {}
    }

    public final void initSounds() {
        this.loadSounds();
        int count = soundData.length;
        this.sounds = new Sound[count];
        for (int i = 0; i < count; ++i) {
            // A slot that no line filled stays empty and gets no Sound: the device takes no empty
            // data, and playSound swallows the missing one.
            if (soundData[i].length == 0) {
                continue;
            }
            this.sounds[i] = new Sound(soundData[i], 1);
            this.sounds[i].setSoundListener(this);
            this.sounds[i].init(soundData[i], 1);
        }
    }

    /**
     * Each byte comes from two hex digits: "1F" gives 31, and "FF" gives -1 after the byte cast.
     * An odd length, a pair starting with '-' (which parseInt would take as a sign) or a non-hex
     * pair throws.
     */
    private static byte[] hexToBytes(String hex) throws Exception {
        if (hex.length() % 2 != 0) {
            throw new Exception("Err 1");
        }
        byte[] bytes = new byte[hex.length() / 2];
        int length = bytes.length;
        for (int i = 0; i < length; ++i) {
            String pair = hex.substring(i * 2, i * 2 + 2);
            if (pair.charAt(0) == '-') {
                throw new Exception("Err 2");
            }
            int value = 0;
            try {
                value = Integer.parseInt(pair, 16);
            }
            catch (NumberFormatException numberFormatException) {
                throw new Exception("Err 3: " + pair);
            }
            bytes[i] = (byte) value;
        }
        return bytes;
    }

    private void loadSounds() {
        int read;
        // The table is reset to ten zero-length slots on every call, so slots past the last line
        // stay empty.
        soundData = new byte[10][0];
        StringBuffer buffer = new StringBuffer();
        int lineIndex = 0;
        int soundIndex = 0;
        try {
            InputStream inputStream;
            if ((inputStream = "/Sound.dat".getClass().getResourceAsStream(
                    "/Sound.dat")) != null) {
                while ((read = inputStream.read()) != -1) {
                    // Carriage returns are dropped and a line feed closes a line, so LF and CRLF
                    // files both parse. Text after the last line feed is not stored, and an empty
                    // line gives a zero-length slot.
                    if (read != 10 && read != 13) {
                        buffer.append((char) read);
                        continue;
                    }
                    if (read == 10) {
                        soundData[soundIndex++] = SoundPlayer
                                .hexToBytes(buffer.toString());
                        buffer = new StringBuffer();
                    }
                }
                inputStream.close();
            }
        }
        catch (Exception exception) {
        }
    }
}
