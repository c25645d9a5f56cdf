/*
 * Runs the launcher's home screen. It builds the dashboard through DashboardUi, binds to
 * MirrorSessionService, and shows the phone's mirrored video in a SurfaceView placed inside the
 * body row. GPS fixes feed both the header clock and the speed readout. Service events arrive
 * through observer, which creates or removes the video frame, and connectPresentation hands the
 * current surface to the service whenever the activity resumes or the service connects. A
 * one-second usbWatch poll starts a session when a phone appears, and a one-second expire tick
 * clears stale speed, both running only between onResume and onPause.
 */
package com.zalnoza.launcherlab;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

public class MainActivity extends Activity implements LocationListener {
    /**
     * Receives session events from the bound service; connectPresentation registers it, and onStop
     * and onDestroy remove it.
     */
    final MirrorReceiver.Events observer = new MirrorReceiver.Events() {
        public void status(String value) {
            // The disconnected status shows as blank text, and the mirror button follows whether
            // the service session is still active.
            state.setText("USB desconectado".equals(value) ? "" : value);
            ui.updateMirrorButton(service != null && service.active());
        }
        public void size(int w, int h) {
            // The first size event while resumed with an active session builds the video frame;
            // createPresentation zeroes videoWidth and videoHeight, so the assignment after it
            // must come second to keep the real size.
            if (!mirroring && resumed && service != null && service.active()) createPresentation();
            videoWidth = w; videoHeight = h;
            if (mirroring) {
                // A width greater than the height selects landscape video mode; fitVideo is posted
                // so it measures after the mode change has been laid out.
                ui.videoMode(w > h);
                video.post(() -> fitVideo());
            }
        }
        public void resetVideo() { hideMirror(); }
        public void ended() {
            hideMirror();
            if (service != null && service.failure != null) state.setText(service.failure);
        }
        // The event arguments are unused; headerUpdated is reset to -10000 before updateHeader is
        // called.
        public void clock(long utc, String zone, int offsetSeconds) { ui.headerUpdated = -10000L; ui.updateHeader(); }
    };

    LinearLayout root, body, dashboard;
    DashboardUi ui;
    FrameLayout video;
    FrameLayout boardToggle;
    SurfaceView mirrorSurface;
    TextView state, speed;
    LocationManager gps;
    /**
     * resumed spans onResume to onPause; mirroring is true while the video frame sits in body;
     * preview comes from the intent extra and suppresses automatic USB starts.
     */
    boolean resumed, mirroring, preview;
    MirrorSessionService service;
    boolean bound;
    /**
     * Holds the bindService result, so onDestroy unbinds only a binding that was accepted.
     */
    boolean bindingRequested;
    /**
     * Set when a start is requested before the service connects, and replayed once in
     * onServiceConnected.
     */
    boolean pendingStart;
    // Location is asked once per instance; a denial is not asked again on the resume it causes.
    boolean locationAsked;
    int videoWidth, videoHeight;
    /**
     * Elapsed-realtime milliseconds of the last clock log line, which limits logging to one line
     * per 30 seconds.
     */
    long lastGpsClockLog;
    Dialog appsDialog;
    /**
     * The surface last handed to service.attach; it is detached in hideMirror, onStop and
     * onDestroy.
     */
    Surface attachedSurface;
    /**
     * Device name from an attach intent; a poll that finds this name starts a session even without
     * window focus or when the phone is already in lastUsb.
     */
    String usbAttachName;
    BtMetadataBridge btMetadata;

