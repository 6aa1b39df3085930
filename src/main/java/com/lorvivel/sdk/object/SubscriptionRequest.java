/*
 * Holds the six strings of one subscription request as final fields, set once through its Builder
 * and never checked, so any of them may be null or empty.
 */
package com.lorvivel.sdk.object;

/**
 * An app's request to subscribe to an event or to remove its subscription (action
 * com.lorvivel.android.ACTION_REGISTER_EVENT or ACTION_UNREGISTER_EVENT).
 */
public class SubscriptionRequest {
    public final String description;
    public final String eventName;
    public final String action;
    public final String usageDescription;
    public final String scope;
    public final String provider;

    private SubscriptionRequest(Builder builder) {
        description = builder.description;
        eventName = builder.eventName;
        action = builder.action;
        usageDescription = builder.usageDescription;
        scope = builder.scope;
        provider = builder.provider;
    }

    /**
     * This is the only way to make a request. The constructor takes all six values in a fixed
     * order: description, event name, action, usage description, scope, provider. Each build call
     * returns a new request with the same values.
     */
    public static class Builder {
        private final String description;
        private final String eventName;
        private final String action;
        private final String usageDescription;
        private final String scope;
        private final String provider;

        public Builder(String description, String eventName, String action, String usageDescription, String scope, String provider) {
            this.description = description;
            this.eventName = eventName;
            this.action = action;
            this.usageDescription = usageDescription;
            this.scope = scope;
            this.provider = provider;
        }

        public SubscriptionRequest build() {
            return new SubscriptionRequest(this);
        }
    }
}
