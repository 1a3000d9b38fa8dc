package app.vc;

import java.util.Arrays;

/** Streaming spectral denoiser with overlap-add and Wiener gain. */
public class SpectralDenoiser {
    static final int N = 1024;
    static final int BINS = N / 2 + 1;
    /**
     * 1024-sample frames, 513 bins, 256-sample hop: four frames overlap every sample.
     */
    static final int HOP = N / 4;
    public static float DD = 0.94f; // decision-directed smoothing weight
    public static float NF = 1.6f; // noise estimate scale

    final float[] win = new float[N];
    final float[] sqrtHann = new float[N];
    final float[] acc = new float[N];

    final float gmin;
    // Frame counters:
    //   pendN    - samples fed since the last hop; a frame is processed when it reaches HOP.
    //   frames   - completed frames; the first one seeds the noise estimate.
    //   skip     - emits still suppressed during warm-up.
    //   totalIn/totalOut/realIn - sample counts used by flush() to trim the zero padding.
    int pendN = 0;
    int frames = 0;
    /**
     * Dropping the first N-HOP = 768 emits, which cover the zero-filled start of the window,
     * aligns output sample i with input sample i.
     */
    int skip = N - HOP; // warm-up: suppress first N-HOP emits
    long totalIn = 0, totalOut = 0, realIn = 0;

    float[] out = new float[4096];
    int outN = 0;
    final float[] re = new float[N];
    final float[] im = new float[N];
    final float[] noise = new float[BINS];
    final float[] smoothedPower = new float[BINS];
    final float[] prevAmp2 = new float[BINS];
    final float[] gain = new float[BINS];
    final float[] smoothedGain = new float[BINS];

    // Precomputed FFT twiddle tables cos(2*pi*n/N) and -sin(2*pi*n/N) per butterfly index,
    // plus bit-reversal permutation table, avoiding trig calls per frame. Inverse FFT negates sin.
    final float[] cosT = new float[N / 2];
    final float[] sinT = new float[N / 2];
    final int[] rev = new int[N];

    // Strength 0 mildest ... 2 strongest suppression (lower gain floor).
    public SpectralDenoiser(int strength) {
        this.gmin = strength == 0 ? 0.35f : strength == 1 ? 0.20f : 0.10f;
        // Applied at analysis and synthesis, so each frame is weighted by a full Hann overall.
        for (int i = 0; i < N; i++) sqrtHann[i] = (float) Math.sqrt(0.5 - 0.5 * Math.cos(2 * Math.PI * i / N));
        for (int k = 0; k < N / 2; k++) {
            double a = 2 * Math.PI * k / N;
            cosT[k] = (float) Math.cos(a);
            sinT[k] = (float) -Math.sin(a); // forward convention; inverse flips sign in fft
        }
        int bits = Integer.numberOfTrailingZeros(N);
        // bits is 10, so index 1 maps to 512.
        for (int i = 0; i < N; i++) rev[i] = Integer.reverse(i) >>> (32 - bits);
        Arrays.fill(gain, 1f);
    }

    // Iterative Cooley-Tukey in-place radix-2 FFT. `inv` flips twiddle sign, caller divides by N.
    void fft(float[] r, float[] ii, boolean inv) {
        for (int i = 0; i < N; i++) {
            int j = rev[i];
            if (j > i) {
                float t = r[i]; r[i] = r[j]; r[j] = t;
                t = ii[i]; ii[i] = ii[j]; ii[j] = t;
            }
        }
        for (int len = 2; len <= N; len <<= 1) {
            int half = len >> 1, stride = N / len;
            for (int i = 0; i < N; i += len) {
                for (int k = 0; k < half; k++) {
                    float c = cosT[k * stride], s = inv ? -sinT[k * stride] : sinT[k * stride];
                    int a = i + k, b = a + half;
                    float xr = r[b] * c - ii[b] * s, xi = r[b] * s + ii[b] * c;
                    r[b] = r[a] - xr; ii[b] = ii[a] - xi;
                    r[a] += xr; ii[a] += xi;
                }
            }
        }
    }

