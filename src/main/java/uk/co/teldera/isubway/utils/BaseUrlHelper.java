package uk.co.teldera.isubway.utils;

import android.net.Uri;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.newyorksub.R;

/**
 * Builds the URLs of the app's own server. The base URL is the setting R.string.server_base_url
 * (server_staging_base_url or server_dev_base_url once About's debug panel switches server).
 * An endpoint key may carry a version ("healthcheck:1" is healthcheck/1); parameters are given
 * as "key:value;key:value" and become the URL's query.
 */
public class BaseUrlHelper {
    private static boolean production = true;
    private static int baseUrlSetting = R.string.server_base_url;

    public static void setProduction() {
        production = true;
        baseUrlSetting = R.string.server_base_url;
    }

    public static void setStaging() {
        production = false;
        baseUrlSetting = R.string.server_staging_base_url;
    }

    public static void setDev() {
        production = false;
        baseUrlSetting = R.string.server_dev_base_url;
    }

    public static boolean isProduction() {
        return production;
    }

    public static String getBaseUrl() {
        return SubwayApplication.getAppContext().getString(baseUrlSetting);
    }

    public static String getUrl(String key) {
        return getBaseUrl() + key.replace(':', '/');
    }

    public static String buildUrl(String key, String params) {
        Uri.Builder builder = Uri.parse(getUrl(key)).buildUpon();
        if (params != null) {
            for (String param : params.split(";")) {
                int separator = param.indexOf(':');
                if (separator > 0) {
                    builder.appendQueryParameter(param.substring(0, separator), param.substring(separator + 1));
                }
            }
        }
        return builder.build().toString();
    }

    public static String buildUrl(String key, String path, String query) {
        return getUrl(key) + "/" + path + "?" + query;
    }
}
