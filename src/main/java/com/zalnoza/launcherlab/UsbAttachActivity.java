/*
 * Handles a USB attach intent, looks the device up again in the current device list by name, and,
 * if it is a phone that is not an accessory during an active mirror session, starts MainActivity
 * with the OPEN_USB action and the device name. The activity finishes on every path.
 */
package com.zalnoza.launcherlab;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

public final class UsbAttachActivity extends Activity {
    /**
     * The action and extra key placed on the intent sent to MainActivity.
     */
    static final String OPEN_USB = "com.zalnoza.launcherlab.OPEN_USB";
    static final String USB_DEVICE_NAME = "com.zalnoza.launcherlab.USB_DEVICE_NAME";

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent source = getIntent();
            if (!UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(source.getAction())) return;
            UsbDevice candidate = source.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (candidate == null) return;
            // Looking the device up again by name means a device that is no longer attached gives
            // null, and nothing is launched.
            UsbDevice device = ((UsbManager) getSystemService(USB_SERVICE)).getDeviceList()
                    .get(candidate.getDeviceName());
            if (device == null || !UsbHostLink.phone(device)) return;
            if (UsbHostLink.accessory(device) && MirrorSessionService.hasActiveSession()) return;
            // Started from the application context with NEW_TASK because this activity is about to
            // finish; CLEAR_TOP removes any activities above an existing MainActivity.
            getApplicationContext().startActivity(new Intent(this, MainActivity.class)
                    .setAction(OPEN_USB)
                    .putExtra(USB_DEVICE_NAME, device.getDeviceName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } finally {
            // Placed in finally so the activity closes after every early return or exception.
            finish();
        }
    }
}
