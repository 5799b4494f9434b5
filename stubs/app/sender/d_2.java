/* Stand-in for the websocket library's payload generator (see x). */
package app.sender;

public interface d_2 {
}
