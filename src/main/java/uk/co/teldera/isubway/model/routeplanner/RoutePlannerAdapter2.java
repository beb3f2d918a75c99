/*
 * Feeds a RecyclerView of journey-planner results by merging four sources (offline routes, online
 * routes, alternatives and multi-modal routes) into one flat items list, in that order. Each
 * accepted setter replaces its source list and calls rebuildItems, which drops walking-mode online
 * results, refills items, reports counts to an optional SummaryListener and rebinds everything.
 * setOnlineRoutes needs markOfflineLoaded first, setMultiModalRoutes needs markOnlineLoaded, and
 * setAlternatives needs markAlternativesLoaded; without the flag they only empty their list.
 * Binding turns RouteResult items into summary cards with duration, price, fastest/cheapest
 * borders and a row of leg icons laid out just before the next draw. Other items become
 * alternative cards for bus, Uber or walking options. Highlight and animation counters are shared
 * across binds, and taps are logged to analytics before reaching the RouteClickListener.
 */
package uk.co.teldera.isubway.model.routeplanner;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daasuu.ei.Ease;
import com.daasuu.ei.EasingInterpolator;
import com.sdsmdg.harjot.vectormaster.VectorMasterDrawable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.model.UberManager;
import uk.co.teldera.isubway.ui.RoutePlannerSelectFragment;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public class RoutePlannerAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;

    private RouteClickListener routeClickListener;
    private SummaryListener summaryListener;

    /**
     * Number of cheapest-style highlights given in the current pass over the list; with
     * purpleHighlighted it lets only the first qualifying card get the red or purple border. Both
     * are reset when position 0 is bound, so they assume binding proceeds from the top.
     */
    private int highlightCount = 0;
    private boolean purpleHighlighted = false;
    /**
     * Set once animatedCount reaches the offline route count; nothing in this class sets it back
     * to false, so offline slide-in animations play only for the first round of binds.
     */
    private boolean animationsFinished = false;
    private int animatedCount = 0;

    /**
     * Read from shared preferences each time setMultiModalRoutes runs with onlineLoaded set;
     * rebuildItems uses it to choose the multi-modal count it reports.
     */
    private boolean multiModalEnabled;

    /**
     * Flat display list of RouteResult and RoutePlannerAlternative objects, refilled by
     * rebuildItems as offline, online, alternatives, multi-modal; an index here is the adapter
     * position.
     */
    public List<Object> items = new ArrayList<>();

    private List<RouteResult> offlineRoutes = new ArrayList<>();
    private List<RouteResult> onlineRoutes = new ArrayList<>();
    private List<RouteResult> multiModalRoutes = new ArrayList<>();
    private List<RoutePlannerAlternative> alternatives = new ArrayList<>();

    /**
     * offlineLoaded gates setOnlineRoutes, onlineLoaded gates setMultiModalRoutes and
     * alternativesLoaded gates setAlternatives; all three are also passed to the SummaryListener,
     * and no method here clears them.
     */
    private boolean offlineLoaded = false;
    private boolean onlineLoaded = false;
    private boolean alternativesLoaded = false;

    /**
     * The summary listener is not taken here; it is attached later through setSummaryListener, so
     * rebuilds before that call report nothing.
     */
    public RoutePlannerAdapter2(Context context, RouteClickListener routeClickListener) {
        this.context = context;
        this.routeClickListener = routeClickListener;
    }

    /**
     * Must come before setMultiModalRoutes, which otherwise discards its list.
     */
    public void markOnlineLoaded() {
        this.onlineLoaded = true;
    }

    /**
     * Must come before setOnlineRoutes; offline routes themselves are accepted without this flag.
     */
    public void markOfflineLoaded() {
        this.offlineLoaded = true;
    }

    /**
     * Must come before setAlternatives, which otherwise discards its list.
     */
    public void markAlternativesLoaded() {
        this.alternativesLoaded = true;
    }

    void setSummaryListener(SummaryListener summaryListener) {
        this.summaryListener = summaryListener;
    }

    /**
     * Always accepted: copies the list into offlineRoutes and rebuilds at once, whatever the
     * loaded flags are.
     */
    public void setOfflineRoutes(ArrayList<RouteResult> list) {
        offlineRoutes.clear();
        offlineRoutes.addAll(list);
        rebuildItems();
    }

    /**
     * The old online list is cleared even when offlineLoaded is false, but then nothing is added
     * and no rebuild runs, so the cleared state only shows at the next rebuild triggered
     * elsewhere.
     */
    public void setOnlineRoutes(ArrayList<RouteResult> list) {
        onlineRoutes.clear();
        if (offlineLoaded) {
            onlineRoutes.addAll(list);
            rebuildItems();
        }
    }

    /**
     * Same gating as setOnlineRoutes but keyed on onlineLoaded; the user setting read below
     * decides whether the incoming routes are kept or the section stays empty.
     */
    public void setMultiModalRoutes(ArrayList<RouteResult> list) {
        multiModalRoutes.clear();
        if (onlineLoaded) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MultiModalPreferences", Context.MODE_PRIVATE);

            // The flag lives in the private "MultiModalPreferences" file under "MultiModalEnabled"
            // and defaults to false when never written.
            if(sharedPreferences.getBoolean("MultiModalEnabled",false) || "newyork".equalsIgnoreCase("boston")) multiModalEnabled = true; else multiModalEnabled = false;

            if(multiModalEnabled)
                multiModalRoutes.addAll(list);
            else
            {
                // When disabled the section is left empty, yet rebuildItems still runs so the list
                // and summary are refreshed.
                ArrayList<RouteResult> emptyArray = new ArrayList<RouteResult>();
                multiModalRoutes.addAll(emptyArray);
            }
            rebuildItems();
        }
    }

    /**
     * alternativesLoaded must be set first; otherwise the list is emptied without a rebuild.
     */
    public void setAlternatives(ArrayList<RoutePlannerAlternative> list) {
        alternatives.clear();
        if (alternativesLoaded) {
            alternatives.addAll(list);
            rebuildItems();
        }
    }

    /**
     * Recomputes the whole display list from the source lists and is called after every accepted
     * setter.
     */
    public void rebuildItems() {
        items.clear();
        // Drop online results whose mode is walking
        for (int i = onlineRoutes.size() -1; i >= 0; i--) {
            // Walking backwards means a removal only shifts entries already checked. The removal
            // changes onlineRoutes itself, so filtered routes leave the source list, not just
            // items. Routes with no route JSON are kept.
            if (onlineRoutes.get(i).getRouteJson() != null && onlineRoutes.get(i).getRouteJson().optString("mode_key").equalsIgnoreCase("WALK")) {
                onlineRoutes.remove(onlineRoutes.get(i));
            }
        }
        // This order fixes adapter positions: offline first, so the click analytics can number
        // online results by subtracting offlineRoutes.size().
        items.addAll(offlineRoutes);
        items.addAll(onlineRoutes);
        items.addAll(alternatives);
        items.addAll(multiModalRoutes);
        if (summaryListener!=null) {
          // With no multi-modal routes and the feature off, 1 is reported as the multi-modal count
          // instead of the list size; in every other case the real size is passed.
          if(multiModalRoutes.size() == 0 && !multiModalEnabled)
              summaryListener.onSummaryChanged(offlineRoutes.size(), offlineLoaded, onlineRoutes.size(), onlineLoaded, 1, alternativesLoaded, alternatives.size());
          else

              summaryListener.onSummaryChanged(offlineRoutes.size(), offlineLoaded, onlineRoutes.size(), onlineLoaded, multiModalRoutes.size(), alternativesLoaded, alternatives.size());
        }
        // Full refresh: visible holders are rebound, which re-runs the highlight and animation
        // logic in onBindViewHolder.
        notifyDataSetChanged();
    }

    /**
     * Maps the two view types from getItemViewType to their layouts; the trailing null is reached
     * only for a type other than 101 or 102, which getItemViewType never returns.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 101) {
            View v = LayoutInflater.from(context).inflate(R.layout.route_summary_item, parent, false);
            return new SummaryViewHolder(v);
        } else if (viewType == 102) {
            View v = LayoutInflater.from(context).inflate(R.layout.route_alternative_item, parent, false);
            return new AlternativeViewHolder(v);
        }
        return null;
    }

    /**
     * Binding relies on the order in which RecyclerView visits positions: the highlight counters
     * are reset at position 0 and then updated by each later summary card.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // Guards against a position past the end when a rebuild shrank items before this bind.
        if (items.size() <= position) {
            return;
        }

        if(position == 0) {
            highlightCount = 0;
            purpleHighlighted = false;
        }

        Object object = getItem(position);

        if (holder instanceof SummaryViewHolder) {

            final SummaryViewHolder summaryHolder = (SummaryViewHolder) holder;

            // getItem returns null for an out-of-range position; then only the click listener is
            // attached.
            final RouteResult result = (RouteResult) object;
            if (result != null) {

                // Badges start hidden because holders are recycled and may still show a previous
                // route's badges.
                summaryHolder.fastestBadge.setVisibility(View.GONE);
                summaryHolder.cheapestBadge.setVisibility(View.GONE);

                // Offline results show a cloud icon in place of the title only while the
                // fragment's static scheduledRoutesEnabled flag is on.
                if (result.isOffline() && RoutePlannerSelectFragment.scheduledRoutesEnabled) {
                    summaryHolder.offlineCloud.setVisibility(View.VISIBLE);
                    summaryHolder.titleText.setVisibility(View.GONE);
                } else {
                    summaryHolder.offlineCloud.setVisibility(View.GONE);
                    summaryHolder.titleText.setVisibility(View.VISIBLE);
                    summaryHolder.titleText.setText(result.getSummary());
                }

                // Any price below one penny, including 0, hides the cost label.
                if (result.getPriceInPence() < 1) {
                    summaryHolder.costText.setVisibility(View.GONE);
                } else {
                    summaryHolder.costText.setVisibility(View.VISIBLE);
                    summaryHolder.costText.setText(result.getFormattedPrice());
                }

                // A fresh drawable per bind, with a zero-width transparent stroke, clears a
                // recycled card's old border. The same drawable is then re-stroked below for
                // fastest, cheapest or both.
                final GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setStroke(0, ContextCompat.getColor(context, R.color.transparent));
                summaryHolder.colouredBorder.setBackground(gradientDrawable);

                // Example: a 25-minute route gives "25\nmins"; the spans cover everything before
                // the "mins" suffix (the "25" plus the newline) and draw it bold at double size.
                SpannableString spannableString = new SpannableString(Integer.toString(result.getDuration()) + '\n' + summaryHolder.durationText.getResources().getString(R.string.mins));

                spannableString.setSpan(new RelativeSizeSpan(2f), 0, spannableString.length() - context.getString(R.string.mins).length(), 0);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length() - context.getString(R.string.mins).length(), 0);

                summaryHolder.durationText.setText(spannableString);

                // Fastest means the route's JSON equals the fastest JSON, which gives a blue
                // border and the fastest badge.
                if (result.getFastestJson() != null && result.getRouteJson().equals(result.getFastestJson())) {
                    summaryHolder.fastestBadge.setVisibility(View.VISIBLE);
                    gradientDrawable.setStroke((int) context.getResources().getDimension(R.dimen.journey_outline_width), ContextCompat.getColor(context, R.color.route_summary_blue));
                    summaryHolder.colouredBorder.setBackground(gradientDrawable);
                }

                // Cheapest is only shown while highlightCount is 0, so only the first matching
                // card in a pass gets it. A card matches by JSON, or when the cheapest JSON's
                // exact_cost string equals this price in pence, e.g. exact_cost "280" and a price
                // of 280.
                if (result.getCheapestJson() != null && highlightCount == 0) {
                    if (result.getRouteJson().equals(result.getCheapestJson()) || result.getCheapestJson().optString("exact_cost").equalsIgnoreCase(String.valueOf(result.getPriceInPence()))) {
                        summaryHolder.cheapestBadge.setVisibility(View.VISIBLE);
                        gradientDrawable.setStroke((int) context.getResources().getDimension(R.dimen.journey_outline_width), ContextCompat.getColor(context, R.color.route_summary_red));
                        summaryHolder.colouredBorder.setBackground(gradientDrawable);
                        highlightCount++;
                    }
                }

                // Route that is both the fastest and the cheapest
                if (result.getFastestJson() != null && result.getCheapestJson() != null) {
                    // Trace for a card that is both fastest and cheapest and binds first: blue is
                    // set, then red with highlightCount 1. This block still runs because
                    // purpleHighlighted is false, so the border turns purple, the count becomes 2
                    // and purpleHighlighted becomes true. Later cards then skip both the red and
                    // purple cases.
                    if ((highlightCount == 0) || !purpleHighlighted) {
                        if (result.getRouteJson().equals(result.getFastestJson())) {
                            if (result.getRouteJson().equals(result.getCheapestJson()) || result.getCheapestJson().optString("exact_cost").equalsIgnoreCase(String.valueOf(result.getPriceInPence()))) {
                                summaryHolder.fastestBadge.setVisibility(View.VISIBLE);
                                summaryHolder.cheapestBadge.setVisibility(View.VISIBLE);
                                gradientDrawable.setStroke((int) context.getResources().getDimension(R.dimen.journey_outline_width), ContextCompat.getColor(context, R.color.route_summary_purple));
                                summaryHolder.colouredBorder.setBackground(gradientDrawable);
                                highlightCount++;
                                purpleHighlighted = true;
                            }
                        }
                    }
                }

                // The translucent strip behind the badges is hidden when the card has no fastest
                // badge, no cheapest badge and no cost to show.
                if (summaryHolder.fastestBadge.getVisibility() == View.GONE && summaryHolder.cheapestBadge.getVisibility() == View.GONE && summaryHolder.costText.getVisibility() == View.GONE) {
                    summaryHolder.root.findViewById(R.id.transparent_view).setVisibility(View.GONE);
                } else {
                    summaryHolder.root.findViewById(R.id.transparent_view).setVisibility(View.VISIBLE);
                }

                // Old icons are removed at once so a recycled holder never shows the previous
                // route's legs while it waits for the pre-draw pass.
                summaryHolder.lineIcons.removeAllViews();
                summaryHolder.lineIcons.setTag(result);

                // Routes without legs get no icons and keep the title set above.
                if (result.getLegs().size() > 0) {

                    // Deferred to just before the next draw, after layout has measured the
                    // duration text. The tag check skips a runnable queued for an earlier route,
                    // and the empty check prevents a second queued runnable for the same route
                    // from adding icons twice.
                    runOnPreDraw(summaryHolder.lineIcons, new Runnable() {
                        @Override
                        public void run() {
                            if (summaryHolder.lineIcons.getTag() != result) {
                                return;
                            }
                            // Work out how many leg icons fit beside the duration
                            int maxWidthForLogo = context.getResources().getDisplayMetrics().widthPixels -summaryHolder.durationText.getWidth() - context.getResources().getDrawable(R.drawable.ellipsis).getIntrinsicWidth() - (int) Utils.dpToPx(8);
                            int arrowWidth = (int) Utils.dpToPx(32) + context.getResources().getDrawable(R.drawable.arrow_right).getIntrinsicWidth();
                            int currentWidth = arrowWidth;

                            int maxIteration = result.getLegs().size();
                            // Trace with a 300px budget and a 60px arrowWidth: currentWidth is
                            // 120, 180, 240, 300 for k = 0..3, then 360 at k = 4 breaks with
                            // maxIteration 3, so legs 0 to 3 are drawn. With no break,
                            // maxIteration stays at the leg count and every leg is drawn.
                            for (int k = 0; k < result.getLegs().size(); k++) {

                                currentWidth += arrowWidth;
                                if (currentWidth > maxWidthForLogo) {
                                    maxIteration = k - 1;
                                    break;
                                }
                            }
                            final int lastLegIndex = maxIteration;
                            if (summaryHolder.lineIcons.getChildCount() == 0) {
                                String subtitle;
                                if (result.isOffline()) {
                                    subtitle = result.getSummary();
                                    // An arrow follows each drawn leg except the route's final
                                    // leg, so a cut-off row ends leg, arrow, ellipsis.
                                    for (int i = 0; i < result.getLegs().size(); i++) {
                                        if (i <=  lastLegIndex) {
                                            addLegView(result.getLegs().get(i), summaryHolder);
                                            if (i < result.getLegs().size() - 1) {
                                                addArrowView(summaryHolder);
                                            }
                                        }
                                    }
                                    // lastLegIndex equals the leg count only when the loop never
                                    // broke, so the ellipsis appears exactly when legs were left
                                    // out. If even k = 0 overflows, lastLegIndex is -1 and only
                                    // the ellipsis is shown.
                                    if (lastLegIndex != result.getLegs().size()) {
                                        addEllipsisView(summaryHolder);
                                    }
                                } else {

                                    // Online routes replace the title with the first leg's
                                    // departure and the last leg's arrival, e.g.
                                    // "<strong>08:15</strong> to <strong>08:52</strong>" using the
                                    // localized "to" string, rendered bold through Html.fromHtml.
                                    Date first = result.getLegs().get(0).departureTime;
                                    Date last = result.getLegs().get(result.getLegs().size()-1).arrivalTime;

                                    // HH formats hours on the 24-hour clock.
                                    SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.UK);

                                    String firstString = format.format(first);
                                    String lastString = format.format(last);

                                    subtitle = "<strong>" + firstString + "</strong> " + context.getString(R.string.to) + " <strong>" + lastString + "</strong>";

                                    for (int i = 0; i < result.getLegs().size(); i++) {
                                        if (i <=  lastLegIndex) {
                                            addLegView(result.getLegs().get(i), summaryHolder);
                                            if (i < result.getLegs().size() - 1) {
                                                addArrowView(summaryHolder);
                                            }
                                        }
                                    }
                                    if (lastLegIndex != result.getLegs().size()) {
                                        addEllipsisView(summaryHolder);
                                    }
                                }
                                // This overwrites the title set during binding, including on
                                // offline cards whose title view is hidden behind the cloud icon.
                                summaryHolder.titleText.setText(Html.fromHtml(subtitle));
                            }
                        }
                    });
                }

                // Offline cards slide up only during the first round. Each qualifying bind
                // increments animatedCount, and once it equals the offline route count,
                // animationsFinished turns further offline animations off. Both a view animation
                // and a translationY animator are started.
                if (result.isOffline() && position <= offlineRoutes.size() && !animationsFinished) {
                    animatedCount++;
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_up);
                    holder.itemView.startAnimation(animation);
                    animateItemIn(holder.itemView);
                    if (animatedCount == offlineRoutes.size()) {
                        animationsFinished = true;
                    }
                }

                // Each holder animates once for an online route; the per-holder flag stays true
                // after recycling, so a reused holder shows later online routes without animating.
                if(!result.isOffline() && !summaryHolder.animated) {
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.item_animation_from_bottom);
                    holder.itemView.startAnimation(animation);
                    animateItemIn(holder.itemView);
                    summaryHolder.animated = true;
                }
            }

            // The listener is reattached on every bind so it captures this bind's result and
            // position.
            summaryHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String eventName;
                    if (result.isOffline()) {
                        // Event numbers are 1-based per section: with 3 offline routes, position 4
                        // logs online_2 (5 minus 3).
                        eventName = "offline_" + String.valueOf(position + 1);
                    } else {
                        eventName = "online_" + String.valueOf((position + 1) - offlineRoutes.size());
                    }

                    if (context!=null) {
                        // The persisted selection counter is incremented before logging, so a
                        // stored 0 is logged as 1.
                        int selectCount = Utils.getJourneySelectCount(context)+1;
                        Utils.setJourneySelectCount(context, selectCount);
                        AnalyticsManager.logJourneyResultSelect(Utils.getResultTime(context), selectCount, eventName);
                    }
                    if (routeClickListener != null) {
                        routeClickListener.onRouteClick(result);
                        // This extra event fires only when a listener is set and the tapped card
                        // is at position 0.
                        if (position == 0) {
                            AnalyticsManager.logEvent("RouteSummaryFirstLiveSelected");
                        }
                    }
                }
            });

        } else if (holder instanceof AlternativeViewHolder) {

            final AlternativeViewHolder alternativeHolder = (AlternativeViewHolder) holder;

            final RoutePlannerAlternative alternative = (RoutePlannerAlternative) object;
            if (alternative != null) {

                // Icon and title come straight from the alternative; the optional labels are all
                // hidden first so a recycled holder starts clean, and each mode block below turns
                // on what it needs.
                alternativeHolder.image.setImageResource(alternative.iconRes);
                alternativeHolder.modeText.setText(alternative.title);

                alternativeHolder.costText.setVisibility(View.GONE);
                alternativeHolder.cheapestBadge.setVisibility(View.GONE);
                alternativeHolder.primaryAppBadge.setVisibility(View.GONE);
                alternativeHolder.secondaryAppBadge.setVisibility(View.GONE);
                alternativeHolder.durationText.setVisibility(View.GONE);

                // A null or empty price string leaves the cost hidden.
                if (alternative.price != null && !alternative.price.equalsIgnoreCase("")) {
                    alternativeHolder.costText.setText(alternative.price);
                    alternativeHolder.costText.setVisibility(View.VISIBLE);
                }

                final GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setStroke(0, ContextCompat.getColor(context, R.color.transparent));
                alternativeHolder.colouredBorder.setBackground(gradientDrawable);

                // Strips everything but digits, e.g. "12 mins" becomes "12", and the spans cover
                // just those digits; a duration with no digits gives an empty number above "mins".
                String duration = alternative.duration.replaceAll("[^0-9]", "");

                SpannableString spannableString = new SpannableString(duration + '\n' + alternativeHolder.durationText.getResources().getString(R.string.mins));

                spannableString.setSpan(new RelativeSizeSpan(2f), 0, duration.length(), 0);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, duration.length(), 0);

                alternativeHolder.durationText.setText(spannableString);

                // A title containing "bus" (matched in lower case) turns the card into a prompt
                // for the app whose package is checked below, with "open app" on both badges if
                // that package can be opened and "get app" otherwise.
                if (alternative.title.toLowerCase(Locale.UK).contains("bus")) {
                    alternativeHolder.modeText.setText(R.string.route_summary_see_city);
                    alternativeHolder.descText.setText(R.string.route_summary_check_faster_cheaper_bus);

                    alternativeHolder.secondaryAppBadge.setVisibility(View.VISIBLE);

                    if (Utils.canOpenPackage("com.teldera.buslondon")) {
                        alternativeHolder.primaryAppBadge.setText(R.string.route_summary_open_app);
                        alternativeHolder.secondaryAppBadge.setText(R.string.route_summary_open_app);
                    } else {
                        alternativeHolder.primaryAppBadge.setText(R.string.route_summary_get_app);
                        alternativeHolder.secondaryAppBadge.setText(R.string.route_summary_get_app);
                    }

                    // Found cheaper bus
                    if (alternative.cheapestJson != null && alternative.cheapestJson.optString("mode").equalsIgnoreCase("bus")) {
                        // A bus marked cheapest gets a red border, the cheapest badge, its
                        // duration and money-saving texts, and shows the primary badge instead of
                        // the secondary one. Otherwise the primary badge and the price stay
                        // hidden, leaving only the secondary badge.
                        alternativeHolder.cheapestBadge.setVisibility(View.VISIBLE);
                        gradientDrawable.setStroke((int) context.getResources().getDimension(R.dimen.journey_outline_width), ContextCompat.getColor(context, R.color.route_summary_red));
                        alternativeHolder.colouredBorder.setBackground(gradientDrawable);

                        alternativeHolder.durationText.setVisibility(View.VISIBLE);
                        alternativeHolder.primaryAppBadge.setVisibility(View.VISIBLE);
                        alternativeHolder.secondaryAppBadge.setVisibility(View.GONE);

                        alternativeHolder.modeText.setText(R.string.route_summary_save_money);
                        alternativeHolder.descText.setText(R.string.route_summary_cheaper_bus);
                    } else {
                        alternativeHolder.primaryAppBadge.setVisibility(View.GONE);
                        alternativeHolder.costText.setVisibility(View.GONE);
                    }
                }

                // Uber alternatives always show their duration. The description is the
                // alternative's subtitle when the Uber app is missing and a fixed string when it
                // is installed, and a red border with the cheapest badge appears when the cheapest
                // JSON's mode is uber.
                if (alternative.title.toLowerCase(Locale.UK).contains("uber")) {
                    alternativeHolder.durationText.setVisibility(View.VISIBLE);
                    alternativeHolder.modeText.setText(R.string.route_summary_uber_description_1);
                    if (!UberManager.isUberAppInstalled()) {
                        alternativeHolder.descText.setText(alternative.subtitle);
                    } else {
                        alternativeHolder.descText.setText(R.string.uber_time_subtitle);
                    }
                    if (alternative.cheapestJson != null) {
                        if (alternative.cheapestJson.optString("mode").equalsIgnoreCase("uber")) {
                            gradientDrawable.setStroke((int) context.getResources().getDimension(R.dimen.journey_outline_width), ContextCompat.getColor(context, R.color.route_summary_red));
                            alternativeHolder.colouredBorder.setBackground(gradientDrawable);
                            alternativeHolder.cheapestBadge.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Runs after the bus and Uber blocks, so a walk route overrides their description
                // and always hides the cost.
                if (alternative.routeJson != null) {
                    if (alternative.routeJson.optString("mode").equalsIgnoreCase("walk")) {
                        alternativeHolder.durationText.setVisibility(View.VISIBLE);
                        alternativeHolder.descText.setText(R.string.route_summary_street_map);
                        alternativeHolder.costText.setVisibility(View.GONE);
                    }
                }

                alternativeHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The event name is "alternative_" plus the type's lower-cased string,
                        // counted with the same persisted select counter as route cards.
                        String eventName = "alternative_" + alternative.type.toString().toLowerCase();
                        if (context!=null) {
                            int selectCount = Utils.getJourneySelectCount(context)+1;
                            Utils.setJourneySelectCount(context, selectCount);
                            AnalyticsManager.logJourneyResultSelect(Utils.getResultTime(context), selectCount, eventName);
                        }
                        if (routeClickListener != null) {
                            routeClickListener.onAlternativeClick(alternative);
                        }
                    }
                });

                // Unlike summary cards, alternatives animate on every bind, including when
                // scrolled back into view.
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.item_animation_from_bottom);
                holder.itemView.startAnimation(animation);
                animateItemIn(holder.itemView);

                // Checked after every mode block has settled the final badge and cost visibility.
                if (alternativeHolder.cheapestBadge.getVisibility() == View.GONE && alternativeHolder.costText.getVisibility() == View.GONE) {
                    alternativeHolder.root.findViewById(R.id.transparent_view).setVisibility(View.GONE);
                } else {
                    alternativeHolder.root.findViewById(R.id.transparent_view).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Runs the action once, just before the view's next draw. The listener removes itself first so
     * later frames do not repeat it, and returning true lets that draw go ahead. Layout has run by
     * then, so measured widths such as the duration text's are available.
     */
    private static void runOnPreDraw(final View view, final Runnable action) {

        ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                action.run();
                return true;
            }
        };
        view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);

    }

    /**
     * Slides the view up from 500 pixels below its place over 600 ms after a 100 ms delay;
     * BACK_OUT easing overshoots slightly before settling.
     */
    private void animateItemIn(final View view) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY", 500, 0);
        objectAnimator.setInterpolator(new EasingInterpolator(Ease.BACK_OUT));
        objectAnimator.setStartDelay(100);
        objectAnimator.setDuration(600);
        objectAnimator.start();
    }

    /**
     * Appends one icon view for a leg to the card's icon row, with journey_leg_margin on its
     * right. leg.mode picks the look; a leg without a mode gets an icon only when its line name
     * contains "sif", and any other case adds a blank TextView.
     */
    private void addLegView(RouteResultLeg leg, SummaryViewHolder summaryHolder) {

        TextView legView = new TextView(context);
        LinearLayout.LayoutParams la = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        la.setMargins(0, 0, (int) context.getResources().getDimension(R.dimen.journey_leg_margin), 0);

        if (leg != null && leg.mode != null) {
            switch (leg.mode) {

                case Bus:
                    la.gravity = Gravity.CENTER_VERTICAL;
                    // Bus, tram and rail badges show the short line name padded with spaces as
                    // bold centred text. lineContentColor and lineBackgroundColor must be strings
                    // Color.parseColor accepts, such as "#RRGGBB", or it throws
                    // IllegalArgumentException.
                    legView.setText(" " + leg.shortName + " ");
                    legView.setTypeface(null, Typeface.BOLD);
                    legView.setGravity(Gravity.CENTER);
                    legView.setTextColor(Color.parseColor(leg.lineContentColor));
                    // Bus badges use a square shape tinted with the line's background colour; tram
                    // and rail use a circle.
                    legView.setBackground(Utils.tintDrawable(Utils.getDrawable(R.drawable.route_bus_square), Color.parseColor(leg.lineBackgroundColor)));
                    break;
                case Tram:
                    if ("newyork".equals("tubemap")) {
                        legView.setBackground(new VectorMasterDrawable(context, R.drawable.leg_tram));
                        break;
                    } else {
                        la.gravity = Gravity.CENTER_VERTICAL;
                        legView.setText(" " + leg.shortName + " ");
                        legView.setTypeface(null, Typeface.BOLD);
                        legView.setGravity(Gravity.CENTER);
                        legView.setTextColor(Color.parseColor(leg.lineContentColor));
                        legView.setBackground(Utils.tintDrawable(Utils.getDrawable(R.drawable.route_line_circle), Color.parseColor(leg.lineBackgroundColor)));
                        break;
                    }
                case Rail:
                    la.gravity = Gravity.CENTER_VERTICAL;
                    legView.setText(" " + leg.shortName + " ");
                    legView.setTypeface(null, Typeface.BOLD);
                    legView.setGravity(Gravity.CENTER);
                    legView.setTextColor(Color.parseColor(leg.lineContentColor));
                    legView.setBackground(Utils.tintDrawable(Utils.getDrawable(R.drawable.route_line_circle), Color.parseColor(leg.lineBackgroundColor)));
                    break;
                case Subway:
                    la.gravity = Gravity.CENTER_VERTICAL;

                    if ("newyork".equalsIgnoreCase("tubemap")) {
                        if (leg.line.code != null && leg.line.code.equalsIgnoreCase("tram")) {
                            legView.setBackground(new VectorMasterDrawable(context, R.drawable.leg_tram));
                        } else {
                            VectorMasterDrawable svgDrawable = new VectorMasterDrawable(context, R.drawable.leg_subway);
                            svgDrawable.getPathModelByName("linecolour").setFillColor(leg.line.colour);
                            legView.setBackground(svgDrawable);
                        }

                    } else if (Utils.useLineBitmaps()) {

                        // Uses a pre-rendered bitmap for the line when Utils.useLineBitmaps is on.
                        Bitmap b = Utils.getLineBitmap(leg.line);
                        legView.setBackground(new BitmapDrawable(context.getResources(), b));
                    } else {
                        Drawable d = context.getResources().getDrawable(R.drawable.route_line_circle);
                        // SRC_ATOP keeps the circle's shape and alpha but fills it with
                        // leg.line.colour.
                        d.setColorFilter(leg.line.colour, PorterDuff.Mode.SRC_ATOP);
                        legView.setBackground(d);

                    }
                    break;
                case Walking:
                    // Walking, bicycle and car legs use fixed icons tinted black, with no text and
                    // default gravity.
                    legView.setBackground(Utils.getTintedDrawable(R.drawable.walking_logo, R.color.black));
                    break;
                case Bicycle:
                    legView.setBackground(Utils.getTintedDrawable(R.drawable.ic_directions_bike_black_24dp, R.color.black));
                    break;
                case Car:
                    legView.setBackground(Utils.getTintedDrawable(R.drawable.ic_directions_car_black_24dp, R.color.black));
                    break;
            }
        } else if (leg != null && leg.lineName.toLowerCase(Locale.UK).contains("sif") && "newyork".equalsIgnoreCase("newyork")) {
            // Mode-less "sif" legs get the same bitmap-or-circle treatment as subway legs, using
            // the bitmap stored under that name.
            if (Utils.useLineBitmaps()) {
                Bitmap b = Utils.getLineBitmapForName("sif");
                legView.setBackground(new BitmapDrawable(context.getResources(), b));
            } else {
                Drawable d = context.getResources().getDrawable(R.drawable.route_line_circle);
                d.setColorFilter(leg.line.colour, PorterDuff.Mode.SRC_ATOP);
                legView.setBackground(d);

            }
        }

        // Added even when no branch gave it a background, so every drawn leg takes a slot in the
        // row.
        legView.setLayoutParams(la);
        summaryHolder.lineIcons.addView(legView);
    }

    /**
     * Arrow separator with the same right margin as legs; its intrinsic width is what the pre-draw
     * fit check charges per leg.
     */
    private void addArrowView(SummaryViewHolder summaryHolder) {
        TextView arrowView = new TextView(context);
        LinearLayout.LayoutParams la = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        la.setMargins(0, 0, (int) context.getResources().getDimension(R.dimen.journey_leg_margin), 0);
        la.gravity = Gravity.CENTER_VERTICAL;
        arrowView.setBackground(context.getResources().getDrawable(R.drawable.arrow_right));
        arrowView.setLayoutParams(la);
        summaryHolder.lineIcons.addView(arrowView);
    }

    /**
     * Closing marker for a cut-off row; it has no margin because nothing follows it, and its
     * intrinsic width is reserved in the fit budget.
     */
    private void addEllipsisView(SummaryViewHolder summaryHolder) {
        TextView ellipsisView = new TextView(context);
        LinearLayout.LayoutParams la = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        la.setMargins(0, 0, 0, 0);
        la.gravity = Gravity.CENTER_VERTICAL;
        ellipsisView.setBackground(context.getResources().getDrawable(R.drawable.ellipsis));
        ellipsisView.setLayoutParams(la);
        summaryHolder.lineIcons.addView(ellipsisView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Out-of-range positions return null instead of throwing; getItemViewType treats null as an
     * alternative and onBindViewHolder skips the position.
     */
    private Object getItem(int i) {
        if (items.size() > i) {
            return items.get(i);
        } else {
            return null;
        }
    }

    /**
     * 101 marks summary cards for RouteResult items; anything else, null included, is 102 for
     * alternative cards.
     */
    @Override
    public int getItemViewType(int position) {
        if (getItem(position) instanceof RouteResult) {
            return 101;
        } else {
            return 102;
        }
    }

    /**
     * Receives taps after analytics logging; no call is made when no listener was supplied.
     */
    public interface RouteClickListener {
        void onAlternativeClick(RoutePlannerAlternative alternative);

        void onRouteClick(RouteResult result);
    }

    /**
     * Caches the summary card's views; root is the item view itself, so the layout's top element
     * must be a RelativeLayout or the cast throws.
     */
    private static class SummaryViewHolder extends RecyclerView.ViewHolder {
        final CardView card;
        final RelativeLayout root;
        final TextView durationText;
        final TextView costText;
        final LinearLayout lineIcons;
        final TextView titleText;
        final TextView fastestBadge;
        final TextView cheapestBadge;
        final RelativeLayout colouredBorder;
        final ImageView offlineCloud;
        /**
         * Per-holder flag so online routes animate only on this holder's first online bind; it
         * survives recycling.
         */
        Boolean animated = false;

        SummaryViewHolder(View v) {
            super(v);
            card = (CardView) v.findViewById(R.id.route_summary_card_view);
            colouredBorder = (RelativeLayout) v.findViewById(R.id.route_summary_coloured_border);
            titleText = (TextView) v.findViewById(R.id.route_title);
            durationText = (TextView) v.findViewById(R.id.route_duration);
            lineIcons = (LinearLayout) v.findViewById(R.id.line_icons);
            costText = (TextView) v.findViewById(R.id.route_cost);
            fastestBadge = (TextView) v.findViewById(R.id.route_fastest);
            cheapestBadge = (TextView) v.findViewById(R.id.route_cheapest);
            offlineCloud = (ImageView) v.findViewById(R.id.route_summary_offline_cloud);

            root = (RelativeLayout) v;
        }
    }

    /**
     * Caches the alternative card's views; both app badges exist so the bus card can show either a
     * primary or a secondary call to action.
     */
    private static class AlternativeViewHolder extends RecyclerView.ViewHolder {
        final CardView card;
        final RelativeLayout root;
        final TextView durationText;
        final TextView costText;
        final TextView modeText;
        final TextView descText;
        final ImageView image;
        final TextView cheapestBadge;
        final TextView primaryAppBadge;
        final TextView secondaryAppBadge;
        final RelativeLayout colouredBorder;

        AlternativeViewHolder(View v) {
            super(v);
            card = (CardView) v.findViewById(R.id.route_summary_card_view);
            colouredBorder = (RelativeLayout) v.findViewById(R.id.route_summary_coloured_border);
            modeText = (TextView) v.findViewById(R.id.alternate_mode);
            descText = (TextView) v.findViewById(R.id.alternate_desc);
            image = (ImageView) v.findViewById(R.id.alternate_image);
            durationText = (TextView) v.findViewById(R.id.alternate_duration);
            costText = (TextView) v.findViewById(R.id.alternate_cost);
            cheapestBadge = (TextView) v.findViewById(R.id.alternate_cheapest);
            primaryAppBadge = (TextView) v.findViewById(R.id.alternate_primary_app_badge);
            secondaryAppBadge = (TextView) v.findViewById(R.id.alternate_secondary_app_badge);
            root = (RelativeLayout) v;
        }
    }

    /**
     * Called on every rebuildItems when set, with section sizes after filtering and the loaded
     * flags; the multi-modal size is 1 when that section is empty and the feature is off.
     */
    public interface SummaryListener {
        void onSummaryChanged(int offlineRoutesSize,
                              boolean offlineLoaded,
                              int onlineRoutesSize,
                              boolean onlineLoaded,
                              int multiModalRoutesSize,
                              boolean alternativesLoaded,
                              int alternativesSize);
    }
}
