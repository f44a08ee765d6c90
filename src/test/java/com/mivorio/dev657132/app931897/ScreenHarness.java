/*
 * Lets screen tests run against Robolectric as if Android were joining the app to its services. It
 * keeps one ServiceController per service class and a list of launched screen controllers, and
 * tests drive it through launch, until, finish and close. The constructor must run first: it sets
 * the length every MediaPlayer reports and registers AudioService's binder, which also creates
 * AudioService. until is the only place queued startService intents are delivered, so tests call
 * it after any action that starts a service. close finishes the screens before destroying the
 * services.
 */
package com.mivorio.dev657132.app931897;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs screens under Robolectric as Android joins the app: a screen is launched through its
 * launcher entry, every intent given to startService (also through a PendingIntent) reaches the
 * one real instance of its service, and binding to AudioService gives that instance's binder.
 * Robolectric's MediaPlayer decodes any source as a two-minute track.
 */
final class ScreenHarness
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one controller per class, so every start and every bind reaches the same instance.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Shared by all services, so start ids never repeat within a harness.
     */
    private int startId;

    ScreenHarness()
    {
        // MediaInfo takes a duration of 120000 ms and a preparation delay of 0, so every source
        // prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        // Creating AudioService here means any bindService for that component receives the binder
        // from this one instance's onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    }

    /** The service's instance, created on first use. */
    <T extends Service> T service(Class<T> type)
    {
        // computeIfAbsent builds and creates the service only on the first call; later calls
        // return the same instance.
        return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get());
    }

    /** Launches the screen through its launcher entry, with extras on the launch intent. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen, Bundle extras)
    {
        // setPackage limits the query to this app's activities declared for the launcher.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                // setup() takes the screen through create, start, postCreate, resume and visible,
                // with the extras on the matched launcher intent.
                ActivityController<T> c = Robolectric.buildActivity(screen, intent.setClassName(app, info.activityInfo.name).putExtras(extras)).setup();
                screens.add(c);
                return c;
            }
        }
        throw new AssertionError(screen.getName() + " has no launcher entry");
    }

    /** Leaves the screen as the back key does. */
    void finish(ActivityController<?> screen)
    {
        // Removing the controller first keeps close from finishing the same screen twice.
        screens.remove(screen);
        screen.pause().stop().destroy();
    }

    /** Runs the main looper and hands started services their intents until done holds (10 s at most). */
    void until(BooleanSupplier done) throws Exception
    {
        // Ten seconds, counted in nanoseconds.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // Main-looper work runs first, so a service started by that work is found in the same
            // pass.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedService takes the intent off Robolectric's queue, so each started
            // intent is delivered once.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                // The intent must name its component; the class comes from that component name.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Ensures the service exists before its controller is looked up, then hands the
                // intent to it with a fresh start id.
                service(type);
                ((ServiceController<?>) services.get(type)).withIntent(intent).startCommand(0, ++startId);
            }
            else if (done.getAsBoolean()) {
                return;
            }
            else {
                // The timeout is checked only on idle passes, failing the test once ten seconds
                // have passed.
                assertTrue("timed out", System.nanoTime() < end);
                Thread.sleep(5);
            }
        }
    }

    void close()
    {
        // A copy is iterated because finish removes from screens.
        for (ActivityController<?> c : new ArrayList<>(screens)) {
            finish(c);
        }
        for (ServiceController<?> c : services.values()) {
            c.destroy();
        }
    }
}
