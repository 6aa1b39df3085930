package com.lorvivel.sdk.object;

/**
 * Base of the data a server answer is parsed into, handed to an AuthCallback.
 */
public class BaseResponseData {
}
