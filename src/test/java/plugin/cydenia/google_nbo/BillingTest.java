/*
 * Drives the google_nbo plugin from Lua against the Billing stub, whose answers arrive as
 * main-looper posts. Each test therefore waits with await() while the Lua function on collects
 * events into the global events table. The stub's store is static and the Billing singleton
 * outlives an app, so start() resets both before every test. init() connects and then empties
 * events, so later checks count from events[1].
 */
package plugin.cydenia.google_nbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.cydenia.smoothiemakerdeluxe.RunningApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private RunningApp app;

	/** The app as started, with the billing client back in its state before init. */
	@Before
	public void start() throws Exception {
		BillingClient.products.clear();
		BillingClient.purchases.clear();
		BillingClient.history.clear();
		app = new RunningApp();
		Billing.getInstance().destroy_connection();
		app.lua("store = require 'plugin.cydenia.google_nbo' events = {} function on(e) events[#events + 1] = e end");
	}

	private void init() throws InterruptedException {
		app.lua("store.init{listener = on}");
		// The connection result is posted to the main looper, so it only arrives while await runs
		// the looper.
		app.await("#events == 1");
		app.lua("events = {}");
	}

	@Test
	public void initConnectsOnce() throws Exception {
		assertEquals("false", app.lua("return tostring(store.is_client_ready())"));
		app.lua("store.init{listener = on}");
		app.await("events[1]");
		assertEquals("init true 0 billing_event", app.lua("local e = events[1] return e.phase .. ' ' .. tostring(e.success) .. ' ' .. e.response_code .. ' ' .. e.name"));
		assertEquals("true", app.lua("return tostring(store.is_client_ready())"));
		// A second init on a ready client must add no event; 100 ms of looper time gives any
		// posted answer the chance to arrive.
		app.lua("store.init{listener = on}");
		app.runFor(100);
		assertEquals("1", app.lua("return #events"));
	}

	@Test
	public void productsDataGivesPricesAndBasePlans() throws Exception {
		// The two vip offers share the base plan monthly. The second one has offerId trial and two
		// pricing phases: a free week, then the monthly price.
		BillingClient.products.add(new ProductDetails("{productId: coins, type: inapp, title: Coins, name: Coins, description: '100 coins',"
				+ " oneTimePurchaseOfferDetails: {priceCurrencyCode: EUR, priceAmountMicros: 1990000, formattedPrice: 'EUR 1.99'}}"));
		BillingClient.products.add(new ProductDetails("{productId: vip, type: subs, title: VIP, name: VIP, description: 'all levels',"
				+ " subscriptionOfferDetails: [{basePlanId: monthly, offerToken: t1, pricingPhases: [{priceCurrencyCode: EUR,"
				+ " priceAmountMicros: 4990000, formattedPrice: 'EUR 4.99', billingPeriod: P1M, recurrenceMode: 1}]},"
				+ " {basePlanId: monthly, offerId: trial, offerToken: t2, pricingPhases: [{priceCurrencyCode: EUR, priceAmountMicros: 0,"
				+ " formattedPrice: Free, billingPeriod: P1W, recurrenceMode: 2}, {priceCurrencyCode: EUR, priceAmountMicros: 4990000,"
				+ " formattedPrice: 'EUR 4.99', billingPeriod: P1M, recurrenceMode: 1}]}]}"));
		init();
		app.lua("store.get_products_data{kind = 'inapp', product_ids = {'coins'}, listener = on}");
		app.await("events[1]");
		assertEquals("get_products_data inapp true 0", app.lua("local e = events[1] return e.phase .. ' ' .. e.kind .. ' ' .. tostring(e.success) .. ' ' .. e.response_code"));
		assertEquals("coins EUR 1990000 EUR 1.99", app.lua("local p = events[1].data.coins return p.productIdentifier .. ' ' .. p.priceCurrencyCode .. ' ' .. p.priceAmountMicros .. ' ' .. p.localizedPrice"));

		app.lua("store.get_products_data{kind = 'subs', product_ids = {'vip'}, listener = on}");
		app.await("events[2]");
		// Base plans are keyed by offerId when there is one and by basePlanId otherwise, which is
		// why both offers stay apart. Their offers start at index 0, which neither # nor ipairs
		// counts.
		assertEquals("monthly t1 P1M 4990000", app.lua("local p = events[2].data.vip.base_plans.monthly local o = p.offers[0] return p.basePlanId .. ' ' .. p.offerToken .. ' ' .. o.billingPeriod .. ' ' .. o.priceAmountMicros"));
		assertEquals("monthly trial P1W 2 P1M", app.lua("local p = events[2].data.vip.base_plans.trial return p.basePlanId .. ' ' .. p.offerId .. ' ' .. p.offers[0].billingPeriod .. ' ' .. p.offers[0].recurrenceMode .. ' ' .. p.offers[1].billingPeriod"));
	}

	@Test
	public void requestsFailWithoutClientOrList() throws Exception {
		// Both requests run before init. get_purchases without a kind reports inapp, and each
		// failure comes back through the listener with no response_code.
		app.lua("store.get_products_data{kind = 'subs', product_ids = {'vip'}, listener = on} store.get_purchases{listener = on}");
		app.await("events[2]");
		assertEquals("false subs client not ready nil", app.lua("local e = events[1] return tostring(e.success) .. ' ' .. e.kind .. ' ' .. e.info .. ' ' .. tostring(e.response_code)"));
		assertEquals("get_purchases inapp client not ready", app.lua("local e = events[2] return e.phase .. ' ' .. e.kind .. ' ' .. e.info"));
		init();
		// With the client ready, the only thing missing from this request is product_ids.
		app.lua("store.get_products_data{kind = 'inapp', listener = on}");
		app.await("events[1]");
		assertEquals("false missing products list", app.lua("local e = events[1] return tostring(e.success) .. ' ' .. e.info"));
	}

	@Test
	public void purchasesAreEmptyWhileUnpaid() throws Exception {
		init();
		app.lua("store.get_purchases{kind = 'inapp', listener = on}");
		app.await("events[1]");
		// An empty stub store still succeeds; data is an empty table, so next gives nil.
		assertEquals("true nil", app.lua("return tostring(events[1].success) .. ' ' .. tostring(next(events[1].data))"));
	}

	@Test
	public void purchasesGiveAnEntryPerProductWithItsState() throws Exception {
		// One purchase lists two products, and purchase states 1, 2 and 0 cover purchased, pending
		// and unspecified.
		BillingClient.purchases.put("subs", List.of(
				new Purchase("{orderId: GPA.1, productIds: [vip, coins], purchaseState: 1, purchaseToken: tk1, purchaseTime: 1700000000000, autoRenewing: true}", "sig1"),
				new Purchase("{orderId: GPA.2, productIds: [gold], purchaseState: 2, purchaseToken: tk2}", "sig2"),
				new Purchase("{orderId: GPA.3, productIds: [gems], purchaseState: 0, purchaseToken: tk4}", "sig4")));
		init();
		app.lua("store.get_purchases{kind = 'subs', listener = on}");
		app.await("events[1]");
		// Every product of a purchase gets its own entry in data, carrying the order's fields.
		// purchase_state holds the state's name and purchase_state_code the raw number.
		assertEquals("subs vip purchased 1 GPA.1 tk1 sig1 1700000000000 true", app.lua("local e = events[1] local p = e.data.vip return e.kind .. ' ' .. p.product_identifier .. ' ' .. p.purchase_state .. ' '"
				+ " .. p.purchase_state_code .. ' ' .. p.order_id .. ' ' .. p.purchase_token .. ' ' .. p.signature .. ' ' .. p.purchase_time .. ' ' .. tostring(p.auto_renewing)"));
		assertEquals("coins GPA.1 purchased", app.lua("local p = events[1].data.coins return p.product_identifier .. ' ' .. p.order_id .. ' ' .. p.purchase_state"));
		assertEquals("pending unspecified", app.lua("return events[1].data.gold.purchase_state .. ' ' .. events[1].data.gems.purchase_state"));
	}

	@Test
	public void historyIsKeyedByProduct() throws Exception {
		String receipt = "{productIds: [coins], purchaseToken: tk3, purchaseTime: 1600000000000}";
		BillingClient.history.put("inapp", List.of(new PurchaseHistoryRecord(receipt, "sig3")));
		init();
		// No kind is given, so the request reports inapp and reads the stub's inapp history.
		app.lua("store.get_purchases_history{listener = on}");
		app.await("events[1]");
		assertEquals("get_purchases_history inapp true coins tk3 1600000000000", app.lua("local e = events[1] local h = e.data.coins return e.phase .. ' ' .. e.kind .. ' ' .. tostring(e.success) .. ' '"
				+ " .. h.productIdentifier .. ' ' .. h.token .. ' ' .. h.purchase_time"));
		// receipt is the record's JSON exactly as the stub was given it.
		assertEquals(receipt, app.lua("return events[1].data.coins.receipt"));
	}

	@Test
	public void purchasesSyncIsNotSupported() {
		// The synchronous call returns its result table directly and needs no init.
		assertEquals("subs false get_purchases_sync is not supported anymore",
				app.lua("local r = store.get_purchases_sync{kind = 'subs'} return r.kind .. ' ' .. tostring(r.success) .. ' ' .. r.info"));
	}

	@Test
	public void debugModePrintsTaggedLines() {
		// With debug off nothing reaches System.out. With debug on, init prints lines tagged with
		// a name and version from both the plugin.google_nbo and plugin.google_nbo.B layers, and
		// store.init{} needs no listener for that.
		assertEquals("", app.printed("store.SetDebugMode(false) store.is_client_ready()"));
		String printed = app.printed("store.SetDebugMode(true) store.init{}");
		assertTrue(printed.contains("plugin.google_nbo 1.06: init"));
		assertTrue(printed.contains("plugin.google_nbo.B 1.06: init"));
	}

	@Test
	public void exitEndsTheConnection() throws Exception {
		init();
		assertTrue(Billing.getInstance().check_client());
		// Pausing, stopping and destroying the activity must end the connection that the singleton
		// holds.
		app.controller.pause().stop().destroy();
		assertFalse(Billing.getInstance().check_client());
	}
}
