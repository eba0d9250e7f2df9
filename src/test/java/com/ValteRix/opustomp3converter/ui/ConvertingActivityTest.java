/*
 * Drives Converting_Activity under Robolectric with a 3-second Opus resource. The tests check the
 * path and duration labels, the fallback ad banner, the playback controls and the three conversion
 * options. Each test launches the activity with the file path in the "path" extra. Most tests then
 * advance the main looper by simulated time. The conversion tests instead poll with real sleeps,
 * so work off the main thread can post its results. Outputs go to a fixed folder on external
 * storage, and the media-scan broadcast is read back from the application shadow to see which file
 * was announced.
 */
package com.ValteRix.opustomp3converter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ValteRix.opustomp3converter.R;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import top.oply.opuslib.OpusPlayer;

@RunWith(RobolectricTestRunner.class)
public class ConvertingActivityTest {
    /** voice.opus: 3 s of a 440 Hz tone, mono, made with opusenc. */
    private static final int SECONDS = 3;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Folder the activity writes WAV and MP3 outputs to; opensShowingPathAndDuration expects it to
     * exist right after launch.
     */
    private final File out = new File(Environment.getExternalStorageDirectory(), "OPUS To MP3 Converter");

    private File voice() throws URISyntaxException {
        // The resource is read through a URI so the intent gets a real file path.
        return new File(getClass().getResource("/voice.opus").toURI());
    }

    private static ActivityController<Converting_Activity> launch(File opus) {
        // setup() takes the activity through create, start and resume, so its views and playback
        // are ready when it returns.
        return Robolectric.buildActivity(Converting_Activity.class, new Intent().putExtra("path", opus.getPath()))
                .setup();
    }

    private Converting_Activity open(File opus) {
        return launch(opus).get();
    }

    private static String text(Converting_Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle(long millis) {
        // idleFor moves the simulated clock, and that clock is also what advances the player's
        // position: 2000 ms of idle yields "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps Convert with the given option and runs the main looper until the decode and encode end. */
    private static void convert(Converting_Activity activity, int option) throws InterruptedException {
        activity.findViewById(option).performClick();
        activity.findViewById(R.id.convert).performClick();
        // Stops at the first of these: the activity finishing, any toast appearing, or 60 s of
        // wall time. Conversion runs off the main thread, so real sleeps are needed between the
        // idle() calls that deliver its posted callbacks.
        for (long end = System.currentTimeMillis() + 60000; !activity.isFinishing()
                && ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Seconds of audio in an MPEG-1 Layer III file at 48 kHz, counted frame by frame. */
    private static double mp3Seconds(File mp3) throws IOException {
        byte[] b = Files.readAllBytes(mp3.toPath());
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int frames = 0;
        for (int at = 0; at < b.length; frames++) {
            // Byte 0 must be 0xFF. With the protection bit masked off, byte 1 must be 0xFA (sync,
            // MPEG-1, Layer III). Bits 2-3 of byte 2 must equal 1, which selects 48 kHz.
            assertTrue("an MPEG-1 Layer III 48 kHz frame at byte " + at,
                    b[at] == -1 && (b[at + 1] & 0xfe) == 0xfa && (b[at + 2] >> 2 & 3) == 1);
            // Frame length is 144 × bitrate / sample rate plus the padding bit; for example, 128
            // kbps unpadded gives 144 × 128000 / 48000 = 384 bytes.
            at += 144 * 1000 * kbps[b[at + 2] >> 4 & 15] / 48000 + (b[at + 2] >> 1 & 1);
        }
        // Each MPEG-1 Layer III frame holds 1152 samples, so 125 frames make exactly 3 s at 48
        // kHz.
        return frames * 1152 / 48000.0;
    }

    private static Uri scanned() {
        // Keeps the last scan-request broadcast; get() throws when none was sent, which fails the
        // test.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()))
                .reduce((first, last) -> last).get().getData();
    }

    @Test
    public void opensShowingPathAndDuration() throws URISyntaxException {
        File opus = voice();
        Converting_Activity activity = open(opus);

        assertEquals(opus.getPath(), text(activity, R.id.txt_path));
        // The 3 s file shows as minutes and two-digit seconds.
        assertEquals("0:03", text(activity, R.id.duration));
        assertTrue(out.isDirectory());
    }

    @Test
    public void showsFallbackBannerWhenAdMobFails() throws URISyntaxException {
        Converting_Activity activity = open(voice());
        // idle(0) runs the ad-failure callbacks already posted to the main looper without moving
        // the clock.
        idle(0);

        LinearLayout container = activity.findViewById(R.id.banner_container1);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(container.getChildAt(0) instanceof com.facebook.ads.AdView);
    }

    @Test
    public void playsPausesResumesAndSeeks() throws URISyntaxException {
        Converting_Activity activity = open(voice());
        idle(2000);
        assertEquals("0:02", text(activity, R.id.start_duration));

        activity.findViewById(R.id.pause).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gif).getVisibility());
        // Reading the position again after 500 ms of idle shows that pausing froze it.
        long paused = OpusPlayer.getInstance().getPosition();
        idle(500);
        assertEquals(paused, OpusPlayer.getInstance().getPosition());

        activity.findViewById(R.id.pause).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gif).getVisibility());
        // After resuming, the position is lower than it was at pause, so playback must start over
        // rather than continue.
        assertTrue(OpusPlayer.getInstance().getPosition() < paused);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        seekBar.setProgress(1500);
        // While the thumb is held, the position stays at the progress set when the touch began,
        // even after 100 ms.
        listener.onStartTrackingTouch(seekBar);
        idle(100);
        assertEquals(1500, OpusPlayer.getInstance().getPosition());
        seekBar.setProgress(2500);
        listener.onStopTrackingTouch(seekBar);
        assertEquals(2500, OpusPlayer.getInstance().getPosition());
        // Playing 2000 ms from 2500 runs past the 3000 ms end. The position is clamped there, so
        // the label reads "0:03" and the player no longer reports working.
        idle(2000);
        assertEquals("0:03", text(activity, R.id.start_duration));
        assertFalse(OpusPlayer.getInstance().isWorking());
    }

