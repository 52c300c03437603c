package tw.com.garrazo.youtube.player;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean(null);
}
