/*
 * Wraps the Play Billing client and sends every outcome to the working activity singleton as a
 * response code, a message and a flat string array. The constructor builds the client and starts
 * connecting. querySkuDetails and queryPurchases each issue an in-app query, plus a subscription
 * query when that feature is supported, and the synchronized response handlers merge the two
 * asynchronous replies through shared accumulator fields into one report. Callback results are
 * posted with runOnUiThread, while early failures are reported directly on the caller's thread.
 * Once release has cleared the client, isReady2 is false and the request methods report
 * SERVICE_DISCONNECTED.
 */
package com.jalnolix.mobiletogether.common;

import android.app.Activity;
import android.content.Context;

import com.jalnolix.mobiletogether.R;
import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own listener for connection, purchase-update, consume, acknowledge, SKU-detail and
 * purchase-query callbacks, so one instance receives every reply.
 */
class BillingManager implements BillingClientStateListener, PurchasesUpdatedListener, ConsumeResponseListener,
    AcknowledgePurchaseResponseListener,
    SkuDetailsResponseListener, PurchasesResponseListener {
    BillingManager(Context context) {
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        // A freshly built client is not yet connected, so the connection is started here; loss of
        // the connection later is handled in onBillingServiceDisconnected.
        if (!isReady2()) {
            billingClient.startConnection(this);
        }
    }

    /**
     * Asks for details of the given product IDs as in-app products and, where supported, as
     * subscriptions; the replies are merged in onSkuDetailsResponse. A null array or an unready
     * client is reported at once as SERVICE_DISCONNECTED with a null array.
     */
    void querySkuDetails(String[] skuArray) {
        if (skuArray != null && isReady2()) {
            ArrayList<String> skuList = new ArrayList<String>();
            Collections.addAll(skuList, skuArray);

            // A null list marks the next reply as the first of the pair, and zero (the OK code) is
            // the default first-reply code.
            skuDetailsList = null;
            skuDetailsResponseCode = 0;

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder().setSkusList(skuList);
            params.setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(), this);

            // subsSkuQueried tells onSkuDetailsResponse whether a second reply will follow before
            // it may report.
            BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                subsSkuQueried = true;

                // The same builder is reused with only the type changed, so the subscription query
                // covers the same ID list.
                params.setType(BillingClient.SkuType.SUBS);
                billingClient.querySkuDetailsAsync(params.build(), this);
            }
            else {
                subsSkuQueried = false;
            }
        }
        else {
            getActivity().onSkuDetailsResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, getResponseMessage(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
    }

    void release() { endConnection(); }

    /**
     * Does nothing unless the client is connected; otherwise it ends the connection and drops the
     * reference, which also stops onBillingServiceDisconnected from reconnecting.
     */
    void endConnection() {
        if (!isReady2()) {
            return;
        }
        billingClient.endConnection();
        billingClient = null;
    }

    /**
     * True only when a client exists and reports a live connection; each request method checks
     * this before calling the client.
     */
    boolean isReady2() {
        return billingClient != null && billingClient.isReady();
    }

    void queryPurchases() {
        if (!isReady2()) {
            getActivity().onQueryPurchasesResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, getResponseMessage(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        else {
                // Resets the accumulator so that onQueryPurchasesResponse treats the next reply as
                // the first of the pair.
                purchaseList = null;

                purchaseResponseCode = 0;
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);

                BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    subsPurchasesQueried = true;
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, this);
                }
                else {
                    subsPurchasesQueried = false;
                }
        }
    }

    /**
     * Acknowledgement results reuse the activity's consume callback, with a null token because
     * this response carries none.
     */
    @Override
    public void onAcknowledgePurchaseResponse(final BillingResult result) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                getActivity().onConsumeResult(result.getResponseCode(), getResultMessage(result), (String)null);
            }
        });
    }

    /**
     * Reconnects automatically while a client is still held; after endConnection has nulled it, a
     * disconnect is left alone.
     */
    @Override
    public void onBillingServiceDisconnected() {
        if (billingClient != null) {
            billingClient.startConnection(this);
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // nothing to do
    }

    @Override
    public void onConsumeResponse(final BillingResult result, final String token) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                getActivity().onConsumeResult(result.getResponseCode(), getResultMessage(result), token);
            }
        });
    }

    /**
     * Delivers the outcome of a purchase flow started by launchPurchaseFlow; a null or empty
     * purchase list reaches the activity as a null array.
     */
    @Override
    public void onPurchasesUpdated(final BillingResult result, final List<Purchase> purchases) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                getActivity().onPurchaseResult(result.getResponseCode(), getResultMessage(result), purchasesToArray(purchases));
            }
        });
    }

    /**
     * Synchronized so the in-app and subscription replies do not interleave their updates to
     * purchaseList. The first reply creates the list and records its code; it reports right away
     * if no subscription query was issued, otherwise the second reply appends its purchases and
     * reports the combined array.
     */
    @Override
    synchronized public void onQueryPurchasesResponse(final BillingResult result, List<Purchase> purchases) {
        boolean pending = (purchaseList != null);
        if (!pending) {
            purchaseList = new ArrayList<String>();
            purchaseResponseCode = result.getResponseCode();
        }
        addPurchaseFields(purchases, purchaseList);
        if (pending || !subsPurchasesQueried) {
            // The list is copied and then cleared before posting, so the next query starts a new
            // pair.
            final String[] purchases2 = purchaseList.toArray(new String[purchaseList.size()]);
            purchaseList = null;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // A nonzero stored code means the first reply failed and takes precedence.
                    // Example: if in-app returns OK (0) and subscriptions return 3, the stored
                    // code is 0, so the second result's code 3 and its message are sent. If in-app
                    // returns 3 and subscriptions return OK, the stored 3 and its resource message
                    // are sent.
                    getActivity().onQueryPurchasesResult(purchaseResponseCode == 0 ? result.getResponseCode() : purchaseResponseCode, purchaseResponseCode == 0 ? getResultMessage(result) : getResponseMessage(purchaseResponseCode), purchases2);
                }
            });
        }
    }

    /**
     * Same two-reply merge as onQueryPurchasesResponse, applied to SKU details.
     */
    @Override
    synchronized public void onSkuDetailsResponse(final BillingResult result, List<SkuDetails> skuDetails) {
        boolean pending = (skuDetailsList != null);
        if (!pending) {
            skuDetailsList = new ArrayList<String>();
            skuDetailsResponseCode = result.getResponseCode();
        }

        if (skuDetails != null) {
            // Each SKU contributes exactly 17 strings in this fixed order, so the receiver can
            // split the flat array into groups of 17; micro amounts and cycle counts become
            // decimal strings.
            for (SkuDetails details : skuDetails) {
                skuDetailsList.add(details.getSku());
                skuDetailsList.add(details.getDescription());
                skuDetailsList.add(details.getFreeTrialPeriod());
                skuDetailsList.add(details.getIconUrl());
                skuDetailsList.add(details.getIntroductoryPrice());
                skuDetailsList.add(String.valueOf(details.getIntroductoryPriceAmountMicros()));
                skuDetailsList.add(String.valueOf(details.getIntroductoryPriceCycles()));
                skuDetailsList.add(details.getIntroductoryPricePeriod());
                skuDetailsList.add(details.getOriginalJson());
                skuDetailsList.add(details.getOriginalPrice());
                skuDetailsList.add(String.valueOf(details.getOriginalPriceAmountMicros()));
                skuDetailsList.add(details.getPrice());
                skuDetailsList.add(String.valueOf(details.getPriceAmountMicros()));
                skuDetailsList.add(details.getPriceCurrencyCode());
                skuDetailsList.add(details.getSubscriptionPeriod());
                skuDetailsList.add(details.getTitle());
                skuDetailsList.add(details.getType());
            }
        }

        if (pending || !subsSkuQueried) {
            final String[] skuArray = skuDetailsList.toArray(new String[skuDetailsList.size()]);
            skuDetailsList = null;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    getActivity().onSkuDetailsResult(skuDetailsResponseCode == 0 ? result.getResponseCode() : skuDetailsResponseCode, skuDetailsResponseCode == 0 ? getResultMessage(result) : getResponseMessage(skuDetailsResponseCode), skuArray);
                }
            });
        }
    }

    /**
     * skuArray[0] must be a SKU details JSON string, such as the original JSON element of a SKU
     * group; the optional [1] and [2] become the account and profile identifiers attached to the
     * purchase. An empty array or an unready client is reported at once.
     */
    void launchPurchaseFlow(String[] skuArray, Activity activity) {
        if (skuArray == null || skuArray.length == 0 || !isReady2()) {
            getActivity().onPurchaseResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, getResponseMessage(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED), (String[])null);
        }
        else {
            // Starts as ERROR, so an exception while building the parameters or launching is
            // reported as an error.
            BillingResult result = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build();

            // Malformed JSON in skuArray[0] makes the SkuDetails constructor throw; the catch
            // leaves the ERROR result in place.
            try {
                BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
                params.setSkuDetails(new SkuDetails(skuArray[0])).build();
                if (skuArray.length >= 2) {
                    params.setObfuscatedAccountId(skuArray[1]);
                }
                if (skuArray.length >= 3) {
                    params.setObfuscatedProfileId(skuArray[2]);
                }
                result = billingClient.launchBillingFlow(activity, params.build());
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            // On OK the billing UI is showing and the outcome arrives later through
            // onPurchasesUpdated, so only failures are reported here.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                getActivity().onPurchaseResult(result.getResponseCode(), getResultMessage(result), (String[])null);
            }
        }
    }

    /**
     * Either acknowledges or consumes the purchase identified by the token; both outcomes reach
     * the activity's onConsumeResult.
     */
    void consumeOrAcknowledge(String purchaseToken, boolean acknowledge) {
        if (!isReady2()) {
            getActivity().onConsumeResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, getResponseMessage(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED), (String)null);
        }
        else {
            if (acknowledge) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
                billingClient.acknowledgePurchase(params, this);
            } else {
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                billingClient.consumeAsync(params, this);
            }
        }
    }

    /**
     * Maps a billing response code to a localized resource string; OK yields null, and any
     * unlisted code gets a fixed English fallback.
     */
    static String getResponseMessage(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: { return MobileTogetherActivityBase.getResourceString(R.string.inapp_error_feature_not_supported); }
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: { return MobileTogetherActivityBase.getResourceString(R.string.inapp_error_service_disconnected); }
            case BillingClient.BillingResponseCode.OK: { return null; }
            case BillingClient.BillingResponseCode.USER_CANCELED: { return MobileTogetherActivityBase.getResourceString(R.string.inapp_error_user_canceled); }
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: { return MobileTogetherActivityBase.getResourceString(R.string.inapp_error_service_unavailable); }
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: { return MobileTogetherActivityBase.getResourceString(R.string.inapp_error_billing_unavailable); }
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: { return MobileTogetherActivityBase.getResourceString(R.string.inapp_error_item_unavailable); }
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: { return MobileTogetherActivityBase.getResourceString(R.string.inapp_error_developer_error); }
            case BillingClient.BillingResponseCode.ERROR: { return MobileTogetherActivityBase.getResourceString(R.string.inapp_error_unknown_error); }
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: { return MobileTogetherActivityBase.getResourceString(R.string.inapp_error_item_already_owned); }
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: { return MobileTogetherActivityBase.getResourceString(R.string.inapp_error_item_not_owned); }
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: { return MobileTogetherActivityBase.getResourceString(R.string.inapp_error_service_timeout); }

        }
        return "Unnkown error";
    }

    /**
     * Prefers the library's debug message when it is nonempty, otherwise uses the localized text
     * for the code; a null result is treated as ERROR.
     */
    static String getResultMessage(BillingResult result) {
        if (result == null) {
            return getResponseMessage(BillingClient.BillingResponseCode.ERROR);
        }
        if (result.getDebugMessage() != null && !result.getDebugMessage().isEmpty()) {
            return result.getDebugMessage();
        }
        return getResponseMessage(result.getResponseCode());
    }

    private void addPurchaseFields(List<Purchase> purchases, ArrayList<String> dest) {
        if (purchases == null || purchases.size() == 0) { return; }
        for (Purchase purchase : purchases) {
            String obfuscatedAccountId = null;
            String obfuscatedProfileId = null;
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            if (accountIdentifiers != null) {
                obfuscatedAccountId = accountIdentifiers.getObfuscatedAccountId();
                obfuscatedProfileId = accountIdentifiers.getObfuscatedProfileId();
            }
            ArrayList<String> skus = purchase.getSkus();
            dest.add(String.valueOf(skus.size()));
            for (String sku : skus) {
                dest.add(sku);
            }
            dest.add(purchase.getOrderId());
            dest.add(purchase.getOriginalJson());
            dest.add(purchase.getPackageName());
            dest.add(getPurchaseStateName(purchase.getPurchaseState()));
            dest.add(String.valueOf(purchase.getPurchaseTime()));
            dest.add(purchase.getPurchaseToken());
            dest.add(purchase.getSignature());
            dest.add(String.valueOf(purchase.isAcknowledged()));
            dest.add(String.valueOf(purchase.isAutoRenewing()));
            dest.add(String.valueOf(purchase.getQuantity()));
            dest.add(obfuscatedAccountId == null ? "" : obfuscatedAccountId);
            dest.add(obfuscatedProfileId == null ? "" : obfuscatedProfileId);
        }
    }

    private String[] purchasesToArray(List<Purchase> purchases) {
        if (purchases == null || purchases.size() == 0) {
            return null;
        }

        ArrayList<String> list = new ArrayList<String>();
        addPurchaseFields(purchases, list);

        String[] result = list.toArray(new String[list.size()]);
        return result;
    }

    /**
     * Results go to whichever working activity instance is current when the callback runs.
     */
    private static MobileTogetherWorkingActivity getActivity() {
        return MobileTogetherWorkingActivity.getInstance();
    }

    /**
     * Converts the purchase state to a name; any value not listed falls back to UNSPECIFIED.
     */
    private String getPurchaseStateName(int state) {
        switch (state) {
            case Purchase.PurchaseState.PENDING: { return "PENDING"; }
            case Purchase.PurchaseState.PURCHASED: { return "PURCHASED"; }
            case Purchase.PurchaseState.UNSPECIFIED_STATE: { return "UNSPECIFIED"; }
        }

        return "UNSPECIFIED";
    }

    BillingClient billingClient;
    /**
     * Set by the query methods before the replies arrive; each tells its response handler whether
     * a subscription reply will follow.
     */
    boolean subsSkuQueried = false;
    boolean subsPurchasesQueried = false;

    // accumulated responses from asynchronous calls
    ArrayList<String> skuDetailsList;
    /**
     * Code from the first reply of the current SKU pair; the posted report uses it to choose which
     * code and message to send.
     */
    int skuDetailsResponseCode;

    /**
     * Purchase counterpart of skuDetailsList, null between queries and non-null while waiting for
     * the second reply.
     */
    ArrayList<String> purchaseList;
    int purchaseResponseCode;
}
