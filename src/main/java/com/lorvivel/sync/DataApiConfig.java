package com.lorvivel.sync;

/**
 * The bases of the SDK's data APIs; all on the server of the setting "server.url".
 */
public class DataApiConfig {
    public static String baseUrl = ApiConfig.baseUrl;
    public static String apiUrl = ApiConfig.baseUrl;
    public static String legacyBaseUrl = ApiConfig.baseUrl;
}
