/*
 * Shows a list of promoted apps read from the tag manager container, plus a button that opens a
 * store developer page. onCreateView inflates the screen and, 50 ms later, hands the load to
 * TagContainerManager.runWhenReady. The container key promotionMenu1 holds a comma-separated list
 * of further keys, each holding one JSON object. The parsed objects become DrawerPromoItem entries
 * in promoItems, and the rows are rebuilt from that list on every load. Tapping a row logs an
 * analytics event and launches the app named by the item's condition field.
 */
package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.drawer.DrawerPromoItem;
import uk.co.teldera.isubway.tagmanager.TagContainerManager;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public class MoreAppsFragment extends BaseFragment {

    /**
     * Replaced as a whole on each load; row click listeners look items up here by index, so the
     * list and the rows are rebuilt together.
     */
    private ArrayList<DrawerPromoItem> promoItems = new ArrayList<>();

    private LinearLayout listContainer;
    private Button moreButton;

    public static Fragment newInstance(Bundle args) {
        return new MoreAppsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_melvovio_apps, container, false);
        // Top padding equals the toolbar height so content starts below the toolbar, which the
        // activity draws over the content; a toolbar not yet laid out gives 0.
        view.setPadding(view.getPaddingStart(), getHomeActivity().getToolbar().getHeight(),
                view.getPaddingEnd(), view.getPaddingBottom());

        getActivity().setTitle(getString(R.string.melvovio_apps_title));

        listContainer = (LinearLayout) view.findViewById(R.id.melvovio_apps_linear_list);

        moreButton = (Button) view.findViewById(R.id.melvovio_apps_more_button);
        // Hidden until the delayed load below is requested.
        moreButton.setVisibility(View.GONE);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.openUrl(getActivity(),
                        "https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID");
            }
        });

        // Show the list after a short delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the looper of the thread that created the view, 50 ms after creation;
                // the button becomes visible once the load is queued, not when items arrive.
                loadPromotions();
                moreButton.setVisibility(View.VISIBLE);
            }
        }, 50);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.setFragmentScreen(this, "Menu - Acme Apps");
    }

    private void loadPromotions() {
        Logger.debug("MelvovioAppsFragment", "showPromotionalSideMenu");

        TagContainerManager.runWhenReady(new Runnable() {
            @Override
            public void run() {
                Logger.debug("MelvovioAppsFragment", "showPromotionalSideMenu whenReady");

                ArrayList<JSONObject> parsed = new ArrayList<>();
                // A missing container, empty key list, empty value or bad JSON just yields fewer
                // items, and with none setPromoItems hides the list. Keys are not trimmed, so "a,
                // b" looks up "a" and " b"; if b held invalid JSON, "a,b" would give one row.
                if (TagContainerManager.getContainer() != null) {
                    String keyList = TagContainerManager.getContainer().getString("promotionMenu1");

                    if (keyList != null && keyList.length() > 0) {
                        String[] keys = keyList.split(",");
                        for (String key : keys) {
                            String itemText = TagContainerManager.getContainer().getString(key);
                            if (itemText != null && itemText.length() > 0) {
                                Logger.debug("MelvovioAppsFragment", "Promo item [" + key + "] = " + itemText);

                                try {
                                    parsed.add(new JSONObject(itemText));
                                } catch (JSONException e) {
                                    Logger.debug("MelvovioAppsFragment",
                                            "Promo Item for key " + key + "cannot be converted to JSON");
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                setPromoItems(parsed);
                Logger.debug("MelvovioAppsFragment", "Promo item count = " + parsed.size());
            }
        });
    }

    private void setPromoItems(ArrayList<JSONObject> items) {
        promoItems.clear();
        for (JSONObject item : items) {
            DrawerPromoItem dpi = new DrawerPromoItem();
            // optString returns an empty string for a missing field; an empty iconURL, stored via
            // setSubtitle, makes createItemView hide the icon view.
            dpi.setTitle(item.optString("title"));
            dpi.setUrl(item.optString("subtitle"));
            dpi.setCondition(item.optString("packageName"));
            dpi.setSubtitle(item.optString("iconURL"));
            promoItems.add(dpi);
        }

        addItemViews();
        updateListVisibility();
    }

    private void addItemViews() {
        // The container callback can arrive after the fragment has detached, and without a context
        // no row can be inflated or coloured.
        if (getActivity() == null || getContext() == null) {
            return;
        }

        // Clearing first keeps repeated loads from duplicating rows.
        listContainer.removeAllViews();

        int itemCount = promoItems.size();

        for (int i = 0; i < itemCount; i++) {
            View itemView = createItemView(promoItems.get(i), i);
            listContainer.addView(itemView);
        }
    }

    private void updateListVisibility() {
        if (promoItems.size() > 0) {
            listContainer.setVisibility(View.VISIBLE);
        } else {
            listContainer.setVisibility(View.GONE);
        }
    }


    private View createItemView(DrawerPromoItem item, final int index) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent, so the row root's layout attributes are dropped and the
        // container's defaults apply.
        View view = inflater.inflate(R.layout.melvovio_drawer_item, null, false);

        TextView titleView = (TextView) view.findViewById(R.id.melvovio_title);
        ImageView iconView = (ImageView) view.findViewById(R.id.melvovio_icon);
        TextView subtitleView = (TextView) view.findViewById(R.id.melvovio_subtitle);

        if (item != null) {
            titleView.setText(item.getTitle());
            subtitleView.setText(item.getUrl());
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_on_background_colour));
            subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_on_background_colour));
            // An empty icon URL hides the icon; otherwise Glide shows a placeholder until the
            // image loads.
            if (item.getSubtitle() != null && item.getSubtitle().length() > 0) {
                RequestOptions requestOptions = new RequestOptions()
                        .placeholder(R.drawable.promo_placeholder);
                Glide.with(getContext())
                        .load(item.getSubtitle())
                        .apply(requestOptions)
                        .into(iconView);
            } else {
                iconView.setVisibility(View.GONE);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is looked up by index at click time, and the size check guards
                    // against the list having shrunk since the row was built.
                    if (promoItems.size() > index) {
                        DrawerPromoItem promo = promoItems.get(index);
                        if (promo != null) {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("name", promo.getLabel());
                            params.put("package", promo.getCondition());
                            AnalyticsManager.logFlurryEventWithParams("Launched Acme Apps Link", params);
                            Logger.debug("MelvovioAppsFragment", "Promo Launch requested for " + promo.getLabel());
                            // The condition field carries packageName from the JSON, and that is
                            // what Utils.launchApp receives.
                            Utils.launchApp(getContext(), promo.getCondition());
                        }
                    }
                }
            });
        }

        return view;
    }

    @Override
    protected String getIndexName() {
        // The index name and the screen path share this value.
        return "MelvovioAppsFragment";
    }

    @Override
    protected String getScreenPath() {
        return "MelvovioAppsFragment";
    }

}
