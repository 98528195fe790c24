/*
 * Samsung Accessory agent that links a Gear watch to the phone. Text commands from the watch
 * arrive through GearSocket, go to RemoteCommander as Roku keypresses, and a reply string is sent
 * back on a fixed channel. A "START" command resets a five-minute trial clock and begins Play
 * in-app billing setup. Setup binds the billing service and checks support, then queries owned
 * purchases on a worker thread with signature verification. Back on the main thread, it sets
 * App.premiumUnlocked if the premium SKU passes every check. peerSocket is shared state: it is set
 * when a connection succeeds and cleared when the connection is lost.
 */
package com.zallezo.roku_remote_gear;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.zallezo.roku_remote_gear.acts.billing.BillingException;
import com.zallezo.roku_remote_gear.acts.billing.BillingResult;
import com.zallezo.roku_remote_gear.acts.billing.Inventory;
import com.zallezo.roku_remote_gear.acts.billing.Purchase;
import com.zallezo.roku_remote_gear.acts.billing.Security;
import com.zallezo.roku_remote_gear.acts.billing.SkuDetails;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GearProviderService extends SAAgent implements RemoteCommander.ResultListener {
    private static final String TAG = "REMOTE_GEAR";
    /**
     * Channel id used for every reply sent to the watch.
     */
    private static final int gear_ch = 756;
    private static final Class<GearSocket> socketClass = GearSocket.class;
    /**
     * Returned from onBind so that in-process components can reach this service through
     * getService, for example to call searchWatches.
     */
    private final IBinder mBinder = new LocalBinder();
    private GearSocket peerSocket = null;

    public class LocalBinder extends Binder {
        public GearProviderService getService() {
            return GearProviderService.this;
        }
    }

    /**
     * The SDK creates sockets of this class for each connection, which is why
     * onServiceConnectionResponse can cast to GearSocket.
     */
    public GearProviderService() {
        super(TAG, socketClass);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // app is cached before SA initialisation because handleWatchMessage and
        // checkPremiumPurchase read it.
        app = (App) getApplication();
        SA mAccessory = new SA();
        try {
            mAccessory.initialize(this);
        } catch (SsdkUnsupportedException e) {
            // handleSdkException shows any message and stops the service where needed. Any other
            // failure stops the service outright.
            if (handleSdkException(e))
                return;
        } catch (Exception e1) {
            Log.e(TAG, "SA initialize Error!", e1);
            stopSelf();
        }
    }

    public void searchWatches() {
        // Results arrive asynchronously in onFindPeerAgentsResponse.
        findPeerAgents();
    }

    public void onSocketLost(int reason) {
        // With the socket cleared, handleWatchMessage ignores input and onResult sends nothing
        // until a new connection succeeds.
        peerSocket = null;
    }

    @Override
    public void onResult(final String out) {
        Thread client = new Thread(new Runnable() {
            public void run() {
                try {
                    GearSocket socket = peerSocket;
                    if (socket != null) {
                        socket.send(gear_ch, out.getBytes());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        client.start();
    }

    /**
     * The order matters: START is always served, then the trial is checked, then the key is sent.
     * The trial limit is 5*60*1000 = 300000 ms. trialStart is 0 until the first START, so a
     * non-premium user's commands sent before START count as expired. RemoteCommander runs with
     * fromMainAct false, so sendKey returns an error only when no Roku is selected. HTTP failures
     * arrive later through onResult, since this service is the listener. Every handled message
     * gets a reply, which is "SUCCESS" when there is no error.
     */
    public void handleWatchMessage(byte[] message) {
        if (peerSocket == null) {
            return;
        }
        String out = "SUCCESS";
        String cmd = new String(message);
        if ("START".equals(cmd)) {
            trialStart = System.currentTimeMillis();
            initBilling();
        } else if (!app.premiumUnlocked && (System.currentTimeMillis() - trialStart) > (5 * 60 * 1000)) {
            // 5 minute trial
            out = getBaseContext().getResources().getString(R.string.trial_expired);
        } else {
            RemoteCommander cmdr = new RemoteCommander(getBaseContext(), this, false);
            String error = cmdr.sendKey(cmd);
            if (error != null) {
                out = error;
            }
        }
        onResult(out);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        if (peerAgent != null) {
            acceptServiceConnectionRequest(peerAgent);
        }
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        if ((result == SAAgent.PEER_AGENT_FOUND) && peerAgents != null) {
            // A connection is requested to every peer found. Each successful response replaces
            // peerSocket, so the last one wins.
            for (SAPeerAgent peerAgent : peerAgents)
                requestServiceConnection(peerAgent);
        } else {
            Toast.makeText(getApplicationContext(), R.string.watch_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
        if (result == SAAgent.CONNECTION_SUCCESS && socket != null) {
            peerSocket = (GearSocket) socket;
            // Wiring the service into the socket is what routes received data and connection loss
            // back here.
            this.peerSocket.setService(this);
        }
    }

    @Override
    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
    }

    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        super.onError(peerAgent, errorMessage, errorCode);
    }

    // IAB
    private long trialStart;
    /**
     * Becomes true only after isBillingSupported returns OK for in-app items. When billingDisabled
     * is true, the availability checks fail and a billing connection is ignored.
     */
    boolean billingReady = false;
    boolean billingDisabled = false;

    private IInAppBillingService billingService;
    private ServiceConnection billingConnection;

    /**
     * Set in initBilling before binding, because collectPurchases verifies each purchase signature
     * against it.
     */
    private String publicKey = null;
    
    private AppHelper helper = new AppHelper();
    private App app;

    /**
     * Returns an empty Inventory when billing is not ready. Exceptions from the remote calls are
     * logged and swallowed, so the caller may get a partial inventory. Only in-app items are
     * queried, and SKU details are fetched only after purchases were collected with OK.
     */
    private Inventory buildInventory(boolean fetchDetails, List<String> moreSkus, List<String> moreSubs) {
        Inventory inv = new Inventory();
        if (isBillingAvailable() && isBillingReady()) {
            try {
                int r = collectPurchases(inv, ITEM_TYPE_INAPP);
                if (r == BILLING_RESPONSE_RESULT_OK && fetchDetails) {
                	fetchSkuDetails(ITEM_TYPE_INAPP, inv, moreSkus);
                }
            } catch (Exception e) {
            	Log.e(TAG, "queryInventory ERROR: ", e);
            }
        }
        return inv;
    }

    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Builds a deduplicated query list from owned SKUs plus the extra ones. For example, owned [a]
     * and extra [a, b] give [a, b]. An empty list returns OK without a remote call. When
     * DETAILS_LIST is missing, the bundle's own error code is returned, or -1002 if that code
     * claims OK.
     */
    private int fetchSkuDetails(String itemType, Inventory inv, List<String> moreSkus)
    		throws RemoteException, JSONException {
    	ArrayList<String> skuList = new ArrayList<String> ();
        skuList.addAll(inv.getAllOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }

        if (skuList.size() == 0) {
            return BILLING_RESPONSE_RESULT_OK;
        }

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        Bundle skuDetails = billingService.getSkuDetails(3, getApplicationContext().getPackageName(), itemType, querySkus);

        if ( !skuDetails.containsKey("DETAILS_LIST") ) {
            int r = helper.getResponseCode(skuDetails);
            if ( r != BILLING_RESPONSE_RESULT_OK ) {
                return r;
            }
            else {
                return IABHELPER_BAD_RESPONSE;
            }
        }

        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

        for (String thisResponse : responseList) {
            SkuDetails details = new SkuDetails(itemType, thisResponse);
            inv.addSkuDetails(details);
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    private static final String TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String SIG_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    /**
     * Pages through getPurchases (API version 3), feeding each continuation token back in until
     * the token comes back empty. Purchases whose signature fails verification are left out of the
     * inventory. After all pages have been read, the result becomes -1003 if any purchase failed.
     * A non-OK code or a missing list key ends the walk at once. The signature list is read by the
     * same index as the data list.
     */
    private int collectPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
        boolean verificationFailed = false;
        String continueToken = null;

        do {
            Bundle ownedItems = billingService.getPurchases(3, getApplicationContext().getPackageName(),
            		itemType, continueToken);

            int r = helper.getResponseCode(ownedItems);
            if (r != BILLING_RESPONSE_RESULT_OK) {
                return r;
            }

            if (!ownedItems.containsKey(ITEM_LIST) ||
                    !ownedItems.containsKey(DATA_LIST) ||
                    !ownedItems.containsKey(SIG_LIST)) {
                return IABHELPER_BAD_RESPONSE;
            }

            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(SIG_LIST);

            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);

                if (Security.verifyPurchase(publicKey, purchaseData, signature)) {
                    Purchase pur = new Purchase(itemType, purchaseData, signature);
                    inv.addPurchase(pur);
                }
                else {
                    verificationFailed = true;
                }
            }
            continueToken = ownedItems.getString(TOKEN);

        } while (!TextUtils.isEmpty(continueToken));

        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * A successful setup goes straight on to an inventory reload.
     */
    private void onSetupFinished(BillingResult result) {
        if (result.isSuccess()) {
            retryInventory();
        } else {
            // Billing isn't supported on the user's device
            Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Premium needs a matching package name, the premium SKU, purchase state 0, and a developer
     * payload equal to getKeyB. If the query succeeded and the purchase exists but a check fails,
     * the flag is left as it was. A failed query or a missing purchase clears it.
     */
    private void checkPremiumPurchase(BillingResult result, Inventory inv) {
        if (result.isSuccess() && (inv != null) && inv.getPurchase(SKU_PREMIUM) != null) {
            Purchase pur = inv.getPurchase(SKU_PREMIUM);
            if (getPackageName().equals(pur.getPackageName()) &&
                SKU_PREMIUM.equals(pur.getSku()) &&
                pur.getPurchaseState() == BILLING_RESPONSE_RESULT_OK &&
                AppHelper.getKeyB().equals(pur.getDeveloperPayload())) {
                app.premiumUnlocked = true;
            }
        } else {
            app.premiumUnlocked = false;
        }
    }

    /**
     * Returns true, meaning the caller should stop initialising, for every type except
     * LIBRARY_UPDATE_IS_RECOMMENDED. An unlisted type also returns true. A required library update
     * shows no message and does not stop the service.
     */
    private boolean handleSdkException(SsdkUnsupportedException e) {
        e.printStackTrace();
        switch (e.getType()) {
        case SsdkUnsupportedException.DEVICE_NOT_SUPPORTED:
            Toast.makeText(getBaseContext(),
                R.string.watch_not_found,
                Toast.LENGTH_SHORT).show();
            stopSelf();
            break;
        case SsdkUnsupportedException.LIBRARY_NOT_INSTALLED:
            Toast.makeText(getBaseContext(),
                R.string.watch_not_found,
                Toast.LENGTH_SHORT).show();
            break;
        case SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED:
            break;
        case SsdkUnsupportedException.VENDOR_NOT_SUPPORTED:
            Toast.makeText(getBaseContext(),
                R.string.watch_not_found,
                Toast.LENGTH_SHORT).show();
            stopSelf();
            break;
        case SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED:
            return false;
        }
        return true;
    }

    private Inventory fetchInventory(final boolean querySkuDetails, final List<String> moreItemSkus) {
        return buildInventory(querySkuDetails, moreItemSkus, null);
    }

    private void initBilling() {
        // The key must be in place before binding, since the inventory refresh that follows a
        // successful setup verifies signatures with it.
        setPublicKey(helper.getFullKey());
        bindBillingService();
    }

    private void setPublicKey(String key) {
        publicKey = key;
    }

    private void retryInventory() {
        reloadInventory();
    }

    private static final String SKU_PREMIUM = "timeless_edition";

    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private void bindBillingService() {

        // Once billingReady is true, later START commands do not bind again.
        if (isBillingAvailable() && !billingReady) {
            billingConnection = new ServiceConnection() {
                public void onServiceDisconnected(ComponentName name) {
                    billingService = null;
                }

                // If billing was disabled, the connection is dropped. Otherwise a non-OK support
                // check is passed to onSetupFinished with its code, and a RemoteException is
                // passed as -1001. Only an OK check sets billingReady before reporting success,
                // which then triggers reloadInventory.
                public void onServiceConnected(ComponentName name, IBinder service) {
                    if (billingDisabled) return;
                    billingService = IInAppBillingService.Stub.asInterface(service);
                    String packageName = getApplicationContext().getPackageName();
                    try {
                        int response = billingService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            GearProviderService.this.onSetupFinished(new BillingResult(response, null));
                            return;
                        }
                        billingReady = true;
                    }
                    catch (RemoteException e) {
                        GearProviderService.this.onSetupFinished(new BillingResult(IABHELPER_REMOTE_EXCEPTION, null));
                        Log.e(TAG, "queryInventory ERROR: ", e);
                        return;
                    }
                    GearProviderService.this.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK,null));
                }
            };

            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // Binding to the billing service needs an explicit package; the query below confirms
            // that the Play Store actually provides the service. If it does not, setup finishes at
            // once with code 3 (billing unavailable).
            serviceIntent.setPackage("com.android.vending");

            if (!getApplicationContext().getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
                getApplicationContext().bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null));
            }
        }
    }

    /**
     * Shows a toast each time billing is disabled; buildInventory and refreshInventory both rely
     * on this.
     */
    private boolean isBillingAvailable() {
        if (billingDisabled) {
            Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();
        }
        return !billingDisabled;
    }

    private boolean isBillingReady() {
        if (!billingReady) Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();
        return billingReady;
    }

    private void reloadInventory() {
        refreshInventory(true, null);
    }

    private void refreshInventory(final boolean querySkuDetails, final List<String> moreItemSkus) {
        // Because new Handler() binds to the calling thread's looper, this must be called from a
        // looper thread. The inventory fetch makes blocking remote calls, so it runs on a worker
        // thread. checkPremiumPurchase is posted back through the handler. It is skipped if
        // billing became disabled while the fetch ran. The result defaults to OK unless a
        // BillingException supplies another one.
        final Handler handler = new Handler();

        if (isBillingAvailable() && isBillingReady()) {
            new Thread(new Runnable() {
                public void run() {
                    Inventory inv = null;
                    BillingResult result = new BillingResult(BILLING_RESPONSE_RESULT_OK,"Inventory refresh successful.");
                    try {
                        inv = fetchInventory(querySkuDetails, moreItemSkus);
                    }
                    catch (BillingException ex) {
                        result = ex.getBillingResult();
                    }

                    if (!billingDisabled) {
                        final BillingResult finalResult = result;
                        final Inventory finalInv = inv;
                        handler.post(new Runnable() {
                            public void run() {
                                checkPremiumPurchase(finalResult, finalInv);
                            }
                        });
                    }
                }
            }).start();
        }
    }
}
