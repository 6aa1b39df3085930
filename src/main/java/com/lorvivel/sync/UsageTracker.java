package com.lorvivel.sync;

/**
 * The client's name for the SDK's usage tracking, {@link AnalyticsTracker}.
 */
public class UsageTracker extends AnalyticsTracker {
}