    final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((MirrorSessionService.LocalBinder)binder).service();
            bound = true;
            // When resumed, the surface is attached at once; otherwise onResume calls
            // connectPresentation later.
            if (resumed) connectPresentation();
            if (pendingStart) { pendingStart = false; startUsbSession(); }
        }
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
            service = null;
            hideMirror();
            state.setText("Sesión USB interrumpida");
        }
    };
    String lastUsb;
    final Handler handler = new Handler();
    /**
     * Polls for an attached phone and decides whether to start a session automatically.
     */
    final Runnable usbWatch = new Runnable() {
        public void run() {
            String found = UsbHostLink.attachedPhone(MainActivity.this);
            if (found == null) {
                lastUsb = null;
                usbAttachName = null;
            } else {
                // Example: an attach intent names phone P and the poll finds P, so attachStart is
                // true and a session starts even if lastUsb is already P. A phone found without an
                // intent starts a session only if it differs from lastUsb and the window has
                // focus.
                boolean attachStart = found.equals(usbAttachName);
                if (service != null && service.active()) {
                    // A phone seen during an active session is recorded so it does not trigger a
                    // new start later; the attach-intent device is left unrecorded, so its name
                    // stays pending.
                    if (!attachStart) lastUsb = found;
                } else if (!preview
                        && (attachStart || (!found.equals(lastUsb) && hasWindowFocus()))) {
                    lastUsb = found;
                    // Cleared so that one attach intent causes only one start.
                    usbAttachName = null;
                    if (attachStart)
                        Log.i("AutoHUMirrorUSB", "Starting USB from device attachment");
                    startUsbSession();
                }
            }
            // The poll reschedules itself on every run; onPause removes it.
            handler.postDelayed(this, 1000);
        }
    };

    public void onCreate(Bundle state) {
        super.onCreate(state);
        preview = getIntent().getBooleanExtra("preview", false);
        if (UsbAttachActivity.OPEN_USB.equals(getIntent().getAction()))
            usbAttachName = getIntent().getStringExtra(UsbAttachActivity.USB_DEVICE_NAME);
        // On API 33 and later, back goes through the dispatcher with the same rule as
        // onBackPressed: stop mirroring first, and otherwise finish only when this activity is not
        // the task root.
        if (Build.VERSION.SDK_INT >= 33) {
            PlatformApi.backInvokedDispatcher(this).registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
                        if (mirroring) stopMirror();
                        else if (!isTaskRoot()) finish();
                    });
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Immersive sticky fullscreen with hidden navigation
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        ClockPreferences.load(this);
        ui = new DashboardUi(this);
        ui.build();
        // The bridge pushes metadata into ui.metadata until onDestroy closes it.
        btMetadata = new BtMetadataBridge(this, ui::metadata);
        btMetadata.start();
        gps = (LocationManager)getSystemService(LOCATION_SERVICE);
        // BIND_AUTO_CREATE creates the service if it is not running; the session itself starts
        // only through startUsbSession.
        bindingRequested = bindService(new Intent(this, MirrorSessionService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent. An attach intent clears lastUsb
        // so the same phone can start again, and while resumed it reruns usbWatch now; the
        // removeCallbacks call stops two polling chains from running at once.
        setIntent(intent);
        preview = intent.getBooleanExtra("preview", false);
        if (UsbAttachActivity.OPEN_USB.equals(intent.getAction())) {
            lastUsb = null;
            usbAttachName = intent.getStringExtra(UsbAttachActivity.USB_DEVICE_NAME);
            if (resumed) {
                handler.removeCallbacks(usbWatch);
                handler.post(usbWatch);
            }
        }
    }
    void launch(String pack, String cls) {
        // For these two packages, an active session is stopped before the other app opens; any
        // failure to start the activity becomes a toast.
        if (pack.equals("com.zalnoza.autohu") || pack.equals("net.easyconn")) {
            if (service != null && service.active()) stopMirror();
        }
        try {
            startActivity(new Intent().setComponent(new ComponentName(pack, cls)));
        } catch (Exception ignored) { toast("No se pudo abrir esta función"); }
    }

    void oem(String activity) { launch("com.ts.MainUI", activity); }

    /**
     * Same session check as launch, but it resolves the package's launch intent, and a null intent
     * means the app is not installed.
     */
    void openPackage(String pack) {
        if (pack.equals("com.zalnoza.autohu") || pack.equals("net.easyconn")) {
            if (service != null && service.active()) stopMirror();
        }
        Intent intent = getPackageManager().getLaunchIntentForPackage(pack);
        if (intent != null) startActivity(intent);
        else toast("Aplicación no instalada");
    }

    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    void settings() {
        new AlertDialog.Builder(this).setTitle("Opciones del launcher")
                .setItems(new String[]{"Color de acento", "Color del auto", "Abrir BT Música", "Menú original", "Inicializar BT al arrancar (opcional)", "Elegir launcher principal"}, (d,w) -> {
                    // Item indexes: 0 accent, 1 car color, 2 BT music, 4 boot priming toggle, 5
                    // toast only; index 3 falls through to the final else and opens the stock
                    // launcher.
                    if (w == 5) toast("El firmware rechazó el registro HOME. Esta edición conserva el inicio original.");
                    else if (w == 2) oem("com.ts.bt.BtMusicActivity");
                    else if (w == 4) {
                        // The flag is read when the dialog is built, and the button writes its
                        // inverse; enabling it without usage access opens the usage-access
                        // settings screen.
                        boolean on = getPreferences(MODE_PRIVATE).getBoolean("prime_bt", false);
                        new AlertDialog.Builder(this).setTitle("BT Música al iniciar")
                                .setMessage("Opción experimental, desactivada por defecto. Abre BT Música y vuelve tras 2.5 segundos solo si sigue al frente. Necesita acceso de uso para evitar volver encima de reversa o clima; si no puede verificar la app, no regresa automáticamente.")
                                .setPositiveButton(on ? "Desactivar" : "Activar", (dialog, which) -> {
                                    getPreferences(MODE_PRIVATE).edit().putBoolean("prime_bt", !on).apply();
                                    if (!on && !BootMusicPrimer.allowed(this))
                                        try { startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)); }
                                        catch (Exception ignored) { toast("Acceso de uso no disponible"); }
                                })
                                .setNegativeButton("Cancelar", null).show();
                    }
                    else if (w == 1) CarAppearance.choose(this);
                    else if (w == 0) AccentAppearance.choose(this);
                    else launch("com.android.launcher", "com.android.launcher2.Launcher");
                }).setNegativeButton("Cerrar", null).show();
    }

    void apps() {
        // Only one drawer at a time; ambient is turned off while it is open.
        if (appsDialog != null && appsDialog.isShowing()) return;
        ui.ambient(false);
        appsDialog = AppsDrawer.show(this);
    }
    void receiveClock() { startUsbSession(); toast("En el teléfono pulsa Solo enviar hora o Actualizar hora"); }
    /**
     * Toggles mirroring: an active session is stopped, otherwise one is started.
     */
    void mirror() {
        preview = false;
        if (service != null && service.active()) { stopMirror(); return; }
        startUsbSession();
    }

    void startUsbSession() {
        preview = false;
        // With no service yet, the request is deferred through pendingStart.
        if (service == null) {
            pendingStart = true;
            toast("Preparando conexión USB");
            return;
        }
        // begin runs only when the session is inactive, so repeated calls do not restart a running
        // session.
        if (!service.active()) service.begin();
        connectPresentation();
    }

    void connectPresentation() {
        if (service == null) return;
        // With an inactive session, any leftover video is removed, but the observer still
        // registers so a later size event can build the frame.
        if (!service.active()) { if (mirroring) hideMirror(); service.observe(observer); return; }
        if (!mirroring && service.width > 0) createPresentation();
        service.observe(observer);
        // If the surface is not valid yet, the SurfaceHolder callback in createPresentation
        // attaches it when it is created.
        if (mirrorSurface == null || !mirrorSurface.getHolder().getSurface().isValid()) return;
        attachedSurface = mirrorSurface.getHolder().getSurface();
        service.attach(attachedSurface);
    }

    void createPresentation() {
        mirroring = true;
        video = new FrameLayout(this);
        video.setBackgroundColor(Color.BLACK);
        // Inserted at index 1 of body with width 0 and weight 1, so the video takes the leftover
        // width of the row.
        body.addView(video, 1, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        mirrorSurface = new SurfaceView(this);
        videoWidth = videoHeight = 0;
        video.addView(mirrorSurface, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mirrorSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            // The surface this callback attached; surfaceDestroyed detaches only that one, and
            // clears attachedSurface only if it still points to it.
            private Surface owned;
            public void surfaceCreated(SurfaceHolder holder) {
                // While paused or unbound, nothing is attached here; connectPresentation attaches
                // on the next resume.
                if (!resumed || service == null) return;
                owned = holder.getSurface();
                attachedSurface = owned;
                service.attach(owned);
            }
            public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {}
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (service != null && owned != null) service.detach(owned);
                if (attachedSurface == owned) attachedSurface = null;
                owned = null;
            }
        });
        boardToggle = ui.fullscreenControl(() -> ui.toggleDashboard());
        // Converts 48 dp to pixels with rounding: at density 1.5, 72 + 0.5 truncates to 72.
        int size = (int)(48 * getResources().getDisplayMetrics().density + 0.5f);
        FrameLayout.LayoutParams toggleParams = new FrameLayout.LayoutParams(
                size, size, Gravity.TOP | Gravity.RIGHT);
        toggleParams.topMargin = 12;
        toggleParams.rightMargin = 12;
        video.addView(boardToggle, toggleParams);
        ui.videoMode(false);
        video.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,orr,ob) -> fitVideo());
    }

    void hideMirror() {
        // Detaches before the views are dropped, so the service does not keep rendering into a
        // destroyed surface.
        if (service != null && attachedSurface != null) service.detach(attachedSurface);
        attachedSurface = null;
        mirroring = false;
        ui.videoMode(false);
        if (video != null) { body.removeView(video); video = null; }
        mirrorSurface = null;
        boardToggle = null;
        state.setText("");
    }

    /**
     * Scales the video to fit the frame while keeping its aspect ratio. Example: a 1000x600 frame
     * and 1280x720 video give scale min(0.78125, 0.833) = 0.78125, so the surface is 1000x562,
     * centered.
     */
    void fitVideo() {
        if (!mirroring || video == null || videoWidth == 0 || videoHeight == 0) return;
        int w = video.getWidth(), h = video.getHeight();
        if (w == 0 || h == 0) return;
        float scale = Math.min((float)w / videoWidth, (float)h / videoHeight);
        int sw = Math.max(1, (int)(videoWidth * scale));
        int sh = Math.max(1, (int)(videoHeight * scale));
        // Layout params are replaced only when the size changes; this call runs from a layout
        // listener, and replacing them every time would request layout again and again.
        if (mirrorSurface.getLayoutParams().width != sw || mirrorSurface.getLayoutParams().height != sh)
            mirrorSurface.setLayoutParams(new FrameLayout.LayoutParams(sw, sh, Gravity.CENTER));
    }
    void stopMirror() {
        pendingStart = false;
        usbAttachName = null;
        // Records the phone that is still attached, so usbWatch does not restart the session right
        // after the user stopped it.
        lastUsb = UsbHostLink.attachedPhone(this);
        if (service != null) service.stopSession();
        hideMirror();
    }

    protected void onResume() {
        super.onResume();
        resumed = true;
        connectPresentation();
        ui.ambient(true);
        // The USB poll waits 1.5 seconds and boot music priming waits 800 ms after resume; the
        // speed-expiry tick starts at once.
        handler.post(expire);
        handler.postDelayed(usbWatch, 1500);
        handler.postDelayed(() -> BootMusicPrimer.maybeStart(this), 800);
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) startGps();
        else if (!locationAsked) {
            locationAsked = true;
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    /**
     * The permission is checked inside the method, so the lint warning does not apply.
     */
    @SuppressLint("MissingPermission")
    void startGps() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        // Updates come at most once per second, with no minimum distance.
        try { gps.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, this); } catch (Exception e) { toast("GPS no disponible"); }
    }

    public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        super.onRequestPermissionsResult(code, p, r);
        // Request code 1 matches onResume, and r[0] is the fine-location result.
        if (code == 1 && r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED) startGps();
    }

    protected void onPause() {
        super.onPause();
        resumed = false;
        ui.ambient(false);
        // Zeroing lastFix and clearing speed keeps an old reading from showing after returning.
        lastFix = 0;
        ui.speed(null);
        handler.removeCallbacks(expire);
        handler.removeCallbacks(usbWatch);
        gps.removeUpdates(this);
    }

    protected void onStop() {
        super.onStop();
        // Stops observing and detaches the surface while hidden; the video views stay, and
        // connectPresentation reattaches on resume.
        if (service != null) {
            service.unobserve(observer);
            if (attachedSurface != null) service.detach(attachedSurface);
        }
        attachedSurface = null;
    }

    protected void onDestroy() {
        if (btMetadata != null) btMetadata.close();
        if (appsDialog != null) { appsDialog.dismiss(); appsDialog = null; }
        if (service != null) { service.unobserve(observer); if (attachedSurface != null) service.detach(attachedSurface); }
        // Unbinds only when bindService succeeded, since unbinding a binding that was never made
        // throws.
        if (bindingRequested) {
            unbindService(serviceConnection);
            bound = false;
            bindingRequested = false;
        }
        super.onDestroy();
    }

    /**
     * Mirroring is stopped first; the task root ignores back, so the home screen cannot be closed
     * with it.
     */
    public void onBackPressed() {
        if (mirroring) stopMirror();
        else if (!isTaskRoot()) super.onBackPressed();
    }

    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Immersive flags are set again on every focus gain; ambient runs only while both focused
        // and resumed.
        if (focus) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        ui.ambient(focus && resumed);
    }

    /**
     * Elapsed-realtime milliseconds of the fix that last produced a speed, or 0 when none did.
     */
    long lastFix;
    final Runnable expire = new Runnable() { public void run() {
        // Speed is cleared when no valid fix has arrived for 5 seconds; with lastFix at 0 this
        // always clears.
        if (SystemClock.elapsedRealtime() - lastFix >= 5000) ui.speed(null);
        handler.postDelayed(this, 1000);
    }};

    public void onLocationChanged(Location l) {
        long now = SystemClock.elapsedRealtime();
        // Only non-mock fixes from the gps provider reach LauncherClock, together with the fix's
        // boot time in milliseconds and the current time.
        boolean accepted = "gps".equals(l.getProvider()) && !l.isFromMockProvider()
                && LauncherClock.INSTANCE.gps(l.getTime(),
                l.getElapsedRealtimeNanos() / 1_000_000, now);
        if (now - lastGpsClockLog > 30000) {
            lastGpsClockLog = now;
            Log.i("AutoHUClock", "gpsUtc=" + l.getTime()
                    + " ageMs=" + (now - l.getElapsedRealtimeNanos() / 1_000_000)
                    + " accepted=" + accepted);
        }
        if (accepted) ui.updateHeader();
        // Fix time in milliseconds since boot, so now minus fixTime is the fix's age passed to
        // GpsSpeedPolicy.
        long fixTime = l.getElapsedRealtimeNanos() / 1_000_000;
        Float gpsSpeed = GpsSpeedPolicy.kmh(
                "gps".equals(l.getProvider()) && !l.isFromMockProvider(), l.hasSpeed(),
                l.getSpeed(), l.hasAccuracy(), l.getAccuracy(), now - fixTime);
        // A rejected speed sets lastFix to 0, so the next expire tick clears the display.
        lastFix = gpsSpeed == null ? 0 : fixTime;
        ui.speed(gpsSpeed, fixTime);
    }
    public void onProviderDisabled(String p) { ui.speed(null); }
    public void onProviderEnabled(String p) {}
    public void onStatusChanged(String p,int s,Bundle e) {}
}
