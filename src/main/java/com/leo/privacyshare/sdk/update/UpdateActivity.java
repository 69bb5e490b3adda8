/*
 * Shows the app-update screen and keeps it in step with UpdateUiHelper. Every display change,
 * whether from the launching intent, a new intent or the helper, goes through onStateChanged,
 * which resets each view for the given integer type. The activity registers itself with the shared
 * helper in onCreate and again in onNewIntent, and clears that in onDestroy. While registered,
 * later states and progress arrive through the same listener methods. Type 100 closes the screen.
 */
package com.leo.privacyshare.sdk.update;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.leo.analytics.update.UpdateManager;
import com.leo.privacyshare.R;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.SizeFormatter;

/**
 * Shows the update state that UpdateUiHelper starts it with (_layout_type_: 4 a new version, 2 its
 * download, 8 a failed download) and follows the helper's later states and progress while open. In a new
 * version or a failed download, its button takes the update: the update service downloads it.
 */
public class UpdateActivity extends BaseActivity implements UpdateProgressListener {
    /**
     * Shared helper from UpdateUiHelper.getInstance; it holds the progress and total size shown
     * here, so it must be set before showState runs, because onStateChanged reads it.
     */
    private UpdateUiHelper helper;
    private TextView titleText;
    private TextView messageText;
    private ProgressBar progressBar;
    private Button takeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        titleText = findViewById(R.id.update_title);
        messageText = findViewById(R.id.update_message);
        progressBar = findViewById(R.id.update_progress);
        findViewById(R.id.update_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        takeButton = findViewById(R.id.update_take);
        takeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to the download layout (type 2, param 0) before the update manager is
                // asked to download, so the button hides and the progress bar shows without
                // waiting for the helper's next state.
                onStateChanged(2, 0);
                UpdateManager.getInstance().onConfirmDownload();
            }
        });
        // Registering before showState lets any state the helper reports after this point reach
        // this screen.
        helper = UpdateUiHelper.getInstance(this);
        helper.setListener(this);
        showState(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent from now on.
        setIntent(intent);
        // Registers this instance again, then replaces what is on screen with the state the new
        // intent carries.
        helper.setListener(this);
        showState(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the setListener calls when the screen goes away.
        helper.clearListener(this);
    }

    private void showState(Intent intent) {
        // Missing extras default to 0, which falls into the last branch of onStateChanged: the app
        // name as title, no progress bar and no button.
        onStateChanged(intent.getIntExtra("_layout_type_", 0), intent.getIntExtra("_layout_param_", 0));
    }

    @Override
    public void onDownloadNotificationShown() {
    }

    @Override
    public void onProgress(int progress, int total) {
        // The arguments are not read; percentage and total both come from the helper, so the text
        // reads, for example, "40% / " followed by the formatted total size.
        progressBar.setProgress(helper.getProgress());
        messageText.setText(helper.getProgress() + "% / " + SizeFormatter.format(helper.getTotalSize()));
    }

    @Override
    public void onStateChanged(int type, int param) {
        // Type 100 closes the screen without touching any view.
        if (type == 100) {
            finish();
            return;
        }
        String appName = getString(R.string.app_name);
        // Each call resets every view so nothing from the previous state stays: the bar only in
        // type 2, the button only in types 4 and 8, with retry text in 8.
        progressBar.setVisibility(type == 2 ? View.VISIBLE : View.GONE);
        messageText.setText("");
        takeButton.setVisibility(type == 4 || type == 8 ? View.VISIBLE : View.GONE);
        takeButton.setText(type == 8 ? R.string.update_retry : R.string.update_take);
        if (type == 4) {
            titleText.setText(getString(R.string.update_new_version, appName));
            messageText.setText(getString(R.string.update_version_size, UpdateManager.getInstance().getVersion(),
                    SizeFormatter.format(helper.getTotalSize())));
        } else if (type == 2) {
            titleText.setText(getString(R.string.update_downloading, appName));
            // Fills the progress text at once from the helper's current values instead of waiting
            // for the next progress callback.
            onProgress(helper.getProgress(), helper.getTotalSize());
        } else if (type == 8) {
            titleText.setText(appName);
            messageText.setText(R.string.update_download_failed);
        } else {
            titleText.setText(appName);
        }
    }
}
