/*
 * Registers a broadcast receiver on the main activity through the registerReceiver overload that
 * takes flags, and returns whatever that call returns.
 */
package com.obronex.eco2.util;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.obronex.eco2.activities.main.MainActivity;

public final class ReceiverRegistrar {
    public static Intent register(
            MainActivity activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int flags
    ) {
        return activity.registerReceiver(receiver, filter, flags);
    }
}
