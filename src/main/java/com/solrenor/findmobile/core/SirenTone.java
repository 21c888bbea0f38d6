package com.solrenor.findmobile.core;

/**
 * Sirene do alarme, gerada em PCM 16 bits, sem arquivo nenhum.
 */
public final class SirenTone {

    public static final int RATE = 44100;
    public static final int TRACKS = 3;
    private static final double FROM_HZ = 1800, TO_HZ = 3600;
    private static final double SECONDS = 0.36;

    private SirenTone() {}

    /** Buffer com TRACKS trechos do tamanho da sirene; so o trecho t (modulo TRACKS) tem som. */
    public static short[] turn(int t) {
        final short[] body = build();
        final short[] pcm = new short[body.length * TRACKS];
        // A negative t stays in range: t = -1 uses slot 2.
        final int idx = Math.floorMod(t, TRACKS);
        System.arraycopy(body, 0, pcm, body.length * idx, body.length);
        return pcm;
    }

    /** Varredura linear de FROM_HZ a TO_HZ em SECONDS, seno saturado por tanh. */
    public static short[] build() {
        final int n = (int) Math.round(SECONDS * RATE);
        final short[] pcm = new short[n];
        double phase = 0;
        for (int i = 0; i < n; i++) {
            final double g = 3.0;
            // Dividing by tanh(g) puts the peak at exactly ±32767, so the cast to short never
            // overflows.
            pcm[i] = (short) Math.round(Math.tanh(Math.sin(phase) * g) * 32767.0 / Math.tanh(g));
            final double hz = i * (TO_HZ - FROM_HZ) / n + FROM_HZ;
            // Summing the phase per sample keeps the wave continuous as the frequency rises.
            phase += hz * (Math.PI * 2.0) / RATE;
        }
        return pcm;
    }

    /** Ganho por trecho: 1 = -24 dB, 2 = -16 dB, 3 = -8 dB, o resto sem atenuacao. */
    public static float gain(int track) {
        switch (track) {
            // 10^(-8/20) ≈ 0.3981, and likewise for -16 and -24 dB.
            case 3: return 0.3981f;
            case 2: return 0.1585f;
            case 1: return 0.0631f;
            default: return 1f;
        }
    }
}
