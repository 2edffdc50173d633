/*
 * Serves the Flutter method channel as a static dispatcher that reads each call's arguments and
 * answers through its ChannelResult. It covers ringtone picking and preview, a looping ringback
 * asset, short SoundPool effects, the AppelEnCours call service, lock-screen display, settings,
 * navigation and push topics. Most branches answer at once. The ringtone picker answers later from
 * onActivityResult through pendingResult, while unlock and firebaseSubscribe hand the result to a
 * callback object. Lock-screen visibility is recomputed on every create, new intent and resume,
 * and it is also on while a call-category notification from the app is active. onDestroy releases
 * every player and worker the activity holds.
 */
package fr.pelroza.le_pigeonnier;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.Window;
import android.view.WindowManager;

import com.cloudwebrtc.webrtc.audio.LocalAudioTrack;

import io.flutter.embedding.engine.renderer.e;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import unnamed.ApkUpdates;
import unnamed.BackgroundWorker;
import unnamed.BaseActivity;
import unnamed.CallServices;
import unnamed.ChannelCall;
import unnamed.ChannelResult;
import unnamed.DeviceSettings;
import unnamed.DismissCallback;
import unnamed.DispatchCallback;
import unnamed.EngineInjector;
import unnamed.IndexedTask;
import unnamed.LocalAudioSink;
import unnamed.PushTopics;
import unnamed.SinkTask;
import unnamed.StartOnPrepared;

/**
 * Activité principale : traite les appels du canal de méthodes (sons, sonneries,
 * service d'appel, affichage sur l'écran verrouillé, réglages, itinéraire…).
 */
public final class MainActivity extends BaseActivity {

    /**
     * Looping ringback player, or null when nothing is playing; it is replaced by startRingback
     * and released by "ringback" off and by onDestroy.
     */
    public MediaPlayer mediaPlayer;
    public SoundPool soundPool;
    /**
     * Maps a sound name given to "load" to the SoundPool sound id that "play" looks up.
     */
    public final LinkedHashMap soundIds = new LinkedHashMap();
    /**
     * Ringtone currently being previewed, which is stopped before a new preview starts.
     */
    public Ringtone ringtone;

    public LocalAudioSink audioSink;
    public BackgroundWorker backgroundWorker;
    /**
     * Reply still waiting for the ringtone picker; only one can be outstanding at a time.
     */
    public ChannelResult pendingResult;

    private static final int REQ_PICK_RINGTONE = 4242;
    /**
     * Set by "lockScreen"; when true the activity shows over the lock screen even without a call
     * notification.
     */
    public boolean showOverLock;

