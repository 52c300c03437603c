/*
 * Checks that TimeUtil.parse reads UTC timestamps ending in Z and that
 * StringUtil.parseUrl2PlaylistId takes the id from an https youtu.be link.
 */
package tw.com.garrazo.youtube.player.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void utcTimestampsEndingInZParse() throws Exception {
		assertEquals(1393747200000L, TimeUtil.parse("2014-03-02T08:00:00Z").getTime());
		// The .123 fraction must add exactly 123 ms to the whole-second value above.
		assertEquals(1393747200123L, TimeUtil.parse("2014-03-02T08:00:00.123Z").getTime());
	}

	@Test
	public void secureShortLinkGivesTheId() {
		assertEquals("abcdefghijk", StringUtil.parseUrl2PlaylistId("https://youtu.be/abcdefghijk"));
	}
}
