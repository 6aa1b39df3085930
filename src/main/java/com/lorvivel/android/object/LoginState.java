package com.lorvivel.android.object;

/**
 * Where a sign-in stands after the server's answer: done, or waiting for the phone to be identified
 * or confirmed.
 */
public enum LoginState {
    Normal,
    IdentifyPhone,
    PhoneConfirmation
}
