package com.lorvivel.sync;

/**
 * Where the SDK's server is and how this build talks to it. Every URL reads the one setting
 * "server.url" (the server's base, without a trailing "/"); the paths that callers append have no
 * leading "/".
 */
public class ApiConfig {
    public static String baseUrl = System.getProperty("server.url", "https://api.example") + "/";
    public static String ANONYMOUS_AUTH_URL = baseUrl + "api/v1/authentications/anonymous";
    /** Where the push that completes an anonymous sign-in is requested. */
    public static String authUrl = baseUrl + "api/v1/authentications/push";
    public static boolean isStaging = false;
    /** Whether the call and microphone permissions are asked for as well. */
    public static boolean extraPermissionsEnabled = false;
    /** Handed to Utils.getHashKeyForApp as its staging switch. */
    public static boolean HASH_KEY_SALT = isStaging;
}
