package com.zalnoza.launcherlab;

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
            media |= interfaceClass == 6;
            storage |= interfaceClass == 8;
            restrictedMedia |= interfaceClass == 1 || interfaceClass == 3
                    || interfaceClass == 7 || interfaceClass == 9
                    || interfaceClass == 11 || interfaceClass == 14
                    || interfaceClass == 224;
        }
        // Still Image (class 6) or ADB wins before the storage and restricted checks, so mixed
        // devices still pass.
        if (media || androidDebugBridge) return true;
        if (storage || restrictedMedia) return false;
        // Otherwise only classes 0, CDC, CDC-Data or vendor-specific may appear; an empty class
        // array passes.
        for (int interfaceClass : interfaceClasses) {
            if (interfaceClass != 0 && interfaceClass != 2 && interfaceClass != 10
                    && interfaceClass != 0xff) return false;
        }
        return true;
    }

    /**
     * Android Open Accessory IDs, the only ones accepted regardless of vendor list or interfaces.
     */
    static boolean accessory(int vid, int pid) {
        return vid == 0x18d1 && (pid == 0x2d00 || pid == 0x2d01);
    }
}
