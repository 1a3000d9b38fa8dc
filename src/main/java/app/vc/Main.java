/*
 * Builds its whole screen in code, lets the user pick a video or audio file, reads the file's
 * metadata, and then runs a Media3 Transformer export in one of three modes: compression, video to
 * audio, or audio cleanup. onActivityResult fills the source fields (size, duration, dimensions,
 * rotation, bitrate, fps), and start() uses them to pick the codec, scale and bitrate before it
 * launches the export. The busy flag is set while an export runs and blocks new picks, mode
 * changes and restarts. A Runnable on the main Handler copies the export progress to the bar.
 * finishOk copies the cache file into MediaStore on a worker thread, and fail and onDestroy remove
 * the cache file when an export fails or is abandoned.
 */
package app.vc;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.AudioEncoderSettings;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class Main extends Activity {
    /**
     * Request code that onActivityResult checks, so results from any other request are ignored.
     */
    static final int PICK = 11;

    static final int BG = Color.parseColor("#0F172A"), CARD = Color.parseColor("#1E293B"),
            FG = Color.parseColor("#E2E8F0"), MUTED = Color.parseColor("#94A3B8"),
            BLUE = Color.parseColor("#2563EB");

    // ---- الإعدادات المتاحة للمستخدم ----
    static final String[] PRESETS = {
            "مخصص",
            "ملف صغير (360p)", "ملف صغير جودة عالية (360p)",
            "ملف متوسط (540p)", "ملف متوسط جودة عالية (540p)",
            "جودة فائقة بدون فرق ملحوظ (الدقة الأصلية)", "احتواء للحجم المطلوب (MB)"};
    /**
     * Parallel to RESV: the spinner position picks the label here and the target short-side pixel
     * count there, and 0 means keep the original size.
     */
    static final String[] RES = {"نفس الأصلية", "1080p", "720p", "540p", "480p", "360p"};
    static final int[] RESV = {0, 1080, 720, 540, 480, 360};
    /**
     * Positions index BPP directly, so QUAL and BPP must keep the same length and order.
     */
    static final String[] QUAL = {"فائقة (بدون فرق ملحوظ)", "عالية", "متوسطة", "أصغر حجم"};
    static final String[] CODEC = {"HEVC / H.265 (أصغر حجم بنفس الجودة)", "H.264 (يشتغل على أي جهاز)"};
    static final String[] DN = {"بدون", "خفيفة", "متوسطة", "قوية"};
    // bits-per-pixel لكل مستوى جودة (HEVC ~ ثلثي قيمة H.264)
    static final float[] BPP = {0.085f, 0.060f, 0.040f, 0.028f};
    /**
     * Parallel to ABV; the abit spinner position selects the AAC bitrate in bits per second.
     */
    static final String[] AB = {"128k", "192k", "256k"};
    static final int[] ABV = {128000, 192000, 256000};

    // controls
    LinearLayout vopts, aopts, eopts;
    Spinner preset, res, qual, codec, abit, dnS;
    EditText mb;
    CheckBox lvl;
    Button tabV, tabA, tabC, pick, go, open;
    TextView info, status, result;
    ProgressBar bar;

    // runtime
    Transformer tf;
    /**
     * src is the picked content Uri and savedUri is the MediaStore entry of the last saved result,
     * which openResult uses.
     */
    Uri src, savedUri;
    /**
     * durMs is in milliseconds, srcSize in bytes and srcBitrate in bits per second; each is 0 when
     * the value could not be read.
     */
    long durMs, srcSize, srcBitrate;
    /**
     * Display width and height, already swapped for 90 or 270 degree rotation, so the scaling in
     * start() works on the upright frame.
     */
    int vw, vh, rot;
    /**
     * Falls back to 30 when the capture frame rate is missing or outside 1 to 121 (exclusive); it
     * feeds the bits-per-pixel bitrate formula.
     */
    float fps = 30f;
    File outFile;
    /**
     * audioOut is fixed per export in start() and is read again by finishOk and openResult; busy
     * guards every entry point that would start or change an export.
     */
    boolean audioOut = false, busy = false, hasVideo = true;
    int mode = 0; // 0 ضغط ، 1 صوت ، 2 تنقية الصوت
    String usedInfo = "";
    String srcName = "video";

    /**
     * Main-thread handler, so poll can touch views directly.
     */
    final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Reused holder that getProgress fills with a 0 to 100 percentage on each poll.
     */
    final ProgressHolder ph = new ProgressHolder();
    /**
     * Reschedules itself every 700 ms while an export runs, and it stops on its own once busy is
     * cleared or tf is null. Progress is only shown when the Transformer reports an available
     * state, so the bar does not jump while the export is starting.
     */
    final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!busy || tf == null)
                return;
            int st = tf.getProgress(ph);
            if (st != Transformer.PROGRESS_STATE_NOT_STARTED && st != Transformer.PROGRESS_STATE_UNAVAILABLE) {
                bar.setProgress(ph.progress);
                status.setText("جاري المعالجة... " + ph.progress + "%  (سيب الشاشة مفتوحة)");
            }
            h.postDelayed(this, 700);
        }
    };

    // ---------- أدوات بناء الواجهة ----------
    TextView tv(String s, int sp, int c) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(c);
        t.setGravity(Gravity.START);
        return t;
    }

    /**
     * Spinner helper: the collapsed view uses the light FG text to suit the dark card, while
     * drop-down rows get black text and 24 px padding.
     */
    Spinner sp(String[] items, int sel) {
        Spinner s = new Spinner(this);
        s.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items) {
            public View getView(int p, View c, ViewGroup pa) {
                TextView t = (TextView) super.getView(p, c, pa);
                t.setTextColor(FG);
                return t;
            }

            public View getDropDownView(int p, View c, ViewGroup pa) {
                TextView t = (TextView) super.getDropDownView(p, c, pa);
                t.setTextColor(Color.BLACK);
                t.setPadding(24, 24, 24, 24);
                return t;
            }
        });
        s.setSelection(sel);
        return s;
    }

    /**
     * Each button gets its own GradientDrawable, so setMode can tint one tab's background without
     * changing the other tabs.
     */
    Button btn(String s, int bg) {
        Button b = new Button(this);
        b.setText(s);
        b.setTextColor(Color.WHITE);
        b.setTextSize(16);
        GradientDrawable d = new GradientDrawable();
        d.setColor(bg);
        d.setCornerRadius(28);
        b.setBackground(d);
        return b;
    }

    /**
     * Rounded dark panel that fills the width, with a 16 px top margin between stacked cards.
     */
    LinearLayout card() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable d = new GradientDrawable();
        d.setColor(CARD);
        d.setCornerRadius(32);
        l.setBackground(d);
        l.setPadding(32, 24, 32, 24);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 16, 0, 0);
        l.setLayoutParams(lp);
        return l;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);

        ScrollView sc = new ScrollView(this);
        sc.setBackgroundColor(BG);
        sc.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(40, 80, 40, 60);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); // عربي
        sc.addView(root);

        // ---- العنوان ----
        TextView title = tv("ضغط الفيديو وتحويله لصوت", 24, Color.WHITE);
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title);
        root.addView(tv("كل حاجة بتتم على تليفونك بدون إنترنت.", 14, MUTED));

        // ---- بطاقة الإعدادات ----
        LinearLayout settingsCard = card();
        root.addView(settingsCard);

        // تبويبات الوضع
        LinearLayout tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabV = btn("ضغط", BLUE);
        tabA = btn("فيديو لصوت", Color.parseColor("#334155"));
        tabC = btn("تنقية الصوت", Color.parseColor("#334155"));
        tabs.addView(tabV, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tabs.addView(tabA, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tabs.addView(tabC, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        settingsCard.addView(tabs);
        tabV.setOnClickListener(v -> setMode(0));
        tabA.setOnClickListener(v -> setMode(1));
        tabC.setOnClickListener(v -> setMode(2));

        // زر اختيار الفيديو
        pick = btn("اختار الفيديو", Color.parseColor("#0EA5E9"));
        settingsCard.addView(pick);
        pick.setOnClickListener(v -> pickFile());
        info = tv("", 14, MUTED);
        settingsCard.addView(info);

        // ---- خيارات الضغط ----
        vopts = new LinearLayout(this);
        vopts.setOrientation(LinearLayout.VERTICAL);
        settingsCard.addView(vopts);
        vopts.addView(tv("الإعداد السريع", 14, MUTED));
        // The default preset is position 5, so its listener also sets the resolution and quality
        // spinners to original and top quality when it is first selected.
        preset = sp(PRESETS, 5);
        vopts.addView(preset);
        vopts.addView(tv("الدقة", 14, MUTED));
        res = sp(RES, 0);
        vopts.addView(res);
        vopts.addView(tv("الجودة", 14, MUTED));
        qual = sp(QUAL, 0);
        vopts.addView(qual);
        vopts.addView(tv("الترميز", 14, MUTED));
        codec = sp(CODEC, 0);
        vopts.addView(codec);
        vopts.addView(tv("الحجم المطلوب (MB) - يُستخدم مع \"احتواء للحجم\"", 14, MUTED));
        mb = new EditText(this);
        mb.setText("100");
        mb.setTextColor(FG);
        mb.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        vopts.addView(mb);
        preset.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            // Presets 1 to 5 only move the resolution and quality spinners. Position 0 (custom)
            // and position 6 (fit to size) leave them alone, and start() treats position 6 on its
            // own. Example: position 3 selects RES index 3 (540p) and QUAL index 2.
            public void onItemSelected(android.widget.AdapterView<?> p, View v, int i, long id) {
                switch (i) {
                    case 1:
                        res.setSelection(5);
                        qual.setSelection(3);
                        break; // 360 صغير
                    case 2:
                        res.setSelection(5);
                        qual.setSelection(1);
                        break;
                    case 3:
                        res.setSelection(3);
                        qual.setSelection(2);
                        break; // 540 متوسط
                    case 4:
                        res.setSelection(3);
                        qual.setSelection(1);
                        break;
                    case 5:
                        res.setSelection(0);
                        qual.setSelection(0);
                        break; // جودة فائقة
                }
            }

            public void onNothingSelected(android.widget.AdapterView<?> p) {
            }
        });

        // ---- خيارات الصوت ----
        aopts = new LinearLayout(this);
        aopts.setOrientation(LinearLayout.VERTICAL);
        settingsCard.addView(aopts);
        // Audio options are hidden at first because the screen opens in mode 0.
        aopts.setVisibility(View.GONE);
        aopts.addView(tv("الصيغة: M4A (AAC) - تشتغل على كل التليفونات", 14, MUTED));
        aopts.addView(tv("جودة الصوت", 14, MUTED));
        abit = sp(AB, 1);
        aopts.addView(abit);

        // ---- خيارات التنقية ----
        eopts = new LinearLayout(this);
        eopts.setOrientation(LinearLayout.VERTICAL);
        settingsCard.addView(eopts);
        eopts.addView(tv("إزالة الضوضاء من الصوت (بدون إنترنت)", 14, MUTED));
        dnS = sp(DN, 0);
        eopts.addView(dnS);
        lvl = new CheckBox(this);
        lvl.setText("توحيد مستوى الصوت (رفع الصوت الواطي)");
        lvl.setTextColor(FG);
        eopts.addView(lvl);

        // ---- زر البدء ----
        go = btn("ابدأ", BLUE);
        go.setEnabled(false);
        settingsCard.addView(go);
        go.setOnClickListener(v -> start());

        // ---- بطاقة التقدم ----
        LinearLayout progressCard = card();
        root.addView(progressCard);
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        progressCard.addView(bar);
        status = tv("", 14, FG);
        progressCard.addView(status);
        result = tv("", 16, Color.parseColor("#4ADE80"));
        progressCard.addView(result);
        open = btn("فتح الملف", Color.parseColor("#16A34A"));
        open.setVisibility(View.GONE);
        progressCard.addView(open);
        open.setOnClickListener(v -> openResult());

        setContentView(sc);
    }

    /**
     * Tints the chosen tab blue and shows that mode's options. Mode 2 sets denoise to medium with
     * leveling on, mode 1 clears both, and mode 0 keeps whatever was set before. It is ignored
     * while busy, so a running export's mode cannot change under it.
     */
    void setMode(int m) {
        if (busy)
            return;
        mode = m;
        int ca = Color.parseColor("#334155");
        tabV.getBackground().setTint(m == 0 ? BLUE : ca);
        tabA.getBackground().setTint(m == 1 ? BLUE : ca);
        tabC.getBackground().setTint(m == 2 ? BLUE : ca);
        vopts.setVisibility(m == 0 ? View.VISIBLE : View.GONE);
        aopts.setVisibility(m == 1 ? View.VISIBLE : View.GONE);
        if (m == 2) {
            dnS.setSelection(2);
            lvl.setChecked(true);
        } else if (m == 1) {
            dnS.setSelection(0);
            lvl.setChecked(false);
        }
    }

    // ---------- اختيار الملف ----------
    void pickFile() {
        if (busy)
            return;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "video/*", "audio/*" });
        startActivityForResult(i, PICK);
    }

    @Override
    protected void onActivityResult(int rc, int rr, Intent d) {
        super.onActivityResult(rc, rr, d);
        if (rc != PICK || rr != RESULT_OK || d == null || d.getData() == null)
            return;
        src = d.getData();
        result.setText("");
        open.setVisibility(View.GONE);
        bar.setProgress(0);
        status.setText("");

        // اسم الملف + الحجم من الـ resolver
        try (Cursor cur = getContentResolver().query(src, null, null, null, null)) {
            if (cur != null && cur.moveToFirst()) {
                int ni = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int si = cur.getColumnIndex(OpenableColumns.SIZE);
                if (ni >= 0)
                    srcName = cur.getString(ni);
                if (si >= 0)
                    srcSize = cur.getLong(si);
            }
        } catch (Exception ignored) {
        }

        // قراءة بيانات الفيديو بأمان
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(this, src);
            durMs = parseL(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            vw = (int) parseL(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            vh = (int) parseL(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            rot = (int) parseL(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            srcBitrate = parseL(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            String f = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
            fps = 30f;
            if (f != null) {
                try {
                    float pf = Float.parseFloat(f);
                    if (pf > 1 && pf < 121)
                        fps = pf;
                } catch (Exception ignored) {
                }
            }
            // Estimates the bitrate when the container gives none: bytes × 8000 / ms. Example:
            // 52,428,800 bytes over 100,000 ms gives 4,194,304 bps.
            if (srcBitrate <= 0 && durMs > 0 && srcSize > 0)
                srcBitrate = (srcSize * 8000L) / durMs;
        } catch (Exception e) {
            // ملف غير سليم أو مش فيديو
            info.setText("مش قادر أقرأ الملف ده: " + e.getMessage());
            go.setEnabled(false);
            return;
        } finally {
            try {
                // Released in finally so the retriever is freed on both the success and the error
                // path.
                mmr.release();
            } catch (Exception ignored) {
            }
        }
        // A file with no video width or height is treated as audio only, which later makes mode 2
        // produce an .m4a file.
        hasVideo = vw > 0 && vh > 0;
        if (rot == 90 || rot == 270) { int t = vw; vw = vh; vh = t; }
        info.setText(srcName + "\n" + fmtSize(srcSize) + (hasVideo ? " | " + vw + "x" + vh : " | صوت") + " | "
                        + fmtDur(durMs) + " | " + (srcBitrate / 1000) + " kbps");
        go.setEnabled(true);
    }

    /**
     * Returns 0 for null or non-numeric metadata, so missing keys act as "unknown" rather than
     * throwing.
     */
    static long parseL(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The thresholds are strict, so exactly 1,048,576 bytes prints "1024 KB". Example: 157,286,400
     * bytes gives "150.0 MB".
     */
    static String fmtSize(long b) {
        if (b > 1073741824L)
            return String.format(Locale.US, "%.2f GB", b / 1073741824.0);
        if (b > 1048576L)
            return String.format(Locale.US, "%.1f MB", b / 1048576.0);
        return (b / 1024) + " KB";
    }

    /**
     * Example: 3,725,000 ms is 3,725 s, which prints 1:02:05.
     */
    static String fmtDur(long ms) {
        long s = ms / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    // ---------- بدء المعالجة ----------
    void start() {
        if (busy || src == null)
            return;
        // تحقق قبل البدء: مساحة كافية لازم
        long need = Math.max(srcSize, 50L * 1024 * 1024);
        if (getCacheDir().getUsableSpace() < need) {
            status.setText("المساحة الفاضية في التليفون مش كفاية. فضّي مساحة بحجم الفيديو تقريبًا وجرّب تاني.");
            return;
        }
        busy = true;
        go.setEnabled(false);
        pick.setEnabled(false);
        result.setText("");
        open.setVisibility(View.GONE);
        bar.setProgress(0);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // منع غلق الشاشة

        // Mode 1 always gives audio, and mode 2 gives audio only when the source has no video
        // track. Mode 2 on a video keeps the video and only processes its audio.
        audioOut = (mode == 1) || (mode == 2 && !hasVideo);
        String ext = audioOut ? ".m4a" : ".mp4";
        // The millisecond timestamp gives each export its own cache file name.
        outFile = new File(getCacheDir(), "out" + System.currentTimeMillis() + ext);

        try {
            MediaItem mi = MediaItem.fromUri(src);
            EditedMediaItem.Builder eb = new EditedMediaItem.Builder(mi);
            Transformer.Builder tb = new Transformer.Builder(this).setAudioMimeType(MimeTypes.AUDIO_AAC);

            java.util.List<AudioProcessor> aproc = new ArrayList<>();
            int dn = dnS.getSelectedItemPosition();
            // The audio processor is added only when denoise or leveling is on. Its strength index
            // is dn − 1, so the first real level maps to 0.
            if (dn > 0 || lvl.isChecked())
                aproc.add(new CleanAudioProcessor(dn > 0, Math.max(0, dn - 1), lvl.isChecked()));
            java.util.List<Effect> vfx = new ArrayList<>();

            if (audioOut) {
                eb.setRemoveVideo(true);
                // Audio-only export asks for the chosen AAC bitrate, with fallback to a supported
                // audio encoder configuration.
                tb.setEncoderFactory(new DefaultEncoderFactory.Builder(this).setEnableFallback(true)
                        .setRequestedAudioEncoderSettings(new AudioEncoderSettings.Builder()
                                .setBitrate(ABV[abit.getSelectedItemPosition()]).build())
                        .build());
            } else if (mode == 0) {
                // HEVC is used only when it is chosen and the device lists an HEVC encoder;
                // otherwise H.264 is used, and the bitrate factor below follows the same choice.
                boolean hevc = codec.getSelectedItemPosition() == 0 && hevcEncoderAvailable();
                tb.setVideoMimeType(hevc ? MimeTypes.VIDEO_H265 : MimeTypes.VIDEO_H264);
                int th = RESV[res.getSelectedItemPosition()];
                int w = vw, ht = vh;
                int mn = Math.min(vw, vh);
                // Scales only when a target is set and the short side is larger than it, so video
                // is never upscaled. Example: 1920×1080 with a 720 target gives a scale of 0.667,
                // so w=1280 and ht=720.
                if (th > 0 && mn > th) {
                    double sc = (double) th / mn;
                    w = even(vw * sc);
                    ht = even(vh * sc);
                    // Only the height is passed to Presentation, so the width follows from the
                    // aspect ratio; w is kept only for the bitrate formula.
                    vfx.add(Presentation.createForHeight(ht));
                }
                long bps;
                if (preset.getSelectedItemPosition() == 6) {
                    // وضع "احتواء للحجم": نحسب البت ريت من الحجم المطلوب والمدة
                    double sec = Math.max(1, durMs / 1000.0);
                    double targetMB = 100;
                    try {
                        targetMB = Double.parseDouble(mb.getText().toString());
                    } catch (Exception ignored) {
                    }
                    // Example: 100 MB over 600 s gives 100 × 8e6 × 0.93 / 600 = 1,240,000, minus
                    // 128,000 for audio, which is 1,112,000 bps.
                    bps = (long) ((targetMB * 8e6 * 0.93) / sec) - 128000L; // خصم للصوت + هامش
                } else {
                    float k = BPP[qual.getSelectedItemPosition()];
                    // Example: top quality, HEVC, 1920×1080 at 30 fps gives 0.085 × 2,073,600 × 30
                    // = 5,287,680 bps; H.264 multiplies that by 1.6.
                    bps = (long) (k * (hevc ? 1.0f : 1.6f) * w * ht * fps);
                    // ما نزودش عن 85% من الأصلي (عشان الملف يقل فعلاً)
                    long capv = (long) (srcBitrate * 0.85);
                    if (srcBitrate > 0 && bps > capv) bps = capv;
                }
                // A 100 kbps floor also catches a negative result from fit-to-size when the target
                // is very small or the video is very long.
                if (bps < 100000)
                    bps = 100000;
                // Saved so finishOk can show the codec and bitrate next to the size saving.
                usedInfo = (hevc ? "HEVC" : "H.264") + " " + (bps / 1000) + " kbps";
                tb.setEncoderFactory(new DefaultEncoderFactory.Builder(this)
                        .setRequestedVideoEncoderSettings(new VideoEncoderSettings.Builder()
                                .setBitrate((int) Math.min(bps, 100_000_000L))
                                .setBitrateMode(android.media.MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
                                .setiFrameIntervalSeconds(2f).build())
                        .setEnableFallback(true).build());
            }
            // Mode 2 with video and mode 1 reach here with an empty video effect list, so only the
            // audio processor list can change the output.
            eb.setEffects(new Effects(aproc, vfx));

            // onCompleted leads to the save step in finishOk, and onError leads to fail, which
            // ends the run and deletes the partial file.
            tf = tb.addListener(new Transformer.Listener() {
                @Override
                public void onCompleted(Composition c, ExportResult r) {
                    finishOk();
                }

                @Override
                public void onError(Composition c, ExportResult r, ExportException e) {
                    fail(e);
                }
            }).build();
            tf.start(eb.build(), outFile.getAbsolutePath());
            status.setText("جاري المعالجة... سيب الشاشة مفتوحة والتطبيق قدامك");
            // The first poll runs after 500 ms, and each later poll runs 700 ms after the one
            // before.
            h.postDelayed(poll, 500);
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * Scans the regular codec list for any encoder that declares the H.265 MIME type. Any
     * exception from the codec query counts as "not available".
     */
    static boolean hevcEncoderAvailable() {
        try {
            android.media.MediaCodecList ml = new android.media.MediaCodecList(
                    android.media.MediaCodecList.REGULAR_CODECS);
            for (android.media.MediaCodecInfo ci : ml.getCodecInfos()) {
                if (!ci.isEncoder())
                    continue;
                for (String t : ci.getSupportedTypes())
                    if (t.equalsIgnoreCase(MimeTypes.VIDEO_H265))
                        return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Rounds to the nearest whole number and then bumps odd values up by one, because encoders
     * expect even dimensions. Example: 853.3 rounds to 853 and becomes 854.
     */
    static int even(double v) {
        int i = (int) Math.round(v);
        return (i % 2 != 0) ? i + 1 : i;
    }

    /**
     * Shared error path for setup errors, export errors and save errors. It stops polling, lets
     * the screen sleep again, deletes the cache file, re-enables the buttons and shows the
     * exception message.
     */
    void fail(Exception e) {
        busy = false;
        h.removeCallbacks(poll);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (outFile != null)
            outFile.delete();
        go.setEnabled(true);
        pick.setEnabled(true);
        status.setText("حصلت مشكلة: " + e.getMessage());
        result.setText("");
    }

    /**
     * Runs when the export finishes. It copies the cache file into the shared audio or video
     * collection on a background thread, so the main thread is not blocked by a large copy. busy
     * stays true until the copy ends, which keeps the controls locked during the save.
     */
    void finishOk() {
        h.removeCallbacks(poll);
        // The export is over, so leaving during the save below does not delete the file it copies.
        tf = null;
        bar.setProgress(100);
        status.setText("بحفظ الملف في المعرض...");
        // The values are copied into locals so the worker thread keeps this run's file, type and
        // name even if the fields are replaced later.
        final File exported = outFile;
        final boolean audio = audioOut;
        final String srcname = srcName;
        new Thread(() -> {
            try {
                // اسم واضح ومع بعض
                String base = srcname.replaceAll("\\.[^.]+$", "");
                String outName = base + (audio ? "_audio.m4a" : (mode == 2 ? "_clean.mp4" : "_compressed.mp4"));
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, outName);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, audio ? "audio/mp4" : "video/mp4");
                Uri coll;
                if (audio) {
                    coll = Build.VERSION.SDK_INT >= 29 ? MediaStore.Audio.Media.getContentUri("external_primary")
                            : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    if (Build.VERSION.SDK_INT >= 29)
                        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/VideoTool");
                } else {
                    coll = Build.VERSION.SDK_INT >= 29 ? MediaStore.Video.Media.getContentUri("external_primary")
                            : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    if (Build.VERSION.SDK_INT >= 29)
                        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/VideoTool");
                }
                // On API 29 and up the entry is marked pending, which keeps it hidden from other
                // apps until the copy below finishes and the flag is cleared.
                if (Build.VERSION.SDK_INT >= 29)
                    cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri out = getContentResolver().insert(coll, cv);
                try (java.io.InputStream is = new java.io.FileInputStream(exported);
                        java.io.OutputStream os = getContentResolver().openOutputStream(out)) {
                    // Copies in 1 MiB chunks until read returns −1 at the end of the file.
                    byte[] buf = new byte[1 << 20];
                    int n;
                    while ((n = is.read(buf)) > 0)
                        os.write(buf, 0, n);
                } catch (java.io.IOException e) {
                    // A failed copy leaves no half-written (pending) entry in the gallery.
                    getContentResolver().delete(out, null, null);
                    throw e;
                }
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentValues done = new ContentValues();
                    done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    getContentResolver().update(out, done, null, null);
                }
                // The size is read before the cache copy is deleted so the before and after line
                // can show it.
                long outSize = exported.length();
                exported.delete();
                savedUri = out;
                runOnUiThread(() -> {
                    busy = false;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    go.setEnabled(true);
                    pick.setEnabled(true);
                    status.setText("تم الحفظ في " + (audio ? "Music/VideoTool" : "Movies/VideoTool"));
                    // The saving is shown only for compression. Example: 100 MB in and 30 MB out
                    // gives 70%. Math.max(1, srcSize) prevents division by zero, and the outer max
                    // clamps growth to 0%.
                    result.setText("قبل: " + fmtSize(srcSize) + "  ←  بعد: " + fmtSize(outSize)
                            + (((!audio) && mode != 2) ? "  (وفّرت "
                                    + Math.max(0, 100 - (int) (outSize * 100 / Math.max(1, srcSize))) + "%) " + usedInfo : ""));
                    open.setVisibility(View.VISIBLE);
                });
            } catch (Exception e) {
                // fail removes the cache file; a failed copy has already removed its MediaStore
                // entry above.
                runOnUiThread(() -> fail(e));
            }
        }).start();
    }

    /**
     * Opens the last saved file in any app that handles its type and grants that app read access.
     * If no app can open it, a toast points the user to the gallery.
     */
    void openResult() {
        if (savedUri == null)
            return;
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The MIME type comes from audioOut as it is now, which is the type of the last export.
        i.setDataAndType(savedUri, audioOut ? "audio/mp4" : "video/mp4");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(this, "مفيش تطبيق يفتح الملف، شوفه من المعرض", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An export still running when the activity goes away is cancelled so it does not keep
        // writing to the cache; the poll stops and the partial file is deleted.
        if (tf != null && busy) {
            tf.cancel();
            busy = false;
            h.removeCallbacks(poll);
            if (outFile != null)
                outFile.delete();
        }
    }
}
