package com.selneria.admin.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the job tests: starts the API stand-in of stubs/ once for the whole run, where api.url
 * points the app, opens the app's database and session, and waits for the app's answers on
 * Robolectric's paused main looper.
 */
abstract class StandInTest {

    static final File STATE = new File("target/stub-state.json");
    private static final int PORT = Integer.parseInt(System.getProperty("api.url").replaceAll(".*:", ""));
    private static Process server;

    Application app;
    SQLiteHandler db;
    SessionManager session;

    @Before
    public void startStandIn() throws Exception {
        start();
        app = RuntimeEnvironment.getApplication();
        db = new SQLiteHandler(app);
        session = new SessionManager(app);
    }

    private static synchronized void start() throws Exception {
        if (listening()) return;
        STATE.delete();
        server = new ProcessBuilder("python3", "stubs/api_server.py", String.valueOf(PORT),
                STATE.getPath()).redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 100 && !listening(); i++) Thread.sleep(50);
        if (!listening()) fail("the API stand-in did not start; see target/stub.log");
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Stops the stand-in, so that the app's requests get no answer; the next test starts it again. */
    static void stopStandIn() throws Exception {
        server.destroy();
        server.waitFor();
    }

    /** In the stand-in's place, a server that answers every request with an HTML error page. */
    static HttpServer serveErrorPage() throws Exception {
        stopStandIn();
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        page.createContext("/", exchange -> {
            byte[] body = "<html><body>Internal Server Error</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        return page;
    }

    /** Lets the main looper run, its clock going on, so that Volley's answers reach their listeners, until done. */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.call()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for the app");
    }

    /** Signs in at the stand-in as the provider's user would, and stores the answer as the app does. */
    static void signIn(String provider, String providerToken, SQLiteHandler db, SessionManager session) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("api.url")
                + "/api/auth/" + provider + "/token").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("access_token=" + providerToken).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            db.parseResponse(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
        }
        session.setLogin(true);
    }

    static Intent started(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    static JSONObject state() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(STATE.toPath()), StandardCharsets.UTF_8));
    }
}
