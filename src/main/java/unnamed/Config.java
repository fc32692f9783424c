package unnamed;

/**
 * Where the images sit in the jar, and the states of a session (AccountListScreen.state).
 */
public final class Config {
    public static final String basePath = "/";
    public static final String resourcePath = "/res/";

    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_WAITING = 2;
    public static final int STATE_LOGGED_IN = 3;
    public static final int STATE_CANCELLED = 4;
}
