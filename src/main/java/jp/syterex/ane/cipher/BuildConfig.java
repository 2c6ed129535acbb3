package jp.syterex.ane.cipher;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
