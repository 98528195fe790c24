/* Stand-in for the Samsung accessory SDK's authentication token (the watch link, a device). */
package com.samsung.android.sdk.accessory;

public class SAAuthenticationToken {
}
