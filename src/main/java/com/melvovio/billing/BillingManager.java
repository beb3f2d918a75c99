package com.melvovio.billing;

import actions.AcknowledgeRequest;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.work.impl.h0_2;
import androidx.work.impl.u_2;

import billinglogging.BillingLogEvents;
import billinglogging.BillingLogger;

import billingtasks.BillingManagerTask;
import billingtasks.ConsumeResponseHandler;
import billingtasks.ServiceConnectionTask;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.zzfa;
import com.google.android.gms.internal.play_billing.zzfb;
import com.google.android.gms.internal.play_billing.zzfe;
import com.google.android.gms.internal.play_billing.zzff;
import com.google.android.gms.internal.play_billing.zzfh;
import com.google.android.gms.internal.play_billing.zzfj;
import com.google.android.gms.internal.play_billing.zzfu;
import com.google.android.gms.internal.play_billing.zzfw;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import billingclient.BillingClientWrapper;
import billingclient.BillingResult;
import billingclient.SubscriptionOfferDetails;
import billingclient.ProductDetails;
import billingclient.SkuDetailsResponseListener;
import billingclient.PurchasesUpdatedListener;
import billingclient.BillingResults;

import runnables.ConsumeRequest;

/**
 * Simple wrapper around Google Play Billing
 */
public class BillingManager implements PurchasesUpdatedListener {

    //Log tag
    private final static String TAG = "BillingManager";
    /**
     * Holds only purchases that passed signature verification and are not pending. handlePurchase
     * fills it. Writers hold its lock.
     */
    public final ArrayList<Purchase> purchases = new ArrayList<>();
    /**
     * A single thread, so connection setup tasks run one at a time in the order they were
     * submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public BillingClientWrapper billingClient;
    /**
     * Purchase tokens already scheduled for consumption. It is created on the first consumeAsync
     * call, so it is null until then.
     */
    public HashSet pendingConsumptions;
    /**
     * While false, runWhenConnected starts a connection instead of running the request directly.
     */
    public boolean serviceConnected;
    public long retryDelayMillis = 1000;
    public final String base64PublicKey;
    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final BillingUpdatesListener listener;

    /**
     * Listener to the updates that happen when purchases list was updated or consumption of the
     * item was finished
     */
    public interface BillingUpdatesListener {
        void onPurchasesUpdated(List<Purchase> purchases);
        void onConsumeFinished(String token, int result);
        void onPurchasesQueried(List<Purchase> purchases);
        void onBillingClientSetupFinished(boolean billingReady);
        void onPurchaseError(int errorCode);
        void onUserCancelledPurchaseFlow();
    }

    /**
     * The context must not be null, or IllegalArgumentException is thrown before any client
     * exists.
     */
    public BillingManager(Context context,  BillingUpdatesListener updatesListener, String base64PublicKey) {
        Log.d( TAG, "Creating Billing client." );

        this.context = context;
        this.base64PublicKey = base64PublicKey;
        listener = updatesListener;

        // Create the Billing Client used throughout the lifetime of the app
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        // This manager is passed as the client's PurchasesUpdatedListener, so purchase-flow
        // results arrive in onPurchasesUpdated.
        billingClient = new BillingClientWrapper(context, this);

        // Setup starts right away on the executor, so the constructor returns before the
        // connection is ready.
        Log.d( TAG, "Starting setup." );

        //Start setup. This is asynchronous.
        startServiceConnection(new BillingManagerTask(this, 0));

    }
    /**
     * If connected, this runs the request at once on the caller's thread. Otherwise the request
     * waits for setup, and is dropped if destroy() has cleared the client.
     */
    public final void runWhenConnected(Runnable executeOnSuccess) {
        if (serviceConnected) {
            executeOnSuccess.run();
        } else {
            startServiceConnection(executeOnSuccess);
        }
    }

    /**
     * Needs billingClient to be set, which destroy() can clear. Every path logs a success or
     * failure event through the client's logger. A response code of 0 means supported.
     */
    public boolean areSubscriptionsSupported() {
        BillingClientWrapper client = this.billingClient;
        BillingResult responseCode;
        // Check the subscriptions feature and log the outcome
        if (!client.isReady()) {
            responseCode = BillingResults.SERVICE_DISCONNECTED;
            if (responseCode.responseCode != 0) {
                client.logger.logFailure(BillingLogEvents.createFailureEvent(2, 5, responseCode));
            } else {
                client.logger.logSuccess(BillingLogEvents.createSuccessEvent(5));
            }
        } else {
            BillingResult defaultResult = BillingResults.DEFAULT_RESULT;
            if (client.subscriptionsSupported) {
                responseCode = BillingResults.FEATURE_SUPPORTED;
            } else {
                responseCode = BillingResults.FEATURE_NOT_SUPPORTED;
            }
            // Builds the failure event by hand with the result's code and debug message. It uses
            // the same values 5 and 2 as the other branches, so keep them in step.
            if (responseCode.responseCode != 0) {
                BillingLogger logger = client.logger;
                zzfa event = zzfb.zzv();
                zzfh result = zzfj.zzv();
                result.zzj(responseCode.responseCode);
                result.zzi(responseCode.debugMessage);
                result.zzk(9);
                event.zzi(result);
                event.zzk(5);
                zzfu details = zzfw.zzv();
                details.zzi(2);
                event.zzj((zzfw) details.zzc());
                logger.logFailure((zzfb) event.zzc());
            } else {
                BillingLogger logger = client.logger;
                zzfe event = zzff.zzv();
                event.zzj(5);
                zzfu details = zzfw.zzv();
                details.zzi(2);
                event.zzi((zzfw) details.zzc());
                logger.logSuccess((zzff) event.zzc());
            }
        }
        if (responseCode.responseCode != 0) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode.responseCode == 0;

    }

