package com.garravel.btsofflinemusic;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as a device does it: runs the services that the app starts, hands out the
 * binders of the services it binds, and gives MediaPlayer media info for any data source (the
 * device's decoder). An asset's data source is named "asset@" plus its offset in the package.
 */
final class Device {
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private int startId;

    Device() {
        // The support LocalBroadcastManager is a static that would keep earlier tests' receivers.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        AudioCacheService.registerCache("audio_cache.dat", null);
        Audio572677_PlaylistManager.setLoadedPlaylist(null);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bindable(AudioService.class, "com.garravel.btsofflinemusic.audio.action.START");
        bindable(AudioService.class, "com.garravel.btsofflinemusic.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.garravel.btsofflinemusic.AudioCache.action.START");
    }

    private void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
    }

    /** The running instance of a service, created as the system creates it. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    ActivityController<Audio572677> launch() {
        return launch(new Intent(app, Audio572677.class));
    }

    ActivityController<Audio572677> launch(Intent intent) {
        ActivityController<Audio572677> controller = Robolectric.buildActivity(Audio572677.class, intent).setup();
        settle();
        return controller;
    }

    /** Delivers the started services' intents, ends the intent services that stopped, runs the main looper. */
    void pump() {
        deliver();
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : services.entrySet().toArray(new Map.Entry[0])) {
            Service service = entry.getValue().get();
            if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()
                    && shadowOf(service).getStopSelfId() == lastStartIds.getOrDefault(entry.getKey(), -1)) {
                services.remove(entry.getKey());
                entry.getValue().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers the started services' intents only; what they post to the main looper waits. */
    void deliver() {
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type);
                lastStartIds.put(type, ++startId);
                ((ServiceController<?>) services.get(type)).withIntent(intent).startCommand(0, startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Pumps until the condition holds, for 10 s at most; returns the condition. */
    boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end)
                return condition.getAsBoolean();
            sleep(10);
        }
    }

    /** Pumps for a moment, so that background work that was started gets done. */
    void settle() {
        for (int i = 0; i < 20; ++i) {
            pump();
            sleep(15);
        }
    }

    /** Lets the device's clock run on, e.g. to the end of a track. */
    void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
