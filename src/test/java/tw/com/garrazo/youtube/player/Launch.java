/*
 * One run method starts everything and then passes the drawer and the content container to print.
 * print walks each view tree depth first, in child order, and prints only non-empty texts.
 */
package tw.com.garrazo.youtube.player;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.com.garrazo.youtube.player.activity.MainActivity;

/**
 * The host's part, not a test (surefire does not pick it up by name): starts the stand-in server and
 * the launcher activity under Robolectric, waits for the home page's list, and prints the texts of
 * the visible views. Run it with the README's run command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void run() {
		System.out.println("stand-in server: " + StandIn.start());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.lvVideos);
		// Waits for more than one child, not just an adapter, so laid-out rows exist before
		// anything is printed; StandIn.until fails the run after about 10 s.
		StandIn.until("the home page's list", () -> list.getAdapter() != null && list.getChildCount() > 1);
		System.out.println("drawer:");
		print(main.findViewById(R.id.navigation_drawer));
		System.out.println("home page:");
		print(main.findViewById(R.id.container));
	}

	private static void print(View view) {
		// A hidden view ends the walk for its whole subtree, because its children cannot be shown
		// either.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
