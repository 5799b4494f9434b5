/* Stand-in for the websocket library's websocket (see x). */
package app.sender;

public class l0 {
}
