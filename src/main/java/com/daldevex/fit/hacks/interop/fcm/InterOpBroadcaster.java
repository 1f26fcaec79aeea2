package com.daldevex.fit.hacks.interop.fcm;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Used to manage a broadcast FCM via a background HandlerThread.
 *
 */
public class InterOpBroadcaster {

    private final Object _lock = new Object();
    private final Application _context;
    private final List<BroadcastReceiver> _registeredReceivers;
    private final Handler _broadcastHandler;
    private final Random _random = new Random();

    /**
     * Creates a sequential broadcaster using the provided context instance to set the background handler
     * thread and a general purpose sequential execution handler within the interop framework.
     *
     * @param context Android application context
     */
    public InterOpBroadcaster(Application context) {
        if (context == null) {
            throw new RuntimeException(
                    "InterOpBroadcaster must be passed a non-null Application context.");
        }

        _context = context;
        _registeredReceivers = new ArrayList<BroadcastReceiver>();
        HandlerThread broadcastThread = new HandlerThread("FCMINTEROP_" + getNextToken());
        broadcastThread.start();
        Looper broadcastLooper = broadcastThread.getLooper();
        _broadcastHandler = new Handler(broadcastLooper);
    }


    /**
     * Broadcasts the provided intent through the application context.
     * @param intent Fully qualified binder/get intent with correct value parcel
     */
    public void invoke(Intent intent) {
        _context.sendBroadcast(intent);
    }

    /**
     * Gets a random token for use in the
     * FCM Interop framework.
     *
     * @return Random token.
     */
    protected String getNextToken() {
        int item = _random.nextInt(Integer.MAX_VALUE);
        return String.valueOf(item);
    }

    /**
     * Registers the provided BroadcastReceiver instance with the
     * application context set upon initialization.
     *
     * @param receiver Receiver subclass to be registered.
     * @param intentFilter IntentFilter set from the Intents library.
     */
    protected void register(BroadcastReceiver receiver, IntentFilter intentFilter) {
        synchronized (_lock) {
            _registeredReceivers.add(receiver);
            _context.registerReceiver(receiver, intentFilter, null, _broadcastHandler);
        }
    }

    /**
     * Unregisters the provided BroadcastReceiver instance from the
     * application context set upon initialization.
     *
     * @param receiver Receiver subclass to be unregistered.
     */
    protected void unregister(BroadcastReceiver receiver) {
        synchronized (_lock) {
            _context.unregisterReceiver(receiver);
            _registeredReceivers.remove(receiver);
        }
    }

}
