/*
 * Keeps the current Bluetooth track title, artist and album by listening for a vendor attribute
 * broadcast, and clears them when a device's ACL link drops or the adapter turns off. Each
 * accepted update or clear is pushed to the Listener with all three strings. Nothing arrives until
 * start registers the receiver, and close unregisters it and blanks the stored values without
 * notifying the listener.
 */
package com.zalnoza.launcherlab;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

final class BtMetadataBridge implements AutoCloseable {
    interface Listener { void changed(String title, String artist, String album); }
    static final String ATTRIBUTES = "com.autochips.bluetooth.avrcpct.profile.action.GET_ELEMENT_ATTRIBUTES";
    /**
     * Prefix for every extra key; COUNT, ATTRIBUTE_ID_<n> and VALUE_<n> are appended to it.
     */
    static final String EXTRA = "com.autochips.bluetooth.avrcpct.profile.extra.";
    final Context context; final Listener listener; boolean registered;
    String title = "", artist = "", album = "";
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            try {
                String action = intent.getAction();
                if (ATTRIBUTES.equals(action)) {
                    Bundle extras = intent.getExtras();
                    Object rawCount = extras == null ? null : extras.get(EXTRA + "COUNT");
                    // A missing or non-numeric COUNT becomes 0 and is rejected below, as is
                    // anything over 16.
                    int count = rawCount instanceof Number ? ((Number) rawCount).intValue() : 0;
                    if (count < 1 || count > 16) {
                        Log.i("AutoHUBtMeta", "attributes ignored: invalid count");
                        return;
                    }
                    String nextTitle = title, nextArtist = artist, nextAlbum = album;
                    boolean changed = false;
                    for (int index = 0; index < count; index++) {
                        // Keys are indexed in hex, so index 10 reads ATTRIBUTE_ID_a and index 15
                        // reads ATTRIBUTE_ID_f.
                        String suffix = Integer.toHexString(index);
                        // Ids 1, 2 and 3 fill title, artist and album; a missing id (-1) or any
                        // other id leaves every field at its previous value.
                        int id = intent.getIntExtra(EXTRA + "ATTRIBUTE_ID_" + suffix, -1);
                        String value = clean(intent.getStringExtra(EXTRA + "VALUE_" + suffix));
                        if (id == 1) { nextTitle = value; changed = true; }
                        else if (id == 2) { nextArtist = value; changed = true; }
                        else if (id == 3) { nextAlbum = value; changed = true; }
                    }
                    if (changed) {
                        // A blank title drops artist and album too, so the old artist is never
                        // shown without a title.
                        if (nextTitle.isEmpty()) { nextArtist = ""; nextAlbum = ""; }
                        title = nextTitle; artist = nextArtist; album = nextAlbum;
                        // Fires whenever any of ids 1 to 3 was present, even if the values match
                        // the stored ones.
                        listener.changed(title, artist, album);
                    }
                    Log.i("AutoHUBtMeta", "attributes received count=" + count
                            + " titlePresent=" + !title.isEmpty() + " artistPresent=" + !artist.isEmpty());
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) || (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                        && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF)) {
                    // Clears everything and tells the listener even when nothing was stored.
                    title = artist = album = "";
                    listener.changed(title, artist, album);
                    Log.i("AutoHUBtMeta", "metadata cleared: Bluetooth disconnected");
                }
            } catch (RuntimeException ignored) { Log.w("AutoHUBtMeta", "metadata ignored: malformed event"); }
        }
    };
    BtMetadataBridge(Context context, Listener l){this.context=context; this.listener=l;}
    void start(){
        IntentFilter filter = new IntentFilter(ATTRIBUTES);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // On API 33 and above the export flag must be given, and RECEIVER_EXPORTED lets broadcasts
        // sent by other apps in. registered is set only after a successful call, so close skips
        // unregistering a receiver that never registered.
        try{ if(Build.VERSION.SDK_INT>=33) context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED); else context.registerReceiver(receiver, filter); registered=true; Log.i("AutoHUBtMeta", "passive receiver registered"); }
        catch(SecurityException ignored){ Log.w("AutoHUBtMeta", "OEM receiver registration denied"); }
    }
    static String clean(String value){ return MusicMetadataText.clean(value); }
    @Override public void close(){ if(registered){ context.unregisterReceiver(receiver); registered=false; } title=artist=album=""; }
}
