// Stand-in for the AndroidAudioConverter library, which is not served here: it encodes a WAV
// into MP3 for real, handing on to jump3r.
package cafe.adriel.androidaudioconverter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.callback.ILoadCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class AndroidAudioConverter {
    private File audioFile;
    private AudioFormat format;
    private IConvertCallback callback;

    /** Calls onSuccess when the MP3 encoder is there, onFailure when it is not. */
    public static void load(Context context, ILoadCallback callback) {
        try {
            Class.forName("de.sciss.jump3r.lowlevel.LameEncoder");
            callback.onSuccess();
        } catch (ClassNotFoundException e) {
            callback.onFailure(e);
        }
    }

    public static AndroidAudioConverter with(Context context) {
        return new AndroidAudioConverter();
    }

    public AndroidAudioConverter setFile(File audioFile) {
        this.audioFile = audioFile;
        return this;
    }

    public AndroidAudioConverter setFormat(AudioFormat format) {
        this.format = format;
        return this;
    }

    public AndroidAudioConverter setCallback(IConvertCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Encodes the WAV into a file beside it, with the format's extension in place of its own. Runs on
     * the calling thread; the callback comes on the main thread.
     */
    public void convert() {
        Handler main = new Handler(Looper.getMainLooper());
        File converted = new File(audioFile.getPath().replaceFirst("\\.[^./]*$", "")
                + "." + format.name().toLowerCase(Locale.ROOT));
        try (AudioInputStream wav = AudioSystem.getAudioInputStream(audioFile);
             OutputStream out = new FileOutputStream(converted)) {
            LameEncoder encoder = new LameEncoder(wav.getFormat(), LameEncoder.BITRATE_AUTO,
                    LameEncoder.CHANNEL_MODE_AUTO, LameEncoder.QUALITY_MIDDLE, false);
            byte[] pcm = new byte[encoder.getPCMBufferSize()];
            byte[] mp3 = new byte[encoder.getMP3BufferSize()];
            for (int n; (n = wav.read(pcm)) > 0; ) {
                out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, n, mp3));
            }
            out.write(mp3, 0, encoder.encodeFinish(mp3));
            encoder.close();
            main.post(() -> callback.onSuccess(converted));
        } catch (Exception e) {
            main.post(() -> callback.onFailure(e));
        }
    }
}
