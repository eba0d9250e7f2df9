// Stand-in for top.oply.opuslib, a native library that is not served here: it decodes for real,
// handing on to concentus (the Opus decoder) and vorbis-java-core (the Ogg Opus container).
package top.oply.opuslib;

import io.github.jaredmdobson.concentus.OpusDecoder;

import org.gagravarr.opus.OpusAudioData;
import org.gagravarr.opus.OpusFile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class OpusTool {
    private static final int SAMPLE_RATE = 48000;
    /** The longest Opus packet: 120 ms at 48 kHz. */
    private static final int MAX_FRAME_SIZE = 5760;

    /**
     * Decodes the Ogg Opus file src into a 16-bit PCM WAV at dst, 48 kHz with the file's channels and
     * the header's pre-skip dropped. Returns 0 on success and -1 when src is missing or not Opus.
     */
    public int decode(String src, String dst, String option) {
        try (OpusFile opus = new OpusFile(new File(src))) {
            int channels = opus.getInfo().getNumChannels();
            OpusDecoder decoder = new OpusDecoder(SAMPLE_RATE, channels);
            short[] frame = new short[MAX_FRAME_SIZE * channels];
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            long skip = opus.getInfo().getPreSkip() * channels;
            long granule = 0;
            for (OpusAudioData packet; (packet = opus.getNextAudioPacket()) != null; ) {
                byte[] data = packet.getData();
                int samples = decoder.decode(data, 0, data.length, frame, 0, MAX_FRAME_SIZE, false) * channels;
                for (int s = 0; s < samples; s++) {
                    if (skip > 0) {
                        skip--;
                    } else {
                        pcm.write(frame[s]);
                        pcm.write(frame[s] >> 8);
                    }
                }
                granule = Math.max(granule, packet.getGranulePosition());
            }
            // The last page's granule position ends the stream: samples decoded past it are padding.
            long length = Math.min(pcm.size(), (granule - opus.getInfo().getPreSkip()) * channels * 2);
            try (DataOutputStream wav = new DataOutputStream(new FileOutputStream(dst))) {
                wav.writeBytes("RIFF");
                wav.writeInt(Integer.reverseBytes((int) length + 36));
                wav.writeBytes("WAVEfmt ");
                wav.writeInt(Integer.reverseBytes(16));
                wav.writeShort(Short.reverseBytes((short) 1));
                wav.writeShort(Short.reverseBytes((short) channels));
                wav.writeInt(Integer.reverseBytes(SAMPLE_RATE));
                wav.writeInt(Integer.reverseBytes(SAMPLE_RATE * channels * 2));
                wav.writeShort(Short.reverseBytes((short) (channels * 2)));
                wav.writeShort(Short.reverseBytes((short) 16));
                wav.writeBytes("data");
                wav.writeInt(Integer.reverseBytes((int) length));
                wav.write(pcm.toByteArray(), 0, (int) length);
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** The file's length in milliseconds: its last granule position less the pre-skip; 0 when unreadable. */
    static long durationMillis(String path) {
        try (OpusFile opus = new OpusFile(new File(path))) {
            long granule = 0;
            for (OpusAudioData packet; (packet = opus.getNextAudioPacket()) != null; ) {
                granule = Math.max(granule, packet.getGranulePosition());
            }
            return Math.max(0, granule - opus.getInfo().getPreSkip()) * 1000 / SAMPLE_RATE;
        } catch (Exception e) {
            return 0;
        }
    }
}
