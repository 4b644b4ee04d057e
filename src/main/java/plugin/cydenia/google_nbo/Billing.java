/*
 * Wraps one Google Play Billing client, shared through a single static instance. It connects the
 * client, queries owned purchases, purchase history and product details, and reports each outcome
 * to a caller-supplied listener as a set of named event parameters followed by dispatch. init must
 * run and its connection must finish successfully before the query methods do any work; until then
 * check_client is false and each query dispatches an immediate failure event with info "client not
 * ready". Query results arrive asynchronously in billing callbacks, where the private converters
 * turn billing objects into nested Hashtables keyed by product id. destroy_connection ends the
 * connection and drops the client, so a later init builds a fresh one.
 */
package plugin.cydenia.google_nbo;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cydenia.utils.lua_utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class Billing implements PurchasesUpdatedListener{

    private static final String TAG = "plugin.google_nbo.B 1.06";
    /**
     * Copied once when this class is initialized, so later changes to LuaLoader.debug_mode don't
     * change this class's logging.
     */
    static boolean debug_mode = LuaLoader.debug_mode;
    /**
     * Null until init receives a non-null context, and set back to null by destroy_connection;
     * every query guards its use through check_client.
     */
    private BillingClient billing_client;
    private static void print_debug(String info){
        if (debug_mode) System.out.println(TAG + ": " + info);
    }
    /**
     * Created eagerly; all callers share this one client and its connection state through
     * getInstance.
     */
    private static final Billing instance = new Billing();
    static Billing getInstance() {return instance;}

    /**
     * Builds the client on the first call with a context and reuses it afterwards, then starts a
     * connection only if the client isn't ready. The listener gets an init event only from the
     * connection callback, so a call with a null context, or one made while the client is already
     * connected, dispatches nothing.
     */
    void init(Context activity, lua_utils.lua_listener listener){
        print_debug("init");
        if ( activity != null ) {
            if (billing_client == null) {
               // Registers this object as the purchases-updated listener; the billing library
               // requires enablePendingPurchases before build.
               billing_client = BillingClient.newBuilder(activity)
                                            .setListener(this)
                                            .enablePendingPurchases()
                                            .build();
            } else print_debug("billing client already exists");

            // Skips startConnection when already connected; a client built earlier but no longer
            // ready, for example after a disconnect, is reconnected here.
            if (!billing_client.isReady()) {
                print_debug("connecting billing client...");

                billing_client.startConnection(new BillingClientStateListener() {

                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        int response_code = billingResult.getResponseCode();
                        // Only OK counts as ready; any other code leaves check_client false, so
                        // later queries fail with "client not ready".
                        if ( response_code == BillingClient.BillingResponseCode.OK){
                            print_debug("BILLING CLIENT READY with response code: " + response_code);
                        }
                        else print_debug("connection failed with response code: " + response_code);
                        // success is true only for response code OK; the raw code is passed too,
                        // so the caller can tell kinds of failure apart.
                        if (listener!=null){
                            listener.add_event_param("phase", "init");
                            listener.add_event_param("success",
                                                     response_code == BillingClient.BillingResponseCode.OK);
                            listener.add_event_param("response_code", response_code);
                            listener.dispatch();
                        }
                    }
                    // A disconnect is only logged. check_client then returns false and queries
                    // fail until init is called again.
                    @Override
                    public void onBillingServiceDisconnected() {
                        print_debug("BILLING CLIENT DISCONNECTED");
                    }
                });
            } else print_debug("billing client already connected");
        } else print_debug("no activity");
    }

    /**
     * True only when a client exists and reports a live connection; false before init, while
     * connecting, after a disconnect and after destroy_connection.
     */
    boolean check_client(){
        return (billing_client != null) && (billing_client.isReady());
    }

    /**
     * Flattens the purchase list into a table keyed by product id, with one entry for each product
     * of each purchase. A purchase covering two products yields two entries sharing the same order
     * id and token. If two purchases list the same product, the later one in the list replaces the
     * earlier entry. A null list gives an empty table.
     */
    private Hashtable<Object, Object> purchases_to_hashtable(List<Purchase> purchases){
        Hashtable<Object, Object> Hashtable_of_tables = new Hashtable<>();
        print_debug(">>> purchases list:");
        if (purchases != null) {
            for (Purchase purchase : purchases) {

                for (String product : purchase.getProducts()) {
                    print_debug("purchase: " + product);
                    print_debug("details: " + purchase);

                    // The numeric state is kept next to its text form from
                    // get_purchase_state_string, so callers can match either one.
                    int purchase_state = purchase.getPurchaseState();

                    Hashtable<Object, Object> data = new Hashtable<>();
                    data.put("product_identifier", product);
                    data.put("order_id", purchase.getOrderId());
                    // receipt is the purchase's original JSON, and signature below is the
                    // signature the library returns for that same JSON string.
                    data.put("receipt", purchase.getOriginalJson());
                    data.put("package_name", purchase.getPackageName());
                    data.put("purchase_token", purchase.getPurchaseToken());
                    data.put("signature", purchase.getSignature());
                    data.put("purchase_time",purchase.getPurchaseTime());
                    data.put("auto_renewing", purchase.isAutoRenewing());

                    data.put("purchase_state_code", purchase_state);
                    data.put("purchase_state", get_purchase_state_string(purchase_state));

                    data.put("is_acknowledged", purchase.isAcknowledged());

                    data.put("developer_payload", purchase.getDeveloperPayload());

                    Hashtable_of_tables.put(product, data);
                }
            }

        }
        else print_debug("Empty purchases list");
        print_debug("<<<");
        return Hashtable_of_tables;
    }

    /**
     * Same shape as purchases_to_hashtable but for history records, which carry fewer fields. The
     * keys here are productIdentifier and token rather than the product_identifier and
     * purchase_token used for current purchases.
     */
    private Hashtable<Object, Object> history_to_hashtable(List<PurchaseHistoryRecord> purchases){
        Hashtable<Object, Object> Hashtable_of_tables = new Hashtable<>();
        print_debug(">>> purchases list:");
        if (purchases != null) {
            for (PurchaseHistoryRecord purchase : purchases) {
                for (String product : purchase.getProducts()) {
                    print_debug("purchase: " + product);
                    print_debug("details: " + purchase);

                    Hashtable<Object, Object> data = new Hashtable<>();
                    data.put("productIdentifier", product);
                    data.put("receipt", purchase.getOriginalJson());
                    data.put("token", purchase.getPurchaseToken());
                    data.put("purchase_time",purchase.getPurchaseTime());

                    Hashtable_of_tables.put(product, data);
                }
            }
        }
        else print_debug("Empty purchases list");
        print_debug("<<<");
        return Hashtable_of_tables;
    }

    /**
     * kind "subs" selects subscriptions. Any other value, including null or "SUBS" (equals is
     * case-sensitive), falls back to one-time products. The event's kind field carries the billing
     * product type constant, not the raw argument.
     */
    void get_purchases(String kind, lua_utils.lua_listener listener){
        String product_type = BillingClient.ProductType.INAPP;
        if (kind != null) if (kind.equals("subs")) product_type = BillingClient.ProductType.SUBS;
        print_debug("get_purchases: " + product_type);

        if (check_client()){
            QueryPurchasesParams PurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(product_type)
                    .build();
            // product_type is assigned twice above, so it isn't effectively final and the
            // anonymous listener can't capture it; the callback reads this copy instead.
            String purchases_kind = product_type;
            billing_client.queryPurchasesAsync(PurchasesParams, new PurchasesResponseListener() {
                                            @Override
                                            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                                                // check billingResult
                                                int response_code = billingResult.getResponseCode();

                                                // On OK the data table can still be empty when the
                                                // user owns nothing of this type.
                                                if ( response_code==BillingClient.BillingResponseCode.OK) {
                                                    Hashtable<Object, Object> data = purchases_to_hashtable(list);
                                                    if (listener!=null){
                                                        listener.add_event_param("phase", "get_purchases");
                                                        listener.add_event_param("kind", purchases_kind);
                                                        listener.add_event_param("success", true);
                                                        listener.add_event_param("response_code", response_code);
                                                        listener.add_event_param("data", data);
                                                        listener.dispatch();
                                                    }
                                                }
                                                else {
                                                    // Failure events include the library's debug message
                                                    // under info, alongside the response code.
                                                    print_debug("failed with error code: " + response_code);
                                                    if (listener!=null){
                                                        listener.add_event_param("phase", "get_purchases");
                                                        listener.add_event_param("kind", purchases_kind);
                                                        listener.add_event_param("success", false);
                                                        listener.add_event_param("response_code", response_code);
                                                        listener.add_event_param("info", billingResult.getDebugMessage());
                                                        listener.dispatch();
                                                    }
                                                }
                                            }
                                        }
            );
        }
        else{
            // Dispatched synchronously before returning, unlike the success and error events,
            // which come from the billing callback; this event has no response_code key.
            print_debug("purchase client not ready");
            if (listener!=null){
                listener.add_event_param("phase", "get_purchases");
                listener.add_event_param("kind", product_type);
                listener.add_event_param("success", false);
                listener.add_event_param("info", "client not ready");
                listener.dispatch();
            }
        }
    }

    /**
     * Uses the same kind selection and event layout as get_purchases, with phase
     * get_purchases_history. The debug print shows the raw kind argument rather than the resolved
     * type.
     */
    void get_purchases_history(String kind, lua_utils.lua_listener listener){
        String product_type = BillingClient.ProductType.INAPP;
        if (kind != null) if (kind.equals("subs")) product_type = BillingClient.ProductType.SUBS;
        print_debug("get_purchases_history: " + kind);

        if (check_client()){
            QueryPurchaseHistoryParams params = QueryPurchaseHistoryParams.newBuilder()
                    .setProductType(product_type)
                    .build();
            String purchases_kind = product_type;

            billing_client.queryPurchaseHistoryAsync(params, new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> list) {
                            int response_code = billingResult.getResponseCode();
                            print_debug("get_purchases_history response code: " + response_code);
                            // The list is nullable here; history_to_hashtable returns an empty
                            // table for null.
                            if ( response_code == BillingClient.BillingResponseCode.OK) {
                                Hashtable<Object, Object> data = history_to_hashtable(list);
                                print_debug("history data: " + data);

                                if (listener!=null){
                                    listener.add_event_param("phase", "get_purchases_history");
                                    listener.add_event_param("kind", purchases_kind);
                                    listener.add_event_param("success", true);
                                    listener.add_event_param("response_code", response_code);
                                    listener.add_event_param("data", data);
                                    listener.dispatch();
                                }
                            }
                            else  {
                                print_debug("failed with error code: " + response_code);
                                // This failure event has no info key, so only the response code
                                // describes the failure.
                                if (listener!=null){
                                    listener.add_event_param("phase", "get_purchases_history");
                                    listener.add_event_param("kind", purchases_kind);
                                    listener.add_event_param("success", false);
                                    listener.add_event_param("response_code", response_code);
                                    listener.dispatch();
                                }
                            }
                        }
                    }
            );
        }
        else{
            print_debug("purchase client not ready");
            if (listener!=null){
                listener.add_event_param("phase", "get_purchases_history");
                listener.add_event_param("kind", product_type);
                listener.add_event_param("success", false);
                listener.add_event_param("info", "client not ready");
                listener.dispatch();
            }
        }
    }

    /**
     * Builds a table keyed by product id. One-time products get their single price, and
     * subscriptions get a base_plans table with one entry per offer, each holding its pricing
     * phases. Products of any other type keep only the common fields.
     */
    private Hashtable<Object, Object> products_to_hashtable(List<ProductDetails> products){
        Hashtable<Object, Object> Hashtable_of_tables = new Hashtable<>();
        print_debug(">>> products list:");
        if (products != null){
            for (ProductDetails product : products) {
                Hashtable<Object, Object> data = new Hashtable<>();
                String product_id = product.getProductId();
                print_debug("product_id: " + product_id);
                data.put("productIdentifier", product_id);
                data.put("title", product.getTitle());
                data.put("description", product.getDescription());
                data.put("productName", product.getName());
                data.put("type", product.getProductType());

                if ( product.getProductType().equals(BillingClient.ProductType.INAPP) ){
                    ProductDetails.OneTimePurchaseOfferDetails offer_details = product.getOneTimePurchaseOfferDetails();
                    if ( offer_details != null ){
                        data.put("priceCurrencyCode", offer_details.getPriceCurrencyCode());
                        // priceAmountMicros is the price times one million; for example, 0.99 in
                        // the store currency is 990000.
                        data.put("priceAmountMicros", offer_details.getPriceAmountMicros());
                        data.put("localizedPrice", offer_details.getFormattedPrice());
                    }
                    else print_debug("getOneTimePurchaseOfferDetails no data");
                }
                else if ( product.getProductType().equals(BillingClient.ProductType.SUBS) ){
                    // Each subscription product can return several offers: the base plan itself
                    // plus any offers built on it.
                    List<ProductDetails.SubscriptionOfferDetails> offer_details = product.getSubscriptionOfferDetails();
                    if ( offer_details != null ){
                        Hashtable<Object, Object> base_plans = new Hashtable<>();
                        for (ProductDetails.SubscriptionOfferDetails subs_offer_detail : offer_details) {
                            Hashtable<Object, Object> bp_data = new Hashtable<>();
                            String base_plan_id = subs_offer_detail.getBasePlanId();
                            bp_data.put("basePlanId", base_plan_id);
                            bp_data.put("offerToken", subs_offer_detail.getOfferToken());

                            // Entries are keyed by offer id when present, else by base plan id.
                            // For example, base plan "monthly" with offer "intro" is stored under
                            // "intro", holding basePlanId "monthly" and offerId "intro", while the
                            // plain base plan is stored under "monthly". Two offers with the same
                            // key overwrite each other.
                            String offer_id = subs_offer_detail.getOfferId();
                            if ( offer_id != null ) {
                                bp_data.put("offerId", offer_id);
                                base_plan_id = offer_id;
                            }
                            print_debug("got data for plan: " + base_plan_id);

                            Hashtable<Object, Object> offers = new Hashtable<>();
                            ProductDetails.PricingPhases pricing_phases =
                                                                subs_offer_detail.getPricingPhases();
                            List<ProductDetails.PricingPhase> pricing_phase_list =
                                                                pricing_phases.getPricingPhaseList();

                            // Phases are keyed by their Integer index 0, 1, 2 and so on, in the
                            // order the library returns them; for example, a free trial at 0
                            // followed by the recurring price at 1.
                            for (int i=0; i<pricing_phase_list.size(); i++) {
                                Hashtable<Object, Object> pricing_phase = new Hashtable<>();
                                ProductDetails.PricingPhase phase_details = pricing_phase_list.get(i);
                                pricing_phase.put("priceCurrencyCode", phase_details.getPriceCurrencyCode());
                                pricing_phase.put("priceAmountMicros", phase_details.getPriceAmountMicros());
                                pricing_phase.put("localizedPrice",    phase_details.getFormattedPrice());
                                pricing_phase.put("billingPeriod",     phase_details.getBillingPeriod());
                                pricing_phase.put("recurrenceMode",    phase_details.getRecurrenceMode());
                                offers.put(i, pricing_phase);
                            }
                            bp_data.put("offers", offers);
                            base_plans.put(base_plan_id, bp_data);
                        }
                        data.put("base_plans", base_plans);
                    }
                    else print_debug("getSubscriptionOfferDetails no data");
                }
                else print_debug("bad product type: " + product.getProductType());
                // A repeated product id in the result replaces the earlier entry.
                Hashtable_of_tables.put(product_id, data);
            }
        } else print_debug("Empty products list");
        print_debug("<<<");
        return Hashtable_of_tables;
    }

    /**
     * Requests details for the given product ids, all tagged with the one type chosen from kind,
     * the same way as get_purchases. A mixed list of one-time and subscription ids is therefore
     * queried entirely as one type.
     */
    void get_products_data(String kind, ArrayList<String> products, lua_utils.lua_listener listener){
        String product_type = BillingClient.ProductType.INAPP;
        if (kind != null) if (kind.equals("subs")) product_type = BillingClient.ProductType.SUBS;

        print_debug("get_products_data: " + kind);
        if (check_client()) {
            // A null id list dispatches a failure synchronously with info "missing products list"
            // instead of querying.
            if ( products != null ){
                List<QueryProductDetailsParams.Product> product_list = new ArrayList<>();
                for (String product_id: products) {
                    print_debug("Product: " + product_id);
                    product_list.add( QueryProductDetailsParams.Product.newBuilder()
                                                                       .setProductId(product_id)
                                                                       .setProductType(product_type)
                                                                       .build());
                }
                QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                                     .setProductList(product_list)
                                                     .build();
                // Copy for the anonymous callback, since product_type is not effectively final.
                String purchases_kind = product_type;
                billing_client.queryProductDetailsAsync(queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                             @NonNull List<ProductDetails> product_list) {
                            // check billingResult
                            int response_code = billingResult.getResponseCode();
                            if ( response_code == BillingClient.BillingResponseCode.OK) {
                                print_debug("*** get_products_data OK ***");

                                Hashtable<Object, Object> data = products_to_hashtable(product_list);
                                if (listener!=null){
                                    listener.add_event_param("phase", "get_products_data");
                                    listener.add_event_param("kind", purchases_kind);
                                    listener.add_event_param("success", true);
                                    listener.add_event_param("response_code", response_code);
                                    listener.add_event_param("data", data);
                                    listener.dispatch();
                                }
                            }
                            else{
                                // The error event carries the response code under the key code,
                                // where the other phases use response_code.
                                String error_info = billingResult.getDebugMessage();
                                print_debug("error: " + error_info +
                                        "(" + response_code + ")");
                                if (listener!=null){
                                    listener.add_event_param("phase", "get_products_data");
                                    listener.add_event_param("kind", purchases_kind);
                                    listener.add_event_param("success", false);
                                    listener.add_event_param("info", error_info);
                                    listener.add_event_param("code", response_code);
                                    listener.dispatch();
                                }
                            }
                        }
                    }
                );
            }
            else{
                print_debug("missing products list");
                if (listener!=null){
                    listener.add_event_param("phase", "get_products_data");
                    listener.add_event_param("kind", product_type);
                    listener.add_event_param("success", false);
                    listener.add_event_param("info", "missing products list");
                    listener.dispatch();
                }
            }
        }
        else{
            print_debug("purchase client not ready");
            if (listener!=null){
                listener.add_event_param("phase", "get_products_data");
                listener.add_event_param("kind", product_type);
                listener.add_event_param("success", false);
                listener.add_event_param("info", "client not ready");
                listener.dispatch();
            }
        }
    }

    /**
     * Ends the connection only when it is live, but clears the client in every case, so the next
     * init builds a new one through the builder. The instance is shared, so this affects every
     * caller.
     */
    void destroy_connection(){
        print_debug("Destroying billing client...");

        if (check_client()) {
            print_debug("ending connection");
            billing_client.endConnection();
        }
        else print_debug("already disconnected");
        billing_client=null;
    }

    /**
     * Purchase flow results arrive here, but they are only logged; this method dispatches no
     * listener event.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (purchases != null) print_debug("onPurchasesUpdated: " + billingResult + ": " + purchases);
        else print_debug("onPurchasesUpdated: " + billingResult);
    }

    /**
     * Maps PURCHASED to "purchased" and PENDING to "pending"; every other value, such as the
     * unspecified state, becomes "unspecified".
     */
    private String get_purchase_state_string(int state){
        switch(state) {
            case Purchase.PurchaseState.PURCHASED: return "purchased";
            case Purchase.PurchaseState.PENDING:   return "pending";
        }
        return "unspecified";
    }
}
