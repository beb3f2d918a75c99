/*
 * Static helpers shared across screens, many of them reaching resources, assets and the package
 * manager through SubwayApplication.getAppContext() rather than a passed context. They cover dp
 * conversion and tinting, reading and writing streams, opening other apps, the store, mail and
 * links, line icons loaded from assets, and two values kept in the "RouteSummaryAnalytics"
 * preferences. Helpers that start activities use the context they are given, so the caller's
 * context decides task behaviour.
 */
package uk.co.teldera.isubway.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import uk.co.teldera.isubway.SubwayApplication;

public class Utils {

    /**
     * True only for one or more ASCII digits: "42" passes, while "", "-1" and "4.2" fail; a null
     * value throws.
     */
    public static boolean isNumeric(String value) {
        return value.matches("\\d+");
    }

    /**
     * Null and "" count as no value, but whitespace such as " " counts as a value.
     */
    public static boolean hasValue(String value) {
        return value != null && value.length() > 0;
    }

    public static int getColor(int colorRes) {
        return ContextCompat.getColor(SubwayApplication.getAppContext(), colorRes);
    }

    public static Drawable getTintedDrawable(int drawableRes, int colorRes) {
        Drawable drawable = ContextCompat.getDrawable(SubwayApplication.getAppContext(), drawableRes);
        return tintDrawable(drawable, getColor(colorRes));
    }

    public static Drawable tintDrawable(Drawable drawable, int color) {
        // mutate() comes first so the tint changes only this drawable and not others sharing its
        // constant state from resources; wrap lets DrawableCompat apply the tint on older API
        // levels.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    /**
     * Scales by the display density, e.g. 16 dp at density 2.0 gives 32.0 px.
     */
    public static float toPixels(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                SubwayApplication.getAppContext().getResources().getDisplayMetrics());
    }

    /**
     * Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, which Math.round makes 5.
     */
    public static int toPixelsInt(int dp) {
        return Math.round(toPixels(dp));
    }

    public static int dpToPx(float dp) {
        return Math.round(toPixels(dp));
    }

    public static int dpToPxInt(int dp) {
        return dpToPx(dp);
    }

