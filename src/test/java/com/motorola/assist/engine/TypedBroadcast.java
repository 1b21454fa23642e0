package com.motorola.assist.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.motorola.assist.AppHost;

/**
 * Sends a broadcast that carries a MIME type as the platform delivers it: Robolectric registers the
 * manifest's receivers by their actions only, so a typed intent reaches none of them; here each
 * enabled manifest receiver whose filter (with its mimeType) matches gets it, then the loopers run.
 */
public final class TypedBroadcast {

    private TypedBroadcast() {
    }

    public static void send(Context context, Intent intent) {
        try {
            for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name)
                        .getDeclaredConstructor().newInstance();
                receiver.onReceive(context, new Intent(intent));
            }
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
        AppHost.settle();
    }
}
