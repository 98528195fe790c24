/*
 * Tests the upgrade purchase in three setups: no billing service at all, a stub service that
 * reports billing supported and nothing owned, and Security's signature check with a freshly
 * generated RSA key pair. The stub is bound by registering, through Robolectric shadows, a resolve
 * entry and a service binding for the store's billing bind intent. The tests wait on the stub's
 * query counter because the app queries the inventory from a background task, once after setup and
 * once after each purchase result.
 */
package com.zallezo.roku_remote_gear.acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.zallezo.roku_remote_gear.AppHelper;
import com.zallezo.roku_remote_gear.AppTest;
import com.zallezo.roku_remote_gear.R;
import com.zallezo.roku_remote_gear.acts.billing.Security;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;

public class BillingTest extends AppTest {

    /**
     * Purchase JSON with the fields Purchase reads; the empty developerPayload is the part the
     * tamper check changes.
     */
    private static final String PURCHASE = "{\"packageName\":\"com.zallezo.roku_remote_gear\","
            + "\"productId\":\"timeless_edition\",\"purchaseState\":0,\"developerPayload\":\"\"}";

    /** A billing service of the test's own: billing supported, nothing bought. */
    private class UnpaidBilling extends IInAppBillingService.Stub {
        /**
         * volatile so the test thread sees the increments made by whichever thread calls the stub.
         */
        volatile int inventoryQueries;
        String buySku;

        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            Bundle details = new Bundle();
            details.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return details;
        }

        /**
         * Records the SKU asked for and returns an immutable PendingIntent, which is enough for
         * the activity to start an intent-sender request that the shadow records.
         */
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            buySku = sku;
            Bundle buy = new Bundle();
            buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return buy;
        }

        /**
         * All three owned lists are empty, so any inventory built from them holds no purchase.
         * Each call is counted.
         */
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle owned = new Bundle();
            for (String list : new String[] {"INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST"}) {
                owned.putStringArrayList(list, new ArrayList<String>());
            }
            inventoryQueries++;
            return owned;
        }
    }

    /**
     * Waits for the given number of inventory queries, then sleeps and idles so the query's result
     * reaches the main thread before the check that premium stayed locked.
     */
    private void waitForInventory(UnpaidBilling billing, int queries) throws InterruptedException {
        waitFor(() -> billing.inventoryQueries == queries);
        Thread.sleep(200);
        idle();
        assertFalse(app.premiumUnlocked);
    }

    @Test
    public void withoutABillingServiceTheUpgradeIsUnavailable() {
        MainAct act = startMain().get();
        idle();
        assertEquals("In-app billing is not available.", ShadowToast.getTextOfLatestToast());
        // Reset so that the second check proves the menu tap itself raised the toast.
        ShadowToast.reset();
        assertTrue(menu(act).findItem(R.id.mnuUpgrade).isVisible());
        shadowOf(act).clickMenuItem(R.id.mnuUpgrade);
        assertEquals("In-app billing is not available.", ShadowToast.getTextOfLatestToast());
        // No intent sender was started, so the purchase flow never began.
        assertEquals(null, shadowOf(act).getLastIntentSenderRequest());
        assertFalse(app.premiumUnlocked);
    }

    @Test
    public void anUnpaidBillingServiceRefusesEachBadPurchaseResult() throws Exception {
        UnpaidBilling billing = new UnpaidBilling();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo store = new ResolveInfo();
        store.serviceInfo = new ServiceInfo();
        store.serviceInfo.packageName = "com.android.vending";
        store.serviceInfo.name = "Billing";
        // Both registrations are needed: the resolve entry lets the app find a service for the
        // bind intent, and the binding hands back the stub when the app binds.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, store);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), billing);

        ShadowToast.reset();
        MainAct act = startMain().get();
        waitForInventory(billing, 1);
        // No toast after the first query means billing set up without complaint.
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        shadowOf(act).clickMenuItem(R.id.mnuUpgrade);
        assertEquals("timeless_edition", billing.buySku);
        // The purchase flow uses request code 15075, which the results below reuse.
        assertEquals(15075, shadowOf(act).getLastIntentSenderRequest().requestCode);

        // Three bad results in turn: cancelled with response 1, OK with no data, and OK with data
        // whose signature does not verify. Each brings one more inventory query and leaves premium
        // locked.
        act.onActivityResult(15075, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        waitForInventory(billing, 2);
        act.onActivityResult(15075, Activity.RESULT_OK, null);
        waitForInventory(billing, 3);
        act.onActivityResult(15075, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk"));
        waitForInventory(billing, 4);
        // The thank-you toast here would mean the purchase had been accepted.
        assertNotEquals("Thank you! Ads are removed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void securityPassesOnlyAGoodSignatureUnderAKey() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(PURCHASE.getBytes("UTF-8"));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());

        // Only the matching data, signature and key pass. One changed payload value fails, an
        // empty key fails, and the key from AppHelper, which did not sign this data, fails.
        assertTrue(Security.verifyPurchase(key, PURCHASE, signature));
        assertFalse(Security.verifyPurchase(key, PURCHASE.replace("\"\"", "\"x\""), signature));
        assertFalse(Security.verifyPurchase("", PURCHASE, signature));
        assertFalse(Security.verifyPurchase(new AppHelper().getFullKey(), PURCHASE, signature));
    }
}
