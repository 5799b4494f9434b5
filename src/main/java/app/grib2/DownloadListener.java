package app.grib2;

/**
 * implemented by main activity to be called when a download ends: with the file, or with null
 * when it failed
 */
public interface DownloadListener {
}
