/*
 * Tests what happens when the user leaves the player while it is playing, using Robolectric. Every
 * test first calls leavePlaying, which plays a queue, answers the page request, waits for sound
 * and then sends the activity through user-leave, pause and stop. It then builds the
 * PlayerBackgroundService from the start intent the app recorded. The helpers inflate the
 * notification's RemoteViews anew on each call, so taps and checks always act on the controls
 * posted most recently. The subclass @After runs before the base class's closePlayer, and
 * endService calls closePlayer itself, so the base call later finds the activity already destroyed
 * and skips.
 */
package tw.com.garrazo.youtube.player.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import tw.com.garrazo.youtube.player.Global;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.db.DBConst;
import tw.com.garrazo.youtube.player.service.PlayerBackgroundService;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

/** Leaving the player while it plays: the service, its notification, auto-stop and the way back. */
public class PlayerServiceTest extends PlayerTestBase {

	/**
	 * Set by leavePlaying; while it is null, endService skips its cleanup.
	 */
	private PlayerBackgroundService service;

	/** Plays the queue from index, then leaves with Home: the started service takes over. */
	private void leavePlaying(int index) {
		play(index, playlist("PLnewsdaily1"));
		String vid = controller.get().videos.get(index).getId();
		// The player needs this page answer before playing() can see the shared MediaPlayer
		// running.
		answerPage(fragment(), vid);
		playing();
		// User-leave, pause and stop come in the order a Home press gives them, and the activity
		// starts the service during this sequence.
		controller.userLeaving().pause().stop();
		Intent started = shadowOf(app).getNextStartedService();
		// Runs onStartCommand with flags 0 and start id 1, just as the system would deliver the
		// recorded intent.
		service = Robolectric.buildService(PlayerBackgroundService.class, started).create().startCommand(0, 1).get();
	}

	private Notification notification() {
		// Reads back the notification posted under id 666666; it is null once the service has
		// cancelled it, which closeStopsAndKeepsThePlayingList checks.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(666666);
	}

