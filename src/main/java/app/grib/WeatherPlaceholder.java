/*
 * Declares an empty class with no fields or methods.
 */
package app.grib;

public class WeatherPlaceholder {
}
