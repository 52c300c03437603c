package tw.com.garrazo.youtube.player.activity;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

/** The player screen: stream choice, tabs, next and previous, links and shared text. */
public class PlayerActivityTest extends PlayerTestBase {

	@Test
	public void playsTheStreamTheHdSettingPicks() {
		List<VideoItem> videos = playlist("PLnewsdaily1");
		play(0, videos);
		answerPage(fragment(), "vid00000005");
		assertEquals(stream("vid00000005", "18"), playing());

		pref().put("is_hd_first", true, true);
		controller.get().playNext();
		answerPage(fragment(), "vid00000006");
		// no 720 stream: 360 is played
		assertEquals(stream("vid00000006", "18"), playing());
		controller.get().playNext();
		answerPage(fragment(), "vid00000008");
		assertEquals(stream("vid00000008", "22"), playing());
	}
}
