package hk.zalnovan.komicareader;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
