package lt.priretor.InoKaunas;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
