// Stand-in for autobahn's WebSocketConnection (not served by any registry): hands on to
// org.java-websocket's client; the handler's calls arrive on the main thread.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection implements WebSocket {
	private final Handler main = new Handler(Looper.getMainLooper());
	private URI uri;
	private ConnectionHandler handler;
	private WebSocketClient client;

	public void connect(String url, ConnectionHandler handler) throws WebSocketException {
		try {
			this.uri = new URI(url);
		} catch (Exception e) {
			throw new WebSocketException(e);
		}
		this.handler = handler;
		open();
	}

	private void open() {
		client = new WebSocketClient(uri) {
			public void onOpen(ServerHandshake handshake) {
				main.post(new Runnable() {
					public void run() {
						handler.onOpen();
					}
				});
			}

			public void onMessage(final String message) {
				main.post(new Runnable() {
					public void run() {
						handler.onTextMessage(message);
					}
				});
			}

			public void onClose(final int code, final String reason, boolean remote) {
				main.post(new Runnable() {
					public void run() {
						handler.onClose(code, reason);
					}
				});
			}

			public void onError(Exception e) {
				e.printStackTrace();
			}
		};
		client.connect();
	}

	public boolean isConnected() {
		return client != null && client.isOpen();
	}

	public void sendTextMessage(String payload) {
		client.send(payload);
	}

	/** Opens a new connection to the same address with the same handler. */
	public boolean reconnect() {
		if (uri == null || isConnected()) {
			return false;
		}
		open();
		return true;
	}

	public void disconnect() {
		client.close();
	}
}
