// Stand-in for the camera QR-code scanner: the camera is a device, so this screen reads nothing and returns no code.
package com.torvibex.container;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Started for result 5567; a scanned code would come back in the extra "result_key".
 */
public class QRCodeScanner extends Activity {
    public static final int REQUEST_CODE = 5567;

    public static boolean isAvailable() {
        // Always true, though the screen itself returns no code.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is canceled and carries no data, so callers must expect neither RESULT_OK nor
        // "result_key".
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Opens the scanner from the serial dialog's QR button.
     */
    public static class QRCodeClickListener implements Runnable {
        private final Activity activity;
        private final View button;

        public QRCodeClickListener(Activity activity, View button) {
            this.activity = activity;
            this.button = button;
        }

        @Override
        public void run() {
            // Does nothing while the button is disabled.
            if (button.isEnabled()) {
                // The result comes back to this activity's onActivityResult with REQUEST_CODE
                // 5567.
                activity.startActivityForResult(new Intent(activity, QRCodeScanner.class), REQUEST_CODE);
            }
        }
    }
}
