/*
 * Keeps the chosen accent as an id in the activity's private preferences and turns it back into a
 * color by its index in the parallel arrays. The dialog saves the id and repaints the UI with the
 * matching color straight away.
 */
package com.zalnoza.launcherlab;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * IDS, LABELS and COLORS are parallel arrays and must keep the same length and order. Index 0 is
 * the cyan that the views draw by default.
 */
final class AccentAppearance {
    static final String[] IDS = {"cyan", "green", "amber", "magenta", "white"};
    static final String[] LABELS = {"Cian", "Verde", "Ámbar", "Magenta", "Blanco"};
    static final int[] COLORS = {0xFF00DEF2, 0xFF3DDC84, 0xFFFFB300, 0xFFFF4F9A, 0xFFE8EEF4};

    static int selected(MainActivity activity) {
        String id = activity.getPreferences(Activity.MODE_PRIVATE).getString("accent_color", IDS[0]);
        // A missing or unknown stored id falls back to index 0, so a saved "blue" gives cyan.
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i;
        return 0;
    }

    static int color(MainActivity activity) { return COLORS[selected(activity)]; }

    static void choose(MainActivity activity) {
        new AlertDialog.Builder(activity)
            .setTitle("Color de acento")
            .setSingleChoiceItems(LABELS, selected(activity), (dialog, which) -> {
                // The key must match the one selected reads, so the next dialog opens with this
                // item checked.
                activity.getPreferences(Activity.MODE_PRIVATE).edit()
                    .putString("accent_color", IDS[which]).apply();
                activity.ui.applyAccent(COLORS[which]);
                dialog.dismiss();
            })
            .setNegativeButton("Cerrar", null)
            .show();
    }
}
