/*
 * Builds and shows a dialog listing every activity that answers the MAIN/LAUNCHER intent, and
 * returns it so the caller can keep hold of it. Each row is a text view from activity.ui. Tapping
 * a row dismisses the dialog before activity.openPackage starts that row's package.
 */
package com.zalnoza.launcherlab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * Lists the installed apps that have a launcher entry, sorted by label. A tap dismisses the drawer
 * and opens the app through MainActivity.openPackage.
 */
final class AppsDrawer {
    static Dialog show(MainActivity activity) {
        PackageManager manager = activity.getPackageManager();
        List<ResolveInfo> entries = manager.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        // Sorts in place the list the package manager returned. The comparator loads each label,
        // so the rows appear in the order of the names the user sees.
        Collections.sort(entries, new ResolveInfo.DisplayNameComparator(manager));
        LinearLayout list = activity.ui.column(); list.setPadding(24, 8, 24, 8);
        ScrollView scroll = new ScrollView(activity); scroll.addView(list);
        // The dialog is created before the loop so that each row's click listener can capture it.
        // It is shown only once every row has been added.
        Dialog dialog = new AlertDialog.Builder(activity).setTitle("Apps").setView(scroll)
                .setNegativeButton("Cerrar", null).create();
        for (ResolveInfo entry : entries) {
            String pack = entry.activityInfo.packageName;
            TextView item = activity.ui.text(entry.loadLabel(manager).toString(), 18, DashboardUi.INK, false);
            item.setPadding(0, 14, 0, 14); item.setClickable(true); item.setFocusable(true);
            item.setOnClickListener(view -> { dialog.dismiss(); activity.openPackage(pack); });
            list.addView(item);
        }
        dialog.show();
        return dialog;
    }
}
