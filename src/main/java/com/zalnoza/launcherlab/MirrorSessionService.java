/*
 * Keeps one MirrorReceiver alive as a started, foreground service, so the USB session outlives any
 * bound Activity. begin builds the receiver with an Events adapter that posts every callback to
 * the main thread, caches status and size for later observers and forwards them to the single
 * listener. A generation counter tags each receiver, and callbacks from a receiver whose
 * generation has passed are ignored. stopSession, the receiver's ended callback and onDestroy each
 * tear the session down and clear the shared LauncherClock flags.
 */
package com.zalnoza.launcherlab;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

/**
 * Owns the USB mirror connection independently of Activity lifetime.
 */
public final class MirrorSessionService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this instance.
     */
    private static MirrorSessionService current;

    final Handler main=new Handler(Looper.getMainLooper());
    final LocalBinder binder=new LocalBinder();
    MirrorReceiver receiver;
    MirrorReceiver.Events listener;
    String status="USB desconectado";
    int width, height;
    String failure;
    /**
     * Bumped whenever a session ends, is stopped or the service is destroyed, which invalidates
     * every callback already posted by the old receiver.
     */
    int generation;

    static boolean hasActiveSession() {
        MirrorSessionService service=current;
        return service != null && service.active();
    }

    @Override public void onCreate() {
        super.onCreate();
        current=this;
    }

    @Override public IBinder onBind(Intent intent) { return binder; }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action comes from the notification's Detener button.
        if(intent != null && "stop".equals(intent.getAction())) stopSession();
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    boolean active() { return receiver != null; }

    /**
     * Replays the cached status and, once known, the video size so a newly attached UI catches up;
     * a new observer replaces the previous one.
     */
    void observe(MirrorReceiver.Events candidate) {
        listener=candidate;
        if(candidate != null) {
            candidate.status(status);
            if(width>0) candidate.size(width,height);
        }
    }

    /**
     * Clears only a matching listener, so a late call from an old UI cannot drop a newer one.
     */
    void unobserve(MirrorReceiver.Events candidate) { if(listener == candidate) listener=null; }
    void attach(Surface surface) { if(receiver != null) receiver.setSurface(surface); }
    void detach(Surface surface) { if(receiver != null) receiver.clearSurface(surface); }


    void begin() {
        // Calling startService makes the service started, so it stays alive after clients unbind;
        // the foreground notification carries a stop action.
        if(receiver != null) return;
        startService(new Intent(this, MirrorSessionService.class));
        NotificationManager manager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(PlatformApi.notificationChannel("usb_session","Duplicación USB",NotificationManager.IMPORTANCE_LOW));
        Notification.Builder notification=Build.VERSION.SDK_INT >= 26 ? PlatformApi.notificationBuilder(this,"usb_session") : new Notification.Builder(this);
        PendingIntent stop=PendingIntent.getService(this,1,new Intent(this,MirrorSessionService.class).setAction("stop"),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        notification.setSmallIcon(android.R.drawable.ic_menu_share).setContentTitle("AutoHU · conexión USB").setContentText("La conexión continúa durante reversa y clima").setOngoing(true).addAction(new Notification.Action.Builder(null,"Detener",stop).build());
        startForeground(10,notification.build());
        LauncherClock.INSTANCE.connected=true;
        LauncherClock.INSTANCE.phoneActive=false;

        int own=++generation; failure=null; width=height=0;
        receiver=new MirrorReceiver(MirrorSessionService.this, new MirrorReceiver.Events() {
            // Posting moves each callback from the session thread to the main thread, where all
            // service fields are read and written.
            @Override public void status(String text) { main.post(() -> { if(own==generation) { status=text; if(listener!=null) listener.status(text); } }); }
            @Override public void resetVideo() { main.post(() -> { if(own==generation) { width=height=0; if(listener!=null) listener.resetVideo(); } }); }
            @Override public void clock(long utc,String zone,int offsetSeconds,long seq) {
                main.post(() -> {
                    // The clock is persisted, forwarded and confirmed back over USB only when
                    // LauncherClock.phone accepts it.
                    if(own!=generation || !LauncherClock.INSTANCE.phone(utc,zone,offsetSeconds,SystemClock.elapsedRealtime())) return;
                    ClockPreferences.save(MirrorSessionService.this, zone, offsetSeconds);
                    if(listener!=null) listener.clock(utc,zone,offsetSeconds);
                    // While no video size is known, the status line reports the clock update
                    // instead.
                    if(width==0) { status="Hora USB actualizada"; if(listener!=null) listener.status(status); }
                    if(receiver!=null) receiver.usb.confirmClock(seq);
                });
            }
            @Override public void size(int nextWidth,int nextHeight) { main.post(() -> { if(own==generation) { width=nextWidth; height=nextHeight; if(listener!=null) listener.size(nextWidth,nextHeight); } }); }
            @Override public void ended() { main.post(() -> {
                if(own!=generation) return;
                // Failure is read before the receiver is dropped, and bumping generation discards
                // callbacks still queued from it.
                failure=receiver==null?null:receiver.failure; receiver=null; generation++;
                LauncherClock.INSTANCE.connected=false;
                LauncherClock.INSTANCE.phoneActive=false;
                status="USB desconectado"; width=height=0;
                stopForeground(true); stopSelf(); if(listener!=null) listener.ended();
            }); }
        });
        receiver.start();
    }

    void stopSession() {
        LauncherClock.INSTANCE.connected=false;
        LauncherClock.INSTANCE.phoneActive=false;
        MirrorReceiver session=receiver;
        // Bumping generation before close makes the receiver's own ended callback return early,
        // which is why listener.ended is called directly here.
        receiver=null; generation++; if(session!=null) session.close();
        status="USB desconectado"; width=height=0;
        stopForeground(true); stopSelf(); if(listener!=null) listener.ended();
    }

    @Override public void onDestroy() {
        if(current==this) current=null;
        LauncherClock.INSTANCE.connected=false;
        LauncherClock.INSTANCE.phoneActive=false;
        // The listener is dropped as well, so nothing reaches a UI after the service is gone.
        MirrorReceiver session=receiver; receiver=null; generation++; listener=null; if(session!=null) session.close();
        super.onDestroy();
    }

    /**
     * In-process binder that hands clients the service instance directly.
     */
    final class LocalBinder extends Binder {
        MirrorSessionService service() { return MirrorSessionService.this; }
    }
}
