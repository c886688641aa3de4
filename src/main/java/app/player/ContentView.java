/*
 * Shows a playlist item's target inside a WebView and reports its progress back to ItemPlayer.
 * loadContent picks the page from the target type: plugins are served by the local file server,
 * and ContentItem targets load their own URL, but only while the network is up. Through
 * loadContent the player hears that the item started, and later hears that it is ready, has an
 * error or has failed. PageClient and ProgressChromeClient feed page events into the shared
 * errorShown and readyShown flags, so the player hears at most one ready and one error per load.
 * loadContent resets both flags, so it must run before each new page, and clear blanks the page
 * between items.
 */
package app.player;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.AppConfig;
import app.db.model.ContentItem;
import app.db.model.PluginRecord;
import app.screen.core.LocalFileServer;
import app.screen.core.PreferenceStore;
import app.sync.AppInstaller;
import app.util.AppUtils;

import cloud.calderio.player.android.R;

public class ContentView extends PlaybackController {
    public ItemPlayer player;
    public WebView webView;
    public ProgressBar progressBar;
    public TextView messageView;
    /**
     * Set by the first showMessage of a load so only that error reaches the player; loadContent
     * resets it.
     */
    public boolean errorShown;
    /**
     * Set on the first page start that is not the blank page, limiting notifyReady to one call per
     * load.
     */
    public boolean readyShown;

    public ContentView(ItemPlayer player, FrameLayout layout) {
        super();
        this.player = player;
        webView = layout.findViewById(R.id.webView);
        messageView = layout.findViewById(R.id.textMessage);
        progressBar = layout.findViewById(R.id.progressBar);
        errorShown = false;
        configureWebView();
    }

    @Override
    public synchronized void loadContent() {
        // The start notice goes out before the flags are reset and before any URL is chosen, so it
        // precedes any ready or error notice for this load.
        player.notifyStarted(this);
        errorShown = false;
        readyShown = false;
        webView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);

        Object content = player.item.target;
        if (content instanceof PluginRecord) {
            PluginRecord plugin = (PluginRecord) content;
            // Local plugin pages never show the progress bar; only remote ContentItem loads do.
            progressBar.setVisibility(View.GONE);
            if (AppInstaller.isInstalled(plugin)) {
                // An item hash selects that item's action folder, otherwise the plugin's own
                // folder is used; for example, an empty item hash gives <server>/plugin/<plugin
                // hash>/index.html.
                if (TextUtils.isEmpty(player.item.hash)) {
                    String url = LocalFileServer.getServerUrl() + "/plugin/" + plugin.hash + "/index.html";
                    webView.loadUrl(url);
                } else {
                    String url = LocalFileServer.getServerUrl() + "/action/" + player.item.hash + "/index.html";
                    webView.loadUrl(url);
                }
            } else {
                showMessage("Plugin not available!");
            }
        } else if (content instanceof ContentItem) {
            ContentItem contentItem = (ContentItem) content;
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            // When offline, the message replaces the page and reports an error without any load
            // being attempted.
            if (!AppUtils.isNetworkConnected(webView.getContext())) {
                showMessage("No internet connection!");
            } else {
                webView.loadUrl(contentItem.url);
            }
        } else {
            // Any other target type is reported as failed, with the web view left visible and
            // empty.
            player.notifyFailed(this);
        }
    }

    @Override
    public void clear() {
        try {
            // Loading the blank page stops the current page; onPageStarted ignores that URL, so
            // clearing never counts as ready, and a failure here still lets the views be hidden.
            webView.loadUrl(webView.getContext().getString(R.string.key_about_blank));
        } catch (Exception ignored) {}

        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    public final void showMessage(String message) {
        webView.setVisibility(View.GONE);
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        // Repeated errors within one load update the text but notify the player only once.
        if (!errorShown) {
            errorShown = true;
            player.notifyError(this, message);
        }
    }

    public synchronized void configureWebView() {
        int backgroundColor = (int) PreferenceStore.getScreenColor(webView.getContext()) - 0x1000000;
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setDefaultTextEncodingName(webView.getContext().getString(R.string.key_utf8));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setAllowFileAccess(true);
        // No cache is used, so every load fetches the page again instead of showing stored
        // content.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setInitialScale(0);
        webView.setBackgroundColor(backgroundColor);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setSaveEnabled(true);
        // These two clients drive the ready, error and progress reporting for every load made by
        // this view.
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setFocusableInTouchMode(false);
        webView.setFocusable(false);
        CookieManager.getInstance().setAcceptCookie(true);
        progressBar.setVisibility(View.GONE);
        messageView.setTypeface(AppConfig.boldFont);
        messageView.setVisibility(View.GONE);
    }

    public class PageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Readiness is reported on page start rather than finish, only once per load, and
            // never after an error has been shown.
            if (!errorShown && !readyShown) {
                if (!url.equals(webView.getContext().getString(R.string.key_about_blank))) {
                    readyShown = true;
                    player.notifyReady(ContentView.this);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Every reported error goes through showMessage with one fixed text, so the page is
            // hidden and only the first error per load reaches the player.
            showMessage(webView.getContext().getString(R.string.err_unable_to_load_page));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    public class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
            // The bar hides at 100; for plugin pages it is already hidden, yet setProgress still
            // runs on it.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

}
