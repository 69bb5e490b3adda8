package com.leo.privacyshare.ui.activity;

import android.support.v4.app.FragmentActivity;

/**
 * The app's screens: activities that can hold support fragments, under any theme.
 */
public class BaseActivity extends FragmentActivity {
}
