/*
 * Does the system's part for widgets and services under Robolectric. place creates a widget and
 * sends the enable broadcast that Robolectric leaves out. runServices turns recorded start and
 * stop requests into real ServiceController lifecycles, and idleUntil pumps the main looper while
 * background work finishes. Services live in running, one controller per class name, for as long
 * as the app keeps them.
 */
package com.peltera.watchface.diamondbling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app's services: Robolectric only records startService and
 * stopService, so each one is run or ended here as the system would.
 */
public class Host {

    private final Application app;
    /**
     * Keyed by class name, so a second start of a running service reaches the same instance, as on
     * Android.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Set<Class<?>> enabled = new HashSet<>();
    /**
     * One counter for all services, so each start gets a larger id than any before it.
     */
    private int startId = 0;

    public Host(Application app) {
        this.app = app;
    }

    // Places a widget. Robolectric enables only the first provider; Android enables each one.
    public int place(Class<? extends AppWidgetProvider> provider, int layout) {
        boolean first = enabled.isEmpty();
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, layout);
        // add is false for a provider placed before, and first is true only for the very first
        // placement: placing Large then Small sends the broadcast once, for Small.
        if (enabled.add(provider) && !first) {
            shadowOf(AppWidgetManager.getInstance(app)).getAppWidgetProviderFor(id)
                    .onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        }
        return id;
    }

    // Runs every service the app asked for, then ends those asked to stop or that stopped themselves.
    public void runServices() throws Exception {
        Intent intent;
        // Starts made during another service's onStartCommand join the queue and are run in the
        // same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stop(intent.getComponent().getClassName());
        }
        // Iterates over a copy of the keys because stop removes entries from running.
        for (String name : running.keySet().toArray(new String[0])) {
            if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                stop(name);
            }
        }
    }

    public boolean isRunning(Class<? extends Service> service) {
        return running.containsKey(service.getName());
    }

    /**
     * Throws NullPointerException if the service isn't running, so check isRunning first.
     */
    public <T extends Service> T get(Class<T> service) {
        return service.cast(running.get(service.getName()).get());
    }

    private void stop(String name) {
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }

    // Lets the main looper run what pool threads hand back, until done or 10 s have passed.
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(20);
            // The 20 ms sleep gives the pool thread time to post. The do-while always idles at
            // least once, and a timeout just returns without failing.
            shadowOf(Looper.getMainLooper()).idle();
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }
}
