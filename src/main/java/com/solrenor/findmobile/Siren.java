package com.solrenor.findmobile;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import com.solrenor.findmobile.core.J;
import com.solrenor.findmobile.core.SirenTone;
import com.solrenor.findmobile.core.Wire;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The siren. It rings the phone as loudly as it can, on three audio tracks, with vibration and
 * the torch, and keeps doing so until it is stopped.
 */
public final class Siren {
    private static final String TAG = "FindMobile";

    /** Period of the tick that keeps the siren going. */
    private static final long TICK_MS = 300;
    /** How long a preview plays. */
    private static final long PREVIEW_MS = 3000;

    /** Marks a stream whose volume a preview did not hold. */
    private static final int NOT_HELD = -2;


    private static Siren instance;

    /**
     * Lazily made singleton; it keeps the application context when there is one, not a short-lived
     * receiver or activity context.
     */
    static synchronized Siren get(Context context) {
        if (instance == null) {
            instance = new Siren(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /** The instance if there is one, without creating it. */
    static synchronized Siren peek() { return instance; }

    private final Context ctx;
    private final AudioManager audio;
    private final NotificationManager notes;
    /**
     * The tick, the preview end and the delayed screen lighting all run on the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** The orders that started or raised the siren; each is acknowledged when it stops. */
    private final List<Core.Incoming> causes = new ArrayList<>();

    /** Name of the sender of the latest order. */
    private volatile String fromName = "";
    /** The siren's level. */
    private volatile int level = Wire.LEVEL_FULL;
    /** Run when the siren stops. */
    private final CopyOnWriteArrayList<Runnable> watchers = new CopyOnWriteArrayList<>();


    /** The streams behind the alarm, bypass and call tracks, in that order. */
    private static final int[] SAMPLE_STREAMS = {
            AudioManager.STREAM_ALARM, AudioManager.STREAM_MUSIC, AudioManager.STREAM_VOICE_CALL };

    private volatile boolean active;
    /** When it started, in epoch milliseconds. */
    private volatile long since;
    private int ticks;

    /* The three tracks that play the tone: on the alarm usage, on the accessibility usage and on
     * the voice call usage. The last two prefer the built-in speaker. */
    private AudioTrack alarm;
    private AudioTrack bypass;
    private AudioTrack call;

    /** The tone for a level and a track index. */
    private static short[] tone(int level, int index) {
        // Level 4 uses one tone for every track; other levels take a tone per track index.
        return level == Wire.LEVEL_FULL ? SirenTone.build() : SirenTone.turn(index);
    }

    private String torchId;

    private PowerManager.WakeLock wake;
    /** Keeps the screen on while the siren rings. */
    private PowerManager.WakeLock screen;

    private AudioFocusRequest focus;
    /* Volumes found before the siren raised them, put back when it stops; -1 leaves a stream as
     * it is. */
    private int savedCall = -1;
    private int savedAlarm = -1;
    private int savedMusic = -1;
    /** The tracks of a preview and the volumes it raised. */
    private final AudioTrack[] sample = new AudioTrack[3];
    private final int[] sampleSaved = {-1, -1, -1};
    private final boolean[] sampleHeld = new boolean[3];
    private boolean sampling;

    private int vibrationUse = -1;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!active) return;
            ticks++;
            /* The volumes are kept at their maximum and the torch blinks. */
            raise();
            // The torch is on for one 300 ms tick and off for the next.
            torch(ticks % 2 == 1);
            // 10 ticks of 300 ms make the 3 s period.
            if (ticks % 10 == 0) {
                /* Every third second: tracks that were lost are rebuilt, the vibration is
                 * refreshed and the limits are checked. */
                play();
                vibrate();
                guard();
            }
            // guard() may have stopped the siren during this tick, so active is read again before
            // rescheduling.
            if (active) main.postDelayed(this, TICK_MS);
        }
    };

