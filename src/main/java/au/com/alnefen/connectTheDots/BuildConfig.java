package au.com.alnefen.connectTheDots;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean("false");
}
