/*
 * Keeps one WebSocket per process to the management server and tracks whether it is open. open
 * builds a request from the stored socket URL and the screen's auth header and passes this
 * listener to the shared OkHttp client. The listener callbacks then set or clear webSocket and
 * connected, but only when the socket they report is the current one. close, reconnect,
 * isAuthorized and sendEvent read that shared state, and sendEvent drops messages while the socket
 * is not connected. open, close and the callbacks are synchronized on the instance, so they never
 * interleave.
 */
package app.screen.core;

import android.content.Context;
import android.text.TextUtils;

import app.core.AppConfig;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The WebSocket to the management server. It opens to the URL stored at registration with the
 * screen's auth header, over the shared OkHttp client, and carries events as {event, data}.
 */
public class ScreenSocket extends WebSocketListener
{
    /**
     * Created lazily by getInstance and never cleared, so shutdown only closes the socket and a
     * later connect reuses this same listener.
     */
    public static ScreenSocket instance = null;
    public final Context context;
    public volatile WebSocket webSocket = null;
    public volatile boolean connected = false;

    public ScreenSocket(Context context)
    {
        // Only the application context is kept, so this long-lived singleton never holds an
        // activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized ScreenSocket getInstance(Context context)
    {
        if (instance == null)
            instance = new ScreenSocket(context);
        return instance;
    }

    public static void connect(Context context)
    {
        getInstance(context).open();
    }

    /**
     * Closes the socket; a later connect or reconnect opens it again.
     */
    public static void shutdown()
    {
        if (instance != null)
        {
            instance.close();
        }
    }

    /**
     * Does nothing before registration has stored a socket URL.
     */
    public final synchronized void open()
    {
        String url = PreferenceStore.getScreenSocket(context);
        // A non-null webSocket means a socket is already open or still opening, so a second call
        // never starts another. Without a URL or the API client there is nothing to open.
        if (webSocket != null || TextUtils.isEmpty(url) || AppConfig.apiClient == null)
        {
            return;
        }

        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", PlayerHelper.getAuthHeader(context))
                .build();

        // The socket runs on the API client's own OkHttp instance. The cast assumes the Retrofit
        // call factory is that OkHttpClient.
        webSocket = ((OkHttpClient) AppConfig.apiClient.callFactory()).newWebSocket(request, this);
    }

    public final synchronized void close()
    {
        if (webSocket != null)
        {
            // 1000 is the normal-closure code. webSocket is cleared at once, so later callbacks
            // from this socket no longer match it and are ignored.
            webSocket.close(1000, null);
            webSocket = null;
        }
        connected = false;
    }

    /**
     * Called every 30 ticks: reopens a socket that closed or failed.
     */
    public void reconnect()
    {
        // A socket that is still opening also has connected false, so it too is closed and opened
        // again.
        if (!connected)
        {
            close();
            open();
        }
    }

    public boolean isAuthorized()
    {
        return connected && !TextUtils.isEmpty(PreferenceStore.getToken(context));
    }

    public void sendEvent(Context context, String event, JSONObject payload)
    {
        // The volatile field is read once, so the null check and the send use the same socket even
        // if a callback clears the field in between.
        WebSocket socket = webSocket;
        if (socket == null || !connected)
        {
            return;
        }

        try
        {
            JSONObject message = new JSONObject();
            message.put("event", event);
            message.put("data", payload);
            socket.send(message.toString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Callbacks of a socket that was closed and replaced are ignored.
     */
    @Override
    public synchronized void onOpen(WebSocket webSocket, Response response)
    {
        // Comparing with the current field keeps a late onOpen from an old, replaced socket from
        // marking the new one connected.
        connected = this.webSocket == webSocket;
    }

    @Override
    public synchronized void onClosed(WebSocket webSocket, int code, String reason)
    {
        // A clean close is handled like a failure: the current socket is dropped, so the next
        // reconnect opens a fresh one.
        onFailure(webSocket, null, null);
    }

    @Override
    public synchronized void onFailure(WebSocket webSocket, Throwable t, Response response)
    {
        if (this.webSocket == webSocket)
        {
            this.webSocket = null;
            connected = false;
        }
    }
}