    @Test
    public void backIconStopsPlaybackOnceClosed() throws URISyntaxException {
        ActivityController<Converting_Activity> controller = launch(voice());
        controller.get().findViewById(R.id.back).performClick();
        assertTrue(controller.get().isFinishing());

        // Playback must be stopped by the time the lifecycle reaches destroy.
        controller.pause().stop().destroy();
        assertFalse(OpusPlayer.getInstance().isWorking());
    }

    @Test
    public void convertsToWavOnly() throws Exception {
        Converting_Activity activity = open(voice());
        convert(activity, R.id.wav);

        assertTrue(activity.isFinishing());
        // A 44-byte WAV header plus 3 s × 48000 samples × 2 bytes of mono 16-bit PCM gives 288044
        // bytes.
        assertEquals(44 + SECONDS * 48000 * 2, new File(out, "voice.wav").length());
        assertFalse(new File(out, "voice.mp3").exists());
        assertEquals(Uri.fromFile(new File(out, "voice.wav")), scanned());
    }

    @Test
    public void convertsToMp3AndWav() throws Exception {
        Converting_Activity activity = open(voice());
        convert(activity, R.id.both);

        File mp3 = new File(out, "voice.mp3");
        assertTrue(activity.isFinishing());
        assertTrue(new File(out, "voice.wav").exists());
        // The 0.1 s tolerance allows for the frame count to differ by a few from the exact length.
        assertEquals(SECONDS, mp3Seconds(mp3), 0.1);
        assertEquals("Converting is complete. Output file is: " + mp3, ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.fromFile(mp3), scanned());
    }

    @Test
    public void convertsToMp3Only() throws Exception {
        Converting_Activity activity = open(voice());
        convert(activity, R.id.mp3);

        assertTrue(activity.isFinishing());
        assertFalse(new File(out, "voice.wav").exists());
        assertEquals(SECONDS, mp3Seconds(new File(out, "voice.mp3")), 0.1);
    }

    @Test
    public void toastsWhenFileIsNotOpus() throws Exception {
        File notOpus = folder.newFile("notes.opus");
        Files.write(notOpus.toPath(), "not an opus file".getBytes());
        Converting_Activity activity = open(notOpus);
        // An unreadable file shows a zero duration instead of failing to open.
        assertEquals("0:00", text(activity, R.id.duration));

        convert(activity, R.id.both);
        assertEquals("Converting failed", ShadowToast.getTextOfLatestToast());
        // On failure the activity stays open and leaves no WAV behind.
        assertFalse(activity.isFinishing());
        assertFalse(new File(out, "notes.wav").exists());
    }
}
