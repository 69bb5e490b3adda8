package com.leo.privacyshare.ui.activity;

import android.os.Bundle;

import com.leo.privacyshare.R;
import com.leo.privacyshare.square.SquareFragment;

/**
 * The launcher screen: it hosts the square.
 */
public class HomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.home_container, new SquareFragment())
                    .commit();
        }
    }

    /**
     * Back from another screen, the square follows a country changed in the settings.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        SquareFragment square = (SquareFragment) getSupportFragmentManager().findFragmentById(R.id.home_container);
        if (square != null) {
            square.changeCountry();
        }
    }
}
