/*
 * Base class for player tests, which opens PlayerActivity the way the app's lists do and drives it
 * without real drawing or a real page script. Before each test, StandIn is started and reset, and
 * every media source gets a 60000 ms duration with no preparation delay. A test normally calls
 * play, which hands the TextureView its surface, and then answerPage, which feeds the stream table
 * from the saved youtubeHtml.js to the registered JavaScript interface. It then calls playing to
 * wait for the shared MediaPlayer. The controller set by open is what fragment() and closePlayer
 * work on.
 */
package tw.com.garrazo.youtube.player.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import tw.com.garrazo.youtube.player.Global;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.StandIn;
import tw.com.garrazo.youtube.player.fragment.BasePlayerFragment;
import tw.com.garrazo.youtube.player.manager.PrefManager;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.webapi.YouTubeApiManager;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

/** The stand-in server, the player opened as the app opens it, and the page youtube.html stands for. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {

	/**
	 * Robolectric's application for this test.
	 */
	protected final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by open; null if a test never opened the player.
	 */
	protected ActivityController<PlayerActivity> controller;

	@Before
	public void startServer() {
		StandIn.start();
		StandIn.reset();
		// MediaInfo takes a duration and a preparation delay, so every source prepares at once and
		// lasts 60 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** The foreground auto-stop thread ends once the player leaves the foreground. */
	@After
	public void closePlayer() {
		// Skips the work if the player was never opened or was already destroyed, for example by a
		// subclass's own @After.
		if (controller != null && !controller.get().isDestroyed()) {
			// The fragment is read before destroy, while the activity still holds it.
			BasePlayerFragment fragment = fragment();
			controller.destroy();
			if (fragment != null)
				until("the player's thread to end", () -> ReflectionHelpers.getField(fragment, "playThread") == null);
		}
	}

	protected static void until(String what, BooleanSupplier done) {
		// All waiting goes through StandIn.until.
		StandIn.until(what, done);
	}

	@SuppressWarnings("unchecked")
	protected static List<VideoItem> playlist(String pid) {
		// Asks for page 1 with up to 50 items; the video list is carried under "data".
		return (List<VideoItem>) YouTubeApiManager.searchPlayListVideos(pid, 1, 50).getParameter("data");
	}

	protected PlayerActivity open(Intent intent) {
		// setup drives the activity through create, start and resume.
		controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		return controller.get();
	}

	/** Opens the player on a queue the way the lists do (from an activity). */
	protected PlayerActivity play(int index, List<VideoItem> videos) {
		// A plain throwaway Activity acts as the caller, because SysManager starts the player from
		// an activity.
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		SysManager.gotoVideoPlayerActivity(list, index, videos);
		// Builds the player from the intent that SysManager recorded on that activity.
		PlayerActivity player = open(shadowOf(list).getNextStartedActivity());
		surface();
		return player;
	}

	protected BasePlayerFragment fragment() {
		return (BasePlayerFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.frameVideo);
	}

	/** The TextureView gets its surface (Robolectric draws nothing, so it never does by itself). */
	protected void surface() {
		// The TextureView exists only once the fragment has made its view.
		until("the player", () -> fragment() != null && fragment().getView() != null);
		TextureView view = (TextureView) controller.get().findViewById(R.id.playerSurface);
		// Calls the fragment's listener directly with a 640x360 surface.
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
	}

	/**
	 * Stands in for youtube.html in the given WebView holder (player fragment or service): waits for
	 * the app to ask for the video, reads the stream table of the saved watch page and calls back.
	 */
	protected void answerPage(Object holder, String vid) {
		// The holder's jsInterface field holds the WebView the app loads its calls into.
		WebView page = ReflectionHelpers.getField(holder, "jsInterface");
		// The last loaded URL matching this call shows that the app asked for this video id.
		until("the page asked for " + vid, () -> ("javascript:doDecryptSignature(\"" + vid + "\")").equals(shadowOf(page).getLastLoadedUrl()));
		try {
			String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "youtubeHtml.js").toPath()), "UTF-8");
			// Captures the object literal assigned to ytplayer_streams; '.' does not cross line
			// breaks, so the literal must sit on one line.
			Matcher streams = Pattern.compile("var ytplayer_streams = (\\{.*\\});").matcher(saved);
			// The file contents become the failure message, so a missing table shows what was
			// actually saved.
			assertTrue(saved, streams.find());
			Object js = shadowOf(page).getJavascriptInterface("jsInterface");
			// Calls the registered interface's doDecryptSignature reflectively with the captured
			// table, as the page's script would.
			js.getClass().getMethod("doDecryptSignature", String.class).invoke(js, streams.group(1));
		} catch (Exception e) {
			// Wraps the checked exceptions from file reading and reflection.
			throw new IllegalStateException(e);
		}
	}

	/** The stream the shared player plays, once it is playing. */
	protected String playing() {
		// Waits until the shared player exists and is playing.
		until("playback", () -> Global.getInstance().mediaPlayer != null && Global.getInstance().mediaPlayer.isPlaying());
		return shadowOf(Global.getInstance().mediaPlayer).getDataSource().toString();
	}

	protected String stream(String vid, String itag) {
		// StandIn.start() gives the server's base address; wrapping the URL in a DataSource makes
		// its string equal to what playing() returns.
		return DataSource.toDataSource(StandIn.start() + "/stream/" + vid + "/" + itag + ".mp4").toString();
	}

	protected PrefManager pref() {
		return PrefManager.getInstance(app);
	}
}
