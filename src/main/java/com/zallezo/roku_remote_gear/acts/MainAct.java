/*
 * Runs the main remote-control screen: it sends key presses to the selected device, keeps the
 * discovered device list current, and uses an in-app purchase to decide whether ads are shown.
 * onCreate stores this activity in the shared App, builds the layout for the current orientation,
 * starts billing, registers a connectivity receiver and binds GearProviderService, and onDestroy
 * undoes those steps. Billing runs from bindBillingService through a support check into
 * queryInventoryAsync. Its background thread fetches and verifies owned purchases and posts them
 * to the UI thread, where handleInventoryResult sets app.premiumUnlocked. That flag, together with
 * a press counter kept in default shared preferences, decides whether an interstitial ad is loaded
 * and shown or a rating dialog appears.
 */
package com.zallezo.roku_remote_gear.acts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.zallezo.roku_remote_gear.App;
import com.zallezo.roku_remote_gear.AppHelper;
import com.zallezo.roku_remote_gear.GearProviderService;
import com.zallezo.roku_remote_gear.R;
import com.zallezo.roku_remote_gear.RemoteCommander;
import com.zallezo.roku_remote_gear.RokuFinder;
import com.zallezo.roku_remote_gear.acts.billing.BillingException;
import com.zallezo.roku_remote_gear.acts.billing.BillingResult;
import com.zallezo.roku_remote_gear.acts.billing.Inventory;
import com.zallezo.roku_remote_gear.acts.billing.Purchase;
import com.zallezo.roku_remote_gear.acts.billing.Security;
import com.zallezo.roku_remote_gear.acts.billing.SkuDetails;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MainAct extends AppCompatActivity
{
	/**
	 * Shared application object that holds premiumUnlocked, the device list rokus, deviceAdapter
	 * and the back reference mainAct, which onDestroy clears.
	 */
	public App app;	

	private TextView selectedDeviceView;
	/**
	 * Orientation the current layout was built for; onConfigurationChanged compares against it so
	 * the layout is rebuilt only when the orientation really changes.
	 */
	private int lastOrientation;

	private IInAppBillingService billingService;
	// Debugging tag
	private static final String TAG = "REMOTE_GEAR";
	private Purchase ownedPurchase;
	// item type of the purchase in progress
	private String pendingItemType;
	/**
	 * billingReady becomes true only after isBillingSupported returns 0. billingDisabled is set by
	 * unbindBillingService and nothing here resets it, so after teardown, late connection
	 * callbacks and background refreshes stop early.
	 */
	boolean billingReady = false;
	boolean billingDisabled = false;
	private ServiceConnection billingConnection;
	/**
	 * Request code of the purchase in progress; handleActivityResult ignores results that carry
	 * any other code.
	 */
	private int purchaseRequestCode;
	private AppHelper billingHelper = new AppHelper();
	InterstitialAd adInterstitial;
	/**
	 * Set only by the ad listener; waitForInterstitialAd polls both to know when to stop waiting.
	 */
	boolean adLoaded, adFailed;
	private Menu optionsMenu = null;

	/**
	 * On each connectivity change, either rescans for devices or clears the list, depending on
	 * isNetworkAvailable.
	 */
	BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			if (intent != null && "android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction()))
				refreshDevices();
		}
	};

	/**
	 * The key is set before binding because the bind callback leads to refreshInventory, and
	 * purchase verification reads publicKey.
	 */
	private void startBilling()
	{
		setPublicKey(billingHelper.getFullKey());
		bindBillingService();
	}

	/**
	 * Each call creates a new ad object and resets both flags, so the flags always describe the
	 * latest request; loading is asynchronous and only the listener sets them.
	 */
	private void loadInterstitialAd()
	{
		adFailed = false;
		adLoaded = false;
		adInterstitial = new InterstitialAd(this);
		adInterstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adInterstitial.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				super.onAdLoaded();
				adLoaded = true;
			}

			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				super.onAdFailedToLoad(errorCode);
				adFailed = true;
			}
		});
		adInterstitial.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * An ad that is still loading is skipped, not waited for.
	 */
	private void showInterstitialAd()
	{
		if (adInterstitial != null && adInterstitial.isLoaded())
			adInterstitial.show();
	}

	/**
	 * Returns true only on SUCCESS. A recoverable error shows the resolution dialog, and
	 * cancelling it finishes the activity; any other error shows a non-cancelable dialog whose
	 * Close button finishes it.
	 */
	private boolean checkPlayServices()
	{
		boolean retval = false;
		final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode == ConnectionResult.SUCCESS)
			retval = true;
		else if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
		{
			Dialog dlg = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1001);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					finish();
				}
			});
			dlg.show();
		}
		else
			new AlertDialog.Builder(this).setPositiveButton(R.string.close, new OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			}).setMessage(R.string.dev_no_support).setCancelable(false).setTitle(R.string.google_play).show();
		return retval;
	}

	private void refreshInventory()
	{
		queryInventory();
	}

	/**
	 * Request code 15075 must match the code onActivityResult filters on, and the getKeyB payload
	 * is the value handleInventoryResult later requires before it unlocks premium.
	 */
	private void onUpgradeClicked()
	{
		if (app.premiumUnlocked)
			Toast.makeText(this, R.string.already_own_restart, Toast.LENGTH_LONG).show();
		else
			launchPurchase(this, "timeless_edition", 15075, AppHelper.getKeyB());
	}

	@Override
	protected void onDestroy()
	{
		// Order matters: the back reference is cleared first, and unbinding billing sets
		// billingDisabled so pending inventory threads drop their results. All steps share one
		// try, so a failing step skips the later ones, and super.onDestroy still runs.
		try
		{
			app.mainAct = null;
			unbindBillingService();
			unregisterReceiver(connectivityReceiver);
			if (watchBound)
			{
				unbindService(watchConnection);
				watchBound = false;
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "MainAct.onDestroy", ex);
		}
		super.onDestroy();
	}

	/**
	 * Does nothing when billing is disabled or already ready. On connection it checks API version
	 * 3 support for "inapp"; a nonzero answer reaches handleBillingResult as a failure toast, a
	 * RemoteException becomes -1001, and success marks billing ready and refreshes the inventory.
	 */
	private void bindBillingService()
	{
		if (!isBillingAvailable() || billingReady)
			return;
		billingConnection = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				billingService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				if (billingDisabled)
					return;
				billingService = IInAppBillingService.Stub.asInterface(service);
				int response;
				String packageName = getApplicationContext().getPackageName();
				try
				{
					response = billingService.isBillingSupported(3, packageName, "inapp");
					if (response != 0)
					{
						handleBillingResult(new BillingResult(response, null));
						return;
					}
					billingReady = true;
				}
				catch (RemoteException ex)
				{
					handleBillingResult(new BillingResult(-1001, null));
					Log.e(TAG, "queryInventory ERROR: ", ex);
					return;
				}
				handleBillingResult(new BillingResult(0, null));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Binds only when the package manager resolves a service for the explicit intent;
		// otherwise response 3 is reported as a failure.
		if (!getApplicationContext().getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty())
			// we have some service to handle this intent: bind to the in-app billing service
			getApplicationContext().bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
		else
			// no service available to handle that Intent
			handleBillingResult(new BillingResult(3, null));
	}

	/**
	 * Unbinds on the application context because the bind was made there; billingDisabled stays
	 * true afterwards, so billing is not restarted by this instance.
	 */
	private void unbindBillingService()
	{
		billingReady = false;
		if (billingConnection != null)
			getApplicationContext().unbindService(billingConnection);
		billingDisabled = true;
		billingConnection = null;
		billingService = null;
	}

	private boolean isBillingAvailable()
	{
		if (billingDisabled)
			Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();
		return !billingDisabled;
	}

	private boolean isBillingReady()
	{
		if (!billingReady)
			Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();
		return billingReady;
	}

	private void queryInventory()
	{
		queryInventoryAsync(true, null);
	}

	/**
	 * Pages through getPurchases, following INAPP_CONTINUATION_TOKEN until it is empty. A nonzero
	 * page response is returned at once, and a page missing any of the three lists returns -1002.
	 * If any signature fails, -1003 is returned only after all pages are read, and the verified
	 * purchases stay in inv. Example: the first page verifies and one item on the second page
	 * fails, so inv keeps the first page's purchases and the result is -1003.
	 */
	private int queryPurchases(Inventory inv, String itemType) throws JSONException, RemoteException
	{
		// Query purchases
		int response = 0;
		String continueToken = null;
		boolean verificationFailed = false;
		do
		{
			Bundle ownedItems = billingService.getPurchases(3, getApplicationContext().getPackageName(), itemType, continueToken);
			response = billingHelper.getResponseCode(ownedItems);
			if (response != 0)
				return response;
			if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
                    || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
                    || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST"))
				return -1002;
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Data and signatures are paired by index, so the signature list must be at least as
			// long as the data list.
			for (int i = 0; i < purchaseDataList.size(); ++i)
			{
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				if (Security.verifyPurchase(publicKey, purchaseData, signature))
				{
					Purchase purchase = new Purchase(itemType, purchaseData, signature);
					inv.addPurchase(purchase);
				}
				else
					verificationFailed = true;
			}
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (!TextUtils.isEmpty(continueToken));
		return verificationFailed ? -1003 : response;
	}

	/**
	 * Queries details for owned SKUs plus moreSkus, with duplicates removed. With an empty list it
	 * returns 0 without a service call. If DETAILS_LIST is missing, it returns the bundle's
	 * response code, or -1002 when that code is 0.
	 */
	private int queryProductDetails(String itemType, Inventory inv, List<String> moreSkus) throws RemoteException,
            JSONException
	{
		// Query sku details.
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.addAll(inv.getAllOwnedSkus(itemType));
		if (moreSkus != null)
		{
			for (String sku : moreSkus)
				if (!skuList.contains(sku))
					skuList.add(sku);
		}
		if (skuList.size() == 0)
			return 0;
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = billingService.getSkuDetails(3,
				getApplicationContext().getPackageName(), itemType, querySkus);
		if (!skuDetails.containsKey("DETAILS_LIST"))
		{
			int response = billingHelper.getResponseCode(skuDetails);
			if (response != 0)
				return response;
			else
				return -1002;
		}
		ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
		for (String thisResponse : responseList)
		{
			SkuDetails details = new SkuDetails(itemType, thisResponse);
			inv.addSkuDetails(details);
		}
		return 0;
	}

	/**
	 * Always returns an Inventory: an empty one when billing is unavailable or not ready, and a
	 * partly filled one when an exception is logged. A nonzero purchase response only skips the
	 * details query and is not passed to the caller.
	 */
	private Inventory fetchInventory(boolean querySkuDetails, List<String> moreSkus, List<String> extraSkus)
	{
		Inventory inv = new Inventory();
		if (!isBillingAvailable() || !isBillingReady())
			return inv;
		try
		{
			int response = queryPurchases(inv, "inapp");
			if (response == 0)
				if (querySkuDetails)
					queryProductDetails("inapp", inv, moreSkus);
		}
		catch (Exception e)
		{
			Log.e(TAG, "queryInventory ERROR: ", e);
		}
		return inv;
	}

	private void launchPurchase(Activity act, String sku, int requestCode, String extraData)
	{
		launchPurchaseFlow(act, sku, "inapp", requestCode, extraData);
	}

	/**
	 * On success it stores requestCode and itemType before starting the buy screen, because
	 * handleActivityResult matches on the first and builds the Purchase from the second.
	 * SendIntentException maps to -1004 and RemoteException to -1001.
	 */
	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, String extraData)
	{
		if (!isBillingAvailable() || !isBillingReady())
			return;
		try
		{
			Bundle buyIntentBundle = billingService.getBuyIntent(3,
					getApplicationContext().getPackageName(), sku, itemType, extraData);
			int response = billingHelper.getResponseCode(buyIntentBundle);
			if (response != 0)
				handlePurchaseResult(new BillingResult(response, null), null);
			else
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				purchaseRequestCode = requestCode;
				pendingItemType = itemType;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(),
						requestCode, new Intent(), 0, 0, 0);
			}
		}
		catch (IntentSender.SendIntentException e)
		{
			Log.e(TAG, "launchPurchaseFlow ERROR1: ", e);
			handlePurchaseResult(new BillingResult(-1004, null), null);
		}
		catch (RemoteException e)
		{
			Log.e(TAG, "launchPurchaseFlow ERROR2: ", e);
			handlePurchaseResult(new BillingResult(-1001, null), null);
		}
	}

	private Inventory loadInventory(boolean querySkuDetails, List<String> moreSkus)
	{
		return fetchInventory(querySkuDetails, moreSkus, null);
	}

	/**
	 * Only success triggers an inventory refresh; every failure code gets the same toast.
	 */
	private void handleBillingResult(BillingResult result)
	{
		if (result.isSuccess())
			refreshInventory();
		else
			Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();
	}

	/**
	 * The inventory is refreshed whatever the outcome, so premium is unlocked by
	 * handleInventoryResult, not here; the toast appears only for a successful premium purchase.
	 */
	private void handlePurchaseResult(BillingResult result, Purchase info)
	{
		if (result.isSuccess() && info != null && info.getSku().equals("timeless_edition"))
			Toast.makeText(this, R.string.purch_no_ads, Toast.LENGTH_LONG).show();
		refreshInventory();
	}

	private void handleInventoryResult(BillingResult result, Inventory inv)
	{
		// Unlocks only when the premium purchase matches this package and SKU, has purchase state
		// 0 and carries the getKeyB payload. If the purchase exists but a check fails, the flag
		// keeps its previous value; if it is absent or the result failed, the flag is cleared.
		if (result.isSuccess() && inv != null && inv.getPurchase("timeless_edition") != null)
		{
			ownedPurchase = inv.getPurchase("timeless_edition");
			if (getPackageName().equals(ownedPurchase.getPackageName())
                    && "timeless_edition".equals(ownedPurchase.getSku())
                    && ownedPurchase.getPurchaseState() == 0 && AppHelper.getKeyB().equals(ownedPurchase.getDeveloperPayload()))
				app.premiumUnlocked = true;
		}
		else
			app.premiumUnlocked = false;
	}

	private String publicKey = null;

	private void setPublicKey(String base64PublicKey)
	{
		publicKey = base64PublicKey;
	}

	/**
	 * The Handler is created on the calling thread so the result is handled there, and the guards
	 * run before the thread because they show toasts. Results are dropped when billingDisabled
	 * turned true during the load.
	 */
	private void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus)
	{
		final Handler handler = new Handler();
		if (!isBillingAvailable() || !isBillingReady())
			return;
		new Thread(new Runnable()
		{
			public void run()
			{
				BillingResult result = new BillingResult(0, "Inventory refresh successful.");
				Inventory inv = null;
				try
				{
					inv = loadInventory(querySkuDetails, moreSkus);
				}
				catch (BillingException ex)
				{
					result = ex.getBillingResult();
				}
				if (billingDisabled)
					return;
				final BillingResult finalResult = result;
				final Inventory finalInv = inv;
				handler.post(new Runnable()
				{
					public void run()
					{
						// notify
						handleInventoryResult(finalResult, finalInv);
					}
				});
			}
		}).start();
	}

	/**
	 * Returns false only for a request code that is not the pending purchase's. Outcomes: null
	 * data gives -1002, OK with missing data or signature gives -1008, a bad signature gives
	 * -1003, bad JSON gives -1002, OK with a nonzero response passes that code on, cancel gives
	 * -1005, and anything else gives -1006.
	 */
	private boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != purchaseRequestCode)
			return false;
		if (!isBillingAvailable() || !isBillingReady())
			return true;
		if (data == null)
		{
			handlePurchaseResult(new BillingResult(-1002, null), null);
			return true;
		}
		int responseCode = billingHelper.getResponseCode(data);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (resultCode == Activity.RESULT_OK && responseCode == 0)
		{
			if (purchaseData == null || dataSignature == null)
			{
				handlePurchaseResult(new BillingResult(-1008, null), null);
				return true;
			}
			Purchase purchase = null;
			try
			{
				// Parsing comes before signature verification so that malformed JSON is caught and
				// reported as -1002.
				purchase = new Purchase(pendingItemType, purchaseData, dataSignature);
				// Verify signature
				if (!Security.verifyPurchase(publicKey, purchaseData, dataSignature))
				{
					handlePurchaseResult(new BillingResult(-1003, null), purchase);
					return true;
				}
			}
			catch (JSONException e)
			{
				Log.e(TAG, "IAP handleActivityResult ERROR: ", e);
				handlePurchaseResult(new BillingResult(-1002, null), null);
				return true;
			}
			handlePurchaseResult(new BillingResult(0, null), purchase);
			return true;
		}
		if (resultCode == Activity.RESULT_OK)
			// result code was OK, but in-app billing response was not OK.
			handlePurchaseResult(new BillingResult(responseCode, null), null);
		else if (resultCode == Activity.RESULT_CANCELED)
			handlePurchaseResult(new BillingResult(-1005, null), null);
		else
			handlePurchaseResult(new BillingResult(-1006, null), null);
		return true;
	}

	/**
	 * Reading each key with defaults true and false makes both conditions hold only when the key
	 * is absent. So a missing WATCH_SCREEN_ON is stored as false, a missing WATCH_VIBRATE_TOUCH is
	 * stored as true, and existing values are left alone.
	 */
	private void normalizeWatchPrefs()
	{
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("WATCH_SCREEN_ON", true)
				&& !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("WATCH_SCREEN_ON", false))
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("WATCH_SCREEN_ON", false).commit();
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("WATCH_VIBRATE_TOUCH", true)
				&& !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("WATCH_VIBRATE_TOUCH", false))
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("WATCH_VIBRATE_TOUCH", true)
					.commit();
	}

	private void applyLayoutForOrientation()
	{
		lastOrientation = getResources().getConfiguration().orientation;
		setContentView((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? R.layout.main_act_port
                : R.layout.main_act_land);
		// The view is looked up again after every setContentView because the previous layout's
		// views are discarded.
		selectedDeviceView = (TextView) findViewById(R.id.txtSelRoku);
	}

    /**
     * Runs from onResume, so the dialog returns on every resume until accepted. It cannot be
     * cancelled, and declining saves false and finishes the activity.
     */
    private void showEulaIfNeeded()
	{
		if (billingHelper.isEulaAccepted(this))
			return;
		View view = LayoutInflater.from(this).inflate(R.layout.eula_dlg, null);
		TextView txtEula = (TextView) view.findViewById(R.id.txtEula);
		txtEula.setText(Html.fromHtml(getString(R.string.eula_text)));
		txtEula.setMovementMethod(LinkMovementMethod.getInstance());
		new AlertDialog.Builder(this).setPositiveButton(R.string.accept, new OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				billingHelper.saveEula(MainAct.this, true);
			}
		}).setNegativeButton(R.string.decline, new OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				billingHelper.saveEula(MainAct.this, false);
				finish();
			}
		}).setView(view).setCancelable(false).setTitle(getString(R.string.eula_title)).show();
	}

    private void registerConnectivityReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(connectivityReceiver, filter);
	}

	private void refreshDevices()
	{
		if (isNetworkAvailable())
			new DeviceScanTask().execute();
		else
			clearDevices();
	}

	/**
	 * Counts as available when Wi-Fi is connected or the MOBILE_HOTSPOT preference is on; other
	 * connection types are not checked.
	 */
	private boolean isNetworkAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return (info != null && info.isConnected()) || PreferenceManager.getDefaultSharedPreferences(this).getBoolean("MOBILE_HOTSPOT", false);
	}

	private void clearDevices()
	{
		// Warns about missing network access before emptying the list and refreshing the count
		// display.
		checkNetworkAccess();
		app.rokus.clear();
		updateDeviceCount();
	}

	private void updateDeviceCount()
	{
		// optionsMenu stays null until onCreateOptionsMenu runs, so before then only the adapter
		// is notified.
		if (optionsMenu != null && optionsMenu.getItem(0) != null)
			optionsMenu.getItem(0).setTitle(
					getString(R.string.roku_devices_menu, app.rokus.size()));
		if (app.deviceAdapter != null)
			app.deviceAdapter.notifyDataSetChanged();
	}

	/**
	 * Holds the value from the latest increment and stays 0 until the first press in this
	 * instance.
	 */
	private int remoteCount = 0;
	
	private void incrementRemoteCount()
	{
		// Persisted, so the count carries across launches.
		remoteCount = PreferenceManager.getDefaultSharedPreferences(this).getInt("REMOTE_COUNT", 0) + 1;
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("REMOTE_COUNT", remoteCount).commit();
	}
	
	private boolean shouldAskRating()
	{
		// True on every 20th press unless the user opted out. Example: at press 220 both this and
		// shouldShowInterstitial hold, and the rating dialog wins.
		return !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("RATE_NO_ASK", false) && remoteCount % 20 == 0;
	}

	private boolean shouldShowInterstitial()
	{
		// True on every 11th press, for example 11, 22 and 33.
		return remoteCount % 11 == 0;
	}
	
	private void showRatingDialog()
	{
		// Yes and "don't ask" both set RATE_NO_ASK, while No leaves it unset so the dialog returns
		// at the next multiple of 20. Yes also opens the store listing and shows a toast if no app
		// can handle it.
		new AlertDialog.Builder(this).setPositiveButton(R.string.yes, new OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				PreferenceManager.getDefaultSharedPreferences(MainAct.this).edit().putBoolean("RATE_NO_ASK", true).commit();
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.remote_wear"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(intent);
				}
				catch (Exception ex)
				{
					Toast.makeText(MainAct.this, R.string.no_app, Toast.LENGTH_SHORT).show();
				}
			}
		}).setNeutralButton(R.string.no_ask, new OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				PreferenceManager.getDefaultSharedPreferences(MainAct.this).edit().putBoolean("RATE_NO_ASK", true).commit();
			}
		}).setNegativeButton(R.string.no, null).setTitle(R.string.rating_title).setMessage(R.string.rating_msg).show();
	}
	
	/**
	 * The tapped view's tag is the key name that is sent. Premium users drop any pending ad; other
	 * users start loading one on every 11th press, which showPostActionDialog may show later. The
	 * network check only warns and does not block the send.
	 */
	public void controlRoku(View view)
	{
		incrementRemoteCount();
		if (app.premiumUnlocked)
			adInterstitial = null;
		else if (shouldShowInterstitial())
			loadInterstitialAd();
		checkNetworkAccess();
		new RemoteCommander(this, null, true).sendKey(view.getTag().toString());
	}

	/**
	 * Window flags are changed through runOnUiThread, so callers on other threads can use this.
	 */
	public void applyKeepScreenOn()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (PreferenceManager.getDefaultSharedPreferences(MainAct.this).getBoolean("PHONE_SCREEN_ON", false))
					getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	public void checkNetworkAccess()
	{
		if (!isNetworkAvailable())
			Toast.makeText(this, R.string.no_access, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Blocks the calling thread, polling every 500 ms up to 20 times (about 10 s) until the ad
	 * loads or fails. It returns at once for premium users, when a rating is due, or when no ad
	 * exists.
	 */
	public void waitForInterstitialAd()
	{
		try
		{
			if (app.premiumUnlocked || shouldAskRating())
				return;
			for (int i = 0; adInterstitial != null && !adLoaded && !adFailed && i < 20; ++i)
				Thread.sleep(500);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "MainAct.waitForInterstitialAd", ex);
		}
	}

	public void showPostActionDialog()
	{
		// The rating dialog takes precedence, so on a press where both are due the ad is not
		// shown.
		if (shouldAskRating())
			showRatingDialog();
		else if (!app.premiumUnlocked)
			showInterstitialAd();
	}

	/* ***** Activity ***** */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the purchase request code used by onUpgradeClicked is forwarded to billing.
		if (requestCode == 15075)
			handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Rebuilding the layout loses the label text, so the selected device name is restored from
		// SEL_DEV_NAME.
		if (lastOrientation != newConfig.orientation)
		{
			applyLayoutForOrientation();
			selectedDeviceView.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("SEL_DEV_NAME", getString(R.string.select_roku)));
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app = (App) getApplication();
		app.mainAct = this;
		normalizeWatchPrefs();
		applyLayoutForOrientation();
		startBilling();
		registerConnectivityReceiver();
		// Records whether the bind succeeded so that onDestroy unbinds only a bound service.
		watchBound = bindService(new Intent(this, GearProviderService.class), watchConnection, BIND_AUTO_CREATE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main_menu, menu);
		optionsMenu = menu;
		return true;
	}

	/**
	 * mergeRokus runs on a background thread, and onPostExecute runs on the UI thread, where it
	 * shows the device count and refreshes the menu and adapter.
	 */
	private class DeviceScanTask extends AsyncTask<Void, Void, Void>
	{
		protected Void scanDevices(Void... params)
		{
			new RokuFinder().mergeRokus(MainAct.this);
			return null;
		}

		protected void onScanFinished(final Void result)
		{
			Toast.makeText(
                    MainAct.this,
                    MainAct.this.getResources().getString(
                            R.string.roku_devices_toast, app.rokus.size()),
                    Toast.LENGTH_SHORT).show();
			updateDeviceCount();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			return scanDevices(params);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			onScanFinished(result);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.mnuDevices:
			startActivity(new Intent(this, DeviceAct.class));
			break;
		case R.id.mnuUpgrade:
			onUpgradeClicked();
			break;
		case R.id.mnuSettings:
			startActivity(new Intent(this, SettingsAct.class));
			break;
		case R.id.mnuHelp:
			startActivity(new Intent(this, HelpAct.class));
			break;
		case R.id.mnuExit:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		updateDeviceCount();
		// Item 1 is hidden once premium is unlocked; this relies on optionsMenu having been set by
		// onCreateOptionsMenu.
		optionsMenu.getItem(1).setVisible(!app.premiumUnlocked);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// These checks repeat on every resume, and the device label is reloaded from SEL_DEV_NAME,
		// falling back to the select_roku text.
		showEulaIfNeeded();
		checkPlayServices();
		checkNetworkAccess();
		applyKeepScreenOn();
		selectedDeviceView.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("SEL_DEV_NAME", getString(R.string.select_roku)));
	}

	public void openDevices(View view)
	{
		startActivity(new Intent(this, DeviceAct.class));
	}

	private GearProviderService watchService;
	private boolean watchBound;

	/**
	 * The binder is cast to a local binder, so the service runs in this process. A disconnect
	 * clears watchBound so onDestroy does not unbind it again.
	 */
	private final ServiceConnection watchConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			watchService = ((GearProviderService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			watchService = null;
			watchBound = false;
		}
	};

	public void openWatchRemote(View view)
	{
		// Needs both a bound and a connected service; bindService returns before the connection
		// arrives, so an early tap only shows the not-found toast.
		if (watchBound && watchService != null)
			watchService.searchWatches();
		else
			Toast.makeText(this, R.string.watch_not_found, Toast.LENGTH_SHORT).show();
	}
}
