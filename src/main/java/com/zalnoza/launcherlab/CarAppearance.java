/*
 * Shows the car picture in the user's chosen color and lets them change it through a single-choice
 * dialog. IDS, LABELS and ASSETS are parallel arrays read at the same index, so all three must
 * keep the same order and length. The choice is stored as an id string in the activity's own
 * preferences.
 */
package com.zalnoza.launcherlab;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

final class CarAppearance {
    static final String[] IDS = {"red", "blue", "silver", "black", "white"};
    static final String[] LABELS = {"Rojo", "Azul", "Plata", "Negro", "Blanco"};
    static final int[] ASSETS = {
        R.drawable.alsvin_red_studio,
        R.drawable.alsvin_blue_studio,
        R.drawable.alsvin_silver_studio,
        R.drawable.alsvin_black_studio,
        R.drawable.alsvin_white_studio
    };

    static int selected(MainActivity activity) {
        String id = activity.getPreferences(Activity.MODE_PRIVATE).getString("car_color", "red");
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i;
        // An unknown or stale stored id falls back to index 0, red.
        return 0;
    }

    static void apply(MainActivity activity, ImageView view) {
        int selected = selected(activity);
        int resource = ASSETS[selected];
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The bounds-only decode reads the pixel size without allocating a bitmap.
        BitmapFactory.decodeResource(activity.getResources(), resource, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // With density scaling off, the width depends only on inSampleSize; for 1600 px, 800 and
        // 400 pass the check below and 200 fails, giving 4 and a 400 px bitmap.
        options.inSampleSize = 1;
        // Halve the decode size while the result stays at least 360 px wide
        while ((bounds.outWidth / (options.inSampleSize * 2)) >= 360) options.inSampleSize *= 2;
        view.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), resource, options));
        view.setContentDescription("Auto " + LABELS[selected] + ". Toca para elegir color");
    }

    static void choose(MainActivity activity) {
        new AlertDialog.Builder(activity)
            .setTitle("Color del auto")
            .setSingleChoiceItems(LABELS, selected(activity), (dialog, which) -> {
                activity.getPreferences(Activity.MODE_PRIVATE).edit()
                    .putString("car_color", IDS[which]).apply();
                // When carImage is null, only the preference changes.
                if (activity.ui.carImage != null) apply(activity, activity.ui.carImage);
                dialog.dismiss();
            })
            .setNegativeButton("Cerrar", null)
            .show();
    }
}