    /**
     * Let go of the Play Billing Library's client connection
     * Should be implemented in [Activity.onDestroy]
     * just call destroy() from the activity
     */
    public void destroy() {

        Log.d( TAG, "Destroying the manager." );

        // The client is ended and cleared only if it is ready. A client that is not ready stays
        // set, so later requests can still start a connection.
        if (billingClient != null  && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Check if this particular feature is already purchased
     * @param featureName
     * @return true if this feature (aka SKU) is purchased
     */
    public boolean isFeaturePurchased( String featureName ) {
        // Only purchases recorded by handlePurchase count, so pending or unverified purchases
        // return false.
        for (Purchase purchase : purchases)  {
            if (  purchase.b().contains( featureName )   )
                return true;
        }

        return false;
    }

    @Deprecated
    public boolean isIsServiceConnected() {
        return serviceConnected;
    }

    public boolean isServiceConnected() {
        return serviceConnected;
    }

    /**
     * Start a purchase flow
     *
     * @param activity from which the in-app-purchase flow will be launched
     * @param productDetails models product to purchase.
     */
    public void initiatePurchaseFlow(Activity activity, final ProductDetails productDetails) {
        initiatePurchaseFlow(activity, productDetails, 0, null);
    }

    public void initiatePurchaseFlow(Activity activity, final ProductDetails productDetails, int offerIndex) {
        initiatePurchaseFlow(activity, productDetails, offerIndex, null);
    }

    /**
     * offerIndex must be within subscriptionOfferDetails, or get() throws
     * IndexOutOfBoundsException. A product without offer details is bought with a null offer
     * token.
     */
    public void initiatePurchaseFlow(Activity activity, final ProductDetails productDetails, int offerIndex, final String accountId) {
        if(productDetails == null){
            Log.w(TAG, "initiatePurchaseFlow productDetails is null - cannot purchase");
            return;
        }
        List offerDetails = productDetails.subscriptionOfferDetails;
        if (offerDetails == null) {
            initiatePurchaseFlow(activity, productDetails,  null, accountId);
        } else {
            // get the selected offerIndex for the productDetails
            Log.d(TAG, "initiatePurchaseFlow offer index [" + offerIndex + "], choosing offer");
            SubscriptionOfferDetails offerDetail = (SubscriptionOfferDetails) offerDetails.get(offerIndex);
            String selectedOfferToken = offerDetail.offerToken;
            initiatePurchaseFlow(activity, productDetails, selectedOfferToken, accountId);
        }
    }

    public void initiatePurchaseFlow(Activity activity, final ProductDetails productDetails,final String  offerToken) {
        initiatePurchaseFlow(activity, productDetails, offerToken, null);
    }

    public  void initiatePurchaseFlow(Activity activity, final ProductDetails productDetails, final String  offerToken, String accountId) {
        if(productDetails == null){
            Log.w(TAG, "initiatePurchaseFlow productDetails is null - cannot purchase");
            return;
        }

        Runnable purchaseFlowRequest = new h0_2(this, accountId, activity, productDetails, offerToken, 4);

        // May launch now on the caller's thread, or later once setup has finished.
        runWhenConnected(purchaseFlowRequest);
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through
     * a listener
     */
    public void queryPurchases() {

        Runnable queryToExecute = new BillingManagerTask(this,1);

        //Execute it or start the connection process and execute it when connected
        runWhenConnected(queryToExecute);
    }

    /**
     * Handles the purchase from Google Play: verifies its signature, records it and
     * acknowledges it if that has not happened yet
     * @param purchase
     */
    public final void handlePurchase(final Purchase purchase) {

        // An IOException counts as an invalid signature. An invalid purchase is neither recorded
        // nor acknowledged.
        boolean signatureValid = false;
        try {
            signatureValid = Security.verifyPurchase( this.base64PublicKey,
                    purchase.a, purchase.b );
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
        }

        if (!signatureValid) {
            Log.w(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        Log.d(TAG, "Got a verified purchase: " + purchase);

        // Get the purchase data from the JSON string
        JSONObject json = purchase.c;
        // A raw state of 4 means pending, anything else counts as purchased
        int purchaseState = json.optInt("purchaseState", 1) != 4
                ? Purchase.PurchaseState.PURCHASED : Purchase.PurchaseState.PENDING;

        // A pending purchase is not recorded or acknowledged here. It counts only once a later
        // update or query reports it as purchased.
        switch (purchaseState) {
            case Purchase.PurchaseState.PURCHASED:
                Log.d(TAG,"product is purchased");
                // No duplicate check. onPurchasesUpdated does not clear the list, so a purchase
                // reported twice is stored twice.
                purchases.add( purchase );
                // A missing "acknowledged" field counts as acknowledged, so no request is sent for
                // it.
                final boolean ack = json.optBoolean("acknowledged", true);
                if (!ack) {
                    Log.d(TAG,"product ["+purchase.b()+"] is not acknowledged");
                    //Acknowledge the purchase once the billing service is connected
                    runWhenConnected( new AcknowledgeRequest(28, this,    purchase));

                } else {
                    Log.d(TAG,"product ["+purchase.b()+"] is already acknowledged");
                }
                break;

            case Purchase.PurchaseState.PENDING:
                break;
        }
    }

    /**
     * Handle a result from querying of purchases and report an updated list to the listener
     * @param purchases
     */
    public final void processQueriedPurchases(List<Purchase> purchases) {
        // Replaces the stored list with this query's verified purchases. The listener receives the
        // raw queried list, which still holds pending and unverified purchases.
        Log.d(TAG, "Query inventory was successful. ["+ purchases.size() + "] purchases found");

        synchronized(this.purchases) {

            //Clear the purchases
            this.purchases.clear();

            for (Purchase purchase : purchases)  {
                handlePurchase(purchase);
            }
        }

        //Report the end of the query inventory call
        listener.onPurchasesQueried(purchases);

    }

    /**
     * Start a fully asynchronous consumption of the supplied purchase
     *
     * @param purchaseToken the token of the item to consume
     */
    public void consumeAsync(String purchaseToken) {

        Log.d(TAG,"consumeAsync purchase token" );

        // The token is marked before the request runs, so repeat calls before it completes are
        // skipped.
        if (pendingConsumptions == null) {
            pendingConsumptions = new HashSet();
        } else if (pendingConsumptions.contains(purchaseToken)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }

        //Mark this token as pending consumption
        pendingConsumptions.add(purchaseToken);

        ConsumeResponseHandler listener = new ConsumeResponseHandler(this);
        Runnable consumptionRequest = new ConsumeRequest(this, 4, purchaseToken, listener);

        //Finally consume the product
        runWhenConnected(consumptionRequest);

    }

    /**
     * Shortcut for consuming a sku using its productName (skuid)
     * @param id
     */
    public void consumeSkuAsync( String id ) {

        // If several purchases match, the last one's token is used. If none match, nothing
        // happens.
        String token = null;

        //Find the purchase for this skuid, if any
        for (Purchase purchase : purchases) {
            if (purchase.b().contains(id)) {
                token = purchase.a();
            }
        }
        //If found..
        if (token != null) {
            //Consume
            consumeAsync(token);
        }

    }

    /**
     * Examine a list of SKUs and obtain the SKU details related to those products.
     * This is an asynchronous operation.
     * @param ids
     * @param productType
     * @param listener
     */
    public void querySkuDetailsAsync(final List<String> ids,final List<String> productType, SkuDetailsResponseListener listener) {
        final SkuDetailsResponseListener listenerRef = listener;

        runWhenConnected(new u_2(this,ids,productType,listenerRef));
    }

    /**
     * This implements the purchasesUpdatedListener interface and reports
     * the outcome to the listener.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        // A code of 0 means success, 1 means the user cancelled, and anything else is reported as
        // an error. On success, the listener gets the whole stored list, not only this update.
        if (billingResult.responseCode == 0) {

            synchronized(this.purchases) {
                //Process the recently updated list
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }

            listener.onPurchasesUpdated( this.purchases );

        } else if (billingResult.responseCode == 1) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            listener.onUserCancelledPurchaseFlow();
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.responseCode);
            listener.onPurchaseError(billingResult.responseCode);
        }
    }

    /**
     * Start a setup of Google billing client. This method needs to be
     * called before sending any other request to the billing client.
     *
     * @param executeOnSuccess
     */
    public void startServiceConnection(Runnable executeOnSuccess) {

        // Does nothing once destroy() has cleared the client, and executeOnSuccess never runs.
        if (billingClient == null)
            return;

        ServiceConnectionTask launchFollowingSetupTask = new ServiceConnectionTask( this, executeOnSuccess,0);
        // Runs on the single-thread executor, so overlapping calls queue instead of running at
        // once.
        executor.execute(launchFollowingSetupTask);
    }

}
