/*
 * Shows the in-app purchase store as a two-column grid of products, with the bulk saver products
 * spanning both columns. On resume the fragment registers with the shared IabManager and asks for
 * the inventory if billing is ready. A status-0 onPurchaseError callback rebuilds the products
 * list, and a second later hideProgress collapses the spinner and refreshes the adapter.
 * ProductAdapter reads that list and the billing manager to pick price or purchased text, icons
 * and highlight colors, and starts a purchase on tap. Completed purchases trigger analytics,
 * advert and data-provider updates, then a fresh inventory query.
 */
package uk.co.teldera.isubway.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.iap.IabManager;
import uk.co.teldera.isubway.model.AdvertManager;
import uk.co.teldera.isubway.model.products.Product;
import uk.co.teldera.isubway.model.products.ProductResources;
import uk.co.teldera.isubway.tagmanager.TagContainerManager;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.RatingPrompts;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

/**
 * The fragment adds itself as an IabManager listener in onResume and removes itself in onPause and
 * again in onStop.
 */
public class InAppBillingStoreFragment extends AppIndexingFragment implements IabManager.IabListener{

    private IabManager mBillingManager;

    private ProductAdapter mAdapter;
    /**
     * Backing list for ProductAdapter; it is recreated empty in each onCreateView and refilled on
     * a status-0 onPurchaseError, so the grid stays empty until then.
     */
    private ArrayList<Product> products;
    private TextView unavailableText;
    private ProgressBar progressBar;
    /**
     * Product id from the "bundleHighlightIAP" argument; stays null when no non-empty arguments
     * were passed.
     */
    private String highlightedProductId;
    /**
     * Screen to return to from selectMapScreen: 2 is station info, 3 is route planner results,
     * anything else is the default map; stays 1 unless a "source" argument other than -1 is
     * passed.
     */
    private int source = 1;
    /**
     * Sent as the Origin parameter of the store-screen and purchase analytics events.
     */
    private String origin = "Unknown";

    private Handler mHandler;

    /**
     * Arguments kept until showPendingMessage has shown their dialog.
     */
    private Bundle mPendingArguments;

    /**
     * View type codes returned by getItemViewType; the highlight type marks the two bulk saver
     * products.
     */
    private static int ITEM_TYPE_HIGHLIGHT = 1;
    private static int ITEM_TYPE_NORMAL = 2;

    /**
     * Example: products [lifetime_saver, a, b] put the saver alone on row one while a and b share
     * row two; a one-item list also spans both columns.
     */
    private GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup(){
        @Override
        public int getSpanSize(int position) {
            if(mAdapter.getItemViewType(position) == ITEM_TYPE_HIGHLIGHT || mAdapter.getItemCount() == 1)
                return 2;
            else
                return 1;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        // Clear the menu as no options apply
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){

        // Rebuilds the activity menu so onCreateOptionsMenu can clear the previous screen's items.
        getActivity().invalidateOptionsMenu();
        getActivity().setTitle(getString(R.string.menu_in_app_billing));

        mHandler = new Handler();

        View rootView = inflater.inflate(R.layout.in_app_billing_layout, container, false);
        // Top padding equals the toolbar's current height so the list starts below the toolbar;
        // the other padding is kept.
        rootView.setPadding(rootView.getPaddingStart(), getHomeActivity().getToolbar().getHeight(), rootView.getPaddingEnd(), rootView.getPaddingBottom());

        unavailableText = (TextView) rootView.findViewById(R.id.iap_unavailable);

        progressBar = (ProgressBar) rootView.findViewById(R.id.iap_progress);
        // The spinner stays visible until hideProgress collapses it or an unavailable branch hides
        // it.
        progressBar.setVisibility(View.VISIBLE);

        RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.iapList);

        // Two spans per row; spanSizeLookup decides whether an item takes one or both.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 2);
        mLayoutManager.setSpanSizeLookup(spanSizeLookup);
        mRecyclerView.setLayoutManager(mLayoutManager);

        products = new ArrayList<>();

        mAdapter = new ProductAdapter();
        mRecyclerView.setAdapter(mAdapter);

        Bundle arguments = getArguments();
        // Empty bundles are skipped, leaving source at 1 and origin "Unknown".
        if(arguments != null && arguments.size() > 0) {
            highlightedProductId = arguments.getString("bundleHighlightIAP", "");
            Logger.d("InAppBillingStoreFragment","Iap highlight = " + highlightedProductId);
            // getInt returns the given default -1 when the key is absent, so source only changes
            // when the key exists.
            if(arguments.getInt("source",-1) != -1)
                source = arguments.getInt("source");
            origin = arguments.getString("origin", "Unknown");
        }

        // Unlike the block above, an empty non-null bundle still schedules the delayed check;
        // showPendingMessage then finds no title and shows nothing.
        if (arguments != null) {
            mPendingArguments = arguments;
            scheduleMessageDisplay();
        }

        markFeaturesPageVisited();

        return rootView;
    }

