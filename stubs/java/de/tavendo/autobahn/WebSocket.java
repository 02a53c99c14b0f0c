// Stand-in for the autobahn WebSocket API (not served by any registry); WebSocketConnection hands on to Java-WebSocket.
package de.tavendo.autobahn;

public interface WebSocket {
	interface ConnectionHandler {
		void onOpen();

		void onClose(int code, String reason);

		void onTextMessage(String payload);

		void onRawTextMessage(byte[] payload);

		void onBinaryMessage(byte[] payload);
	}
}