    private Siren(Context context) {
        ctx = context;
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        notes = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /* State for the UI. */

    public boolean active() { return active; }
    /** Epoch milliseconds. */
    public long since() { return since; }
    public String fromName() { return fromName; }
    public int level() { return level; }

    /** Registers a callback run when the siren stops. */
    void watch(Runnable onChange) { watchers.addIfAbsent(onChange); }
    void unwatch(Runnable onChange) { watchers.remove(onChange); }

    /** Starts the siren, or raises its level when it already rings. */
    void start(Core.Incoming incoming) {
        // The sender's name follows every order, even one that does not raise the level.
        fromName = incoming.fromName;
        /* Every cause is kept, so that each one is acknowledged when the siren stops. */
        causes.add(incoming);

        if (active) {
            /* Only a higher level changes the running siren. */
            if (incoming.level > level) {
                level = incoming.level;
                // Level 4 has a different tone, so the tracks are freed and play() rebuilds them;
                // for other levels play() keeps the tracks and only the gain changes.
                if (level == Wire.LEVEL_FULL) silence();
                play();
                Core.get(ctx).changed();
                Log.i(TAG, "siren raised to level " + level);
            }
            // Every order gets its ringing acknowledgement at once, raised or not.
            report(incoming);
            return;
        }

        /* A running preview ends here without restoring; the volumes it saved are taken over,
         * since the system now reports the preview's raised values. */
        int[] carry = endSample(false);
        active = true;
        level = incoming.level;
        since = System.currentTimeMillis();
        ticks = 0;

        CoreService.start(ctx, "siren");
        try {
            wake = ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "findmobile:siren");
            /* Six hours at most, so a missed stop does not hold the lock forever. */
            wake.acquire(6 * 60 * 60_000L);
        } catch (RuntimeException e) {
            Log.w(TAG, "no wake lock for the siren", e);
        }

        liftDoNotDisturb();
        // NOT_HELD means the preview did not hold this stream, so its current volume is read;
        // otherwise the preview's saved value, -1 for muted, is kept.
        savedAlarm = carry[0] == NOT_HELD ? saved(AudioManager.STREAM_ALARM) : carry[0];
        savedMusic = carry[1] == NOT_HELD ? saved(AudioManager.STREAM_MUSIC) : carry[1];
        savedCall = carry[2] == NOT_HELD ? saved(AudioManager.STREAM_VOICE_CALL) : carry[2];
        raise();
        play();
        vibrate();
        // The torch is looked up after the tracks start; the first tick turns it on.
        torchId = findTorch();

        Notes.siren(ctx, fromName, incoming.test);
        show();
        /* An unlocked phone with its screen off gets the screen lit only after a delay. */
        if (asleepUnlocked()) {
            // since identifies this run of the siren.
            long raised = since;
            main.postDelayed(() -> {
                /* Only if that same siren is still active: in the meantime it may well have
                 * been stopped and a new one started. */
                if (active && since == raised) lightScreen();
            }, 6_000);
        } else {
            lightScreen();
        }

        // The first tick comes 300 ms after the start.
        main.postDelayed(tick, TICK_MS);
        /* The acknowledgement follows shortly, once the tracks are playing. */
        main.postDelayed(() -> {
            // Skipped when the siren stopped within 700 ms, even if another has started since;
            // stop() then acknowledged the order as stopped and dropped it from causes.
            if (active && causes.contains(incoming)) report(incoming);
        }, 700L);
        Core.get(ctx).changed();
        Log.i(TAG, "siren started at level " + level);
    }

    /** Lights the screen and brings the sound back up while the siren rings. */
    void kick() {
        if (!active) return;
        lightScreen();
        CoreService.start(ctx, "siren-screen");
        raise();
        play();
    }