    /**
     * Any exception thrown inside a branch, including bad casts of arguments, is reported as an
     * error with code "son" instead of reaching the channel.
     */
    public static void handleMethodCall(final MainActivity activity, final ChannelCall call, final ChannelResult result) {
        try {
            switch (call.method) {
                // ── Sonneries ──────────────────────────────────────────────
                case "pickSystem": {
                    // An earlier picker request that never got an answer is completed with null
                    // first, so its caller is not left waiting forever.
                    if (activity.pendingResult != null) {
                        activity.pendingResult.success(null);
                    }
                    activity.pendingResult = result;
                    boolean ringtone = Intrinsics.areEqual(call.argument("ringtone"), Boolean.TRUE);
                    Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
                    // The picker type is 1 (ringtones) when "ringtone" is true and 2 (notification
                    // sounds) otherwise; only Boolean.TRUE counts as true.
                    intent.putExtra("android.intent.extra.ringtone.TYPE", ringtone ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", false);
                    intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", false);
                    intent.putExtra("android.intent.extra.ringtone.TITLE", (String) call.argument("title"));
                    String currentStr = (String) call.argument("current");
                    if (currentStr != null) {
                        intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", Uri.parse(currentStr));
                    }
                    // The reply is not sent here; onActivityResult answers pendingResult once the
                    // picker closes.
                    activity.startActivityForResult(intent, REQ_PICK_RINGTONE);
                    break;
                }
                case "preview": {
                    if (activity.ringtone != null) {
                        activity.ringtone.stop();
                    }
                    String uriStr = (String) call.argument("uri");
                    Ringtone r = RingtoneManager.getRingtone(activity, Uri.parse(uriStr));
                    // setLooping exists only from API 28, so on older devices the preview keeps
                    // the ringtone's default looping.
                    if (r != null && Build.VERSION.SDK_INT >= 28) {
                        r.setLooping(false);
                    }
                    // A URI that RingtoneManager cannot resolve gives null; the call still
                    // succeeds but plays nothing and clears the stored preview.
                    if (r != null) r.play();
                    activity.ringtone = r;
                    result.success(null);
                    break;
                }
                case "stopPreview": {
                    if (activity.ringtone != null) {
                        activity.ringtone.stop();
                    }
                    activity.ringtone = null;
                    result.success(null);
                    break;
                }

                // ── Fond sonore (asset joué en boucle)
                case "ringback": {
                    if (Intrinsics.areEqual(call.argument("on"), Boolean.TRUE)) {
                        String asset = (String) call.argument("asset");
                        Double volumeObj = (Double) call.argument("volume");
                        // Volume defaults to 0.2 when no value is given, while "play" below
                        // defaults to 1.0.
                        double volume = volumeObj != null ? volumeObj.doubleValue() : 0.2;
                        activity.startRingback(asset, (float) volume);
                    } else {
                        if (activity.mediaPlayer != null) {
                            // stop can throw if the player never finished preparing, so that error
                            // is swallowed and release still runs.
                            try { activity.mediaPlayer.stop(); } catch (Exception ignore) {}
                            activity.mediaPlayer.release();
                        }
                        activity.mediaPlayer = null;
                    }
                    result.success(null);
                    break;
                }

                // ── Sons ───────────────────────────────────────────────────
                case "load": {
                    String name = (String) call.argument("name");
                    String asset = (String) call.argument("asset");
                    // Names are cached, so loading the same name again does nothing even if the
                    // asset differs.
                    if (!activity.soundIds.containsKey(name)) {
                        String key = EngineInjector.instance().flutterLoader.getLookupKeyForAsset(asset);
                        AssetFileDescriptor afd = activity.getAssets().openFd(key);
                        try {
                            // If load throws, the descriptor is closed with the throwable attached
                            // before rethrowing; on success it is closed without one.
                            activity.soundIds.put(name, activity.getSoundPool().load(afd, 1));
                        } catch (Throwable t) {
                            CloseableKt.closeFinally(afd, t);
                            throw t;
                        }
                        CloseableKt.closeFinally(afd, null);
                    }
                    result.success(null);
                    break;
                }
                case "play": {
                    Integer soundId = (Integer) activity.soundIds.get(call.argument("name"));
                    Double volumeAny = (Double) call.argument("volume");
                    float vol = (float) (volumeAny != null ? volumeAny.doubleValue() : 1.0);
                    if (soundId != null) {
                        // An unknown or not-yet-loaded name is skipped silently. Otherwise the
                        // sound plays at equal left and right volume, priority 1, no repeat (loop
                        // 0) and normal rate.
                        activity.getSoundPool().play(soundId, vol, vol, 1, 0, 1.0f);
                    }
                    result.success(null);
                    break;
                }

                // ── Service de premier plan (notification d'appel)
                case "callService": {
                    boolean on = Intrinsics.areEqual(call.argument("on"), Boolean.TRUE);
                    if (on) {
                        String title = (String) call.argument("title");
                        String text = (String) call.argument("text");
                        CallServices.start(activity, title != null ? title : "", text != null ? text : "");
                    } else {
                        // L'arrêt est différé tant que des démarrages du service sont en attente.
                        if (AppelEnCours.activeCalls > 0) {
                            AppelEnCours.stopRequested = true;
                        } else {
                            activity.stopService(new Intent(activity, AppelEnCours.class));
                        }
                    }
                    result.success(null);
                    break;
                }

                // ── Affichage par-dessus l'écran verrouillé ──
                case "lockScreen": {
                    boolean show = Intrinsics.areEqual(call.argument("show"), Boolean.TRUE);
                    activity.showOverLock = show;
                    activity.updateLockScreenFlags();
                    result.success(null);
                    break;
                }

                // ── Installation d'un APK ──
                case "installApk": {
                    String path = (String) call.argument("path");
                    ApkUpdates.installApk(activity, path);
                    result.success(null);
                    break;
                }

                // ── Itinéraire avec une appli cartographique (chooser) ──
                case "navigateTo": {
                    java.lang.Object latAny = call.argument("lat");
                    double lat = ((Number) latAny).doubleValue();
                    java.lang.Object lonAny = call.argument("lon");
                    double lon = ((Number) lonAny).doubleValue();
                    String label = (String) call.argument("label");
                    String extra = "";
                    if (label != null) {
                        if (!StringsKt.isBlank(label)) {
                            // The label is URL-encoded and wrapped in parentheses; for example lat
                            // 48.5, lon 2.25 and label "Gare" give geo:0,0?q=48.5,2.25(Gare).
                            extra = "(" + Uri.encode(label) + ")";
                        }
                    }
                    Intent view = new Intent("android.intent.action.VIEW",
                            Uri.parse("geo:0,0?q=" + lat + "," + lon + extra));
                    Intent chooser = Intent.createChooser(view, "Itinéraire avec…");
                    // NEW_TASK is added to the chooser intent before it is started.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        activity.startActivity(chooser);
                        result.success(Boolean.TRUE);
                    } catch (ActivityNotFoundException e) {
                        // The caller gets false instead of an error when no app can handle the geo
                        // URI.
                        result.success(Boolean.FALSE);
                    }
                    break;
                }

                // ── État de l'écran, notifications plein écran, réglages ──
                case "isLocked": {
                    KeyguardManager km = (KeyguardManager) activity.getSystemService("keyguard");
                    result.success(Boolean.valueOf(km.isKeyguardLocked()));
                    break;
                }
                case "fullScreenAllowed": {
                    boolean allowed;
                    // canUseFullScreenIntent exists only from API 34; on older versions the answer
                    // is always true.
                    if (Build.VERSION.SDK_INT >= 34) {
                        NotificationManager nm = (NotificationManager) activity.getSystemService("notification");
                        allowed = nm.canUseFullScreenIntent();
                    } else {
                        allowed = true;
                    }
                    result.success(Boolean.valueOf(allowed));
                    break;
                }
                case "openSetting": {
                    String what = (String) call.argument("what");
                    DeviceSettings.openSetting(activity, what);
                    result.success(null);
                    break;
                }
                case "toBackground": {
                    activity.moveTaskToBack(true);
                    result.success(null);
                    break;
                }

                // ── État de l'appareil et déverrouillage de l'écran ──
                case "deviceState": {
                    String channel = (String) call.argument("callChannel");
                    result.success(DeviceSettings.deviceState(activity, channel));
                    break;
                }
                case "unlock": {
                    KeyguardManager km = (KeyguardManager) activity.getSystemService("keyguard");
                    // An unlocked device answers true immediately. On API 26 and later,
                    // DismissCallback receives the result and answers it when the keyguard
                    // dismissal finishes, and older versions answer false.
                    if (!km.isKeyguardLocked()) {
                        result.success(Boolean.TRUE);
                    } else if (Build.VERSION.SDK_INT >= 26) {
                        km.requestDismissKeyguard(activity, new DismissCallback(result));
                    } else {
                        result.success(Boolean.FALSE);
                    }
                    break;
                }

                // ── Abonnement à un sujet de notifications push ──
                case "firebaseSubscribe": {
                    String topic = (String) call.argument("topic");
                    // The reply is left to the DispatchCallback, which is given this activity and
                    // result, so nothing is answered here.
                    PushTopics.setSubscribed(topic, Intrinsics.areEqual(call.argument("on"), Boolean.TRUE), new DispatchCallback(4, activity, result));
                    break;
                }

                default:
                    result.notImplemented();
                    break;
            }
        } catch (Exception e) {
            // A picker call that failed is answered here, so it no longer waits for the picker.
            if (activity.pendingResult == result) activity.pendingResult = null;
            result.error("son", e.getMessage(), null);
        }
    }

