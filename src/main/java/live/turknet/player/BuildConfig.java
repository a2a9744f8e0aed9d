package live.turknet.player;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "live.turknet.player";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 96;
    public static final String VERSION_NAME = "2.20.8";

    public static final boolean PROVIDER_PRESETS = true;
    public static final boolean LIVE_FORMAT_SELECTOR = true;

    public static final String YOUTUBE_PROXY = "https://preview-proxy.example/v1/youtube";
}
