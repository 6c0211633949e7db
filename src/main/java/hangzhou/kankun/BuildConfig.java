package hangzhou.kankun;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
