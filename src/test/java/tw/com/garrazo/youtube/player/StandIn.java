/*
 * Tests call start before anything touches the network, reset between tests, signIn when a
 * signed-in state is needed, and until to wait for asynchronous results. start rewrites the app's
 * address properties on every call, but it creates the server only when the base URL property is
 * missing. reset and server read back the objects that start stored.
 */
package tw.com.garrazo.youtube.player;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import android.content.Context;
import android.os.Looper;
import stub.server.StandInServer;
import tw.com.garrazo.youtube.player.db.DBManager;
import tw.com.garrazo.youtube.player.manager.PrefManager;

/**
 * Test support: the stand-in server of stubs/server, started once per JVM. Robolectric loads test
 * classes again in each sandbox, so the server is kept in System properties (its base URL and a
 * Runnable resetting its data), which every class loader sees.
 */
public class StandIn {
	private static final String BASE = "ytplayer.standin.base";
	private static final String RESET = "ytplayer.standin.reset";
	private static final String SERVER = "ytplayer.standin.server";

	/** Starts the server on 127.0.0.1 at a free port (once), points the app at it, returns its base URL. */
	public static synchronized String start() {
		String base = System.getProperty(BASE);
		if (base == null) {
			StandInServer server = StandInServer.start(0);
			// Port 0 lets the server pick a free port, and the base URL is built from the port it
			// reports.
			base = "http://127.0.0.1:" + server.port();
			// Non-String values go into the Properties map directly and must be read back with
			// get, because System.getProperty returns null for them.
			System.getProperties().put(RESET, (Runnable) server::reset);
			System.getProperties().put(SERVER, server);
			System.setProperty(BASE, base);
		}
		System.setProperty("ytplayer.gdata.address", base.substring("http://".length()) + "/feeds/api/");
		System.setProperty("ytplayer.gdata.https", "false");
		System.setProperty("ytplayer.oauth.address", base);
		System.setProperty("ytplayer.watch.address", base);
		return base;
	}

	/** The server: it answers under its own lock, so a test holding that lock holds every answer back. */
	public static Object server() {
		return System.getProperties().get(SERVER);
	}

	/** Drops the app's process-wide singletons and gives the server its file's data again. */
	public static void reset() {
		try {
			// Each pair is a class and the private static field holding its shared instance, and
			// nulling the field drops that instance. If a field is renamed, getDeclaredField fails
			// and every test's setup throws IllegalStateException.
			for (Object[] f : new Object[][] { { PrefManager.class, "ourInstance" }, { DBManager.class, "dbMgr" },
					{ Global.class, "global" } }) {
				Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		Runnable server = (Runnable) System.getProperties().get(RESET);
		// This is null only if start has never run in this JVM, in which case there is no server
		// data to restore.
		if (server != null)
			server.run();
	}

	/** Gets a token from the server's /o/oauth2/token and stores it as a web login does; returns it. */
	public static String signIn(Context context) {
		try {
			// Starts the server first if no test has yet, so signIn also works on its own.
			String base = System.getProperty(BASE) != null ? System.getProperty(BASE) : start();
			HttpURLConnection connection = (HttpURLConnection) new URL(base + "/o/oauth2/token").openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write("code=standin&grant_type=authorization_code".getBytes("UTF-8"));
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				in.transferTo(body);
			}
			// Throws if the reply is not JSON or lacks access_token. Every failure, including an
			// HTTP error status raised by getInputStream, is rethrown as IllegalStateException.
			String token = new JSONObject(body.toString("UTF-8")).getString("access_token");
			PrefManager.getInstance(context).put(PrefConst.IS_LOGIN, true, true);
			PrefManager.getInstance(context).put(PrefConst.AUTHTOKEN, token, true);
			PrefManager.getInstance(context).put(PrefConst.LOGIN_MODE, Const.LOGIN_MODE_WEB, true);
			return token;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper while background work goes on, until the condition holds (10 s at most). */
	public static void until(String what, BooleanSupplier done) {
		// 500 rounds of idling the main looper, checking, then sleeping 20 ms give the 10 s bound.
		// The looper runs before each check so that results posted from background threads are
		// delivered first.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		fail("timed out waiting for " + what);
	}
}
