package tw.com.garrazo.youtube.player.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	/**
	 * Formats seconds as MM:SS, adding an HH: part only when there is at least one hour, with each
	 * part zero-padded to two digits. 3725 gives "01:02:05", 65 gives "01:05", and 100 hours or
	 * more print all their digits.
	 */
	public static String secondsToTime(long duration) {
		long hours = 0;
		long minutes = 0;
		long seconds = 0;

		hours = duration / 60 / 60;
		minutes = (duration - hours * 60 * 60) / 60;
		seconds = duration - (hours * 60 * 60 + minutes * 60);

		StringBuffer sb = new StringBuffer();
		if (hours > 0) {
			if (hours < 10) {
				sb.append("0");
			}
			sb.append(hours).append(":");
		}

		if (minutes < 10) {
			sb.append("0");
		}
		sb.append(minutes).append(":");

		if (seconds < 10) {
			sb.append("0");
		}
		sb.append(seconds);

		return sb.toString();
	}
    
    /**
     * Attempts to parse the given timestamp into a Date object, trying
     * several "yyyy-MM-dd'T'HH:mm..." patterns in turn.
     * A trailing 'Z' is treated as UTC time.
     * 
     * @param input  the string to be parsed
     * @return  the Date object. Or <code>null</code> if not parsable.
     */
    public static Date parse(String input) throws ParseException{
        // input must not be null; the length is read before any parsing.
        int last = input.length() - 1;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        
        Date ret = null;
        // "2013-05-01T10:20:30Z" becomes "2013-05-01T10:20:30+0000", so the trailing Z becomes a
        // numeric zero offset for the zone-letter patterns below.
        if(input.endsWith("Z")) {
            input = input.substring(0, last) + "+0000"; 
        }
        // Patterns are tried in this order and the first that parses wins. Every failure is
        // caught, so ParseException never leaves this method and an unmatched input returns null.
        try {
          ret = df.parse(input);
        } catch (Exception a) {
          try {
              // Each attempt builds its own local formatter; SimpleDateFormat is not thread-safe,
              // so a shared static one would need locking.
              df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
              ret = df.parse(input);
          } catch (Exception b) {
              try {
                  df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SZ");
                  ret = df.parse(input);
              } catch (Exception c) {
                  try {
                      df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSZ");
                      ret = df.parse(input);
                  } catch (Exception d) {
                      try {
                          df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                          ret = df.parse(input);
                      } catch (Exception e) {
                          try {
                              df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
                              ret = df.parse(input);
                          } catch (Exception f) {
                              // no pattern matched, leave ret as null
                          }
                      }
                  }
              }
          }
        }
        return ret;
    }
}
