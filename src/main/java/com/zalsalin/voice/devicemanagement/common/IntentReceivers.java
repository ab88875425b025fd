package com.zalsalin.voice.devicemanagement.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import com.zalsalin.voice.devicemanagement.utils.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Broadcast receivers registered per observer key. Each received intent is handed to its listener
 * on the executor given at registration.
 */
public class IntentReceivers {

    /**
     * Runs on the registration executor. {@code initialStickyBroadcast} is read while the
     * broadcast is received: true when the intent replays the last sticky broadcast on
     * registration.
     */
    public interface OnIntentReceivedListener {
        void onIntentReceived(Intent intent, boolean initialStickyBroadcast);
    }

    @NonNull
    private final Context mContext;
    private final Map<Object, List<BroadcastReceiver>> mReceivers = new HashMap<>();

    public IntentReceivers(@NonNull Context context) {
        mContext = Objects.requireNonNull(context);
    }

    public synchronized void register(@NonNull Object observer, @NonNull String action,
                                      @NonNull OnIntentReceivedListener listener, @NonNull Executor executor) {
        Objects.requireNonNull(observer);
        Objects.requireNonNull(action);
        Objects.requireNonNull(listener);
        Objects.requireNonNull(executor);

        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final boolean initialSticky = isInitialStickyBroadcast();
                executor.execute(Task.create("IntentReceivers: " + action,
                        () -> listener.onIntentReceived(intent, initialSticky)));
            }
        };

        List<BroadcastReceiver> receivers = mReceivers.get(observer);
        if (receivers == null) {
            receivers = new ArrayList<>();
            mReceivers.put(observer, receivers);
        }
        receivers.add(receiver);
        mContext.registerReceiver(receiver, new IntentFilter(action));
    }

    public synchronized void unregister(@NonNull Object observer) {
        final List<BroadcastReceiver> receivers = mReceivers.remove(observer);
        if (receivers == null) {
            return;
        }
        for (BroadcastReceiver receiver : receivers) {
            mContext.unregisterReceiver(receiver);
        }
    }

    /**
     * @return the current sticky intent of {@code action}, or an intent without extras when none
     * has been sent yet; never null
     */
    @NonNull
    public Intent receive(@NonNull String action) {
        final Intent intent = mContext.registerReceiver(null, new IntentFilter(action));
        return intent != null ? intent : new Intent(action);
    }
}
