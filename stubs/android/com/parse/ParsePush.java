// Stand-in for the Parse Android SDK's ParsePush: channel subscriptions kept on the installation.
package com.parse;

import java.util.LinkedHashSet;
import java.util.Set;

public class ParsePush {
    @SuppressWarnings("unchecked")
    private static Set<String> channels() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        Object channels = installation.fields.get("channels");
        if (channels == null) {
            channels = new LinkedHashSet<String>();
            installation.put("channels", channels);
        }
        return (Set<String>) channels;
    }

    /**
     * Only changes the local set, unlike Parse, which also saves the installation and returns a
     * Task.
     */
    public static void subscribeInBackground(String channel) {
        channels().add(channel);
    }

    public static void unsubscribeInBackground(String channel) {
        channels().remove(channel);
    }
}
