package app.grib2;

import android.preference.PreferenceManager;

import com.renrerix.SailGribApp;

/**
 * The setting server_base_url: when given (e.g. http://127.0.0.1:40123), it takes the place of
 * the scheme and host of each GRIB download, settings and leg-image address; left empty, the
 * addresses stand.
 */
public final class ServerAddress {

    public static final String KEY = "server_base_url";

    public static String of(String url) {
        String base = PreferenceManager.getDefaultSharedPreferences(SailGribApp.context).getString(KEY, "");
        if (base.isEmpty()) {
            return url;
        }
        // The url's path starts at the first slash after "://", so the query and path are kept
        // while the scheme and host are replaced.
        int path = url.indexOf('/', url.indexOf("://") + 3);
        // Trailing slashes of the base are stripped so that the path's own slash is not doubled.
        return base.replaceAll("/+$", "") + (path < 0 ? "/" : url.substring(path));
    }
}
