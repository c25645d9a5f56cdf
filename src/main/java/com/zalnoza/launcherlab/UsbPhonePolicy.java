/*
 * Decides from a USB device's vendor id, product id and interface classes whether it may be a
 * phone. An accessory id pair is accepted at once, vendors outside a fixed list are rejected, and
 * the interface classes decide the rest; the three-argument overload passes false for the
 * debug-bridge flag.
 */
package com.zalnoza.launcherlab;

import android.hardware.usb.UsbConstants;

final class UsbPhonePolicy {
    static boolean candidate(int vid, int pid, int[] interfaceClasses) {
        return candidate(vid, pid, interfaceClasses, false);
    }

    static boolean candidate(int vid, int pid, int[] interfaceClasses, boolean androidDebugBridge) {
        if (accessory(vid, pid)) return true;
        if (vid != 0x04e8 && vid != 0x22b8 && vid != 0x18d1 && vid != 0x12d1
                && vid != 0x339b && vid != 0x2717) return false;
        boolean media = false;
        boolean storage = false;
        boolean restrictedMedia = false;
        for (int interfaceClass : interfaceClasses) {
            media |= interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE;
            storage |= interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE;
            restrictedMedia |= interfaceClass == UsbConstants.USB_CLASS_AUDIO
                    || interfaceClass == UsbConstants.USB_CLASS_HID
                    || interfaceClass == UsbConstants.USB_CLASS_PRINTER
                    || interfaceClass == UsbConstants.USB_CLASS_HUB
                    || interfaceClass == UsbConstants.USB_CLASS_CSCID
                    || interfaceClass == UsbConstants.USB_CLASS_VIDEO
                    || interfaceClass == UsbConstants.USB_CLASS_WIRELESS_CONTROLLER;
        }
        // This check comes before the storage and restricted check, so a still-image interface or
        // the debug-bridge flag wins: classes {mass storage, still image} return true.
        if (media || androidDebugBridge) return true;
        if (storage || restrictedMedia) return false;
        // Every remaining class must be per-interface, comm, CDC data or vendor-specific; an empty
        // class array reaches here and returns true.
        for (int interfaceClass : interfaceClasses) {
            if (interfaceClass != UsbConstants.USB_CLASS_PER_INTERFACE
                    && interfaceClass != UsbConstants.USB_CLASS_COMM
                    && interfaceClass != UsbConstants.USB_CLASS_CDC_DATA
                    && interfaceClass != UsbConstants.USB_CLASS_VENDOR_SPEC) return false;
        }
        return true;
    }

    /**
     * Matches one vendor id with either of two product ids, ignoring interfaces.
     */
    static boolean accessory(int vid, int pid) {
        return vid == 0x18d1 && (pid == 0x2d00 || pid == 0x2d01);
    }
}
