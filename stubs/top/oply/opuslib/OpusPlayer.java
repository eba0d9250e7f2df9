// Stand-in for top.oply.opuslib's player: the audio device is not rebuilt, so no sound is made, but
// the duration comes from the file and the position moves with the clock while playing.
package top.oply.opuslib;

import android.os.SystemClock;

public class OpusPlayer {
    private static OpusPlayer instance;

    private long duration;
    /** Milliseconds played up to startedAt. */
    private long position;
    /** The uptime at which playing last began or moved, or -1 while halted. */
    private long startedAt = -1;

    public static OpusPlayer getInstance() {
        if (instance == null) {
            instance = new OpusPlayer();
        }
        return instance;
    }

    /** Starts the file from its start; one that can't be read as Opus has no length and plays nothing. */
    public void play(String path) {
        duration = OpusTool.durationMillis(path);
        position = 0;
        startedAt = SystemClock.uptimeMillis();
    }

    public void pause() {
        position = getPosition();
        startedAt = -1;
    }

    public void stop() {
        position = 0;
        startedAt = -1;
    }

    public void seekOpusFile(long millis) {
        position = Math.max(0, Math.min(millis, duration));
        if (startedAt >= 0) {
            startedAt = SystemClock.uptimeMillis();
        }
    }

    public long getDuration() {
        return duration;
    }

    public long getPosition() {
        return startedAt < 0 ? position : Math.min(duration, position + SystemClock.uptimeMillis() - startedAt);
    }

    public boolean isWorking() {
        return startedAt >= 0 && getPosition() < duration;
    }
}
