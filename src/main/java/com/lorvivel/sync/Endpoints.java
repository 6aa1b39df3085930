package com.lorvivel.sync;

/**
 * Server endpoints that callers use whole.
 */
public class Endpoints {
    public static String EVENT_FEEDBACK = ApiConfig.baseUrl + "api/events/";
}
