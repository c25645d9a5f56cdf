package com.zalnoza.launcherlab.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.ImageReader;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnoza.launcherlab.MainActivity;
import com.zalnoza.launcherlab.MirrorSessionService;
import com.zalnoza.launcherlab.UsbAttachActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: it plays Android's part under Robolectric and no more. It serves
 * MirrorSessionService's binder to bindService, starts MainActivity from the launcher intent,
 * resumes it with window focus, runs the main looper for a few seconds, saves the window as
 * target/launcher.png and prints the texts on screen. With -Dphone it plugs in the phone stand-in
 * after a second (-Dphone.video=WxH, -Dphone.time=ISO instant, -Dphone.zone=zone id) and fires
 * UsbAttachActivity as the system does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbPhone.Connection.class, LauncherStart.ShownSurface.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {
    @Test public void start() throws Exception {
        MtkDecoder.install();
        serve();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> launcher = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        UsbPhone phone = null;
        if (System.getProperty("phone") != null) {
            run(1000);
            String[] video = System.getProperty("phone.video", "1280x720").split("x");
            phone = new UsbPhone(Integer.parseInt(video[0]), Integer.parseInt(video[1]),
                    Instant.parse(System.getProperty("phone.time", Instant.now().toString())).toEpochMilli(),
                    System.getProperty("phone.zone", "America/Santiago"));
            attach(launcher, phone.plug());
        }
        run(4000);
        View window = launcher.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Pantalla guardada en " + png.getAbsolutePath());
        print(window);
        if (phone != null) System.out.println("Recibos de hora en el teléfono: " + phone.confirmed);
    }

    /** Hands MirrorSessionService's binder to bindService, as the system does. */
    public static MirrorSessionService serve() {
        MirrorSessionService service = Robolectric.setupService(MirrorSessionService.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MirrorSessionService.class), service.onBind(null));
        return service;
    }

    /** Starts the activity, resumes it and gives its window focus. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
    }

    /**
     * A phone that matches xml/phone_device_filter was plugged in: the system shows
     * UsbAttachActivity over the launcher and hands the launcher the intent it starts.
     */
    public static void attach(ActivityController<MainActivity> launcher, UsbDevice device) {
        launcher.windowFocusChanged(false).pause();
        Robolectric.buildActivity(UsbAttachActivity.class, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device)).create().destroy();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (open != null) launcher.newIntent(open);
        launcher.resume().windowFocusChanged(true);
    }

    /** Runs the main looper for the given time, letting the USB thread work between steps. */
    public static void run(long millis) throws InterruptedException {
        for (long spent = 0; spent < millis; spent += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(40);
        }
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }

    /**
     * The host's part for a SurfaceView: the window system gives it a valid Surface once it is
     * attached and takes it back when it leaves, telling the holder's callbacks each time.
     */
    @Implements(SurfaceView.class)
    public static class ShownSurface extends ShadowSurfaceView {
        @RealObject SurfaceView view;
        Holder holder;

        @Implementation protected SurfaceHolder getHolder() {
            if (holder == null) {
                holder = new Holder();
                view.addOnAttachStateChangeListener(holder);
                if (view.isAttachedToWindow()) holder.onViewAttachedToWindow(view);
            }
            return holder;
        }
    }

    static final class Holder implements SurfaceHolder, View.OnAttachStateChangeListener {
        final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        Surface surface = new Surface();
        ImageReader reader;

        Holder() { surface.release(); }

        // Created on the next frame, as the window system does, after the callbacks are added.
        @Override public void onViewAttachedToWindow(View view) {
            view.post(() -> {
                if (!view.isAttachedToWindow() || surface.isValid()) return;
                reader = ImageReader.newInstance(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), PixelFormat.RGBA_8888, 2);
                surface = reader.getSurface();
                for (Callback callback : callbacks) callback.surfaceCreated(this);
            });
        }

        @Override public void onViewDetachedFromWindow(View view) {
            if (!surface.isValid()) return;
            for (Callback callback : callbacks) callback.surfaceDestroyed(this);
            surface.release();
            reader.close();
        }

        @Override public void addCallback(Callback callback) { callbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) {}
        @Override public void setFixedSize(int width, int height) {}
        @Override public void setSizeFromLayout() {}
        @Override public void setFormat(int format) {}
        @Override public void setKeepScreenOn(boolean screenOn) {}
        @Override public Canvas lockCanvas() { return null; }
        @Override public Canvas lockCanvas(Rect dirty) { return null; }
        @Override public void unlockCanvasAndPost(Canvas canvas) {}
        @Override public Rect getSurfaceFrame() { return new Rect(); }
        @Override public Surface getSurface() { return surface; }
    }
}
