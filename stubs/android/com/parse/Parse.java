// Stand-in for the Parse Android SDK's Parse class (the served 1.13.1 lacks the members the app calls):
// it keeps the configuration; there is no Parse server here.
package com.parse;

import android.content.Context;

public class Parse {
    public static final int LOG_LEVEL_DEBUG = 3;
    static Configuration configuration;
    static int logLevel;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * Only stores the configuration and hands its context to ParseInstallation; the real
     * initialize also sets up the SDK's client for the configured server.
     */
    public static void initialize(Configuration configuration) {
        Parse.configuration = configuration;
        ParseInstallation.context = configuration.context;
    }

    public static class Configuration {
        final Context context;
        final String applicationId, clientKey, server;

        Configuration(Builder builder) {
            context = builder.context.getApplicationContext();
            applicationId = builder.applicationId;
            clientKey = builder.clientKey;
            server = builder.server;
        }

        public static class Builder {
            private final Context context;
            private String applicationId, clientKey, server;

            public Builder(Context context) {
                this.context = context;
            }

            public Builder applicationId(String applicationId) {
                this.applicationId = applicationId;
                return this;
            }

            public Builder clientKey(String clientKey) {
                this.clientKey = clientKey;
                return this;
            }

            public Builder server(String server) {
                this.server = server;
                return this;
            }

            public Configuration build() {
                return new Configuration(this);
            }
        }
    }
}
