/*
 * Turns two caller-filled lists of line statuses, one with issues and one without, into a single
 * list of rows for a RecyclerView. Callers fill the lists with setIssues and setOkLines and then
 * call rebuildItems. rebuildItems flattens them into items, which mixes a notification marker,
 * section headers and LineStatus rows. getItemViewType maps each item's class to a view type, and
 * onBindViewHolder picks a binder from the LineStatusManager planned/weekend flags and the holder
 * class. Row taps expand or collapse the details and log analytics, alert icon taps go to the
 * Listener, and collapsed line names live in a static list shared by every instance.
 */
package uk.co.teldera.isubway.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import com.melvovio.tooltip.Tooltip;
import com.melvovio.tooltip.TooltipManager;
import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.consumerflow.ConsumerFlowHelper;
import uk.co.teldera.isubway.model.LineStatus;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.isubway.model.notification.LineNotificationManager;
import uk.co.teldera.isubway.model.notification.LineStatusManager;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

/**
 * RecyclerView adapter for the line status list: a notification-times row, "issues" / "OK"
 * section headers and one row per line, or a flat list of lines in planned / weekend mode.
 */
public class LineStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // ── View types ────────────────────────────────────────────────────────────
    private static final int TYPE_NOTIFICATION = 25;
    /**
     * The values only need to differ from each other: getItemViewType returns one of the three and
     * onCreateViewHolder maps it back, with any other value falling through to a header holder.
     */
    private static final int TYPE_LINE_STATUS   = 26;
    private static final int TYPE_HEADER        = 27;

    // ── Names of collapsed lines — preserved across rebuilds ─────────────────
    private static ArrayList<String> collapsedLines = new ArrayList<>();

    // ── Internal row model ────────────────────────────────────────────────────
    private static class HeaderItem {
        /**
         * Holds the already-resolved header string, and bindHeader compares it with the OK string
         * resource, ignoring case, to choose the OK icon over the issues icon.
         */
        String text;
        HeaderItem(String text) { this.text = text; }
    }

    /**
     * An empty marker whose class is all that matters, since getItemViewType tests it with
     * instanceof to return TYPE_NOTIFICATION.
     */
    private static class NotificationItem {}

    // ── State ─────────────────────────────────────────────────────────────────
    private final Context context;
    /**
     * onLineStatusClick calls this without a null check, while onNotificationSettingsClick checks
     * for null first.
     */
    private Listener listener;

    /**
     * Filled by setIssues and setOkLines, but nothing here reaches the screen until rebuildItems
     * copies it into items.
     */
    private final ArrayList<LineStatus> issues  = new ArrayList<>();
    private final ArrayList<LineStatus> okLines = new ArrayList<>();
    /**
     * Rows in display order; every RecyclerView callback indexes this list, so adapter positions
     * refer to items and not to issues or okLines.
     */
    private final ArrayList<Object>     items   = new ArrayList<>();

    // Tooltip management
    private boolean notificationTooltipPending = true;
    /**
     * Both flags start true and are cleared the first time their tooltip is scheduled, so each
     * tooltip is scheduled at most once per adapter instance even though binding repeats on every
     * scroll.
     */
    private boolean lineStatusTooltipPending   = true;
    /**
     * Replaced by a new instance each time a tooltip is shown, and dismissTooltips calls dismiss
     * on whichever instance this field holds at that moment.
     */
    private TooltipManager tooltipManager;
    /**
     * The caller's container, used as the tooltip parent and as the Context source for the
     * line-status tooltip; inside onCreateViewHolder the parameter of the same name shadows it.
     */
    private ViewGroup parent;

    // SharedPreferences for tab analytics
    private String tabSelected;

    // Summary text of the notification times row
    private String summaryText;

    /**
     * Delays the line-status tooltip by 100 ms, whereas bindNotification creates a Handler of its
     * own for its delayed work.
     */
    private Handler uiHandler;

    // ── Listener interface ────────────────────────────────────────────────────
    public interface Listener {
        /**
         * isOn receives alreadySubscribed from onLineStatusClick, which is true when the line was
         * found among the saved lines before the tap.
         */
        void onStatusToggled(LineStatus status, boolean isOn);
        /**
         * Fired when the notification times row is tapped.
         */
        void onNotificationSettingsClick();
    }

    // ── Constructor ───────────────────────────────────────────────────────────
    public LineStatusAdapter(Context context, Listener listener,
                              TooltipManager tooltipManager, ViewGroup parent, Handler uiHandler) {
        // Only stores collaborators, so the list stays empty until the data setters and
        // rebuildItems run.
        super();
        this.context      = context;
        this.listener     = listener;
        this.tooltipManager = tooltipManager;
        this.parent       = parent;
        this.uiHandler     = uiHandler;
    }

    // ── Public data API ───────────────────────────────────────────────────────

    /** Set active issues. Does NOT automatically trigger a rebuild — call rebuildItems() after. */
    public void setIssues(ArrayList<LineStatus> issuesList) {
        // Copies the entries, so later changes to the caller's list leave the adapter alone; a
        // null argument makes addAll throw a NullPointerException.
        issues.clear();
        issues.addAll(issuesList);
    }

    /** Remove all data. */
    public void clear() {
        // Empties items without calling notifyDataSetChanged, so the RecyclerView keeps showing
        // its old rows until the next rebuildItems or notify.
        okLines.clear();
        issues.clear();
        items.clear();
    }

    /** Set the OK (no issues) lines. Does NOT automatically trigger a rebuild. */
    public void setOkLines(ArrayList<LineStatus> linesList) {
        // Only the normal view uses these entries, because rebuildItems ignores okLines when
        // planned or weekend mode is on.
        okLines.clear();
        okLines.addAll(linesList);
    }

    /**
     * Rebuild the items list from the current issues + okLines and notify the RecyclerView of
     * the change.
     */
    public void rebuildItems() {
        // Example: with saved alert lines, 2 issues and 3 OK lines, items becomes the notification
        // row, the issues header, 2 issue rows, the OK header and 3 OK rows, for 8 rows in total;
        // in planned or weekend mode it is just the 2 issue rows.
        items.clear();
        // onBindViewHolder reads these flags again and, when either is on, binds only line rows,
        // so a change to the flags needs another rebuild before the next bind.
        boolean showAll = LineStatusManager.getInstance().isShowPlanned()
                || LineStatusManager.getInstance().isShowWeekend();
        if (showAll) {
            // Planned / weekend view: single flat list, no notifications section
            items.addAll(issues);
        } else {
            // Normal view: notification row (only when user has alerts set) + sections
            if (LineNotificationManager.getInstance().getSavedLines().length != 0) {
                // The notification row appears only when at least one line has saved alerts, while
                // both headers are always added, even above an empty section.
                items.add(new NotificationItem());
            }
            items.add(new HeaderItem(context.getString(R.string.line_status_issues)));
            items.addAll(issues);
            items.add(new HeaderItem(context.getString(R.string.line_status_ok)));
            items.addAll(okLines);
        }
        // A full refresh, because the whole list is rebuilt and no per-row change positions are
        // tracked.
        notifyDataSetChanged();
    }

    // ── RecyclerView overrides ────────────────────────────────────────────────

    @Override
    public int getItemViewType(int position) {
        // Any item that is neither a NotificationItem nor a LineStatus, which here means a
        // HeaderItem, maps to TYPE_HEADER.
        Object item = items.get(position);
        if (item instanceof NotificationItem) return TYPE_NOTIFICATION;
        if (item instanceof LineStatus)        return TYPE_LINE_STATUS;
        return TYPE_HEADER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the RecyclerView's own context rather than the stored context field, and
        // with attachToRoot false because RecyclerView adds the view itself.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_LINE_STATUS) {
            return new LineStatusViewHolder(
                    inflater.inflate(R.layout.line_status_row, parent, false));
        } else if (viewType == TYPE_NOTIFICATION) {
            return new NotificationViewHolder(
                    inflater.inflate(R.layout.line_status_notification_row, parent, false));
        } else {
            return new HeaderViewHolder(
                    inflater.inflate(R.layout.line_status_header_row, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Ignores a bind for a position past the end of items, for example after clear() emptied
        // the list without notifying.
        if (items.size() <= position) return;

        // Re-read on every bind with "live" as the default, so the toggle analytics carry the tab
        // value from the most recent bind.
        this.tabSelected = context
                .getSharedPreferences("TabPreferences", Context.MODE_PRIVATE)
                .getString("TabSelected", "live");

        boolean plannedOrWeekend = LineStatusManager.getInstance().isShowPlanned()
                || LineStatusManager.getInstance().isShowWeekend();

        // In planned or weekend mode only line rows get bound, matching rebuildItems, which adds
        // no headers or notification row in that mode.
        if (plannedOrWeekend) {
            if (holder instanceof LineStatusViewHolder) {
                bindPlannedOrWeekend((LineStatusViewHolder) holder, position);
            }
        } else if (holder instanceof HeaderViewHolder) {
            bindHeader((HeaderViewHolder) holder, position);
        } else if (holder instanceof LineStatusViewHolder) {
            bindLineStatus((LineStatusViewHolder) holder, position);
        } else if (holder instanceof NotificationViewHolder) {
            bindNotification((NotificationViewHolder) holder, position);
        }
    }

    @Override
    public int getItemCount() { return items.size(); }

    /**
     * The position doubles as the id, so ids follow rows as they shift and are not tied to a
     * particular line.
     */
    @Override
    public long getItemId(int position) { return position; }

    // ── ViewHolder binders ────────────────────────────────────────────────────

    private void bindPlannedOrWeekend(LineStatusViewHolder holder, int position) {
        // Visibility is reset first because a recycled holder may have been hidden by an earlier
        // row that had no Line.
        LineStatus line = (LineStatus) items.get(position);
        holder.itemView.setVisibility(View.VISIBLE);

        // A row without a Line is hidden but still counted by getItemCount, so it keeps its
        // position in items.
        if (line.getLine() == null) {
            holder.itemView.setVisibility(View.GONE);
            return;
        }

        holder.colourBlock.setBackgroundColor(line.getLine().colour);

        // "tram" is displayed as "London Trams"
        if (line.getName().equalsIgnoreCase("tram")) {
            holder.name.setText("London Trams");
        } else {
            holder.name.setText(line.getName());
        }

        holder.name.setCompoundDrawablesWithIntrinsicBounds(
                null, null, context.getDrawable(R.drawable.arrow_down_small), null);
        holder.name.setCompoundDrawablePadding(Utils.dpToPx(4.0F));
        holder.name.setCompoundDrawablesWithIntrinsicBounds(
                null, null, context.getDrawable(R.drawable.arrow_up_small), null);

        // Planned / weekend mode: always expanded, no alert toggle
        holder.emptySection.setVisibility(View.GONE);
        // Every part of the row is set explicitly, so a holder last bound in normal mode loses its
        // alert icon, issues header and icons layout.
        holder.colourBlock.setVisibility(View.VISIBLE);
        holder.name.setVisibility(View.VISIBLE);
        holder.iconsLayout.setVisibility(View.GONE);
        holder.separator.setVisibility(View.VISIBLE);
        holder.alertImage.setVisibility(View.GONE);
        holder.issuesHeader.setVisibility(View.GONE);
        holder.issuesDescription.setVisibility(View.VISIBLE);
        // Cleared first so that a line with no issues for the active mode shows blank text rather
        // than a recycled description.
        holder.issuesDescription.setText("");

        // Weekend wins when both flags are on; each issue string is followed by a space, so
        // ["A","B"] becomes "A B ", which is then parsed as HTML.
        if (LineStatusManager.getInstance().isShowWeekend()) {
            if (line.weekendIssues != null) {
                StringBuilder desc = new StringBuilder();
                for (String issue : line.weekendIssues) desc.append(issue).append(" ");
                holder.issuesDescription.setText(Html.fromHtml(desc.toString()));
            }
        } else if (LineStatusManager.getInstance().isShowPlanned()) {
            if (line.plannedIssues != null) {
                StringBuilder desc = new StringBuilder();
                for (String issue : line.plannedIssues) desc.append(issue).append(" ");
                holder.issuesDescription.setText(Html.fromHtml(desc.toString()));
            }
        }

        // The expanded state lives only in the views, so a rebind puts the row back to expanded
        // with the description visible.
        holder.itemView.setOnClickListener(v -> toggleRowDetails(holder, v));
    }

    private void bindHeader(HeaderViewHolder holder, int position) {
        // Any header text other than the OK string, including the issues header, gets the issues
        // icon.
        HeaderItem item = (HeaderItem) items.get(position);
        holder.title.setText(item.text);
        holder.title.setTextColor(ContextCompat.getColor(context, R.color.text_on_background_colour));

        if (item.text.equalsIgnoreCase(context.getString(R.string.line_status_ok))) {
            holder.icon.setImageDrawable(context.getDrawable(R.drawable.ok));
        } else {
            holder.icon.setImageDrawable(context.getDrawable(R.drawable.issues));
        }
    }

    private void bindLineStatus(LineStatusViewHolder holder, int position) {
        LineStatus line = (LineStatus) items.get(position);

        // Empty / "no issues" placeholder entries are shown as plain text
        if (line.getName().equals(context.getString(R.string.line_status_ok_empty))
                || line.getName().equals(context.getString(R.string.line_status_no_issues))) {
            // Placeholder rows are recognised by comparing the name with two string resources,
            // show only their text and take no clicks.
            holder.emptySection.setVisibility(View.VISIBLE);
            holder.emptySection.setText(line.getName());
            holder.colourBlock.setVisibility(View.GONE);
            holder.name.setVisibility(View.GONE);
            holder.iconsLayout.setVisibility(View.GONE);
            holder.alertImage.setVisibility(View.GONE);
            holder.issuesHeader.setVisibility(View.GONE);
            holder.issuesDescription.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
            return;
        }

        // Reset all standard visibility (recycled holders may carry over previous state)
        holder.emptySection.setVisibility(View.GONE);
        // iconsLayout starts hidden here and is shown further down only when the line has codes.
        holder.colourBlock.setVisibility(View.VISIBLE);
        holder.name.setVisibility(View.VISIBLE);
        holder.iconsLayout.setVisibility(View.GONE);
        holder.alertImage.setVisibility(View.VISIBLE);
        holder.issuesHeader.setVisibility(View.VISIBLE);
        holder.issuesDescription.setVisibility(View.VISIBLE);

        // Set alert icon state (ON = user has opted in, OFF = not opted in)
        String[] mySavedLines = LineNotificationManager.getInstance().getSavedLines();
        // Copied into a mutable list so the entries can be lower-cased in place.
        ArrayList<String> savedLines = new ArrayList<>(Arrays.asList(mySavedLines));
        holder.alertImage.setVisibility(View.VISIBLE);
        // Starts as OFF and switches to ON only on a match below, so a recycled holder cannot keep
        // an ON icon that belonged to another line.
        holder.alertImage.setImageDrawable(context.getDrawable(R.drawable.line_status_off));

        // The two literals are equal, so the saved names are always lower-cased, which lets a
        // stored "Tram" pass the exact, case-sensitive "tram" test below.
        if ("newyork".equals("newyork")) {
            for (int i = 0; i < savedLines.size(); i++) {
                savedLines.set(i, savedLines.get(i).toLowerCase());
            }
        }

        if (savedLines.size() != 0) {
            for (String saved : savedLines) {
                // A saved "tram" also matches the lookup key "london-trams"; for example, saved
                // ["A","tram"] becomes ["a","tram"] and turns the icon ON for the lookup key "a"
                // or "london-trams".
                if (saved.equalsIgnoreCase(line.getLookupKey())
                        || (saved.equals("tram") && line.getLookupKey().equals("london-trams"))) {
                    holder.alertImage.setImageDrawable(context.getDrawable(R.drawable.line_status_on));
                }
            }
        }

        // Line name — shorten Docklands Light Railway
        if (line.getName().equalsIgnoreCase("Docklands Light Railway")) {
            // Whatever text ends up in name is also the key that toggleExpandedLine stores in
            // collapsedLines.
            holder.name.setText("DLR");
        } else {
            holder.name.setText(line.getName());
        }

        // Removes any arrow left on the name by the planned/weekend binder, which draws its arrow
        // on the name view rather than on the header.
        holder.name.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        // Status label / description
        String statusRaw = line.status;
        // A status counts as an issue unless it contains "good", ignoring case under the UK
        // locale; line.status must be non-null or toLowerCase throws.
        if (!statusRaw.toLowerCase(Locale.UK).contains("good")) {
            holder.issuesHeader.setVisibility(View.VISIBLE);
            // getStatusLabel maps keywords to string resources, so a status of "Planned Work"
            // shows the planned_work string.
            holder.issuesHeader.setText(getStatusLabel(holder.name.getContext(), statusRaw));
            // The description starts hidden, and toggleExpandedLine reveals it on a tap.
            holder.issuesDescription.setVisibility(View.GONE);

            // The posted time and the detail are joined with a newline, and a detail that reads
            // "null" once trimmed is never written to the description.
            String details = line.postedAt + "\n" + line.detail;
            if (!line.detail.trim().equalsIgnoreCase("null")) {
                // replace removes every occurrence of the prefix in the joined string, not just
                // the leading one, so the detail "Delays Delays ahead" ends up as "ahead".
                if (line.detail.trim().startsWith("Service Change ")) {
                    details = details.replace("Service Change ", "");
                }
                if (line.detail.trim().startsWith("Delays ")) {
                    details = details.replace("Delays ", "");
                }
                holder.issuesDescription.setText(Utils.formatDescription(details));
            }

            if ("newyork".equals("tubemap")) {
                String lineName = holder.name.getText().toString();
                if (collapsedLines.contains(lineName)) {
                    holder.issuesDescription.setVisibility(View.GONE);
                    holder.issuesHeader.setCompoundDrawablesWithIntrinsicBounds(
                            null, null, context.getDrawable(R.drawable.arrow_down_small), null);
                } else {
                    holder.issuesDescription.setVisibility(View.VISIBLE);
                    holder.issuesHeader.setCompoundDrawablesWithIntrinsicBounds(
                            null, null, context.getDrawable(R.drawable.arrow_up_small), null);
                }
            } else {
                holder.issuesHeader.setCompoundDrawablesWithIntrinsicBounds(
                        null, null, context.getDrawable(R.drawable.arrow_down_small), null);
            }

            // Issue rows toggle their description and record collapsed line names in the static
            // list.
            holder.itemView.setOnClickListener(v -> toggleExpandedLine(holder, v));
        } else {
            // "Good Service" — hide controls and remove click handler
            holder.issuesHeader.setVisibility(View.GONE);
            holder.issuesDescription.setVisibility(View.GONE);
            // Good-service rows have nothing to expand, so the listener is removed and a recycled
            // holder cannot keep a handler meant for another line.
            holder.itemView.setOnClickListener(null);
        }

        // Line icons vs coloured block
        if (line.codes != null) {
            if (holder.iconsLayout.getChildCount() > 0) {
                holder.iconsLayout.removeAllViews();
            }
            for (String code : line.codes) {
                Line connectingLine = DataManager.getCurrentGraph().findLineByCode(code);
                ImageView icon = new ImageView(SubwayApplication.getAppContext());
                // 10 px of right padding separates consecutive icons.
                icon.setPadding(0, 0, 10, 0);
                icon.setImageDrawable(Utils.getLineIcon(connectingLine));
                holder.iconsLayout.addView(icon);
            }
            holder.iconsLayout.setVisibility(View.VISIBLE);
            holder.name.setVisibility(View.GONE);
            holder.colourBlock.setVisibility(View.GONE);
        } else {
            holder.iconsLayout.setVisibility(View.GONE);
            holder.name.setVisibility(View.VISIBLE);

            // A row without a Line falls back to the generic table row colour.
            if (line.getLine() == null) {
                holder.colourBlock.setBackgroundColor(
                        ContextCompat.getColor(context, R.color.generic_table_row_colour));
            } else {
                holder.colourBlock.setBackgroundColor(line.getLine().colour);
            }
            holder.colourBlock.setVisibility(View.VISIBLE);
        }

        // The alert icon has its own listener, apart from the row tap that expands the details.
        holder.alertImage.setOnClickListener(v -> onLineStatusClick(line, holder, v));

        // Tooltip for notification icon (one-time)
        Context ctx = parent.getContext();
        // The pending flag is cleared as soon as the tooltip is scheduled, so the tooltip attaches
        // to the first line row bound while ConsumerFlowHelper allows it.
        if (ConsumerFlowHelper.shouldShowLineStatusEditTooltip(ctx) && lineStatusTooltipPending) {
            // When the helper's counter is exactly 1, it is incremented before the tooltip is
            // scheduled.
            if (ConsumerFlowHelper.getUserNotSetNotifications(ctx) == 1) {
                ConsumerFlowHelper.incrementUserSetNotifications(ctx);
            }
            // Posted 100 ms ahead through uiHandler, so the tooltip is built after this bind has
            // returned.
            uiHandler.postDelayed(() -> showLineStatusTooltip(ctx, holder), 100);
            lineStatusTooltipPending = false;
        }
    }

    private void bindNotification(NotificationViewHolder holder, int position) {
        // The new Handler is tied to the looper of the binding thread, so the summary below is
        // computed there 100 ms later.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Days are condensed first; for example, all seven days become ["everyday"], and
                // Monday to Friday plus Saturday become ["weekdays","saturday"].
                String[] mySavedDays = summariseDays(
                        LineNotificationManager.getInstance().getSavedDays());
                // times[0] is read below, so at least one saved time must exist whenever this row
                // is bound, or an ArrayIndexOutOfBoundsException follows.
                String[] mySavedTimes = LineNotificationManager.getInstance().getSavedTimes();

                // Each label is followed by ", " and the last separator is trimmed later; for
                // example, ["weekdays"] with ["Midday"] gives formatLabel("weekdays") + ", " +
                // formatLabel("Midday").
                StringBuilder summary = new StringBuilder();
                for (String day : mySavedDays) {
                    summary.append(formatLabel(day)).append(", ");
                }

                String[] times = mySavedTimes;
                if (!times[0].equalsIgnoreCase("All+Day")
                        && "newyork".equalsIgnoreCase("tubemap")) {
                    ArrayList<String> hours = new ArrayList<>(Arrays.asList(new String[]{
                            "early+morning", "rush+hour+am", "midday", "rush+hour+pm", "late+evening"
                    }));
                    ArrayList<String> hours2 = new ArrayList<>(Arrays.asList(new String[]{
                            "early+morning", "rush+hour+am", "midday", "rush+hour+pm", "late+evening"
                    }));
                    ArrayList<String> hoursSaved = new ArrayList<>();
                    for (String time : times) {
                        for (String h : hours)  {
                            if (h.equalsIgnoreCase(time)) hoursSaved.add(h);
                        }
                    }
                    hours2.removeAll(hoursSaved);
                    hours.removeAll(hours2);
                    times = hours.toArray(times);
                }
                for (String time : times) {
                    // "All+Day" is never listed as a time; it either triggers the everyday
                    // replacement below or is left out.
                    if (!time.equalsIgnoreCase("All+Day")) {
                        summary.append(formatLabel(time)).append(", ");
                    }
                }
                // Drops the trailing separator, while a summary with no days and only "All+Day"
                // stays empty.
                if (summary.toString().endsWith(", ")) {
                    summary = new StringBuilder(summary.substring(0, summary.length() - 2));
                }

                // "Every day + All Day" = simplify to a single label
                for (String day : mySavedDays) {
                    // When the days condensed to "everyday" and any time is "All+Day", the whole
                    // summary becomes the all-day string. break leaves only the inner loop, which
                    // is enough because "everyday" is then the sole day.
                    for (String time : times) {
                        if (day.equals("everyday") && time.equalsIgnoreCase("All+Day")) {
                            summary = new StringBuilder(context.getString(R.string.all_day_alerts));
                            break;
                        }
                    }
                }

                holder.timeText.setText(summary.toString());
                // Cached for getSummaryText, which returns null until this delayed task has run at
                // least once.
                summaryText = holder.timeText.getText().toString();
            }
        }, 100);

        // Forwards the row tap to the Listener through onNotificationSettingsClick.
        holder.itemView.setOnClickListener(v -> onNotificationSettingsClick(v));

        // Hide any tooltips currently shown
        dismissTooltips();

        // A fresh TooltipManager replaces the field before the time picker tooltip is scheduled,
        // and clearing the flag stops later binds of this row from scheduling it again.
        if (ConsumerFlowHelper.shouldShowNotificationSettingsTooltip(context)
                && notificationTooltipPending) {
            tooltipManager = new TooltipManager();
            handler.postDelayed(() -> showTimePickerTooltip(holder), 100);
            notificationTooltipPending = false;
        }
    }

    // ── Interaction handlers ──────────────────────────────────────────────────

    private void toggleRowDetails(LineStatusViewHolder holder, View v) {
        // The state is read from the description's visibility rather than stored anywhere, and the
        // event names match those of toggleExpandedLine, tagged with the tab read at the last
        // bind.
        Bundle params = new Bundle();
        params.putString("tab", tabSelected);
        if (holder.issuesDescription.getVisibility() == View.GONE) {
            AnalyticsManager.logFirebaseEventBundle("LineStatus_Row_Opened", params);
            holder.issuesDescription.setVisibility(View.VISIBLE);
            // In planned or weekend rows the arrow sits on the name view.
            holder.name.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, context.getDrawable(R.drawable.arrow_up_small), null);
        } else {
            AnalyticsManager.logFirebaseEventBundle("LineStatus_Row_Closed", params);
            holder.issuesDescription.setVisibility(View.GONE);
            holder.name.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, context.getDrawable(R.drawable.arrow_down_small), null);
        }
    }

    /**
     * The list is static, so it outlives this adapter until clearCollapsedLines() is called.
     * Collapsing adds the shown name once, and expanding removes it. Entries are keyed by the displayed text, so Docklands Light
     * Railway is stored as "DLR".
     */
    private void toggleExpandedLine(LineStatusViewHolder holder, View v) {
        Bundle params = new Bundle();
        params.putString("tab", tabSelected);
        // Here the arrow sits on issuesHeader, unlike the planned/weekend toggle, which puts it on
        // the name view.
        if (holder.issuesDescription.getVisibility() == View.GONE) {
            AnalyticsManager.logFirebaseEventBundle("LineStatus_Row_Opened", params);
            holder.issuesHeader.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, context.getDrawable(R.drawable.arrow_up_small), null);
            holder.issuesDescription.setVisibility(View.VISIBLE);
            // remove drops a single occurrence, and the contains check on collapse keeps each name
            // in the list at most once.
            collapsedLines.remove(holder.name.getText().toString());
        } else {
            AnalyticsManager.logFirebaseEventBundle("LineStatus_Row_Closed", params);
            holder.issuesHeader.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, context.getDrawable(R.drawable.arrow_down_small), null);
            holder.issuesDescription.setVisibility(View.GONE);
            if (!collapsedLines.contains(holder.name.getText().toString())) {
                collapsedLines.add(holder.name.getText().toString());
            }
        }
    }

    private void onLineStatusClick(LineStatus line, LineStatusViewHolder holder, View v) {
        // Tooltips are dismissed first so that none stays over the icon just tapped.
        dismissTooltips();
        ArrayList<String> mySavedLines = LineNotificationManager.getInstance().getLines();
        boolean alreadySubscribed = false;

        // Only the tapped holder's icon changes here, and the saved lines are left as they are;
        // the decision reaches the app through onStatusToggled.
        if (mySavedLines.size() > 0) {
            for (String saved : mySavedLines) {
                if (saved.equalsIgnoreCase(line.getLookupKey())) {
                    alreadySubscribed = true;
                    break;
                }
            }
            // When saved lines exist, a subscribed line flips to OFF, while an unsubscribed one
            // keeps its current icon in this method.
            if (alreadySubscribed) {
                holder.alertImage.setImageDrawable(context.getDrawable(R.drawable.line_status_off));
            }
        } else {
            // With no saved lines, the icon turns ON. The first time ever, an analytics event
            // records both nudge counts, and the first-time flag is then set so the event logs
            // only once.
            holder.alertImage.setImageDrawable(context.getDrawable(R.drawable.line_status_on));
            if (!ConsumerFlowHelper.isLineStatusFirstTimeSet(context)) {
                int locationNudges = ConsumerFlowHelper.getLocationBasedNudgeCount(context);
                int generalNudges  = ConsumerFlowHelper.getGeneralLineStatusNudgeCount(context);
                Bundle analyticsParams = new Bundle();
                analyticsParams.putInt("user_nudge_location", locationNudges);
                analyticsParams.putInt("user_nudge_general", generalNudges);
                AnalyticsManager.logFirebaseEventBundle(
                        "LineStatus_Notifications_FirstSetUp", analyticsParams);
                ConsumerFlowHelper.markLineStatusFirstTimeSet(context);
            }
        }
        // alreadySubscribed being true means the line was subscribed before this tap.
        listener.onStatusToggled(line, alreadySubscribed);
    }

    private void showLineStatusTooltip(Context ctx, LineStatusViewHolder holder) {
        // Anchored on the alert icon within parent; the style name "line_status" is the same name
        // that dismissTooltips passes to dismiss.
        Tooltip.Builder builder = new Tooltip.Builder(ctx, holder.alertImage, parent,
                ctx.getString(R.string.line_status_tooltip), 1);
        builder.setBackgroundColor(
                holder.itemView.getContext().getResources().getColor(R.color.line_status_tooltip));
        builder.setStyleName("line_status");
        builder.setArrowDirection(2);
        // The new manager replaces the field, so a later dismissTooltips call targets this
        // instance.
        tooltipManager = new TooltipManager();
        tooltipManager.show(builder.build());
    }

    private void onNotificationSettingsClick(View v) {
        if (listener != null) listener.onNotificationSettingsClick();
    }

    private void showTimePickerTooltip(NotificationViewHolder holder) {
        // Relies on the manager that bindNotification created just before scheduling, and anchors
        // the tooltip to the time layout.
        Tooltip.Builder builder = new Tooltip.Builder(context, holder.timeLayout, parent,
                context.getString(R.string.time_picker_tooltip), 1);
        builder.setBackgroundColor(
                holder.itemView.getContext().getResources().getColor(R.color.line_status_tooltip));
        builder.setStyleName("time_picker");
        builder.setArrowDirection(1);
        tooltipManager.show(builder.build());
    }

    // ── Formatting helpers ────────────────────────────────────────────────────

    private String getStatusLabel(Context ctx, String statusRaw) {
        if (!"newyork".equals("newyork")) return statusRaw;
        // The checks run in order, so the first keyword found wins: "Delays and Service Change"
        // gives service_change because "change" is tested before "delay". A status with no listed
        // keyword is returned as it came.
        if (statusRaw.toLowerCase(Locale.UK).contains("good")) {
            return ctx.getString(R.string.good_service);
        } else if (statusRaw.toLowerCase(Locale.UK).contains("change")) {
            return ctx.getString(R.string.service_change);
        } else if (statusRaw.toLowerCase(Locale.UK).contains("planned")) {
            return ctx.getString(R.string.planned_work);
        } else if (statusRaw.toLowerCase(Locale.UK).contains("delay")) {
            return ctx.getString(R.string.delays);
        }
        return statusRaw;
    }

    private String formatLabel(String s) {
        // 0 is the no-match value, so an unknown label such as "holiday" is returned unchanged.
        if (getStringResId(s) != 0) {
            return SubwayApplication.getAppContext().getResources().getString(getStringResId(s));
        }
        return s;
    }

    private int getStringResId(String abbr) {
        // Matching ignores case; "Morning+Rush" and "Rush+Hour+AM" both map to rusham, and
        // "Afternoon+Rush" and "Rush+Hour+PM" both map to rushpm.
        if (abbr.equalsIgnoreCase("monday"))       return R.string.mon_short;
        if (abbr.equalsIgnoreCase("tuesday"))      return R.string.tue_short;
        if (abbr.equalsIgnoreCase("wednesday"))    return R.string.wed_short;
        if (abbr.equalsIgnoreCase("thursday"))     return R.string.thu_short;
        if (abbr.equalsIgnoreCase("friday"))       return R.string.fri_short;
        if (abbr.equalsIgnoreCase("saturday"))     return R.string.sat_short;
        if (abbr.equalsIgnoreCase("sunday"))       return R.string.sun_short;
        if (abbr.equalsIgnoreCase("weekend"))      return R.string.weekends;
        if (abbr.equalsIgnoreCase("weekdays"))     return R.string.weekdays;
        if (abbr.equalsIgnoreCase("everyday"))     return R.string.everyday;
        if (abbr.equalsIgnoreCase("Morning+Rush")) return R.string.rusham;
        if (abbr.equalsIgnoreCase("Midday"))       return R.string.midday;
        if (abbr.equalsIgnoreCase("Afternoon+Rush")) return R.string.rushpm;
        if (abbr.equalsIgnoreCase("Early+Morning")) return R.string.early_morning;
        if (abbr.equalsIgnoreCase("Rush+Hour+AM")) return R.string.rusham;
        if (abbr.equalsIgnoreCase("Midday"))       return R.string.midday;
        if (abbr.equalsIgnoreCase("Rush+Hour+PM")) return R.string.rushpm;
        if (abbr.equalsIgnoreCase("Late+Evening")) return R.string.late_evening;
        if (abbr.equalsIgnoreCase("All+Day"))      return R.string.allday;
        return 0;
    }

    private String[] summariseDays(String[] days) {
        ArrayList<String> inList = new ArrayList<>(Arrays.asList(days));
        // Length alone decides "everyday", so any seven entries, duplicates included, collapse to
        // it.
        if (days.length == 7) return new String[]{"everyday"};
        ArrayList<String> out = new ArrayList<>();
        // contains is case-sensitive, so day names must be lower case to match; for example,
        // Monday to Friday plus "sunday" gives ["weekdays","sunday"].
        if (inList.contains("monday") && inList.contains("tuesday")
                && inList.contains("wednesday") && inList.contains("thursday")
                && inList.contains("friday")) {
            out.add("weekdays");
        } else {
            if (inList.contains("monday"))    out.add("monday");
            if (inList.contains("tuesday"))   out.add("tuesday");
            if (inList.contains("wednesday")) out.add("wednesday");
            if (inList.contains("thursday"))  out.add("thursday");
            if (inList.contains("friday"))    out.add("friday");
        }
        if (inList.contains("saturday") && inList.contains("sunday")) {
            out.add("weekend");
        } else {
            if (inList.contains("saturday")) out.add("saturday");
            if (inList.contains("sunday"))   out.add("sunday");
        }
        // The weekday part always comes before the weekend part, whatever the order of the input.
        String[] result = new String[out.size()];
        out.toArray(result);
        return result;
    }

    // ── Tooltip management ────────────────────────────────────────────────────

    public void dismissTooltips() {
        // Public so the host can close both named tooltips; it does nothing until a manager has
        // been created.
        if (tooltipManager != null) {
            tooltipManager.dismiss("time_picker");
            tooltipManager.dismiss("line_status");
        }
    }

    public String getSummaryText()    { return summaryText; }
    /**
     * Static, so it empties the collapsed names shared by every adapter instance.
     */
    public static void clearCollapsedLines() { collapsedLines.clear(); }

    // ── ViewHolder classes ────────────────────────────────────────────────────

    class LineStatusViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder, and the binders set their visibility on every bind
         * because holders are reused across line, placeholder and planned rows.
         */
        View colourBlock;
        LinearLayout rowLayout;
        TextView name;
        LinearLayout iconsLayout;
        ImageView alertImage;
        TextView issuesHeader;
        TextView issuesDescription;
        View separator;
        TextView emptySection;

        LineStatusViewHolder(View itemView) {
            super(itemView);
            colourBlock      = itemView.findViewById(R.id.line_status_colour_block);
            rowLayout        = itemView.findViewById(R.id.line_status_row_layout);
            name             = itemView.findViewById(R.id.line_status_name);
            iconsLayout      = itemView.findViewById(R.id.line_status_row_icons_layout);
            alertImage       = itemView.findViewById(R.id.line_status_alert_image);
            issuesHeader     = itemView.findViewById(R.id.line_status_issues_header);
            issuesDescription = itemView.findViewById(R.id.line_status_issues_description);
            separator        = itemView.findViewById(R.id.line_status_separator);

            // New York flavour: no start margin on the description, separator shown
            if ("newyork".equalsIgnoreCase("newyork")) {
                // The cast assumes the description sits in a LinearLayout, and the two literals
                // compared above are equal, so this runs for every holder.
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) issuesDescription.getLayoutParams();
                params.setMarginStart(0);
                issuesDescription.setLayoutParams(params);
                separator.setVisibility(View.VISIBLE);
            }

            // Placeholder rows in bindLineStatus show only this view.
            emptySection = itemView.findViewById(R.id.line_status_empty_section);
        }
    }

    /**
     * title shows the HeaderItem text, and icon shows the OK or issues drawable that bindHeader
     * chooses.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView icon;

        HeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.line_status_header_text);
            icon  = itemView.findViewById(R.id.line_status_header_image);
        }
    }

    /**
     * timeText receives the delayed summary, and timeLayout is the anchor for the time picker
     * tooltip.
     */
    class NotificationViewHolder extends RecyclerView.ViewHolder {
        View root;
        TextView timeText;
        RelativeLayout timeLayout;

        NotificationViewHolder(View itemView) {
            super(itemView);
            root      = itemView;
            timeText  = itemView.findViewById(R.id.notification_time_text);
            timeLayout = itemView.findViewById(R.id.notification_time_layout);
        }
    }
}
