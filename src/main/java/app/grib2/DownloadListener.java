package app.grib2;

/**
 * implemented by main activity to be called when downloading successfully completed
 */
public interface DownloadListener {
}