    void emit(float s) {
        if (outN == out.length) out = Arrays.copyOf(out, out.length * 2);
        out[outN++] = s;
    }

    void frameStep() {
        for (int i = 0; i < N; i++) { re[i] = win[i] * sqrtHann[i]; im[i] = 0; }
        fft(re, im, false);
        for (int k = 0; k < BINS; k++) {
            float p = re[k] * re[k] + im[k] * im[k] + 1e-3f;
            // The first frame seeds the noise estimate with its own power, treating the opening
            // audio as noise.
            if (frames == 0) { noise[k] = p; smoothedPower[k] = p; }
            smoothedPower[k] = smoothedPower[k] * 0.8f + p * 0.2f;
            // Noise falls to the smoothed power at once but rises only 0.15% of the gap per frame.
            noise[k] = smoothedPower[k] < noise[k]
                    ? smoothedPower[k] : noise[k] + (smoothedPower[k] - noise[k]) * 0.0015f;
            float n = noise[k] * NF + 1e-3f;
            float gp = Math.max(p / n - 1f, 0f);
            float xi = DD * (prevAmp2[k] / n) + (1 - DD) * gp;
            // Floored at gmin: 0.35, 0.20 or 0.10 by strength.
            smoothedGain[k] = Math.max(gmin, xi / (1 + xi));
        }
        for (int k = 0; k < BINS; k++) {
            float g = smoothedGain[Math.max(0, k - 1)] * 0.25f + smoothedGain[k] * 0.5f
                    + smoothedGain[Math.min(BINS - 1, k + 1)] * 0.25f;
            gain[k] = g;
            prevAmp2[k] = g * g * (re[k] * re[k] + im[k] * im[k]);
            re[k] *= g;
            im[k] *= g;
            // Mirrors bins 1..511 as conjugates so the inverse transform is real; bins 0 and 512
            // have no mirror.
            if (k > 0 && k < N / 2) {
                re[N - k] = re[k];
                im[N - k] = -im[k];
            }
        }
        fft(re, im, true);
        // Four Hann-weighted frames at hop N/4 sum to 2, so 0.5 restores unity gain; /N completes
        // the inverse FFT.
        for (int i = 0; i < N; i++) acc[i] += (re[i] / N) * sqrtHann[i] * 0.5f; // synthesis window
        // Only the first HOP samples of acc get no further overlap, so only they are final.
        for (int i = 0; i < HOP; i++) {
            if (skip > 0) { skip--; } else { emit(acc[i]); totalOut++; } // warm-up suppression
        }
        System.arraycopy(acc, HOP, acc, 0, N - HOP);
        Arrays.fill(acc, N - HOP, N, 0f);
        frames++;
    }

    void feed(float s) {
        if (pendN == 0) System.arraycopy(win, HOP, win, 0, N - HOP); // shift every HOP input
        win[pendN + (N - HOP)] = s;
        pendN++; totalIn++;
        if (pendN == HOP) { pendN = 0; frameStep(); }
    }

    public float[] process(float[] x, int n) {
        outN = 0;
        for (int i = 0; i < n; i++) { feed(x[i]); realIn++; } // fixed N-HOP emit lag
        return Arrays.copyOf(out, outN);
    }

    public float[] flush() {
        outN = 0;
        long guard = 0;
        // Zeros are fed until output catches up with real input; output comes HOP at a time, so
        // the overshoot is trimmed below.
        while (totalOut < realIn) {
            feed(0f); guard++;
            if (guard > 4096) break; // guard against runaway
        }
        int emitted = outN;
        long excess = totalOut - realIn;
        if (excess > 0) emitted -= (int) excess; // trim trailing silence
        return Arrays.copyOf(out, Math.max(0, emitted));
    }
}
