/* Stand-in for the Samsung accessory SDK's entry point (the watch link, a device): it starts. */
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {

    public void initialize(Context context) throws SsdkUnsupportedException {
    }
}
