/*
 * Test fixture that stands in for the device. The constructor starts the StreamHost, marks shared
 * storage as mounted, fixes every track at TRACK_MILLIS, and creates AudioService and
 * AudioCacheService, handing their binders to the shadow application so that a screen's
 * bindService reaches these very instances. settle repeats a round until three rounds in a row are
 * quiet or 15 s pass: run the main looper, deliver the started services the shadow recorded, then
 * check the AsyncTask pool and the IntentService workers. The running map is shared by the
 * constructor, delivery and close, and close destroys each service in it before closing the host.
 */
package com.mivorio.dev706481.app746394;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import streamhost.StreamHost;

/**
 * The device's part under Robolectric, for the tests and the start example: it runs the services
 * that the app starts and binds (Robolectric only records them), stands in for the decoder (every
 * track lasts a minute) and the shared storage (mounted), and runs the stand-in stream and file host
 * on the port the playlists name.
 */
final class Device implements AutoCloseable
{
    /**
     * 60000 ms is why the screens show a total time of "1:00".
     */
    static final int TRACK_MILLIS = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    final StreamHost host;
    final AudioService player;
    final AudioCacheService cache;
    /**
     * One controller per service class, so repeated starts reach the same instance. An
     * IntentService that has stopped itself is removed, and the next start builds a fresh one.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

    Device() throws IOException
    {
        host = StreamHost.start(new File("src/test/resources/host"), StreamHost.DEFAULT_PORT);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        running.put(AudioService.class, controller);
        player = controller.get();
        // Any bindService to AudioService now gets this service's binder. The cache registration
        // below is keyed on the exact intent that matches the cache.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(new Intent()));
        ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class, cacheController);
        cache = cacheController.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    }

    /** Runs what the app started and posted, until the app is idle. */
    void settle()
    {
        // The 15 s deadline is wall-clock time; it bounds the loop if background work never
        // settles, and the method then returns without failing.
        long giveUp = System.currentTimeMillis() + 15000;
        int quiet = 0;
        // Three quiet rounds in a row, with 10 ms sleeps between them, are required because a
        // background thread can post to the main looper just after a check. Any busy round resets
        // the count: busy, quiet, quiet, busy, quiet, quiet, quiet ends after the seventh round.
        while (quiet < 3 && System.currentTimeMillis() < giveUp) {
            shadowOf(Looper.getMainLooper()).idle();
            // When services were delivered the background check is skipped for that round, since
            // the round is busy either way.
            boolean busy = deliverStartedServices() || !backgroundIdle();
            quiet = busy ? 0 : quiet + 1;
            if (quiet < 3)
                sleep(10);
        }
    }

    /** Lets time pass on the main thread (timers, the player's progress), then settles. */
    void pass(long millis)
    {
        // Timers due within the span fire on the main looper first; settle then handles whatever
        // they started.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /** Lays the activity's window out on a 480 x 800 screen, so that its list has rows. */
    static void layout(Activity activity)
    {
        // Measuring and laying out the decor view at exactly 480 by 800 gives the list a height,
        // so it creates rows.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private boolean deliverStartedServices()
    {
        boolean delivered = false;
        // Drains the shadow's queue of started-service intents. The update clause also runs after
        // continue, so a skipped cache intent still marks the round as busy.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered = true) {
            // Robolectric lists the screens' bind of the cache with the started services; it only binds.
            if (intent.filterEquals(new Intent(app, AudioCacheService.class)))
                continue;
            try {
                // The intent's component names the class. A name that cannot be loaded becomes an
                // AssertionError and fails the test.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> controller = running.get(type);
                // The first start of a type builds and creates the service with this intent; later
                // starts reuse its controller.
                if (controller == null) {
                    controller = Robolectric.buildService(type, intent).create();
                    running.put(type, controller);
                }
                // startCommand calls onStartCommand; for an IntentService this queues the intent
                // on its worker thread, which runs on its own.
                controller.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // An IntentService that stopped itself is gone; the next intent starts a new one.
        for (Class<?> type : running.keySet().toArray(new Class<?>[0])) {
            Service service = running.get(type).get();
            // Only a service that called stopSelf and whose worker is idle is destroyed, so work
            // still queued is never dropped with it.
            if (service instanceof IntentService && shadowOf(service).isStoppedBySelf() && workerIdle(service)) {
                running.remove(type).destroy();
            }
        }
        return delivered;
    }

    /** No AsyncTask runs and every IntentService waits for work. */
    private boolean backgroundIdle()
    {
        // A running AsyncTask counts as busy; the cast holds because Android's
        // THREAD_POOL_EXECUTOR is a ThreadPoolExecutor.
        if (((ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0)
            return false;
        for (ServiceController<? extends Service> controller : running.values()) {
            if (controller.get() instanceof IntentService && !workerIdle(controller.get()))
                return false;
        }
        return true;
    }

    private static boolean workerIdle(Service service)
    {
        try {
            // Reads IntentService's private looper field by reflection to reach the worker thread.
            // WAITING or TIMED_WAITING means it is blocked waiting for the next message,
            // TERMINATED means its looper has quit, and any other state means an intent is still
            // being handled.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            Looper looper = (Looper)field.get(service);
            Thread.State state = looper.getThread().getState();
            return state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING
                    || state == Thread.State.TERMINATED;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep(long millis)
    {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared; settle carries on with its
            // rounds.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close()
    {
        // Every service still held is destroyed before the host is closed.
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        host.close();
    }
}
