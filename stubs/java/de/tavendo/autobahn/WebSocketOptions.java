// Stand-in for the autobahn WebSocket API (not served by any registry): the app holds no options.
package de.tavendo.autobahn;

public class WebSocketOptions {
}
