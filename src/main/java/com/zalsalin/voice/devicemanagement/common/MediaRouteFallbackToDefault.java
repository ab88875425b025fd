/*
 * Keeps the live-audio media route on the default route while observing: a MediaRouter callback
 * undoes any other live-audio route selection. startObserving and stopObserving are synchronized
 * and idempotent, and can be called in turn repeatedly. The router is looked up once and then
 * reused.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.content.Context;
import android.media.MediaRouter;

import androidx.annotation.NonNull;

import com.zalsalin.voice.devicemanagement.NLog;

import java.util.Objects;

/**
 * While observing, selects the default live-audio media route again whenever another one is
 * selected, so that conference audio follows the routing of the device managers.
 */
public class MediaRouteFallbackToDefault {

    private static final String TAG = "MediaRouteFallbackToDefault";

    @NonNull
    private final Context mContext;
    @NonNull
    private final NLog mLog;
    private MediaRouter mMediaRouter;
    private boolean mObserving = false;

    private final MediaRouter.Callback mCallback = new MediaRouter.SimpleCallback() {
        @Override
        public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
            final MediaRouter.RouteInfo defaultRoute = router.getDefaultRoute();
            // Selecting the default route fires this callback again with info equal to the default
            // route, which this test lets through, so the fallback does not loop. Selections that
            // do not include live audio are ignored.
            if ((type & MediaRouter.ROUTE_TYPE_LIVE_AUDIO) != 0 && info != defaultRoute) {
                mLog.i(TAG, "Media route " + info.getName() + " selected, falling back to " + defaultRoute.getName());
                router.selectRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, defaultRoute);
            }
        }
    };

    public MediaRouteFallbackToDefault(@NonNull Context context, @NonNull NLog log) {
        mContext = Objects.requireNonNull(context);
        mLog = Objects.requireNonNull(log);
    }

    public synchronized void startObserving() {
        if (mObserving) {
            return;
        }
        if (mMediaRouter == null) {
            mMediaRouter = (MediaRouter) mContext.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        }
        // Without the router service nothing is registered and mObserving stays false, so a later
        // call tries the lookup again.
        if (mMediaRouter == null) {
            return;
        }
        mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, mCallback);
        mObserving = true;
    }

    public synchronized void stopObserving() {
        if (!mObserving) {
            return;
        }
        // mMediaRouter is non-null here because mObserving only becomes true after the router was
        // found.
        mMediaRouter.removeCallback(mCallback);
        mObserving = false;
    }
}