    /**
     * Creates the pool lazily on first use with at most six simultaneous streams. onDestroy
     * releases it and clears the field, so a later call builds a new one.
     */
    public final SoundPool getSoundPool() {
        SoundPool pool = this.soundPool;
        if (pool != null) return pool;
        SoundPool pool2 = new SoundPool.Builder().setMaxStreams(6)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        this.soundPool = pool2;
        return pool2;
    }

    /**
     * Any previous player is stopped and released first, so only one ringback ever plays.
     */
    public final void startRingback(String asset, float volume) throws IOException {
        MediaPlayer existing = this.mediaPlayer;
        if (existing != null) {
            try { existing.stop(); } catch (Exception ignore) {}
            existing.release();
        }
        this.mediaPlayer = null;
        String key = EngineInjector.instance().flutterLoader.getLookupKeyForAsset(asset);
        MediaPlayer mp = new MediaPlayer();
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        // The asset is read through its file descriptor with offset and length, which lets it come
        // from inside the app's packaged assets.
        AssetFileDescriptor afd = getAssets().openFd(key);
        try {
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (Throwable t) {
            CloseableKt.closeFinally(afd, t);
            throw t;
        }
        afd.close();
        mp.setLooping(true);
        mp.setVolume(volume, volume);
        // Preparation is asynchronous, so the listener must be set before prepareAsync to receive
        // the prepared callback.
        mp.setOnPreparedListener(new StartOnPrepared());
        mp.prepareAsync();
        // The field is set only after every step above succeeded; if one throws, mediaPlayer stays
        // null.
        this.mediaPlayer = mp;
    }

    @Override
    public final void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker request code is handled; other results just go to the superclass.
        if (requestCode != REQ_PICK_RINGTONE) return;

        ChannelResult r = this.pendingResult;
        if (r == null) return;
        // Clearing the field before replying makes sure a second result can never answer the same
        // call twice.
        this.pendingResult = null;

        Uri uri = null;
        // A cancelled picker leaves uri null and the caller gets null.
        if (resultCode == RESULT_OK) {
            // API 33 added the typed getParcelableExtra, and older versions use the untyped form.
            if (Build.VERSION.SDK_INT >= 33) {
                uri = data != null
                        ? (Uri) data.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI", Uri.class)
                        : null;
            } else {
                uri = data != null
                        ? (Uri) data.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI")
                        : null;
            }
        }

        if (uri == null) {
            r.success(null);
            return;
        }
        String title;
        // A failing title lookup does not lose the chosen URI; the title falls back to "Sonnerie".
        try {
            Ringtone r2 = RingtoneManager.getRingtone(this, uri);
            title = r2 != null ? r2.getTitle(this) : null;
        } catch (Exception ignore) {
            title = null;
        }
        r.success(MapsKt.mapOf(
                new Pair("uri", uri.toString()),
                new Pair("title", title != null ? title : "Sonnerie")));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Option du moteur de rendu Flutter, activée avant la création de l'activité.
        e.i = true;
        super.onCreate(savedInstanceState);
        setMethodCallHandler("fr.pelroza.le_pigeonnier/son", (call, result) -> handleMethodCall(this, call, result));
        // Lock-screen flags are recomputed on create, new intent and resume, so an incoming call
        // notification can bring the activity over the keyguard at each of these points.
        updateLockScreenFlags();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        updateLockScreenFlags();
    }

