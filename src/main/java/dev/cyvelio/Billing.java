/*
 * Manages one configured one-time Google Play unlock and reports it to Entitlements as a
 * Verification. The product id and public key come from manifest meta-data, and a
 * signature-checked saved purchase is restored before Play is reached. Play callbacks are reposted
 * to the main-thread Handler, and mutable state is changed there. Normal flow runs connect, then
 * refresh (product details plus owned purchases), then process; buy launches checkout through
 * queryProduct, and later purchase results arrive in updated. State changes go through say or
 * changed, which notify the compositor and UI listeners.
 */
package dev.cyvelio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class Billing implements Entitlements.VerifiedProvider {
    private static Billing instance;
    private final Context context;
    private final String product;
    private final String key;
    private final boolean configured;
    private final SharedPreferences cache;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Runnable> listeners = new HashSet<>();
    private final Set<String> acknowledgements = new HashSet<>();
    private BillingClient client;
    /**
     * The volatile fields are written on the main thread; volatile makes the latest value visible
     * to readers on other threads.
     */
    private volatile Entitlements.Verification verification = Entitlements.Verification.UNAVAILABLE;
    private volatile boolean ready;
    private volatile String price = "", message = "Google Play purchases are not configured in this build.";
    /**
     * These flags are used only on the main thread. connecting blocks a second startConnection,
     * retryScheduled allows only one delayed reconnect at a time, and buying blocks overlapping
     * checkouts.
     */
    private boolean connecting, retryScheduled, buying;
    /**
     * retries counts backoff steps since the last success. ownershipQuery tags each purchase query
     * so that only the newest reply is used. purchaseRevision counts purchase updates, so a query
     * that overlapped one is repeated.
     */
    private int retries, ownershipQuery, purchaseRevision;

    /**
     * Creates the shared instance once under the class lock, holding the application context
     * rather than an Activity, and starts connecting.
     */
    static synchronized Billing get(Context application) {
        if (instance == null) {
            instance = new Billing(application.getApplicationContext());
            instance.start();
        }
        return instance;
    }

    private Billing(Context application) {
        context = application;
        cache = application.getSharedPreferences("glyphtap-purchase-proof", Context.MODE_PRIVATE);
        Bundle meta = null;
        try {
            meta = application.getPackageManager().getApplicationInfo(
                    application.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        product = meta == null ? "" : meta.getString("glyphtap.billing.product", "");
        // All whitespace is stripped before validation, so a key written with spaces or line
        // breaks is treated the same as a compact one.
        key = meta == null ? ""
                : meta.getString("glyphtap.billing.publicKey", "").replaceAll("\\s", "");
        // Without a product id and a key accepted by PurchaseProof, verification stays UNAVAILABLE
        // and connect never builds a client.
        configured = !product.isEmpty() && PurchaseProof.validKey(key);
        if (configured) {
            verification = Entitlements.Verification.NOT_ENTITLED;
            // A saved proof counts only if it still verifies against the current key, package and
            // product. Otherwise the cache is cleared, so the app starts NOT_ENTITLED until Play
            // answers.
            if (PurchaseProof.verify(key, cache.getString("json", ""),
                    cache.getString("signature", ""), application.getPackageName(), product)) {
                verification = Entitlements.Verification.VERIFIED_ENTITLED;
                message = "Unlocked from verified saved purchase. Checking Google Play when available.";
            } else {
                cache.edit().clear().apply();
                message = "Connect to Google Play to check your purchase.";
            }
        }
        Entitlements.installVerifiedProvider(this);
    }

    @Override public Entitlements.Verification currentVerification() {
        return verification;
    }

    boolean configured() {
        return configured;
    }

    String price() {
        return price;
    }

    String message() {
        return message;
    }

    /**
     * Buying is allowed only after queryProduct has found a one-time offer, with no checkout
     * running and no verified or pending purchase.
     */
    boolean canBuy() {
        return configured && ready && !buying
                && verification != Entitlements.Verification.VERIFIED_ENTITLED
                && verification != Entitlements.Verification.PENDING;
    }

    /**
     * Both changes run on the main thread, like changed(). A new listener is run once straight
     * away so it shows the current state.
     */
    void addListener(Runnable listener) {
        main.post(() -> {
            listeners.add(listener);
            listener.run();
        });
    }

    void removeListener(Runnable listener) {
        main.post(() -> listeners.remove(listener));
    }

    private void changed() {
        Compositor.entitlementChanged();
        for (Runnable listener : new ArrayList<>(listeners)) {
            listener.run();
        }
    }

    private void say(String value) {
        message = value;
        changed();
    }

    void start() {
        main.post(this::connect);
    }

    /**
     * Resets the backoff counter so a user request gets a full set of retries. It then re-queries
     * if the client is ready, or reconnects if not.
     */
    void restore() {
        main.post(() -> {
            retries = 0;
            if (client != null && client.isReady()) {
                refresh();
            } else {
                connect();
            }
        });
    }

    private void connect() {
        if (!configured) {
            say("Google Play purchases are not configured in this build.");
            return;
        }
        // The client is built only once; Play's purchase updates are moved to the main thread
        // before updated runs.
        if (client == null) {
            client = BillingClient.newBuilder(context)
                    .setListener((result, purchases) -> main.post(() -> updated(result, purchases)))
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts().build())
                    .enableAutoServiceReconnection()
                    .build();
        }
        if (client.isReady()) {
            refresh();
            return;
        }
        // A connection attempt is already in flight, and its callback will refresh or retry.
        if (connecting) {
            return;
        }
        connecting = true;
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                main.post(() -> {
                    connecting = false;
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        retries = 0;
                        refresh();
                    } else {
                        say("Google Play connection unavailable ("
                                + result.getResponseCode() + "). Try Restore purchases.");
                        retry();
                    }
                });
            }

            @Override public void onBillingServiceDisconnected() {
                main.post(() -> {
                    connecting = false;
                    ready = false;
                    say("Google Play disconnected. Reconnecting…");
                    retry();
                });
            }
        });
    }

    /**
     * Only one delayed reconnect can be pending, and at most five are made until retries is reset.
     * Delays double from one second: 1, 2, 4, 8 and 16 seconds.
     */
    private void retry() {
        if (retryScheduled || retries >= 5) {
            return;
        }
        retryScheduled = true;
        long delay = Math.min(60_000L, 1_000L << retries++);
        main.postDelayed(() -> {
            retryScheduled = false;
            connect();
        }, delay);
    }

    /**
     * Product details and owned purchases are fetched in parallel, and only the purchase reply
     * decides entitlement.
     */
    private void refresh() {
        queryProduct(null);
        // These values are captured before the async call so the reply can detect a newer query or
        // a purchase update that arrived meanwhile.
        int queriedRevision = purchaseRevision;
        int query = ++ownershipQuery;
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> main.post(() -> {
                    // Cleared even for a superseded reply, which also ends a checkout that hit
                    // ITEM_ALREADY_OWNED.
                    buying = false;
                    if (query != ownershipQuery) {
                        return;
                    }
                    // A purchase update arrived while this query ran, so its list may predate that
                    // purchase. Asking again avoids clearing the saved proof on stale data.
                    if (queriedRevision != purchaseRevision) {
                        refresh();
                        return;
                    }
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // OK replies are authoritative, so a purchase missing from this list
                        // removes the saved proof.
                        process(purchases, true);
                    } else {
                        say("Purchase check unavailable ("
                                + result.getResponseCode() + "). Your last verified purchase is retained.");
                        // On failure, the current verification and cached proof are kept and a
                        // reconnect is scheduled.
                        retry();
                    }
                }));
    }

    private void queryProduct(Activity buyer) {
        QueryProductDetailsParams query = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product
                        .newBuilder().setProductId(product)
                        .setProductType(BillingClient.ProductType.INAPP).build()))
                .build();
        // A null buyer only refreshes the price; a non-null Activity also launches checkout once
        // the details arrive.
        client.queryProductDetailsAsync(query, (result, response) -> main.post(() -> {
            ProductDetails details = null;
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (ProductDetails candidate : response.getProductDetailsList()) {
                    if (product.equals(candidate.getProductId())) {
                        details = candidate;
                        break;
                    }
                }
            }
            ProductDetails.OneTimePurchaseOfferDetails offer = details == null ? null
                    : details.getOneTimePurchaseOfferDetails();
            // ready requires a one-time offer for exactly the configured product id; a failed
            // query or an unknown product both disable buying.
            ready = offer != null;
            price = offer == null ? "" : offer.getFormattedPrice();
            if (!ready) {
                buying = false;
                say("This one-time purchase is unavailable from Google Play. Check the Play account or try again later.");
                return;
            }
            changed();
            if (buyer == null) {
                return;
            }
            // The reply can arrive after the Activity has closed; in that case checkout is skipped
            // and buying is released.
            if (buyer.isFinishing() || buyer.isDestroyed()) {
                buying = false;
                changed();
                return;
            }
            BillingFlowParams.ProductDetailsParams.Builder params =
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
            String offerToken = offer.getOfferToken();
            // The offer token is set only when Play supplied a non-empty one.
            if (offerToken != null && !offerToken.isEmpty()) {
                params.setOfferToken(offerToken);
            }
            BillingResult launch = client.launchBillingFlow(buyer, BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(params.build())).build());
            // Only a failed launch is handled here; the purchase outcome arrives later through
            // updated.
            if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                buying = false;
                // Already owned means local state lags behind Play, so a fresh ownership query
                // settles it.
                if (launch.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    refresh();
                } else {
                    say("Google Play could not open checkout ("
                            + launch.getResponseCode() + ").");
                }
            }
        }));
    }

    void buy(Activity buyer) {
        main.post(() -> {
            if (!configured) {
                say("Purchases are not configured in this build.");
                return;
            }
            if (verification == Entitlements.Verification.VERIFIED_ENTITLED) {
                say("Advanced features are already unlocked.");
                return;
            }
            // Repeated taps are ignored while a payment is pending or a checkout is running.
            if (verification == Entitlements.Verification.PENDING || buying) {
                return;
            }
            // Checkout needs product details from a ready client, so the user is asked to try
            // again once the price appears.
            if (client == null || !client.isReady()) {
                connect();
                say("Connecting to Google Play. Try Buy when the price appears.");
                return;
            }
            // Set before the async details query so canBuy turns false immediately.
            buying = true;
            changed();
            queryProduct(buyer);
        });
    }

    private void updated(BillingResult result, List<Purchase> purchases) {
        // Increasing the revision makes any purchase query already in flight discard its answer
        // and run again.
        purchaseRevision++;
        buying = false;
        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                process(purchases, false);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                say("Purchase cancelled. You have not been unlocked.");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                refresh();
                break;
            default:
                say("Google Play purchase did not complete (" + result.getResponseCode()
                        + "). You can try again.");
        }
    }

    /**
     * authoritative is true for a full ownership query and false for a purchase update. Only
     * purchases naming the configured product count, and a PURCHASED one whose signed JSON
     * verifies takes priority over pending or rejected ones.
     */
    private void process(List<Purchase> purchases, boolean authoritative) {
        Purchase verified = null;
        boolean pending = false, rejected = false;
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (!purchase.getProducts().contains(product)) {
                    continue;
                }
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    pending = true;
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && PurchaseProof.verify(key, purchase.getOriginalJson(), purchase.getSignature(),
                        context.getPackageName(), product)) {
                    verified = purchase;
                } else {
                    rejected = true;
                }
            }
        }
        // The verified JSON and signature are saved, and the constructor re-checks them, so the
        // unlock survives restarts while Play is unreachable.
        if (verified != null) {
            verification = Entitlements.Verification.VERIFIED_ENTITLED;
            cache.edit().putString("json", verified.getOriginalJson())
                    .putString("signature", verified.getSignature()).apply();
            say("Advanced features unlocked with your Google Play purchase.");
            acknowledge(verified);
            return;
        }
        // With a complete list and no verified purchase, the saved proof is dropped. Pending
        // outranks rejected, which outranks nothing found; for example, one pending and one
        // unverifiable purchase give PENDING.
        if (authoritative) {
            cache.edit().clear().apply();
            verification = pending ? Entitlements.Verification.PENDING
                    : rejected ? Entitlements.Verification.ERROR
                    : Entitlements.Verification.NOT_ENTITLED;
            say(pending
                    ? "Payment pending in Google Play. Advanced features unlock after payment completes."
                    : rejected
                    ? "Google Play purchase could not be verified. Try Restore purchases."
                    : "No active unlock found for this Google Play account.");
        } else if (pending && verification != Entitlements.Verification.VERIFIED_ENTITLED) {
            // An update never revokes an existing unlock; it can only move a state that is not
            // entitled to pending.
            verification = Entitlements.Verification.PENDING;
            say("Payment pending in Google Play. Advanced features unlock after payment completes.");
        } else if (rejected) {
            // A rejected purchase in an update leaves verification unchanged and is only reported.
            say("Purchase signature could not be verified. No new access was granted.");
        }
    }

    /**
     * The token set keeps at most one acknowledgement request in flight per purchase. The token is
     * released when Play answers, so a failed acknowledgement can be sent again.
     */
    private void acknowledge(Purchase purchase) {
        if (purchase.isAcknowledged() || !acknowledgements.add(purchase.getPurchaseToken())) {
            return;
        }
        client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build(), result ->
                main.post(() -> {
                    acknowledgements.remove(purchase.getPurchaseToken());
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        say("Purchase verified; Google Play confirmation will retry. Please reconnect before three days.");
                        // retry reconnects, and the resulting refresh processes the purchase again
                        // and resends the acknowledgement. Play refunds purchases left
                        // unacknowledged for three days.
                        retry();
                    }
                }));
    }
}