	/** Taps a button of the notification's controller. */
	private void tap(int id) {
		// apply builds a fresh view tree from the RemoteViews, so the click runs whatever action
		// the service bound to that button in its latest notification.
		View controls = notification().contentView.apply(app, null);
		controls.findViewById(id).performClick();
		// Idling the main looper lets the service handle the click before the caller asserts on
		// it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The width of the controller's picture: 120 once the track's thumbnail has come. */
	private int previewWidth() {
		ImageView preview = (ImageView) notification().contentView.apply(app, null).findViewById(R.id.ivPreview);
		return preview.getDrawable().getIntrinsicWidth();
	}

	/** The service's auto-stop thread runs until the player is back in the foreground. */
	@After
	public void endService() {
		// Tests that never reached leavePlaying have no service thread to wait for.
		if (service != null) {
			closePlayer();
			// The auto-stop thread keeps running while isFg is false, so setting it true lets the
			// thread finish.
			Global.getInstance().isFg = true;
			// The service clears its private playThread field when that thread ends, and this
			// waits for that.
			until("the service's thread to end", () -> ReflectionHelpers.getField(service, "playThread") == null);
		}
	}

	@Test
	public void theNotificationControlsPlaybackAndLeadsBack() {
		leavePlaying(0);
		// Leaving the activity marks the app as being in the background.
		assertFalse(Global.getInstance().isFg);
		View shown = notification().contentView.apply(app, null);
		assertEquals("Evening News Roundup", ((TextView) shown.findViewById(R.id.tvTitle)).getText().toString());
		tap(R.id.btnPause);
		assertFalse(Global.getInstance().mediaPlayer.isPlaying());
		tap(R.id.btnPlay);
		assertTrue(Global.getInstance().mediaPlayer.isPlaying());
		// Next moves from index 0 to index 1; the service now owns the WebView, so the page
		// request is answered on the service and not on the fragment.
		tap(R.id.btnNext);
		answerPage(service, "vid00000006");
		assertEquals(stream("vid00000006", "18"), playing());

		// The notification's content intent is the way back to the player, and it is delivered to
		// the same activity as a new intent.
		Intent back = shadowOf(notification().contentIntent).getSavedIntent();
		controller.newIntent(back).restart().resume();
		assertTrue(Global.getInstance().isFg);
		// The activity takes over the position the service reached, which is index 1 and not the
		// index 0 it was opened with.
		assertEquals(1, controller.get().nowIndex);
		assertEquals(PlayerBackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// the player's end now moves the activity's queue
		shadowOf(Global.getInstance().mediaPlayer).invokeCompletionListener();
		// The next page request now arrives at the fragment, which shows that the queue moved in
		// the activity and not in the service.
		answerPage(fragment(), "vid00000008");
	}

	@Test
	public void aSecondStartLeavesOneControllerAndEachTrackItsOwnControls() {
		leavePlaying(0);
		// The thumbnail loads asynchronously, so the test waits for it before counting.
		until("the picture", () -> previewWidth() == 120);
		// mActions is the RemoteViews' private list of recorded actions; its size is the baseline
		// for the second track.
		int actions = ((List<?>) ReflectionHelpers.getField(notification().contentView, "mActions")).size();
		Intent again = new Intent(app, PlayerBackgroundService.class).putExtra("videos", new ArrayList<VideoItem>(controller.get().videos));
		// A second start with the same queue and start id 2 must not add a second controller.
		service.onStartCommand(again, 0, 2);
		tap(R.id.btnNext);
		answerPage(service, "vid00000006");
		// Index 1 after a single Next shows that only one controller advanced.
		assertEquals(1, (int) ReflectionHelpers.getField(service, "nowIndex"));
		until("the next picture", () -> previewWidth() == 120);
		// An equal action count means the new track's controls replaced the old ones rather than
		// piling up on top of them.
		assertEquals(actions, ((List<?>) ReflectionHelpers.getField(notification().contentView, "mActions")).size());
	}

	@Test
	public void closeStopsAndKeepsThePlayingList() {
		leavePlaying(0);
		tap(R.id.btnClose);
		// Close releases the shared player and sets the global reference to null.
		assertNull(Global.getInstance().mediaPlayer);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(notification());
		Cursor kept = app.getContentResolver().query(DBConst.PLAYING_LIST_TABLE_URI, null, null, null, null);
		// The playing-list table keeps its 3 rows after the service stops itself.
		assertEquals(3, kept.getCount());
		kept.close();
	}

	@Test
	public void theAutoStopTimerStopsTheService() {
		leavePlaying(0);
		// Turns auto-stop on with a stop time 1 ms in the past, so the service's next check finds
		// the time already passed.
		pref().put("autostop", true, true);
		pref().putLong("stop_time", System.currentTimeMillis() - 1, true);
		until("the auto-stop", () -> shadowOf(service).isStoppedBySelf());
		assertNull(Global.getInstance().mediaPlayer);
	}

	@Test
	public void repeatOneWrapsOnAManualNextAtTheEnd() {
		// Index 2 is the last entry of the queue, so Next runs off the end.
		leavePlaying(2);
		pref().put("repeat_mode", 1, true);
		tap(R.id.btnNext);
		// With repeat_mode 1, a manual Next at the end wraps around, and the page is then asked
		// for vid00000005.
		answerPage(service, "vid00000005");
	}

	@Test
	public void aPlayerThatFailsIsReplacedAndTheNextVideoStarts() {
		leavePlaying(0);
		// A player error makes the service replace the player and go on to the next video, index
		// 1.
		shadowOf(Global.getInstance().mediaPlayer).invokeErrorListener(1, -1004);
		answerPage(service, "vid00000006");
		assertEquals(stream("vid00000006", "18"), playing());
	}

	@Test
	public void aFailedRedirectDoesNotStopTheQueue() throws Exception {
		leavePlaying(0);
		// the watch page moves (301) to an https address with no page
		File keys = File.createTempFile("tls", ".p12");
		// Deleting the empty temp file lets keytool create the keystore at that path instead of
		// finding an empty file there.
		keys.delete();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(), "-storepass", "secret",
				"-keyalg", "RSA", "-alias", "a", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-validity", "1").start().waitFor();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(keys), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store serves as key material and as trust, so a client that uses this context
		// trusts the self-signed certificate.
		tmf.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// Port 0 lets the system pick a free port, which getAddress() reports later.
		HttpsServer gone = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gone.setHttpsConfigurator(new HttpsConfigurator(tls));
		// Every path answers 404 with no body; -1 means no response body follows.
		gone.createContext("/", x -> { x.sendResponseHeaders(404, -1); x.close(); });
		HttpServer moved = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		moved.createContext("/", x -> {
			// Every request to the plain HTTP server is answered with a 301 to /watch on the HTTPS
			// server.
			x.getResponseHeaders().add("Location", "https://127.0.0.1:" + gone.getAddress().getPort() + "/watch");
			x.sendResponseHeaders(301, -1);
			x.close();
		});
		// The default factory is saved so the finally block can restore it for later tests.
		SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		gone.start();
		moved.start();
		// Points the app's watch-page address at the redirecting server.
		System.setProperty("ytplayer.watch.address", "http://127.0.0.1:" + moved.getAddress().getPort());
		try {
			// each video fails in turn, and past the last one the service stops
			tap(R.id.btnNext);
			// Each remaining video fails in turn; reaching the end of the queue makes the service
			// stop itself rather than hang.
			until("the end of the queue", () -> shadowOf(service).isStoppedBySelf());
		} finally {
			// Undoes the global socket factory and the servers even when the wait fails.
			HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
			moved.stop(0);
			gone.stop(0);
			keys.delete();
		}
	}
}
