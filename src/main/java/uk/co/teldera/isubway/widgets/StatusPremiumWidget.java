/*
 * Shows subway line issues in home-screen widgets, using JSON cached in shared preferences.
 * Broadcasts and updates compare the stored paidny_lastUpdateData time with now. Within a minute
 * they redraw from the cache through updateWidgetsWithData; otherwise refreshWidgetsFromServer,
 * limited to one request per 15 seconds, resets every widget and enqueues PaidLineWidgetWork.
 * onAppWidgetOptionsChanged stores size flags and raw sizes in the shared "paidny_widget_prefs-"
 * file, and the redraw reads them to choose a layout of one column of three, one tall column, or
 * two columns of three. A static receiver for local broadcasts routes the WIDGET_UPDATE action
 * back into onReceive.
 */
package uk.co.teldera.isubway.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.teldera.isubway.model.notification.LineNotificationManager;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.utils.LineOrder;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public class StatusPremiumWidget extends AppWidgetProvider {


    /**
     * Both the failure path and the normal path use this request code with the same action and
     * target, so FLAG_UPDATE_CURRENT refreshes one shared PendingIntent instead of creating a new
     * one each time.
     */
    public static final int WIDGET_CLICK_REQUEST_CODE = 0;

    /**
     * This is the one instance registered with LocalBroadcastManager, and null means nothing is
     * registered. It is guarded by the class lock, which the static synchronized
     * registerLocalReceiver and the synchronized block in onDisabled both take.
     */
    private static StatusPremiumWidget localReceiver;

    /**
     * The method returns early when a receiver already exists, so calling it from every onReceive
     * never stacks duplicate registrations. Local broadcasts with the WIDGET_UPDATE action then
     * reach this instance's onReceive.
     */
    private static synchronized void registerLocalReceiver(Context context) {
        if (localReceiver != null) return;
        localReceiver = new StatusPremiumWidget();
        LocalBroadcastManager.getInstance(context).registerReceiver(localReceiver, new IntentFilter("uk.co.teldera.newyorksub.WIDGET_UPDATE"));
    }

    /**
     * Inflates one paid_line_status_row per JSON object and appends it to grid one when grid is 1,
     * or to grid two for any other value. Because addView appends, the caller must clear both
     * grids first, as updateWidgetsWithData does before calling this. Each row's "name" selects
     * the main line icon.
     */
    public static void addLineViews(Context context, RemoteViews rv, ArrayList<JSONObject> linesArray,
                                      int grid) {

        for (int i = 0; i < linesArray.size(); i++) {
            Logger.debug("StatusPremiumWidget", "addLineView: " + linesArray.get(i));
            RemoteViews rowView = new RemoteViews(context.getPackageName(), R.layout.paid_line_status_row);
                Bitmap iconBitmap = Utils.getLineBitmapForName(linesArray.get(i).optString("name"));
                rowView.setImageViewBitmap(R.id.line_icon, iconBitmap);

            // Service codes are upper-cased before the bitmap lookup. Index 3 and every later
            // index go to line_icon_four, so with five codes the fifth bitmap replaces the fourth.
            if (linesArray.get(i).has("service_code_array")) {
                //set up to four service icons, one per service code
                JSONArray serviceCodesArray = linesArray.get(i).optJSONArray("service_code_array");
                for (int x = 0; x < serviceCodesArray.length(); x++) {
                    try {
                        Bitmap iconBitmapService = Utils.getLineBitmapForName(serviceCodesArray.getString(x).toUpperCase());
                        if (x == 0) {
                            rowView.setImageViewBitmap(R.id.line_icon_one, iconBitmapService);
                        } else if (x == 1) {
                            rowView.setImageViewBitmap(R.id.line_icon_two, iconBitmapService);
                        } else if (x == 2) {
                            rowView.setImageViewBitmap(R.id.line_icon_three, iconBitmapService);
                        } else {
                            rowView.setImageViewBitmap(R.id.line_icon_four, iconBitmapService);
                        }
                    } catch (JSONException e) {
                        // If an element is not a string, getString throws and the exception is
                        // rethrown unchecked, which stops the whole render instead of skipping
                        // that row.
                        throw new RuntimeException(e);
                    }
                }
            }
            if (linesArray.get(i).has("status_array")) {
                // Only the "type" of the first status entry is displayed, and any later entries in
                // status_array are ignored.
                rowView.setTextViewText(R.id.line_status_text, linesArray.get(i).optJSONArray("status_array").optJSONObject(0).optString("type"));
            }

            // Every row gets the red warning icon, whatever its status type is.
            rowView.setImageViewResource(R.id.line_status_icon, R.drawable.icon_status_warning_red);

            if (grid == 1) {
                rv.addView(R.id.line_status_grid_one, rowView);
            } else {
                rv.addView(R.id.line_status_grid_two, rowView);
            }
        }
    }

    /**
     * Returns true when paidny_lastUpdateData is no more than 60000 ms old. For example, a value
     * stored 30000 ms ago gives 30000 > 60000, which is false, so the method returns true. If the
     * key is missing it defaults to 0, the difference is the whole epoch time, and the method
     * returns false, which forces a server refresh.
     */
    public static boolean wasUpdatedRecently(Context context) {

        SharedPreferences preferences = context.getSharedPreferences("paidny_widget_prefs-", Context.MODE_PRIVATE);
        long previousTime = preferences.getLong("paidny_lastUpdateData", 0);

        Date date = new Date();
        double current = date.getTime();

        // Despite its name, this flag is true when the data is stale, and the return statement
        // inverts it.
        boolean skipUpdate = (current - previousTime) > 60000;

        return !skipUpdate;

    }

    /**
     * Throttles fetches. If a request was made less than 15000 ms ago, for example 10000 ms
     * earlier, the method returns without touching the widgets or enqueuing work.
     */
    public static void refreshWidgetsFromServer(Context context) {
        Logger.debug("StatusPremiumWidget", "scheduleWork");

        //check the cache first to find out if the last time the data request was made was within the last 15 seconds
        boolean wasUpdateRequestedRecently;

        SharedPreferences preferences = context.getSharedPreferences("paidny_widget_prefs-", Context.MODE_PRIVATE);
        long previousTime = preferences.getLong("paidny_lastUpdateRequestTime", 0);

        long current = System.currentTimeMillis();

        wasUpdateRequestedRecently = current - previousTime < 15000;

        if (!wasUpdateRequestedRecently) {
            // The request time is saved only when the call goes ahead and before the work is
            // enqueued. A second call in the same window, such as one from onUpdate followed by
            // one from onReceive for the same broadcast, therefore returns early.
            preferences.edit().putLong("paidny_lastUpdateRequestTime", current).apply();
        } else {
            return;
        }


        Logger.debug("StatusPremiumWidget", "updateWidgetsStart");

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        //loop through each of the app widget IDs
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, StatusPremiumWidget.class));

        for(int appWidgetId : appWidgetIds) {
            // Pushes the bare layout to each widget, so the display falls back to that layout's
            // default state while the fetch is pending.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.service_status_premium_widget);

            try {
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The fetch itself is done by PaidLineWidgetWork through WorkManager, and this method does
        // not wait for it.
        OneTimeWorkRequest updateWork =
                new OneTimeWorkRequest.Builder(PaidLineWidgetWork.class).build();

        WorkManager.getInstance(context)
                .enqueue(updateWork);

    }


    /**
     * Hides the issue, no-issues, prompt and further-issues views and puts the text into
     * failure_state. This only edits rv, so the caller must still pass it to updateAppWidget.
     */
    public static void showFailureState(RemoteViews rv, String text) {

        Logger.debug("StatusPremiumWidget","addFailureState");

        rv.setViewVisibility(R.id.issues_holder_layout, View.GONE);
        rv.setViewVisibility(R.id.no_issues_layout, View.GONE);
        rv.setViewVisibility(R.id.status_prompt_text, View.GONE);
        rv.setViewVisibility(R.id.status_further_issues_text, View.GONE);

        rv.setViewVisibility(R.id.failure_state, View.VISIBLE);
        rv.setTextViewText(R.id.failure_state, text);

    }

    /**
     * This is the main render. It reads the cached JSON array, draws the failure state for every
     * widget when nothing is stored, moves subscribed lines ahead of the rest, and then builds
     * each widget's rows according to its stored size and the subscription state.
     */
    public static void updateWidgetsWithData(Context context) {
        Logger.debug("StatusPremiumWidget", "updateWidgetsWithData");

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        //loop through each of the app widget IDs
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, StatusPremiumWidget.class));

        SharedPreferences preferences = context.getSharedPreferences("paidny_widget_prefs-", Context.MODE_PRIVATE);
        String lineData = preferences.getString("paidny_linedata", "");
        // An absent key returns the empty default, so it is handled the same way as stored data
        // that is empty.
        boolean hasStoredData = !lineData.isEmpty();

        if (!hasStoredData) {
            for(int appWidgetId : appWidgetIds) {
                Logger.debug("StatusPremiumWidget","Updating Widget: " + appWidgetId);

                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.service_status_premium_widget);
                showFailureState(views, context.getString(R.string.status_unavailable));

                //set up main click intent for widget icon click (for the whole widget)
                Intent intent = new Intent(context, HomeActivity.class);
                intent.setAction("uk.co.teldera.isubway.intent.action.LINE_STATUS");

                // Tapping anywhere on the widget background opens HomeActivity with the
                // LINE_STATUS action.
                views.setOnClickPendingIntent(android.R.id.background, PendingIntent.getActivity(context, WIDGET_CLICK_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE));
                try {
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Returning here skips parsing, and every widget is left showing the unavailable text.
            return;
        }

        // These flags come from onAppWidgetOptionsChanged. They are kept in one shared file, not
        // per widget, so every widget uses the size of whichever widget was resized last.
        boolean isWidthLarge = preferences.getBoolean("width_pref", false);
        boolean isHeightTall = preferences.getBoolean("height_pref", false);

        JSONArray issuesArray = null;

        try {
            // If parsing fails, issuesArray stays null. The reordering is then skipped and each
            // widget ends up in the no-issues layout.
            issuesArray = new JSONArray(lineData);
            Logger.debug("StatusPremiumWidget", "JSON line array setup");
        } catch (JSONException e) {
            Logger.debug("StatusPremiumWidget", "JSON line array setup error - " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        String[] subscribedLines = LineNotificationManager.getInstance().getSavedLines();

        JSONArray orderedContentArray = new JSONArray();
        JSONArray orderedSubscribed = new JSONArray();
        ArrayList<JSONObject> orderedNonSubscribed = new ArrayList<JSONObject>();

        if (!subscribedLines.equals("") && issuesArray != null) {
            for (int i=0;i<issuesArray.length();i++) {
                orderedContentArray.put(issuesArray.optJSONObject(i));
            }

            ArrayList<Integer> indexesPut = new ArrayList<Integer>();

            // Compares each issue's name, ignoring case, with each saved line. Matches keep the
            // order of issuesArray, not the order of the saved lines, and their indexes are
            // recorded so the next loop can leave them out.
            for (int i=0;i<issuesArray.length();i++) {
                for (int k=0; k < subscribedLines.length; k++) {
                    JSONObject singleLineObject = issuesArray.optJSONObject(i);
                    if (singleLineObject.optString("name").equalsIgnoreCase(subscribedLines[k])) {
                        orderedSubscribed.put(singleLineObject);
                        indexesPut.add(i);
                    }
                }
            }

            for (int i=0;i<issuesArray.length();i++) {
                if (!indexesPut.contains(i)) {
                    orderedNonSubscribed.add(issuesArray.optJSONObject(i));
                }
            }

            // Sorts the remaining issues by the ordinal of the enum constant "MXD" + name in
            // LineOrder.NewYorkLineOrder. Every such name needs a matching constant, because
            // valueOf throws IllegalArgumentException otherwise. Ordinals are small, so
            // subtracting them cannot overflow.
            orderedNonSubscribed.sort(new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject first, JSONObject second) {
                    return LineOrder.NewYorkLineOrder.valueOf("MXD" + first.optString("name")).ordinal()
                            - LineOrder.NewYorkLineOrder.valueOf("MXD" + second.optString("name")).ordinal();
                }
            });


            // Rebuilds the array with subscribed issues first and the sorted others after them.
            // For example, with issues [C, A, F], saved lines [F] and an enum that puts A before
            // C, the result is [F, A, C].
            issuesArray = new JSONArray();
            for (int i=0;i<orderedSubscribed.length();i++) {
                //add subscribed ones first
                issuesArray.put(orderedSubscribed.optJSONObject(i));
            }

            for (int i=0;i<orderedNonSubscribed.size();i++) {
                //then other issues after prioritised ones added
                issuesArray.put(orderedNonSubscribed.get(i));
            }

        }

        for(int appWidgetId : appWidgetIds) {
            Logger.debug("StatusPremiumWidget","Updating Widget: " + appWidgetId);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.service_status_premium_widget);

            //widget shared prefs instance
            android.content.SharedPreferences widgetPrefs = context.getSharedPreferences("paidny_widget_prefs-", Context.MODE_PRIVATE);

            // The subscription state is read from a file of its own. When it is absent it counts
            // as not subscribed, which shows the upgrade overlay.
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("widget_subscribed_state", Context.MODE_PRIVATE);
                boolean isSubscribed = sharedPreferences.getBoolean("widget_subscribed_state", false);

            int appWidgetHeight = widgetPrefs.getInt("height_raw_pref", 0);
            //use the width pref to hide the app icon on narrow widgets
            int appWidgetWidth = widgetPrefs.getInt("width_raw_pref", 0);

            //set up main click intent for widget icon click (for the whole widget)
            Intent intent = new Intent(context, HomeActivity.class);
            intent.setAction("uk.co.teldera.isubway.intent.action.LINE_STATUS");

            views.setOnClickPendingIntent(android.R.id.background, PendingIntent.getActivity(context, WIDGET_CLICK_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT |
                    PendingIntent.FLAG_IMMUTABLE));


            boolean shrinkImg = false;

            if (isSubscribed) {
                views.setViewVisibility(R.id.subscribe_overlay_layout, View.GONE);
                views.setViewVisibility(R.id.status_prompt_text, View.VISIBLE);

                // A stored width from 1 to 179 hides the app icon. For example, 150 hides it and
                // 200 shows it. A width of 0 means no size has been stored yet, and the icon then
                // stays visible.
                if (appWidgetWidth > 0 && appWidgetWidth < 180) {
                    shrinkImg = true;
                }

                 if (shrinkImg) {
                    views.setViewVisibility(R.id.app_icon_image, View.GONE);
                } else {
                    views.setViewVisibility(R.id.app_icon_image, View.VISIBLE);
                }
            } else {
                // Non-subscribers see the upgrade overlay, with the app name and the VIP string
                // filled into its text, and the prompt and icon are hidden. Issue rows are still
                // added beneath the overlay.
                views.setTextViewText(R.id.widget_upgrade_text, context.getString(R.string.widget_upgrade_string, context.getString(R.string.app_name), context.getString(R.string.vip)));
                views.setViewVisibility(R.id.subscribe_overlay_layout, View.VISIBLE);
                views.setViewVisibility(R.id.status_prompt_text, View.GONE);
                views.setViewVisibility(R.id.app_icon_image, View.GONE);
            }



            // Removes any children these containers hold before rows are appended, because both
            // addLineViews and the tall path only append.
            views.removeAllViews(R.id.line_status_grid_one);
            views.removeAllViews(R.id.line_status_grid_two);

            SharedPreferences mySharedPrefsForSeed = context.getSharedPreferences("paidny_widget_prefs-" + appWidgetId, Context.MODE_PRIVATE);

            Logger.debug("StatusPremiumWidget", "SharedPref request: " + "paidny_widget_prefs-" + appWidgetId);

            if (issuesArray != null && issuesArray.length() > 0) {

                // A single object with a "Failure" key marks the cached result as a failure. The
                // widget shows the unavailable text and the loop moves on to the next widget
                // without building rows.
                if (issuesArray.length() == 1 && issuesArray.optJSONObject(0).has("Failure") ) {
                    showFailureState(views, context.getString(R.string.status_unavailable));
                    try {
                        appWidgetManager.updateAppWidget(appWidgetId, views);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                views.setViewVisibility(R.id.failure_state, View.GONE);

                Logger.debug("StatusPremiumWidget","Issues in json - " + issuesArray.length());
                views.setViewVisibility(R.id.no_issues_layout, View.GONE);
                //there are issues to show, hide and reset the base layout and start adding in issue views

                ArrayList<JSONObject> linesArray = new ArrayList<JSONObject>();

                if (issuesArray.length() > 0) {
                    for (int i=0;i<issuesArray.length();i++) {
                        linesArray.add(issuesArray.optJSONObject(i));
                    }
                }

                //add lines on to grid view
                int left_over_amount;

                //single column
                if (linesArray.size() <= 3) {

                    // With three or fewer issues, all of them go in grid one. Because
                    // left_over_amount is 0, the further-issues text made visible here is hidden
                    // again further down.
                    addLineViews(context, views, linesArray, 1);
                    views.setViewVisibility(R.id.line_status_grid_two, View.GONE);

                    views.setViewVisibility(R.id.status_further_issues_text, View.VISIBLE);

                    views.setViewVisibility(R.id.line_status_grid_two, View.GONE);

                    left_over_amount = 0;
                } else if (!isWidthLarge) {
                    //single column full size

                    int issueCount = 3;
                    if (isHeightTall) {
                        issueCount = linesArray.size();
                    }

                    ArrayList<JSONObject> contentArrayOne = new ArrayList<JSONObject>();
                    for (int i=0;i < issueCount;i++) {
                        contentArrayOne.add(linesArray.get(i));
                    }

                    left_over_amount = linesArray.size() - issueCount;

                    addLineViews(context, views, contentArrayOne, 1);

                    views.setViewVisibility(R.id.line_status_grid_two, View.GONE);


                } else {
                    //two column

                    ArrayList<JSONObject> contentArrayOne = new ArrayList<JSONObject>();
                    ArrayList<JSONObject> contentArrayTwo = new ArrayList<JSONObject>();

                    int issueCount = 3;


                    // On a wide widget that is tall, every issue goes into one column. Otherwise
                    // up to six are shown. For example, eight issues give three per column and
                    // leave 2 over.
                    if (isHeightTall) {
                        //the issue count can be more if tall is true
                        issueCount = linesArray.size();
                    } else {
                        //the issue count is 3 per column if tall is false
                        issueCount = Math.min(linesArray.size(), 6);
                    }

                    for (int i=0; i < issueCount; i++) {
                        if (isHeightTall) {
                            //add all required to first column if this mode is the result
                            contentArrayOne.add(linesArray.get(i));
                        } else {
                            if (i < 3) {
                                contentArrayOne.add(linesArray.get(i));
                            } else {
                                contentArrayTwo.add(linesArray.get(i));
                            }
                        }
                    }

                    left_over_amount = linesArray.size() - issueCount;

                    // Tall wide widgets build their rows here with
                    // paid_line_status_alternative_row, filling the icons and status the same way
                    // addLineViews does, and grid two stays hidden.
                    if (isHeightTall) {
                        //if tall use a single column with the alternative row layout
                        Logger.debug("StatusPremiumWidget","is tall - no 2 columns");
                        views.setViewVisibility(R.id.line_status_grid_two, View.GONE);

                        for (int i = 0; i < contentArrayOne.size(); i++) {

                            Logger.debug("StatusPremiumWidget", "addLineView: " + contentArrayOne.get(i));
                            RemoteViews alternativeContentView = new RemoteViews(context.getPackageName(), R.layout.paid_line_status_alternative_row);
                            Bitmap iconBitmap = Utils.getLineBitmapForName(contentArrayOne.get(i).optString("name"));
                            alternativeContentView.setImageViewBitmap(R.id.line_icon, iconBitmap);

                            if (contentArrayOne.get(i).has("service_code_array")) {
                                //set up to four service icons, one per service code
                                JSONArray serviceCodesArray = contentArrayOne.get(i).optJSONArray("service_code_array");
                                for (int x = 0; x < serviceCodesArray.length(); x++) {
                                    try {
                                        Bitmap iconBitmapService = Utils.getLineBitmapForName(serviceCodesArray.getString(x).toUpperCase());
                                        if (x == 0) {
                                            alternativeContentView.setImageViewBitmap(R.id.line_icon_one, iconBitmapService);
                                        } else if (x == 1) {
                                            alternativeContentView.setImageViewBitmap(R.id.line_icon_two, iconBitmapService);
                                        } else if (x == 2) {
                                            alternativeContentView.setImageViewBitmap(R.id.line_icon_three, iconBitmapService);
                                        } else {
                                            alternativeContentView.setImageViewBitmap(R.id.line_icon_four, iconBitmapService);
                                        }
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            }
                            if (contentArrayOne.get(i).has("status_array")) {
                                alternativeContentView.setTextViewText(R.id.line_status_text, contentArrayOne.get(i).optJSONArray("status_array").optJSONObject(0).optString("type"));
                            }

                            alternativeContentView.setImageViewResource(R.id.line_status_icon, R.drawable.icon_status_warning_red);
                            views.addView(R.id.line_status_grid_one, alternativeContentView);
                        }

                    } else {
                        Logger.debug("StatusPremiumWidget","has 2 columns");
                        // Grid two must be made visible here, because the other branches hide it
                        // and the layout does not reset between redraws.
                        views.setViewVisibility(R.id.line_status_grid_two, View.VISIBLE);

                        addLineViews(context, views, contentArrayOne, 1);

                        addLineViews(context, views, contentArrayTwo, 2);
                    }

                }

                //get the total left over issues count
                if (left_over_amount == 0) {
                    views.setViewVisibility(R.id.status_further_issues_text, View.GONE);
                } else {
                    views.setViewVisibility(R.id.status_further_issues_text, View.VISIBLE);
                    if (left_over_amount == 1) {
                        views.setTextViewText(R.id.status_further_issues_text, context.getString(R.string.one_more_issue));
                    } else {
                        views.setTextViewText(R.id.status_further_issues_text, context.getString(R.string.more_issues, String.valueOf(left_over_amount)));
                    }
                }


            } else { //if no content loaded already

                // This branch is reached when parsing failed or the array is empty. The no-issues
                // layout is shown instead of rows.
                Logger.debug("StatusPremiumWidget","no issues visible");
                views.setViewVisibility(R.id.no_issues_layout, View.VISIBLE);
                views.setViewVisibility(R.id.failure_state, View.GONE);

            }


            // Each widget is updated separately, and exceptions are only printed, so a failure on
            // one widget does not stop the others.
            try {
                Logger.debug("StatusPremiumWidget","send update to manager");
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle appWidgetOptions) {

        // These minimum sizes are in dp. A width above 320 sets width_pref and a height above 180
        // sets height_pref, while the raw values drive the icon threshold. For example, 250 by 200
        // gives a narrow, tall widget that lists all issues in one column.
        int minWidth = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        Context appContext = context.getApplicationContext();
        SharedPreferences mySharedPrefsForSeed = appContext.getSharedPreferences("paidny_widget_prefs-", Context.MODE_PRIVATE);

        if (minWidth > 320) {
            mySharedPrefsForSeed.edit().putBoolean("width_pref", true).apply();
        } else {
            mySharedPrefsForSeed.edit().putBoolean("width_pref", false).apply();
        }

        if (minHeight > 180) {
            mySharedPrefsForSeed.edit().putBoolean("height_pref", true).apply();
        } else {
            mySharedPrefsForSeed.edit().putBoolean("height_pref", false).apply();
        }

        mySharedPrefsForSeed.edit().putInt("height_raw_pref", minHeight).apply();
        mySharedPrefsForSeed.edit().putInt("width_raw_pref", minWidth).apply();

        // Redraws every widget with the stored data at the new size.
        updateWidgetsWithData(context);
    }

    /**
     * if the widget is removed then this method clears its associated settings file.
     */
    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        // Clears each removed widget's own file, which is named after the shared file with the
        // widget id appended. The shared size file and the cached data are left as they are.
        super.onDeleted(context, appWidgetIds);

        //loop through the deleted widget's ids and reset the data stored in their prefs file
        for(int i : appWidgetIds) {
            SharedPreferences mySharedPrefsForSeed = context.getSharedPreferences("paidny_widget_prefs-" + i, Context.MODE_PRIVATE);

            mySharedPrefsForSeed.edit().clear().apply();

        }

        Logger.debug("StatusPremiumWidget", "Widget onDeleted called,");
    }

    /**
     * Runs when the first widget is added. It registers the local receiver and records the enabled
     * flag in its own file.
     */
    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
        Logger.debug("StatusPremiumWidget", "onEnabled");
        registerLocalReceiver(context);

        Context appContext = context.getApplicationContext();
        SharedPreferences preferences = appContext.getSharedPreferences("widget_enabled", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("widget_enabled", true).apply();

    }

    @Override
    public final void onDisabled(Context context) {
        // Runs after the last widget is removed. It unregisters the receiver under the same class
        // lock that registerLocalReceiver uses, then clears the enabled flag.
        super.onDisabled(context);
        Logger.debug("StatusPremiumWidget","onDisabled");

        synchronized (StatusPremiumWidget.class) {
            if (localReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(localReceiver);
                localReceiver = null;
            }
        }

        Context appContext = context.getApplicationContext();
        SharedPreferences preferences = appContext.getSharedPreferences("widget_enabled", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("widget_enabled", false).apply();

    }

    /**
     * super dispatches standard widget actions to onUpdate, onEnabled and the other callbacks, and
     * this method then always makes its own refresh-or-redraw decision as well. An update
     * broadcast therefore makes that decision twice, and the 15-second limit in
     * refreshWidgetsFromServer stops the second fetch from being enqueued.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        registerLocalReceiver(context);
        super.onReceive(context, intent);
        Logger.debug("StatusPremiumWidget", "onReceive: " + intent.getAction());

        boolean skipUpdate = wasUpdatedRecently(context.getApplicationContext());

        // The FORCE_REFRESH extra bypasses the one-minute cache check, but the fetch still stays
        // subject to the 15-second request limit.
        if (skipUpdate && !intent.getBooleanExtra("FORCE_REFRESH", false)) {
            Logger.debug("StatusPremiumWidget", "onReceive - Update already done recently");
            updateWidgetsWithData(context);
        } else {
            Logger.debug("StatusPremiumWidget", "onReceive - Update not recent, refresh with server first");
            refreshWidgetsFromServer(context);
        }

    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them

        Logger.debug("StatusPremiumWidget", "onUpdate");

        // Makes the same cache decision as onReceive without the force option, and all widgets are
        // redrawn, not only the ids passed in.
        boolean skipUpdate = wasUpdatedRecently(context.getApplicationContext());

        if (skipUpdate) {
            Logger.debug("StatusPremiumWidget", "Update already done recently");
            updateWidgetsWithData(context);
        } else {
            Logger.debug("StatusPremiumWidget", "Update not recent, refresh with server first");
            refreshWidgetsFromServer(context);
        }

    }


}
