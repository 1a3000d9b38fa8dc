/*
 * Drives Main through Robolectric as a user would: add writes bytes and a declared size into
 * MediaStore, pick registers metadata for the uri and answers the document picker, and
 * startAndWait presses start and spins the main looper until busy clears. Outcomes are read from
 * the saved MediaStore row, the last message logged under the Transformer tag, and the activity's
 * views and fields. HeldStream, registered as a uri's input stream, blocks or fails a read halfway
 * so progress, failure and leaving can be tested mid-export. wav, pcm and noiseToTone turn the
 * clean path into a noise-to-tone ratio compared before and after.
 */
package app.vc;

import static android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Main driven as a user drives it, with Robolectric as the host. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Kept so leavingCancelsTheExport can pause, stop and destroy the same activity that setUp
     * started.
     */
    ActivityController<Main> ctl;
    Main a;

    @Before
    public void setUp() {
        ctl = Robolectric.buildActivity(Main.class).setup();
        a = ctl.get();
        idle();
    }

    static void idle() {
        // Robolectric's paused main looper runs posted tasks only when idled, so every wait on
        // Main's callbacks goes through here.
        shadowOf(getMainLooper()).idle();
    }

    /** A MediaStore item with the given bytes, as a document provider would offer it. */
    Uri add(String name, byte[] data, long size) throws IOException {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // SIZE is set apart from the bytes written, so a test can declare 5 MB for 10 bytes, or
        // 2^50 bytes to trip the space check.
        cv.put(MediaStore.MediaColumns.SIZE, size);
        // A name ending in .wav goes into the audio collection, any other into video.
        Uri uri = a.getContentResolver().insert(name.endsWith(".wav")
                ? MediaStore.Audio.Media.getContentUri("external_primary")
                : MediaStore.Video.Media.getContentUri("external_primary"), cv);
        try (OutputStream os = a.getContentResolver().openOutputStream(uri)) {
            os.write(data);
        }
        return uri;
    }

    /** Registers metadata as key, value pairs, presses Pick and answers with uri. */
    void pick(Uri uri, long... meta) {
        // meta is read as key, value pairs stored against this context and uri, so they apply only
        // to this uri; an odd count throws at its last key.
        for (int i = 0; i < meta.length; i += 2)
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(a, uri), (int) meta[i], "" + meta[i + 1]);
        a.pick.performClick();
        // Answers the picker Main just started with RESULT_OK and the uri as data, as
        // ACTION_OPEN_DOCUMENT would.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(uri));
    }

    /** A one-minute 1920x1080 video at 10 Mbps named clip.mp4. */
    Uri pickVideo() throws IOException {
        // Only 20000 bytes back the file; the one-minute, 10 Mbps, 1920x1080 figures come from
        // metadata alone.
        Uri uri = add("clip.mp4", new byte[20000], 20000);
        pick(uri, METADATA_KEY_VIDEO_WIDTH, 1920, METADATA_KEY_VIDEO_HEIGHT, 1080, METADATA_KEY_DURATION, 60000,
                METADATA_KEY_BITRATE, 10000000);
        return uri;
    }

    void startAndWait() throws InterruptedException {
        a.go.performClick();
        finish();
    }

    void finish() throws InterruptedException {
        // A 20 s limit turns a hung export into a failed assertion.
        long end = System.currentTimeMillis() + 20000;
        while (a.busy) {
            assertTrue("export still running", System.currentTimeMillis() < end);
            // The export works off the main thread, so each pass idles the looper to deliver its
            // posted callbacks, then sleeps to let the worker advance.
            idle();
            Thread.sleep(5);
        }
    }

    /** What the Transformer stand-in was last asked for. */
    static String asked() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Transformer");
        // Takes the newest entry, so it reflects the last export; with no entry logged, get(-1)
        // throws.
        return logs.get(logs.size() - 1).msg;
    }

    /** The saved item's name and folder, once it is no longer pending. */
    String saved() {
        // savedUri is the row of the last export; IS_PENDING 0 shows it was published rather than
        // left pending.
        try (Cursor c = a.getContentResolver().query(a.savedUri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
            return c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)) + "/"
                    + c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
        }
    }

    /** Serves data up to at, then waits there until released, or throws there when failing. */
    static final class HeldStream extends InputStream {
        final byte[] data;
        final int at;
        final boolean fail;
        /**
         * reached opens when a read hits at, release lets a held read go on, and closed opens on
         * close(); tests wait on these across threads.
         */
        final CountDownLatch reached = new CountDownLatch(1), release = new CountDownLatch(1),
                closed = new CountDownLatch(1);
        int pos;

        HeldStream(byte[] data, int at, boolean fail) {
            this.data = data;
            this.at = at;
            this.fail = fail;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            // Delegates to the bulk read, so single-byte reads hold or fail at the same offset;
            // the mask turns the signed byte into 0 to 255.
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Only a read starting exactly at at can hold; a read that starts before stops short
            // of it, so the next read lands here.
            if (pos == at) {
                reached.countDown();
                if (fail) throw new IOException("read failed");
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // Before the hold a read is capped at at, after it at the end: with at 10000, a
            // 16384-byte read from 0 returns 10000, the next waits, then returns the remaining
            // 10000.
            int n = Math.min(len, (pos < at ? at : data.length) - pos);
            // -1 ends the stream at data.length, and also answers a zero-length request.
            if (n <= 0) return -1;
            System.arraycopy(data, pos, b, off, n);
            pos += n;
            return n;
        }

        @Override
        public int available() {
            // Reports what can be read without blocking: bytes up to at, 0 while held, then the
            // rest after release.
            return pos < at ? at - pos : release.getCount() == 0 ? data.length - pos : 0;
        }

        @Override
        public void close() {
            // Only counts down: leavingCancelsTheExport waits on closed to see the export shut its
            // source.
            closed.countDown();
        }
    }

    HeldStream hold(Uri uri, boolean fail) {
        // 20000 zero bytes held at 10000, halfway through, the same size pickVideo's row declares.
        HeldStream s = new HeldStream(new byte[20000], 10000, fail);
        // openInputStream for this uri now gives this stream instead of the bytes add wrote.
        shadowOf(a.getContentResolver()).registerInputStream(uri, s);
        return s;
    }

    /** Starts compressing a picked video whose source holds half way through. */
    HeldStream startHeld() throws Exception {
        HeldStream s = hold(pickVideo(), false);
        a.go.performClick();
        // performClick has already returned, so the reading happens off the main thread; 5 s
        // bounds the wait for it to reach the hold.
        assertTrue(s.reached.await(5, TimeUnit.SECONDS));
        return s;
    }

    static byte[] wav(short[] s) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(s.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.asShortBuffer().put(s);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Little-endian signed 16-bit mono at 48 kHz; the length passed is in frames, which for
        // mono equals samples.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b.array()),
                new AudioFormat(CleanAudioProcessorTest.RATE, 16, 1, true, false), s.length), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    static short[] pcm(InputStream wav) throws Exception {
        // AudioSystem needs mark and reset to probe the format, hence BufferedInputStream; the
        // returned stream starts after the WAVE header.
        byte[] b = AudioSystem.getAudioInputStream(new BufferedInputStream(wav)).readAllBytes();
        short[] s = new short[b.length / 2];
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    /** |DFT|^2 of s[from, to) at f Hz. */
    static double power(short[] s, int from, int to, double f) {
        // A single DFT term by direct sum, so f need not fall on a bin of the window.
        double re = 0, im = 0;
        for (int i = from; i < to; i++) {
            double w = 2 * Math.PI * f * i / CleanAudioProcessorTest.RATE;
            re += s[i] * Math.cos(w);
            im += s[i] * Math.sin(w);
        }
        return re * re + im * im;
    }

    /**
     * Noise from 1 to 4 kHz over the 440 Hz tone, from 0.6 to 1 s: the denoiser takes the opening
     * as noise, and a sound held long as steady noise too.
     */
    static double noiseToTone(short[] s) {
        double noise = 0;
        // 61 probes from 1000 to 4000 Hz, 50 Hz apart, measure broadband noise; dividing by the
        // tone's power keeps overall gain from changing the figure.
        for (int f = 1000; f <= 4000; f += 50)
            noise += power(s, 28800, 48000, f);
        return noise / power(s, 28800, 48000, 440);
    }

    @Test
    public void tabsShowTheirOptionsAndSetTheCleanDefaults() {
        assertEquals(View.VISIBLE, a.vopts.getVisibility());
        assertEquals(View.GONE, a.aopts.getVisibility());
        // The clean tab hides both other option groups and sets its defaults: item 2 in dnS and
        // lvl checked.
        a.tabC.performClick();
        assertEquals(View.GONE, a.vopts.getVisibility());
        assertEquals(View.GONE, a.aopts.getVisibility());
        assertEquals(View.VISIBLE, a.eopts.getVisibility());
        assertEquals(2, a.dnS.getSelectedItemPosition());
        assertTrue(a.lvl.isChecked());
        // The audio tab sets dnS back to item 0 and unchecks lvl.
        a.tabA.performClick();
        assertEquals(View.GONE, a.vopts.getVisibility());
        assertEquals(View.VISIBLE, a.aopts.getVisibility());
        assertEquals(View.VISIBLE, a.eopts.getVisibility());
        assertEquals(0, a.dnS.getSelectedItemPosition());
        assertFalse(a.lvl.isChecked());
        // While busy, a tab click changes nothing: mode stays 1 from the audio tab, and its
        // options and lvl stay as they were.
        a.busy = true;
        a.tabC.performClick();
        assertEquals(1, a.mode);
        assertEquals(View.VISIBLE, a.aopts.getVisibility());
        assertFalse(a.lvl.isChecked());
    }

    @Test
    public void presetsSetResolutionAndQuality() {
        a.preset.setSelection(1);
        // A Spinner reports a selection through a posted task, so the looper idles before the
        // dependent spinners are read.
        idle();
        assertEquals(360, Main.RESV[a.res.getSelectedItemPosition()]);
        assertEquals(Main.QUAL.length - 1, a.qual.getSelectedItemPosition());
        a.preset.setSelection(4);
        idle();
        assertEquals(540, Main.RESV[a.res.getSelectedItemPosition()]);
        assertEquals("عالية", Main.QUAL[a.qual.getSelectedItemPosition()]);
        a.preset.setSelection(6);
        idle();
        assertEquals(540, Main.RESV[a.res.getSelectedItemPosition()]);
        assertEquals("عالية", Main.QUAL[a.qual.getSelectedItemPosition()]);
    }

    @Test
    public void pickReadsTheFileOrSaysItCannot() throws Exception {
        pick(add("phone.mp4", new byte[10], 5L * 1048576 + 1), METADATA_KEY_VIDEO_WIDTH, 1920,
                METADATA_KEY_VIDEO_HEIGHT, 1080, METADATA_KEY_VIDEO_ROTATION, 90, METADATA_KEY_DURATION, 3725000,
                METADATA_KEY_BITRATE, 8000000);
        // Rotation 90 swaps 1920x1080 to 1080x1920; the declared 5 MB plus one byte, not the 10
        // bytes written, shows as 5.0 MB; 3725000 ms is 1:02:05; 8,000,000 bps is 8000 kbps.
        String info = "phone.mp4\n5.0 MB | 1080x1920 | 1:02:05 | 8000 kbps";
        assertEquals(info, a.info.getText().toString());
        assertTrue(a.go.isEnabled());

        a.pick.performClick();
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, i.getAction());
        assertTrue(i.hasCategory(Intent.CATEGORY_OPENABLE));
        assertArrayEquals(new String[] {"video/*", "audio/*"}, i.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // Cancelling the picker must leave the earlier file's info and the enabled button.
        shadowOf(a).receiveResult(i, Activity.RESULT_CANCELED, null);
        assertEquals(info, a.info.getText().toString());
        assertTrue(a.go.isEnabled());

        Uri bad = add("bad.mp4", new byte[10], 10);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(a, bad), new IllegalArgumentException("no media"));
        pick(bad);
        // A metadata failure shows its message after the fixed text and disables go.
        assertEquals("مش قادر أقرأ الملف ده: no media", a.info.getText().toString());
        assertFalse(a.go.isEnabled());
    }

    @Test
    public void compressExportsH264AtTheBitsPerPixelRateAndSaves() throws Exception {
        pickVideo();
        a.res.setSelection(2); // 720p
        startAndWait();
        // No HEVC encoder here: H.264 at 0.085 x 1.6 bits per pixel of 1280x720 at 30 fps.
        assertTrue(asked(), asked().contains("video video/avc, video bitrate 3760")
                && asked().contains("height 720, removeVideo false"));
        assertEquals("Movies/VideoTool/clip_compressed.mp4", saved());
        // 20000 bytes is 19.5 KiB, shown as 19 KB, so the size is cut down, not rounded.
        assertTrue(a.result.getText().toString().startsWith("قبل: 19 KB"));
        assertTrue(a.result.getText().toString().endsWith("H.264 3760 kbps"));
        assertEquals(View.VISIBLE, a.open.getVisibility());

        a.preset.setSelection(6);
        idle();
        // The target works in decimal megabytes: 10 x 8,000,000 bits over 60 s is 1333 kbps, 93%
        // of that is 1240, and 128 off leaves the expected 1112.
        a.mb.setText("10");
        startAndWait();
        // 10 MB over 60 s, less 7% and 128 kbps for the audio.
        assertEquals("H.264 1112 kbps", a.usedInfo);
    }

    @Test
    public void bitrateTakesHevcTheCapOnlyForAKnownSourceAndTheFloor() throws Exception {
        ShadowMediaCodecList.reset();
        // Resetting clears the codec list, leaving one HEVC encoder taking YUV420Flexible, enough
        // for HEVC to be chosen by default.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("hevc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setMediaFormat(MediaFormat.createVideoFormat("video/hevc", 1920, 1080)).build())
                .build());
        pickVideo();
        a.res.setSelection(2);
        startAndWait();
        // HEVC gets the plain 0.085 bits per pixel: 1280 x 720 x 30 x 0.085 is 2,350,080 bps, 2350
        // kbps, without the 1.6 factor H.264 gets.
        assertEquals("HEVC 2350 kbps", a.usedInfo);
        assertTrue(asked(), asked().contains("video video/hevc"));
        a.codec.setSelection(1);
        // A known 2000 kbps source caps H.264 at 1700, 85% of it, below the 3760 the
        // bits-per-pixel rule gives.
        a.srcBitrate = 2000000;
        startAndWait();
        assertEquals("H.264 1700 kbps", a.usedInfo);
        // 0 means the source rate is unknown, so no cap applies and the full 3760 returns.
        a.srcBitrate = 0;
        startAndWait();
        assertEquals("H.264 3760 kbps", a.usedInfo);
        // A 100 kbps source would cap at 85, yet 100 is expected: the floor of the test name.
        a.srcBitrate = 100000;
        startAndWait();
        assertEquals("H.264 100 kbps", a.usedInfo);
    }

    @Test
    public void videoToAudioRequestsTheChosenBitrateAndSavesToMusic() throws Exception {
        pickVideo();
        a.tabA.performClick();
        a.abit.setSelection(2);
        startAndWait();
        // abit item 2 is expected to ask for 256000 bps, and removeVideo true leaves audio only.
        assertTrue(asked(), asked().contains("audio bitrate 256000") && asked().contains("removeVideo true"));
        assertTrue(saved(), saved().startsWith("Music/VideoTool/clip_audio.m4a"));
        assertTrue(a.result.getText().toString().startsWith("قبل: "));
        assertEquals(View.VISIBLE, a.open.getVisibility());
    }

    @Test
    public void cleanLowersTheNoiseBesideTheToneAndSavesByKind() throws Exception {
        // Mono, tone 0.3 over noise 0.03, two seconds, matching the declared 2000 ms duration.
        short[] in = CleanAudioProcessorTest.signal(1, 0.3, 0.03);
        byte[] wav = wav(in);
        pick(add("voice.wav", wav, wav.length), METADATA_KEY_DURATION, 2000);
        a.tabC.performClick();
        startAndWait();
        assertTrue(saved(), saved().startsWith("Music/VideoTool/voice_audio.m4a"));
        short[] out = pcm(a.getContentResolver().openInputStream(a.savedUri));
        // The clean path must keep the sample count, as the processor test also requires.
        assertEquals(in.length, out.length);
        assertTrue(noiseToTone(out) < 0.5 * noiseToTone(in));

        // With the clean tab still chosen, a video source goes to Movies with _clean, where the
        // .wav went to Music with _audio.
        pickVideo();
        startAndWait();
        assertEquals("Movies/VideoTool/clip_clean.mp4", saved());
    }

    @Test
    public void progressFollowsTheExport() throws Exception {
        HeldStream s = startHeld();
        // Moves the paused looper's clock 700 ms so delayed tasks come due while the source stays
        // held at 10000 of 20000 bytes.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(50, a.bar.getProgress());
        assertTrue(a.status.getText().toString().startsWith("جاري المعالجة... 50%"));
        // Releasing lets the export end so no worker stays blocked past the test.
        s.release.countDown();
        finish();
    }

    @Test
    public void openViewsTheSavedItemOrSaysThereIsNoApp() throws Exception {
        pickVideo();
        startAndWait();
        a.open.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(a.savedUri, i.getData());
        assertEquals("video/mp4", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // With checkActivities on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, so this click takes the no-app path and shows a toast.
        shadowOf(a.getApplication()).checkActivities(true);
        a.open.performClick();
        assertEquals("مفيش تطبيق يفتح الملف، شوفه من المعرض", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failuresStopTheStartOrGiveTheButtonsBack() throws Exception {
        // A declared 2^50 bytes exceeds any free space, so go must refuse at once without setting
        // busy.
        pick(add("huge.mp4", new byte[10], 1L << 50), METADATA_KEY_VIDEO_WIDTH, 1920, METADATA_KEY_VIDEO_HEIGHT, 1080);
        a.go.performClick();
        assertFalse(a.busy);
        assertTrue(a.status.getText().toString().startsWith("المساحة الفاضية في التليفون مش كفاية."));

        Uri uri = pickVideo();
        // Reads of this uri now throw at byte 10000, mid-export.
        hold(uri, true);
        startAndWait();
        assertTrue(a.status.getText().toString(), a.status.getText().toString().startsWith("حصلت مشكلة: "));
        // After the failure outFile must be gone, so the retry below can save under the same name.
        assertFalse(a.outFile.exists());
        assertTrue(a.go.isEnabled() && a.pick.isEnabled());
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[100]));
        startAndWait();
        assertEquals("Movies/VideoTool/clip_compressed.mp4", saved());
    }

    @Test
    public void leavingCancelsTheExport() throws Exception {
        HeldStream s = startHeld();
        // Tears the activity down while the reader is held; busy and outFile must clear at once,
        // before the worker is released.
        ctl.pause().stop().destroy();
        assertFalse(a.busy);
        assertFalse(a.outFile.exists());
        s.release.countDown();
        // After release the worker must still close its source stream.
        assertTrue(s.closed.await(5, TimeUnit.SECONDS));
        // The pause and idle let any late completion callback post and run; the status must still
        // read as processing.
        Thread.sleep(100);
        idle();
        // finishOk would have said it is saving.
        assertTrue(a.status.getText().toString().startsWith("جاري المعالجة..."));
    }

    @Test
    public void roundingAndFormatThresholds() {
        // 480.5 gives 482, not 480, and 720.2 gives 720: the cases fit rounding to the nearest
        // whole number and then up to even.
        assertEquals(854, Main.even(853.33));
        assertEquals(482, Main.even(480.5));
        assertEquals(720, Main.even(720.2));
        // MB starts only above 1048576 bytes and GB only above 2^30, so the exact powers still
        // show in the smaller unit.
        assertEquals("1024 KB", Main.fmtSize(1048576));
        assertEquals("1.0 MB", Main.fmtSize(1048577));
        assertEquals("1024.0 MB", Main.fmtSize(1073741824L));
        assertEquals("1.00 GB", Main.fmtSize(1073741825L));
        // 59999 ms shows as 59 s: the seconds are cut down, not rounded.
        assertEquals("0:00:59", Main.fmtDur(59999));
        assertEquals("1:02:05", Main.fmtDur(3725000));
    }
}
