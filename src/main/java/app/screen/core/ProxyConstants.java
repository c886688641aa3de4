package app.screen.core;

/**
 * Argument keys shared by ScreenFragment and PlayerHelper.
 */
public class ProxyConstants
{
    /**
     * Key of the proxy number that picks the screen's delegate in PlayerHelper.createDelegate.
     */
    public static final String PROXY_KEY = "proxy";
}
