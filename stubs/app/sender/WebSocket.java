/* Stand-in for the websocket library's websocket (see PeriodicalFrameSender). */
package app.sender;

public class WebSocket {
}