    @Override
    public final void onResume() {
        super.onResume();
        updateLockScreenFlags();
    }

    /** Affiche l'activité sur l'écran verrouillé si demandé ou si une notification d'appel est active. */
    public final void updateLockScreenFlags() {
        boolean onGoingCall = this.showOverLock;
        // getActiveNotifications lists only this app's notifications, and AppelEnCours posts with
        // CATEGORY_CALL, whose value is "call". A running call service therefore keeps the
        // activity visible over the lock screen.
        if (!onGoingCall) {
            try {
                NotificationManager nm = (NotificationManager) getSystemService("notification");
                StatusBarNotification[] activeNotifications = nm.getActiveNotifications();
                boolean found = false;
                int i = 0;
                while (i < activeNotifications.length) {
                    Notification notification = activeNotifications[i].getNotification();
                    String category = notification.category;
                    if (Intrinsics.areEqual(category, "call")) {
                        found = true;
                        break;
                    }
                    i++;
                }
                onGoingCall = found;
            } catch (Exception ignore) {
                // If the notification query fails, the activity falls back to normal display.
                onGoingCall = false;
            }
        }
        if (Build.VERSION.SDK_INT >= 27) {
            // Android 8.1+ : setShowWhenLocked/setTurnScreenOn remplacent les drapeaux de fenêtre.
            setShowWhenLocked(onGoingCall);
            setTurnScreenOn(onGoingCall);
        } else {
            // Below API 27 the same effect comes from window flags, which are added or cleared
            // together.
            Window window = getWindow();
            int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            if (onGoingCall) {
                window.addFlags(flags);
            } else {
                window.clearFlags(flags);
            }
        }
    }

    @Override
    public final void onDestroy() {
        if (this.mediaPlayer != null) {
            try { this.mediaPlayer.stop(); } catch (Exception ignore) {}
            this.mediaPlayer.release();
        }
        this.mediaPlayer = null;
        // The sink is detached from its track before a final task is queued on its executor.
        // shutdown lets that queued task run but accepts no new ones.
        LocalAudioSink sink = this.audioSink;
        if (sink != null) {
            LocalAudioTrack track = sink.track;
            if (track != null) track.removeSink(sink);
            sink.track = null;
            ExecutorService ex = sink.executor;
            ex.execute(new SinkTask(sink, 0));
            ex.shutdown();
        }
        this.audioSink = null;
        BackgroundWorker bw = this.backgroundWorker;
        if (bw != null) {
            // The background worker is finished the same way, with a last queued task and then
            // shutdown.
            ExecutorService ex = (ExecutorService) bw.executor;
            ex.execute(new IndexedTask(bw, 0x11));
            ex.shutdown();
        }
        this.backgroundWorker = null;
        if (this.ringtone != null) this.ringtone.stop();
        // The sound pool is released and cleared, so getSoundPool would build a fresh one if
        // called again.
        if (this.soundPool != null) this.soundPool.release();
        this.soundPool = null;
        super.onDestroy();
    }
}
