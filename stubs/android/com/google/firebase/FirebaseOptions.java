// Stand-in for Firebase's FirebaseOptions (Firebase is a Google device service, not rebuilt here).
package com.google.firebase;

public final class FirebaseOptions {
    final String projectId, applicationId, apiKey, gcmSenderId;

    private FirebaseOptions(Builder b) {
        projectId = b.projectId;
        applicationId = b.applicationId;
        apiKey = b.apiKey;
        gcmSenderId = b.gcmSenderId;
    }

    public static final class Builder {
        private String projectId, applicationId, apiKey, gcmSenderId;

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        /**
         * Builds even with no application id set, unlike the real FirebaseOptions, which rejects
         * an empty one.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
