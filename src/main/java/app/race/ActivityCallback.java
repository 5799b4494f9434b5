package app.race;

/**
 * Callback passed to listeners. Both listeners shown cast it to MainActivity.EvtaBexCallback.
 */
public interface ActivityCallback {

}
