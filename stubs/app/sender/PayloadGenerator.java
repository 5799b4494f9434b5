/* Stand-in for the websocket library's payload generator (see PeriodicalFrameSender). */
package app.sender;

public interface PayloadGenerator {
}
