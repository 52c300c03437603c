/*
 * Checks that confirmDialog puts its message into tvMessage and shows the content area.
 */
package tw.com.garrazo.youtube.player.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.garrazo.youtube.player.R;

@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {

	@Test
	public void confirmDialogShowsItsMessage() {
		// Passes no listener, since only the layout is checked.
		Dialog dialog = DialogManager.confirmDialog(RuntimeEnvironment.getApplication(), "Title", "Sure?", null);
		TextView message = (TextView) dialog.findViewById(R.id.tvMessage);
		assertEquals("Sure?", message.getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.layoutContent).getVisibility());
	}
}
