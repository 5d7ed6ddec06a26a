package com.torvalin.dangdutkoploreligi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part for the app's services under Robolectric: starts the services that get
 * started, records the local broadcasts of the given actions, and serves files on 127.0.0.1.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<Intent>();
    private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private final Map<String, ServiceController<?>> running = new HashMap<String, ServiceController<?>>();
    private HttpServer server;
    private int startId;

    ServiceHost(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * Serves the body under the path and returns its URL.
     */
    String serve(String path, final String type, final byte[] body) throws IOException {
        return serve(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    String serve(String path, HttpHandler handler) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, handler);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Creates the service, as Android does on a bind or a first start.
     */
    <T extends Service> T create(Class<T> serviceClass) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        services.add(controller);
        running.put(serviceClass.getName(), controller);
        return controller.get();
    }

    /**
     * Hands the intent to the running service that it names, created first unless one runs that
     * has not stopped itself.
     */
    @SuppressWarnings("unchecked")
    Service start(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        if (!running.containsKey(name) || shadowOf(running.get(name).get()).isStoppedBySelf()) {
            create((Class<? extends Service>) Class.forName(name));
        }
        return running.get(name).withIntent(intent).startCommand(0, ++startId).get();
    }

    /**
     * Starts what was started since the last call, and delivers the broadcasts that have come.
     */
    void runServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the services until a broadcast of one of the actions has come, and returns the last.
     */
    Intent await(String... actions) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            runServices();
            for (int i = broadcasts.size() - 1; i >= 0; i--) {
                if (Arrays.asList(actions).contains(broadcasts.get(i).getAction())) {
                    return broadcasts.get(i);
                }
            }
        }
        throw new AssertionError("no " + Arrays.toString(actions) + " in " + actions());
    }

    List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Stops the server and destroys the services, so that none of them hears a later test.
     */
    void close() {
        if (server != null) {
            server.stop(0);
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
