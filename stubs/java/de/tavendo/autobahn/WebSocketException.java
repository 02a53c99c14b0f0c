// Stand-in for the autobahn WebSocket API (not served by any registry).
package de.tavendo.autobahn;

public class WebSocketException extends Exception {
	public WebSocketException(Throwable cause) {
		super(cause);
	}
}