    /** Stops the siren, puts back the volumes and Do Not Disturb, and acknowledges every cause. */
    void stop(String why) {
        if (!active) return;
        // active is cleared first so the tick and the delayed callbacks do nothing from here on.
        active = false;
        main.removeCallbacks(tick);

        silence();
        // Reset so the next vibrate() always starts a vibration.
        vibrationUse = -1;
        try { if (focus != null) audio.abandonAudioFocusRequest(focus); }
        catch (RuntimeException ignore) {}
        focus = null;

        if (vibrator != null) vibrator.cancel();
        torch(false);

        /* The volumes go back to what they were; a stream saved as -1 is left as it is. */
        restore(AudioManager.STREAM_ALARM, savedAlarm);
        restore(AudioManager.STREAM_MUSIC, savedMusic);
        restore(AudioManager.STREAM_VOICE_CALL, savedCall);
        if (savedFilter != -1) {
            try {
                // Only the none, alarms and priority filters are ever set here.
                if (savedFilter == NotificationManager.INTERRUPTION_FILTER_NONE) {
                    notes.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
                } else if (savedFilter == NotificationManager.INTERRUPTION_FILTER_ALARMS) {
                    notes.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
                } else {
                    /* Any other saved filter is put back as priority. */
                    notes.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                }
            } catch (RuntimeException ignore) {}
            // Reset so a later siren saves the filter again.
            savedFilter = -1;
        }

        Notes.cancelSiren(ctx);
        // Whole seconds, rounded down: 95,400 ms gives 95.
        long secs = (System.currentTimeMillis() - since) / 1000;
        Core core = Core.get(ctx);
        for (Core.Incoming cause : causes) core.ack(cause, "stopped",
                J.obj("why", why, "secs", secs));
        // Cleared so the next siren acknowledges only its own orders.
        causes.clear();

        if (wake != null && wake.isHeld()) wake.release();
        wake = null;
        if (screen != null && screen.isHeld()) screen.release();
        screen = null;
        // Watchers run after every resource is freed; the copy-on-write list lets a watcher
        // unwatch itself while the loop runs.
        for (Runnable watching : watchers) watching.run();
        core.changed();
        Log.i(TAG, "siren stopped: " + why);
    }

    /** Stops the siren after the configured time limit, or on a nearly empty battery. */
    private void guard() {
        /* The limit is in minutes; 0 disables it. */
        int limit = Core.get(ctx).store.getInt("sirenLimitMin", 0);
        // The long factor keeps the product from overflowing int: 30 minutes gives 1,800,000 ms.
        if (limit > 0
                && System.currentTimeMillis() - since >= limit * 60_000L) {
            stop("limit");
            return;
        }
        int[] batt = Locator.battery(ctx);
        // Only a batt[0] from 0 to 5 with batt[1] at 0 stops the siren; a negative batt[0] never
        // does.
        if (batt[0] >= 0 && batt[0] <= 5 && batt[1] == 0) {
            stop("battery");
            /* The locator sends its last report before the battery runs out. */
            Locator.get(ctx).sendLast(true);
        }
    }

    /** Acknowledges an order as ringing, with the stream that is most likely heard. */
    private void report(Core.Incoming incoming) {
        int stream = AudioManager.STREAM_ALARM;
        String path;
        // A volume of -1, from a failed read, counts as unheard too; then the call track wins over
        // the accessibility track, and with neither the path stays "alarm".
        if (alarm == null || muted(AudioManager.STREAM_ALARM)
                || volume(AudioManager.STREAM_ALARM) <= 0) {
            if (call != null) {
                path = "call";
                stream = AudioManager.STREAM_VOICE_CALL;
            } else if (bypass != null) {
                stream = AudioManager.STREAM_MUSIC;
                path = "media";
            } else {
                path = "alarm";
            }
        } else {
            path = "alarm";
        }
        Core.get(ctx).ack(incoming, "ringing",
                J.obj("vol", volume(stream),
                        "max", audio.getStreamMaxVolume(stream),
                        "path", path,
                        "level", level,
                        "dnd", notes.getCurrentInterruptionFilter(),
                        "ringer", audio.getRingerMode(),
                        "torch", torchId != null,
                        "batt", Locator.battery(ctx)[0]));
    }

    private boolean muted(int stream) {
        try { return audio.isStreamMute(stream); }
        catch (RuntimeException e) { return false; }
    }

