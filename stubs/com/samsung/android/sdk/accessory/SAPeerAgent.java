/* Stand-in for the Samsung accessory SDK's peer: one app on a watch (the watch link, a device). */
package com.samsung.android.sdk.accessory;

public class SAPeerAgent {
}
