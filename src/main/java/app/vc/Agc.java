package app.vc;

/** Loudness normalization with per-sample interpolated gain and soft clipping. */
public class Agc {
    final int rate;
    final float target;
    final float maxGain;
    float gain = 1f;
    float env = 0f;

    public Agc(int sampleRate, float targetRms, float maxGainDb) {
        this.rate = sampleRate;
        this.target = targetRms;
        // Decibels to linear amplitude: 15 dB gives 10^0.75, about 5.62x.
        this.maxGain = (float) Math.pow(10, maxGainDb / 20.0);
    }

    /** Process whole window in place with per-sample smoothing. */
    public void process(float[][] s, int n) {
        int ch = s.length;
        // At 48000 Hz a block is 480 samples; the floor of 1 keeps the loop advancing below 100
        // Hz.
        int block = Math.max(1, rate / 100); // ~10ms envelope updates
        for (int i = 0; i < n; i += block) {
            int j = Math.min(n, i + block);
            double e2 = 0;
            for (int c = 0; c < ch; c++)
                for (int k = i; k < j; k++) {
                    float v = s[c][k];
                    e2 += v * v;
                }
            float rms = (float) Math.sqrt(e2 / ((j - i) * ch));
            env = rms > env ? env * 0.8f + rms * 0.2f : env * 0.995f + rms * 0.005f;
            // Below 3e-3 the gain is held, so near-silence is not boosted.
            float tg = env > 3e-3f ? Math.min(maxGain, Math.max(0.5f, target / env)) : gain;
            // gain smoothing to avoid pumping; faster when lowering gain, slower when raising it
            float a = tg < gain ? 0.02f : 0.0015f;
            for (int k = i; k < j; k++) {
                // Over one block the gain closes roughly 4*a of the gap, about 8% when lowering.
                gain += (tg - gain) * a / block * 4f;
                for (int c = 0; c < ch; c++) {
                    float v = s[c][k] * gain;
                    s[c][k] = softClip(v);
                }
            }
        }
    }

    /**
     * Identity below 0.85; above it the tanh knee approaches 0.99.
     */
    static float softClip(float v) {
        float av = Math.abs(v);
        if (av < 0.85f) return v;
        // tame to ~0.99 with tanh knee
        float out = 0.85f + (float) Math.tanh((av - 0.85f) / 0.15f) * 0.14f;
        return v < 0 ? -out : out;
    }
}