    /** The volume to put back later, or -1 when the stream is muted. */
    private int saved(int stream) {
        // restore() skips -1, so a muted stream keeps whatever volume it has when the siren stops.
        return muted(stream) ? -1 : volume(stream);
    }

    /** True when the screen is off but the phone is not locked. */
    private boolean asleepUnlocked() {
        // Any failure gives false, so the screen is lit at once.
        boolean asleep = false;
        try {
            PowerManager power = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            KeyguardManager keyguard = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
            if (power != null && keyguard != null && !power.isInteractive()
                    && !keyguard.isKeyguardLocked()) {
                asleep = true;
            }
        } catch (RuntimeException ignore) {}
        return asleep;
    }

    private void lightScreen() {
        // One screen lock per siren; stop() releases it and clears the field.
        if (screen != null) return;
        try {
            screen = ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP, "findmobile:siren-screen");
            // Six hours: 6 × 60 × 60,000 = 21,600,000 ms.
            screen.acquire(6 * 60 * 60_000L);
        } catch (RuntimeException e) {
            Log.w(TAG, "the screen could not be lit", e);
        }
    }

    private int volume(int stream) {
        try { return audio.getStreamVolume(stream); }
        catch (RuntimeException e) { return -1; }
    }

    private void raise() {
        for (int stream : SAMPLE_STREAMS) {
            try {
                int max = audio.getStreamMaxVolume(stream);
                // Set only when it differs, since raise() runs on every 300 ms tick.
                if (audio.getStreamVolume(stream) != max) {
                    audio.setStreamVolume(stream, max, 0);
                }
            } catch (RuntimeException ignore) {}
        }
    }

    private void restore(int stream, int level) {
        // A negative level means nothing was saved for this stream.
        if (level < 0) return;
        try { audio.setStreamVolume(stream, level, 0); }
        catch (RuntimeException ignore) {}
    }

    /** The interruption filter found before the siren lifted it, or -1. */
    private int savedFilter = -1;

    /** Turns Do Not Disturb off when the app may, keeping the old filter for stop(). */
    private void liftDoNotDisturb() {
        try {
            int now = notes.getCurrentInterruptionFilter();
            // Nothing to lift, and savedFilter stays -1, so stop() leaves the filter alone.
            if (now == NotificationManager.INTERRUPTION_FILTER_ALL
                    || now == NotificationManager.INTERRUPTION_FILTER_UNKNOWN) return;
            // Without policy access nothing is saved or changed.
            if (!notes.isNotificationPolicyAccessGranted()) return;
            savedFilter = now;
            notes.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        } catch (RuntimeException e) {
            /* Not allowed: the siren still rings. */
        }
    }

    private void silence() {
        // The fields are cleared so play() builds new tracks.
        for (AudioTrack track : new AudioTrack[] {alarm, bypass, call}) free(track);
        alarm = null;
        bypass = null;
        call = null;
    }

    private static void free(AudioTrack track) {
        if (track == null) return;
        // Errors are ignored so the remaining tracks are still freed.
        try { track.pause(); track.flush(); track.release(); }
        catch (RuntimeException ignore) {}
    }

    /** Takes audio focus, builds the tracks that are missing and starts those not playing. */
    private void play() {
        AudioAttributes sound = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

        // Focus is requested once per siren; stop() abandons it and clears the field.
        if (focus == null) {
            try {
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                        .setAudioAttributes(sound).build();
                audio.requestAudioFocus(focus);
            } catch (RuntimeException ignore) {}
        }

        // A track left null by silence() or by a failed build is rebuilt here, up to every 3 s
        // from the tick.
        if (alarm == null) alarm = track(tone(level, 0), sound, false);
        if (bypass == null) bypass = track(tone(level, 1),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(), true);
        if (call == null) call = track(tone(level, 2),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(), true);
        // Applied after building, since track() sets every new track to 1.0.
        gain();

        /* A track that refuses to start does not keep the others from playing. */
        for (AudioTrack channel : new AudioTrack[] {alarm, bypass, call}) {
            if (channel == null) continue;
            // A track already playing is left alone so its loop is not restarted.
            try { if (channel.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) channel.play(); }
            catch (RuntimeException e) { Log.w(TAG, "a siren track would not play", e); }
        }
    }

    /** Sets the level's gain on every track. */
    private void gain() {
        float gain = SirenTone.gain(level);
        for (AudioTrack track : new AudioTrack[] {alarm, bypass, call}) {
            if (track == null) continue;
            try { track.setVolume(gain); } catch (RuntimeException ignore) {}
        }
    }

    /* ---------------------------------------------------------------- preview */

    /** Plays a few seconds of the siren for the given setting, without starting it. */
    boolean preview(int setting) {
        // No preview while the siren rings.
        if (active) return false;
        // The previous preview's tracks are freed, but sampleHeld and sampleSaved stay, so the
        // volumes first saved are the ones put back.
        main.removeCallbacks(endPreview);
        for (int i = 0; i < sample.length; i++) {
            free(sample[i]);
            sample[i] = null;
        }

        int level = Wire.level(setting);
        /* The accessibility track is skipped while music plays, unless a preview already holds
         * its stream; the call track is skipped during a call. */
        boolean holds = false;
        boolean talking;
        try {
            holds = audio.isMusicActive();
            talking = audio.getMode() != AudioManager.MODE_NORMAL;
        } catch (RuntimeException e) {
            // A failed read leaves holds false and talking false, so neither track is skipped.
            talking = false;
        }
        AudioAttributes[] attrs = {
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
                holds && !sampleHeld[1] ? null : new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
                talking ? null : new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()};
        int started = 0;
        for (int i = 0; i < 3; i++) {
            // Tracks 1 and 2 prefer the built-in speaker, as in play().
            sample[i] = attrs[i] == null ? null : track(tone(level, i), attrs[i], i > 0);
            if (sample[i] == null) continue;
            started++;
            /* The stream is raised for the preview; its original volume is saved only once. */
            if (!sampleHeld[i]) {
                sampleSaved[i] = saved(SAMPLE_STREAMS[i]);
                sampleHeld[i] = true;
            }
            try {
                int max = audio.getStreamMaxVolume(SAMPLE_STREAMS[i]);
                if (audio.getStreamVolume(SAMPLE_STREAMS[i]) != max) {
                    audio.setStreamVolume(SAMPLE_STREAMS[i], max, 0);
                }
            } catch (RuntimeException ignore) {}
        }
        // Set even when nothing started, so stopPreview() below puts back the volumes held by
        // earlier previews.
        sampling = true;
        if (started == 0) {
            stopPreview();
            return false;
        }

        float gain = SirenTone.gain(level);
        for (AudioTrack track : sample) {
            if (track == null) continue;
            try { track.setVolume(gain); track.play(); }
            catch (RuntimeException e) { Log.w(TAG, "a track of the sample would not play", e); }
        }
        // The preview ends by itself after 3 s.
        main.postDelayed(endPreview, PREVIEW_MS);
        return true;
    }

    /** Ends the preview and puts back the volumes it raised. */
    void stopPreview() { endSample(true); }

    /** Ends the preview, restoring the saved volumes or, when restore is false, returning them
     *  per stream (NOT_HELD where none was saved). */
    private int[] endSample(boolean restore) {
        // With no preview running every stream reports NOT_HELD.
        int[] passed = {NOT_HELD, NOT_HELD, NOT_HELD};
        main.removeCallbacks(endPreview);
        if (!sampling) return passed;
        sampling = false;
        for (int i = 0; i < sample.length; i++) {
            free(sample[i]);
            sample[i] = null;
            if (!sampleHeld[i]) continue;
            // A saved -1, for a muted stream, is passed as -1 and stays distinct from NOT_HELD.
            if (restore) restore(SAMPLE_STREAMS[i], sampleSaved[i]);
            else passed[i] = sampleSaved[i];
            sampleHeld[i] = false;
            sampleSaved[i] = -1;
        }
        return passed;
    }

    /**
     * A single Runnable instance, so removeCallbacks matches the posted one.
     */
    private final Runnable endPreview = this::stopPreview;

    /** Builds a looping static track of the tone, or null when it cannot be made. */
    private AudioTrack track(short[] wave, AudioAttributes attrs, boolean speaker) {
        try {
            // 16-bit mono takes two bytes per sample: 44,100 samples, one second, need 88,200
            // bytes.
            AudioTrack built = new AudioTrack.Builder()
                    .setAudioAttributes(attrs)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SirenTone.RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(wave.length * 2).build();
            built.write(wave, 0, wave.length);
            // A loop count of -1 repeats the whole wave until the track is paused.
            built.setLoopPoints(0, wave.length, -1);
            built.setVolume(1.0f);
            /* These tracks are routed to the built-in speaker when there is one. */
            if (speaker) {
                for (AudioDeviceInfo out : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    if (out.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        built.setPreferredDevice(out);
                        break;
                    }
                }
            }
            return built;
        } catch (RuntimeException e) {
            Log.w(TAG, "a siren track could not be made", e);
            return null;
        }
    }

    /* ------------------------------------------------------------- vibration */

    private Vibrator vibrator;

    private void vibrate() {
        try {
            vibrator = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? ((VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE))
                            .getDefaultVibrator()
                    : (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            // vibrationUse is not changed here, so a later call tries again.
            if (vibrator == null || !vibrator.hasVibrator()) return;
            /* 0 without Do Not Disturb, 1 with it: then the vibration uses the accessibility
             * usage instead of the alarm one. */
            int filter = notes.getCurrentInterruptionFilter();
            int use = (filter == NotificationManager.INTERRUPTION_FILTER_ALL
                    || filter == NotificationManager.INTERRUPTION_FILTER_UNKNOWN)
                    ? 0 : 1;
            /* Checked again on every third second, so a change of Do Not Disturb is followed. */
            if (use == vibrationUse) return;
            vibrationUse = use;
            // No delay, 700 ms on, 300 ms off, repeated from index 0: a 1 s cycle.
            long[] pattern = {0, 700, 300};
            VibrationEffect effect = VibrationEffect.createWaveform(pattern, 0);
            if (Build.VERSION.SDK_INT >= 33) {
                vibrator.vibrate(effect, VibrationAttributes.createForUsage(
                        use != 0 ? VibrationAttributes.USAGE_ACCESSIBILITY : VibrationAttributes.USAGE_ALARM));
            } else {
                vibrator.vibrate(effect, new AudioAttributes.Builder()
                        .setUsage(use != 0
                                ? AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY
                                : AudioAttributes.USAGE_ALARM).build());
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "no vibration", e);
        }
    }

    /* -------------------------------------------------------------- light and screen */

    /** The id of a back camera with a flash, or null. */
    static String findTorch(Context ctx) {
        try {
            CameraManager cameras = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            // The first back camera with a flash is used; front cameras and cameras without one
            // are passed over.
            for (String id : cameras.getCameraIdList()) {
                CameraCharacteristics info = cameras.getCameraCharacteristics(id);
                Boolean flash = info.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                Integer facing = info.get(CameraCharacteristics.LENS_FACING);
                if (Boolean.TRUE.equals(flash) && facing != null
                        && facing == CameraCharacteristics.LENS_FACING_BACK) return id;
            }
        } catch (Exception e) {
            // Exception, not only RuntimeException, since the camera lookups also throw the
            // checked CameraAccessException.
            Log.w(TAG, "no torch", e);
        }
        return null;
    }

    private String findTorch() {
        return findTorch(ctx);
    }

    private void torch(boolean on) {
        // Without a torch the blinking does nothing.
        if (torchId == null) return;
        try {
            ((CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE))
                    .setTorchMode(torchId, on);
        } catch (Exception ignore) {}
    }

    private void show() {
        // If the activity cannot be started the siren still rings.
        try { ctx.startActivity(SirenActivity.intent(ctx)); }
        catch (RuntimeException ignore) {}
    }
}
