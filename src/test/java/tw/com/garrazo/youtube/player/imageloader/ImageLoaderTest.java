/*
 * Checks that ImageLoader shows a served picture and that a later request on the same view
 * overrides an earlier one that answers late. The view moved asks for a picture and then for none,
 * and witness asks for that same picture, so once witness has it, the request from moved has been
 * answered as well.
 */
package tw.com.garrazo.youtube.player.imageloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import tw.com.garrazo.youtube.player.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
	private String base;

	@Before
	public void setUp() {
		base = StandIn.start();
		StandIn.reset();
	}

	@Test
	public void showsServedImageAndIgnoresLateOne() throws InterruptedException {
		ImageLoader loader = ImageLoader.getInstance(RuntimeEnvironment.getApplication());
		ImageView shown = new ImageView(RuntimeEnvironment.getApplication());
		ImageView moved = new ImageView(RuntimeEnvironment.getApplication());
		loader.DisplayImage(base + "/img/vi/vid00000001/default.png", shown);
		// the second view asks for another picture, then for none: the first answer comes late
		loader.DisplayImage(base + "/img/vi/vid00000002/default.png", moved);
		loader.DisplayImage(null, moved);
		ImageView witness = new ImageView(RuntimeEnvironment.getApplication());
		loader.DisplayImage(base + "/img/vi/vid00000002/default.png", witness);
		// Once witness has its bitmap, the answer to moved's first request has arrived too.
		StandIn.until("the pictures", () -> bitmap(shown) != null && bitmap(witness) != null);
		Thread.sleep(200);
		// The sleep and the idle let any late delivery run; moved must keep the null it asked for
		// last.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(bitmap(shown));
		assertNull(bitmap(moved));
	}

	private static Bitmap bitmap(ImageView view) {
		// Gives null for a view whose drawable is not a BitmapDrawable, including a view with no
		// drawable.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}
}
