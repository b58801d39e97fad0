/*
 * Forwards a push payload to a push messaging handler only if the payload is recognised as a
 * beacon notification, and returns the handler's result. Other payloads are logged as a warning
 * and get false. The handler is held as a Lazy and read only after ensureSetup has started the
 * container.
 */
package com.melvinia.beacon.ui;

import app.koin.KoinHolder;
import app.koin.KoinLocator;

import push.PushMessagingHandler;

import android.content.Context;

import com.melvinia.beacon.internal.domain.model.BeaconNotification;

import java.util.Map;

import kotlin.Lazy;

import timber.log.Timber;

public class BeaconPushNotificationsProcessor {

    public static Boolean isBeaconNotification(Map<String, String> map) {
        return BeaconNotification.Companion.isBeaconNotification(map);
    }

    /**
     * Held as a Lazy, so getValue runs only when a beacon payload arrives.
     */
    @SuppressWarnings("unchecked")
    private Lazy<PushMessagingHandler> pushMessagingHandlerLazy = (Lazy) KoinLocator.inject(PushMessagingHandler.class);

    public boolean process(Context context, Map<String, String> map) {
        if (isBeaconNotification(map)) {
            ensureSetup(context);
            // This getValue call must come after ensureSetup so that the handler can be looked up.
            return pushMessagingHandlerLazy.getValue().handle(map);
        } else {
            Timber.w("Can't process notification as it is not a Beacon Notification");
            return false;
        }
    }

    // Starts the dependency container with its modules before the handler is resolved.
    private void ensureSetup(Context context) {
        KoinHolder.KoinSetup koinSetup = KoinHolder.KoinSetup;

        koinSetup.start(context, koinSetup.getModules());
    }
}
