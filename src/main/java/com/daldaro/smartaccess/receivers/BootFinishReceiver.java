/*
 * Starts the beacon service and then the SIP service each time a broadcast reaches this receiver,
 * whatever its action or extras.
 */
package com.daldaro.smartaccess.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daldaro.smartaccess.services.SASipService;
import com.daldaro.smartaccess.services.SmartAccessBeaconService;

public class BootFinishReceiver extends BroadcastReceiver {
    private static final String TAG = "BootFinishReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, SmartAccessBeaconService.class));
        context.startService(new Intent(context, SASipService.class));
    }
}
