package com.lorvivel.dashboard.activity;

/**
 * The sign-in by phone opened when the host asks for the light screen (or names none): the same
 * steps as AppAuthenticationActivity.
 */
public class AppAuthenticationLightActivity extends AppAuthenticationActivity {
}
