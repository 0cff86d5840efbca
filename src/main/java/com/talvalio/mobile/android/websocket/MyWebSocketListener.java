package com.talvalio.mobile.android.websocket;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.talvalio.mobile.android.GroupListActivity;
import com.talvalio.mobile.android.util.LogUtility;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Hands the cloud's WebSocket frames to the app's screens. Each text frame is sent as an
 * app-internal broadcast with action GroupListActivity.msg_action and the frame text under
 * GroupListActivity.msg_extra; GroupListActivity and MapsActivity receive it. A failed socket is
 * reported at once with action GroupListActivity.webfail_action, unless this listener was closed
 * with close() or its call was cancelled.
 */
public class MyWebSocketListener extends WebSocketListener {

    private static final int NORMAL_CLOSURE_STATUS = 1000;

    private Context context;
    /**
     * Set by onOpen. The caller does not keep the WebSocket that newWebSocket returns.
     */
    private WebSocket webSocket;
    /**
     * Set by close(). After it nothing more is broadcast.
     */
    private volatile boolean closed = false;
    /**
     * Broadcasts are sent from the main thread, in the order the frames arrived.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public MyWebSocketListener(Context context) {
        this.context = context;
    }

    /**
     * Closes the socket normally. A socket that is still connecting is closed as soon as it opens.
     */
    public void close() {
        closed = true;
        WebSocket socket = webSocket;
        if (socket != null) {
            socket.close(NORMAL_CLOSURE_STATUS, null);
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        LogUtility.getInstance().d("MyWebSocketListener", "onOpen() " + response.code());
        this.webSocket = webSocket;
        if (closed) {
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        LogUtility.getInstance().d("MyWebSocketListener", "onMessage() " + text);
        if (closed) {
            return;
        }
        Intent intent = new Intent(GroupListActivity.msg_action);
        intent.putExtra(GroupListActivity.msg_extra, text);
        sendBroadcast(intent);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        LogUtility.getInstance().d("MyWebSocketListener", "onClosing() " + code + " " + reason);
        webSocket.close(NORMAL_CLOSURE_STATUS, null);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        LogUtility.getInstance().e("MyWebSocketListener", "onFailure() " + t);
        // A cancelled call fails with "Canceled"; that and our own close() are not failures.
        if (closed || "Canceled".equals(t.getMessage())) {
            return;
        }
        sendBroadcast(new Intent(GroupListActivity.webfail_action));
    }

    /**
     * Only this app's receivers get the broadcast (they are registered not exported). Nothing is
     * sent once close() has been called, even if it was already queued.
     */
    private void sendBroadcast(final Intent intent) {
        intent.setPackage(context.getPackageName());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!closed) {
                    context.sendBroadcast(intent);
                }
            }
        });
    }
}
