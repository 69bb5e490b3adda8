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
}
