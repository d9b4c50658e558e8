package com.bralerix.plugin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Run-time receivers are gone after a reboot, so this registers them again.
 */
public class BootReceiver extends BroadcastReceiver {

    /**
     * The manifest declares this receiver disabled, so it gets no boot broadcast until it is
     * enabled.
     */
    public static void enable(Context context) {
        ReceiverInitializer.enable(context, BootReceiver.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every other action is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new ReceiverInitializer(context).init();
        }
    }
}
