package app.race;

/**
 * Empty class with no fields or methods.
 */
public class Placeholder {
}