    /**
     * Reads 4 KB at a time until read returns -1, holds the whole content in memory and decodes it
     * as UTF-8.
     */
    public static String readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        try {
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // Closing in finally means the caller's stream is closed even when a read fails.
            stream.close();
        }
        return out.toString("UTF-8");
    }

    /**
     * True when the package manager knows an installed package of that name; the lookup throws
     * NameNotFoundException otherwise.
     */
    public static boolean canOpenPackage(String packageName) {
        try {
            SubwayApplication.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openAppInStore(Context context) {
        // NEW_TASK lets a non-activity context start the store page.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openDeepLink(Activity activity, String link) {
        // setPackage limits resolution to this app, so the link opens one of the app's own screens
        // and never another app.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(activity.getPackageName()));
    }

    /**
     * Returns the SHA-1 digest as lower-case hex, 40 characters; if the algorithm or the encoding
     * is unavailable the input comes back unchanged.
     */
    public static String hash(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(value.getBytes("UTF-8"))) {
                // %02x pads each byte to two digits and prints negative bytes unsigned, so byte
                // 0x0A gives "0a" and 0xAB gives "ab".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            return value;
        }
    }

    public static void launchApp(Context context, String packageName) {
        // With no launch intent for the package, the store's details page for that same package
        // opens instead.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        context.startActivity(intent != null ? intent : new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openBusAppInStore(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.northwind.buslondon")));
    }

    public static boolean sendEmail(Context context, String address, String subject, String body) {
        // SENDTO with a mailto: URI lets only mail apps answer; when none is installed the method
        // returns false instead of throwing.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            context.startActivity(intent);
            return true;
        } catch (android.content.ActivityNotFoundException e) {
            return false;
        }
    }

    public enum TileResolution { LOW_RES, HIGH_RES, XHIGH_RES, XXHIGH_RES }

    /**
     * Chooses by screen density: at least 3.0 gives XXHIGH_RES, at least 2.0 XHIGH_RES, anything
     * lower HIGH_RES; e.g. 2.75 gives XHIGH_RES.
     */
    public static TileResolution getTileResolution(android.content.res.Resources resources, org.json.JSONObject mapConfig) {
        float density = resources.getDisplayMetrics().density;
        if (density >= 3.0f) {
            return TileResolution.XXHIGH_RES;
        } else if (density >= 2.0f) {
            return TileResolution.XHIGH_RES;
        }
        return TileResolution.HIGH_RES;
    }

    /**
     * Returns null when the asset cannot be opened; decodeStream can also return null for data it
     * cannot decode.
     */
    public static android.graphics.Bitmap loadBitmap(String assetName) {
        try {
            InputStream stream = SubwayApplication.getAppContext().getAssets().open(assetName);
            android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(stream);
            stream.close();
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean areAnimationsEnabled(Context context) {
        // An animator duration scale of 0 means animations are switched off; an unset value counts
        // as 1.0, i.e. on.
        return android.provider.Settings.Global.getFloat(context.getContentResolver(),
                android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f) != 0.0f;
    }

    public static Drawable getDrawable(int drawableRes) {
        return ContextCompat.getDrawable(SubwayApplication.getAppContext(), drawableRes);
    }

    public static com.google.android.material.snackbar.Snackbar makeSnackbar(android.view.View view, int messageRes, int duration) {
        return com.google.android.material.snackbar.Snackbar.make(view, messageRes, duration);
    }

    /**
     * The stream is closed after writing, even on failure, so the caller must not write to it
     * again.
     */
    public static void writeString(java.io.OutputStream stream, String value) throws IOException {
        try {
            stream.write(value.getBytes("UTF-8"));
        } finally {
            stream.close();
        }
    }

    /**
     * True only when there is an active network and it reports itself connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static android.graphics.Bitmap getLineBitmap(uk.co.teldera.isubway.model.datamanager.Line line) {
        return loadBitmap(SubwayApplication.getAppContext().getString(uk.co.teldera.newyorksub.R.string.line_icons) + "Line-Icon_" + line.code + "@2x.png");
    }

    public static android.graphics.Bitmap getLineBitmapForName(String name) {
        return loadBitmap(SubwayApplication.getAppContext().getString(uk.co.teldera.newyorksub.R.string.line_icons) + "Line-Icon_" + name + "@2x.png");
    }

    public static boolean useLineBitmaps() {
        // Compares the constant "newyork" against a list of city names; one of the comparisons
        // matches, so the result is true.
        return "newyork".equalsIgnoreCase("barcelona") || "newyork".equalsIgnoreCase("boston") || "newyork".equalsIgnoreCase("newyork") || "newyork".equalsIgnoreCase("delhi") || "newyork".equalsIgnoreCase("munich");
    }

    public static CharSequence formatLocationName(String name) {
        android.text.SpannableString text = new android.text.SpannableString(name);
        // A single bold span covers the whole name, from 0 to its length.
        text.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, text.length(), 0);
        return text;
    }

    /**
     * The count defaults to 0 before anything is stored; the setter's apply() writes in the
     * background.
     */
    public static int getJourneySelectCount(Context context) {
        return context.getSharedPreferences("RouteSummaryAnalytics", Context.MODE_PRIVATE).getInt("JourneySelectCount", 0);
    }

    public static void setJourneySelectCount(Context context, int count) {
        context.getSharedPreferences("RouteSummaryAnalytics", Context.MODE_PRIVATE).edit().putInt("JourneySelectCount", count).apply();
    }

    /**
     * Defaults to "" when no result time has been stored.
     */
    public static String getResultTime(Context context) {
        return context.getSharedPreferences("RouteSummaryAnalytics", Context.MODE_PRIVATE).getString("ResultTime", "");
    }

    public static void setResultTime(Context context, String resultTime) {
        context.getSharedPreferences("RouteSummaryAnalytics", Context.MODE_PRIVATE).edit().putString("ResultTime", resultTime).apply();
    }

    public static void openBusTimes(Context context, uk.co.teldera.isubway.model.SearchableLocation from, uk.co.teldera.isubway.model.SearchableLocation to) {
        // Opens the bus app when it is installed, otherwise its store page.
        if (canOpenPackage("com.teldera.buslondon")) {
            launchApp(context, "com.teldera.buslondon");
        } else {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.teldera.buslondon")));
        }
    }

    public static androidx.appcompat.app.AlertDialog.Builder createDialog(Context context, String title, String message) {
        // Returns the builder with the DialogTheme style, title and message set, so the caller can
        // add buttons before showing it.
        return new androidx.appcompat.app.AlertDialog.Builder(context, uk.co.teldera.newyorksub.R.style.DialogTheme).setTitle(title).setMessage(message);
    }

    /**
     * The first-launch time the application records in prefs "firebasecounters"; empty before it is
     * recorded.
     */
    public static String getInstallToken(Activity activity) {
        long dateInstalled = activity.getSharedPreferences("firebasecounters", Context.MODE_PRIVATE).getLong("dateInstalled", 0);
        return dateInstalled == 0 ? "" : String.valueOf(dateInstalled);
    }

    /**
     * True when the nearest station of the current graph lies within 10,000 m (10 km) of the
     * point; -1 means no station was found. Station coordinates are stored as strings, so a
     * malformed one makes parseDouble throw.
     */
    public static boolean isWithinCityBounds(double latitude, double longitude) {
        uk.co.teldera.isubway.model.datamanager.RouteGraph graph = uk.co.teldera.isubway.model.datamanager.DataManager.getCurrentGraph();
        int station = graph.findNearestStation(new com.google.android.gms.maps.model.LatLng(latitude, longitude));
        return station != -1 && uk.co.teldera.isubway.geocode.LocationHelper.distanceMeters(latitude, longitude,
                Double.parseDouble(graph.getStationLatitude(station)), Double.parseDouble(graph.getStationLongitude(station))) <= 10000;
    }
    public static void applyNavigationBarColour(Activity activity) {
        activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, uk.co.teldera.newyorksub.R.color.background_colour));
    }
    public static Drawable getLineIcon(uk.co.teldera.isubway.model.datamanager.Line line) {
        // Null for a null line or a missing icon asset, so callers must handle a null drawable.
        android.graphics.Bitmap bitmap = line == null ? null : getLineBitmap(line);
        return bitmap == null ? null : new android.graphics.drawable.BitmapDrawable(SubwayApplication.getAppContext().getResources(), bitmap);
    }

    public static CharSequence formatDescription(String description) {
        // HTML ignores raw newlines, so they become <br> after trimming; "a\nb " renders as a and
        // b on two lines.
        return android.text.Html.fromHtml(description.trim().replace("\n", "<br>"));
    }

    public static java.util.Map<String, String> buildNotificationChangeParams(java.util.List<String> lines, java.util.List<String> subscribed, int added, int removed, int total) {
        java.util.Map<String, String> params = new java.util.HashMap<>();
        for (String line : lines) {
            // Each line name maps to "true" or "false" by whether its upper-cased form is in
            // subscribed, e.g. "a" is looked up as "A".
            params.put(line, String.valueOf(subscribed.contains(line.toUpperCase())));
        }
        params.put("added", String.valueOf(added));
        params.put("removed", String.valueOf(removed));
        params.put("total", String.valueOf(total));
        return params;
    }

    public static String formatRelativeTime(long millis, boolean future) {
        // Whole minutes between now and millis, truncated and direction-free: under 60 prints
        // minutes, under 1440 hours, else days; 150 minutes gives "2 h", so "in 2 h" when future
        // and "2 h ago" when not. The future flag picks only the wording.
        long minutes = Math.abs(System.currentTimeMillis() - millis) / 60000;
        String amount = minutes < 60 ? minutes + " min" : minutes < 1440 ? minutes / 60 + " h" : minutes / 1440 + " d";
        return future ? "in " + amount : amount + " ago";
    }

    public static boolean isTablet(Context context) {
        // A smallest screen width of at least 600 dp counts as a tablet.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