    private void scheduleMessageDisplay() {
        /* show the pending message dialog after a short delay */
        // The pending message is posted 1000 ms later on the current thread's looper.
        new Handler().postDelayed(this::showPendingMessage, 1000);
    }

    private void showPendingMessage() {
        // Skips when the fragment has lost its activity during the delay, since the dialog needs
        // one.
        if (mPendingArguments != null && getActivity() != null) {
            // Both title and body must be present; otherwise the arguments are kept and no dialog
            // appears.
            if (mPendingArguments.getString("mxd_title") != null && mPendingArguments.getString("mxd_body") != null) {
                String title = mPendingArguments.getString("mxd_title");
                String body = mPendingArguments.getString("mxd_body");
                Utils.createDialog(getActivity(), title, body).create().show();
                // Clearing stops the same dialog from showing again.
                mPendingArguments = null;
            }
        }
    }

    @Override
    public void onResume(){
        Logger.d("InAppBillingStoreFragment", "in app purchase from origin " + origin);
        Map<String, String> fabricAnswers = new HashMap<>();
        fabricAnswers.put("Origin", origin);
        // The true flag pairs with endFlurryTimedEvent in onPause, which uses the same event name.
        AnalyticsManager.logFlurryEventWithParamsFlag("In App Billing Store Screen", fabricAnswers, true);
        AnalyticsManager.setFragmentScreen(this, "Menu - Unlock Features");
        mBillingManager = IabManager.getInstance();
        mBillingManager.addListener(this);

        String installToken = Utils.getInstallToken(getActivity());

        // The inventory is queried only when setup is done, no other billing operation is running
        // and a non-empty install token exists; failing any of these shows a toast and the
        // unavailable message instead.
        if(mBillingManager.isSetupDone() && !mBillingManager.isBusy() && installToken != null && installToken.length() > 0){
            List<String> productIds = ProductResources.getProductList();
            mBillingManager.queryInventory(productIds);
        }else{
            if(getActivity() != null) {
                Toast.makeText(getActivity(), "IAP Setup Error", Toast.LENGTH_SHORT).show();
                // Guards against views that onCreateView has not assigned.
                if (unavailableText != null && progressBar != null) {
                    unavailableText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
        super.onResume();
    }

    @Override
    public void onStop(){
        super.onStop();
        if(mBillingManager != null)
            mBillingManager.removeListener(this);
    }

    @Override
    public void onPause(){
        AnalyticsManager.endFlurryTimedEvent("In App Billing Store Screen");
        if(mBillingManager != null)
            mBillingManager.removeListener(this);
        super.onPause();
    }

    /**
     * Setup errors get no UI handling here; an unfinished setup is caught by the isSetupDone check
     * in onResume.
     */
    @Override
    public void onSetupError(int status){
    }

    @Override
    public void onPurchaseError(final int status){
        // The list is built only once the tag container is ready, because which saver is shown
        // depends on its "discountBulkSaverActive" value.
        TagContainerManager.runWhenReady(new Runnable() {
            @Override
            public void run() {
                // Status 0 rebuilds the whole list; any other status shows the unavailable message
                // and hides the spinner.
                if(status == 0){
                    // Clearing first prevents duplicate entries when the inventory is queried
                    // again after a purchase.
                    products.clear();
                    Logger.d("IAB", "inventoryRequestResponse Called");

                    // Counts purchased single products, leaving out both savers. Example: owning
                    // remove_ads and tube_exits gives 2, which can switch the grid to the
                    // discounted saver below.
                    int ownedItems = 0;
                    for(String product : ProductResources.getProductList()){
                        if(!product.equals("lifetime_saver") && !product.equals("discount_lifetime_saver") && mBillingManager.isFeaturePurchased2(product)){
                            ownedItems++;
                        }
                    }

                    for(String productId : ProductResources.getProductList()){
                        Logger.d("IAB", "Product: " + productId);

                        // walking_routes is built from string resources and always marked
                        // purchased, so it needs no billing details.
                        if(productId.equals("walking_routes")) {
                            Product walkingRouteProduct = new Product();
                            walkingRouteProduct.setName("walking_routes");
                            walkingRouteProduct.setDescription(getString(R.string.iap_walking_routes_purchased));
                            walkingRouteProduct.setIcon(ContextCompat.getDrawable(getContext(), ProductResources.getUnpurchasedIconRes(walkingRouteProduct.getName())));
                            walkingRouteProduct.setTitle(getString(R.string.iap_walking_routes));
                            walkingRouteProduct.setPrice(getString(R.string.iap_walking_routes_price));
                            walkingRouteProduct.setPurchased(true);
                            products.add(walkingRouteProduct);
                        }else {
                            Product product = mBillingManager.getProductDetails(productId);
                            // Products the billing manager has no details for are left out of the
                            // grid.
                            if (product != null) {
                                product.setPurchased(mBillingManager.isFeaturePurchased2(product.getName()));

                                String discountSaver = TagContainerManager.getConfigValue("discountBulkSaverActive");

                                // Owners of single items see the discounted bulk saver instead of the full one
                                if (ownedItems > 0 && discountSaver.equalsIgnoreCase("true")) {
                                    // Example: ownedItems 2 with the config "true" drops
                                    // lifetime_saver here; ownedItems 0 sends every product to the
                                    // else branch, which drops discount_lifetime_saver.
                                    if (productId.equals("lifetime_saver")) {
                                        Logger.d("IAB", "Product bulk saver not showing");
                                        continue;
                                    }
                                } else {
                                    if (productId.equals("discount_lifetime_saver")) {
                                        Logger.d("IAB", "Product discount bulk saver not showing");
                                        continue;
                                    }
                                }

                                // Owning the discounted saver counts as owning the full one.
                                if (productId.equals("lifetime_saver") && mBillingManager.isFeaturePurchased2("discount_lifetime_saver")) {
                                    product.setPurchased(true);
                                }

                                products.add(product);
                                Logger.d("IAB", "Product Purchased: " + product.isPurchased());
                            }
                        }
                    }
                    // The data provider is switched off each time the list is rebuilt; onPurchased
                    // switches it on after a saver or tube_exits purchase, before requerying.
                    SubwayApplication.getInstance().createDataProvider().setEnabled(false);
                    // The adapter is only notified by this delayed hideProgress, so the rebuilt
                    // list appears about 1000 ms later.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                        }
                    }, 1000);
                }else{
                    unavailableText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    private void hideProgress(){
        // Collapses the spinner by setting its height to 0 rather than changing visibility; the
        // cast requires its layout params to be LinearLayout params.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)progressBar.getLayoutParams();
        layoutParams.height = 0;
        progressBar.setLayoutParams(layoutParams);

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPurchased(String productID, int responseCode){
        Logger.d("IAB", "productPurchaseResponse called ");

        Logger.d("IAB", "Response Code: " + responseCode);

        analyticsParams = new HashMap<>();
        analyticsParams.put("Product ID", productID);
        analyticsParams.put("Origin", origin);

        // Response code 0 is success; any other code is treated as a failure.
        if (responseCode == 0) {

            RatingPrompts.showPromptIfNeeded(getActivity(), "InAppBillingStoreFragment");

            AnalyticsManager.logFlurryEventWithParams("In App Billing Purchase Success", analyticsParams);

            Bundle params = new Bundle();
            params.putString("IAP_ID", productID );
            AnalyticsManager.logFirebaseEventBundle("IAP_Purchase", params);

            // Purchases that remove adverts: remove_ads and both saver products.
            if (productID.equals("remove_ads") || productID.equals("lifetime_saver") || productID.equals("discount_lifetime_saver")) {
                AdvertManager.handleRemoveAdsPurchased(getActivity());
                TagContainerManager.initProxama(SubwayApplication.getInstance(),2);
                SubwayApplication.getInstance().updateDataCollection();
            }

            if(productID.equals("lifetime_saver") || productID.equals("discount_lifetime_saver") || productID.equals("tube_exits")){
                SubwayApplication.getInstance().createDataProvider().setEnabled(true);
            }

            // Requerying refreshes ownership so the grid redraws with the new purchase.
            List<String> productList = ProductResources.getProductList();
            mBillingManager.queryInventory(productList);

        }else{
            // Toasts once for each list entry whose name matches; nothing shows if the product is
            // not in the list.
            for(Product product : products){
                if(product.getName().equals(productID)){
                    Toast.makeText(getActivity(),product.getTitle() + " " + getString(R.string.iap_purchase_failed),Toast.LENGTH_LONG).show();
                }
            }
            AnalyticsManager.logFlurryEventWithParams("In App Billing Purchase Failure", analyticsParams);
        }
    }

    private void markFeaturesPageVisited() {
        // Reads the install-day counter, 0 if never stored, for the event, then marks the store as
        // visited; apply writes the flag asynchronously.
        SharedPreferences counters = getActivity().getSharedPreferences("firebasecounters", Context.MODE_PRIVATE);
        Bundle mBundle = new Bundle();
        mBundle.putInt("Days_Since_Install", counters.getInt("Days_Since_Install", 0));
        AnalyticsManager.logFirebaseEventBundle("Entered_Unlock_Features_Page", mBundle);

        SharedPreferences.Editor countersEditor = counters.edit();
        countersEditor.putBoolean("visitedIAP", true);
        countersEditor.apply();
    }

    @Override
    protected String getIndexName() {
        return "In App Billing Store Screen";
    }

    @Override
    protected String getScreenPath() {
        return "InAppBillingStoreFragment";
    }

    @Override
    public void selectMapScreen(){
        if(source == 2){
            getHomeActivity().showFragment("StationInfoHoldFragment");
        }else if(source == 3){
            getHomeActivity().showFragment("RoutePlannerResultBaseFragment");
        }else{
            super.selectMapScreen();
        }
    }

    /**
     * Reads the enclosing fragment's products list and billing manager directly, so it shows
     * whatever the list holds at the last notifyDataSetChanged.
     */
    public class ProductAdapter extends RecyclerView.Adapter {
        /**
         * Highest position animated so far; starting at -1 lets the first bind animate.
         */
        private int lastAnimatedPosition = -1;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
            bindProduct((ProductViewHolder)viewHolder,i);
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            return inflateViewHolder(parent, i);
        }

        @Override
        public int getItemCount() {
            return products.size();
        }

        public void bindProduct(ProductViewHolder holder, int pos){
            Product product = products.get(pos);
            String productName = product.getTitle();
            // Titles are cut before the first "(" unless it is at index 0: "Maps (Offline)"
            // becomes "Maps " with the trailing space kept, while "(Beta)" is left whole.
            int bracketPosition = productName.indexOf("(");
            if(bracketPosition > 0){
                productName = productName.substring(0, bracketPosition);
                holder.nameText.setText(productName);
            }else{
                holder.nameText.setText(productName);
            }
            // Colors need a context, so they are skipped while the fragment is detached.
            if(getContext() != null) {
                if (getItemViewType(pos) == ITEM_TYPE_HIGHLIGHT) {
                    holder.nameText.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.iap_bulk_highlight));
                    holder.nameText.setTextColor(Color.WHITE);
                } else {
                    holder.nameText.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
                }
            }

            String bulkHighlightConfig = TagContainerManager.getConfigValue("bulkSaverHighlightActive");

            // Lifetime access shows every product as purchased: hidden price, purchased
            // description and purchased icon.
            if(product.isPurchased() || mBillingManager.hasLifetimeAccess()){
                holder.priceText.setText(getString(R.string.in_app_billing_product_purchased));
                // INVISIBLE rather than GONE keeps the price's space in the layout.
                holder.priceText.setVisibility(View.INVISIBLE);
                holder.descriptionText.setText(ProductResources.getPurchasedStringRes(product.getName()));
                if(getContext() != null)
                    holder.icon.setImageDrawable(ContextCompat.getDrawable(getContext(), ProductResources.getPurchasedIconRes(product.getName())));
            }else{
                holder.priceText.setVisibility(View.VISIBLE);
                holder.priceText.setText(product.getPrice());
                holder.descriptionText.setText(product.getDescription());
                if(getContext() != null)
                    holder.icon.setImageDrawable(ContextCompat.getDrawable(getContext(), ProductResources.getUnpurchasedIconRes(product.getName())));
            }
            // The requested product is only highlighted when bulk saver highlighting is off
            if((bulkHighlightConfig == null || bulkHighlightConfig.length() == 0 || bulkHighlightConfig.equalsIgnoreCase("false")) && highlightedProductId != null && highlightedProductId.equals(product.getName())){
                // Example: with the config empty and highlightedProductId "tube_exits", only the
                // tube_exits border gets its product color; the rest get the default border color.
                holder.highlightBorder.setBackgroundColor(ProductResources.getProductColor(product.getName()));
            }else{
                if(getContext() != null)
                    holder.highlightBorder.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.inapp_border_default_highlight));
            }

            // With the config "true", saver items get their product color unless the user has
            // lifetime access, overriding the color set just above.
            if(bulkHighlightConfig != null && bulkHighlightConfig.equalsIgnoreCase("true") && getItemViewType(pos) == ITEM_TYPE_HIGHLIGHT && !mBillingManager.hasLifetimeAccess()) {
                holder.highlightBorder.setBackgroundColor(ProductResources.getProductColor(product.getName()));
            }

            // Purchased products and lifetime-access users get no click listener, so tapping does
            // nothing.
            if (!product.isPurchased() && !mBillingManager.hasLifetimeAccess()) {
                holder.itemView.setOnClickListener(new ProductClickListener(product));
            }
            final int itemAnimateDelay = 100;
            // A position animates only the first time it passes the furthest position bound so
            // far, so scrolling back does not replay it. Duration grows with lastAnimatedPosition:
            // the first item runs base minus 100 ms, and position 3 after position 2 runs base
            // plus 200 ms.
            if(pos > lastAnimatedPosition){
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.iap_slide);
                animation.setDuration(animation.getDuration() + lastAnimatedPosition * itemAnimateDelay);
                holder.itemView.startAnimation(animation);
                lastAnimatedPosition = pos;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only the two saver products, matched by name, use the highlight type.
            Product product = products.get(position);
            if(product.getName().equals("lifetime_saver") || product.getName().equals("discount_lifetime_saver"))
                return ITEM_TYPE_HIGHLIGHT;
            else return ITEM_TYPE_NORMAL;
        }

        class ProductClickListener implements View.OnClickListener{
            private Product product;

            ProductClickListener(Product product){
                this.product = product;
            }

            @Override
            public void onClick(View v) {
                // Rechecks the purchased state at tap time, and walking_routes never starts a
                // purchase.
                if(product != null && !product.isPurchased() && !product.getName().equals("walking_routes")){
                    // 10001 is the request code passed to the billing manager with the activity.
                    mBillingManager.purchase(product.getName(), getActivity(), 10001);
                }
            }
        }

        public ProductViewHolder inflateViewHolder(final ViewGroup parent, int i) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.product_list_item, parent, false);
            return new ProductViewHolder(v);
        }

        public class ProductViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView nameText;
            TextView priceText;
            TextView descriptionText;
            LinearLayout highlightBorder;

            public ProductViewHolder(View v) {
                super(v);
                icon = v.findViewById(R.id.product_image);
                nameText = v.findViewById(R.id.product_name);
                priceText = v.findViewById(R.id.product_price);
                descriptionText = v.findViewById(R.id.product_description);
                highlightBorder = v.findViewById(R.id.product_highlight_border);
            }
        }
    }
}
