/*
 * Builds and drives the launcher's main screen in code: a header row, a body with a music-and-dock
 * sidebar, a central road preview and a speed dashboard, plus dialogs opened from taps. build()
 * must run once before the other methods, because it creates every view they later update and
 * stores some of them on the activity. Accent-coloured pieces register an AccentTarget callback,
 * so applyAccent can recolour the whole screen by replaying them, then repaint the custom views
 * that are not in that list. Speed samples, clock refreshes, track metadata and orientation
 * changes come in through speed, updateHeader, metadata and videoMode, which only change existing
 * views. Layout sizes are raw pixels unless converted with the display density, and text sizes are
 * in sp.
 */
package com.zalnoza.launcherlab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * Holds references to the views it builds so that later calls can update them in place; all
 * colours are opaque ARGB ints.
 */
final class DashboardUi {
    /**
     * Callback that repaints one accent-coloured element; each element built with the accent adds
     * one to accentTargets.
     */
    interface AccentTarget { void tint(int accent); }

    /**
     * Stroke-only vector icon drawn on a 24 by 24 grid that is stretched to the view's size, so
     * the 1.7 stroke width scales with it.
     */
    static final class IconView extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final int kind;
        int color;

        /**
         * Hidden from accessibility because the clickable container around the icon carries the
         * description.
         */
        IconView(Context context, int kind, int color) {
            super(context);
            this.kind = kind;
            this.color = color;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * invalidate() is needed because onDraw reads color on each draw.
         */
        void setTint(int color) { this.color = color; invalidate(); }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Maps the 24-unit design grid onto the view; a 22 px view draws each unit at about
            // 0.92 px.
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            paint.setColor(color);
            paint.setStrokeWidth(1.7f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            // kind selects the shape. 0 draws a two-by-two grid of 6-unit rounded squares at
            // offsets 4 and 14. 1 draws two stems joined at the top, each ending in an oval. 2
            // draws a closed four-segment arrowhead. 3 draws two overlapping rounded rectangles.
            // Kind 5 and any unlisted value reach the final branch.
            if (kind == 0) {
                for (int x = 4; x <= 14; x += 10) for (int y = 4; y <= 14; y += 10)
                    canvas.drawRoundRect(x, y, x + 6, y + 6, 1, 1, paint);
            } else if (kind == 1) {
                // Stems and a slanted bar, ending in two ovals drawn as note heads.
                canvas.drawLine(9, 17, 9, 5, paint);
                canvas.drawLine(9, 5, 19, 3, paint);
                canvas.drawLine(19, 3, 19, 15, paint);
                canvas.drawOval(3, 16, 9, 21, paint);
                canvas.drawOval(13, 14, 19, 19, paint);
            } else if (kind == 2) {
                canvas.drawLine(4, 20, 12, 3, paint);
                canvas.drawLine(12, 3, 20, 20, paint);
                canvas.drawLine(20, 20, 12, 15, paint);
                canvas.drawLine(12, 15, 4, 20, paint);
            } else if (kind == 3) {
                canvas.drawRoundRect(3, 3, 17, 16, 1, 1, paint);
                canvas.drawRoundRect(8, 8, 22, 21, 1, 1, paint);
            } else if (kind == 4) {
                // Antena: base, mástil y dos ondas.
                canvas.drawCircle(12, 10, 2, paint);
                canvas.drawLine(12, 12, 12, 21, paint);
                // Both arcs start at 140 degrees and sweep 260, so they stay open at the bottom
                // where the mast is. The outer one extends slightly past the top of the grid.
                canvas.drawArc(5, 3, 19, 17, 140, 260, false, paint);
                canvas.drawArc(1, -1, 23, 21, 140, 260, false, paint);
            } else if (kind == 6) {
                canvas.drawLine(10, 2, 10, 22, paint);
                canvas.drawLine(10, 2, 17, 8, paint);
                canvas.drawLine(17, 8, 5, 18, paint);
                canvas.drawLine(5, 6, 17, 16, paint);
                canvas.drawLine(17, 16, 10, 22, paint);
            } else if (kind == 7) {
                // Marco de la acción de pantalla completa.
                canvas.drawRect(4, 4, 20, 20, paint);
            } else if (kind == 8) {
                // Moneda de la acción de apoyo.
                canvas.drawCircle(12, 12, 9, paint);
                canvas.drawCircle(12, 12, 6, paint);
                canvas.drawLine(10, 9, 14, 9, paint);
                canvas.drawLine(10, 15, 14, 15, paint);
            } else {
                // Final branch: a rounded body with a sloped roof and two small circles along its
                // lower half.
                canvas.drawRoundRect(3, 10, 21, 20, 2, 2, paint);
                canvas.drawLine(5, 10, 8, 4, paint);
                canvas.drawLine(8, 4, 16, 4, paint);
                canvas.drawLine(16, 4, 19, 10, paint);
                canvas.drawCircle(7, 15, 1, paint);
                canvas.drawCircle(17, 15, 1, paint);
            }
            // Restores the unscaled canvas so the scale does not leak into later drawing.
            canvas.restore();
        }
    }

    /**
     * Speed dial: a grey 250-degree track, an accent arc proportional to speed, and tick marks cut
     * across both.
     */
    static final class GaugeView extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        int accent;
        /**
         * A null speed draws only the empty track.
         */
        Integer speed;

        GaugeView(Context context) { super(context); }
        void setAccent(int accent) { this.accent = accent; invalidate(); }
        void setSpeed(Integer speed) { this.speed = speed; invalidate(); }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The radius fits both the width and the height, and the centre is pushed down by 5%
            // of the radius to balance the open bottom of the arc. For a 224 by 300 view, r =
            // min(89.6, 138) = 89.6.
            float r = Math.min(getWidth() * 0.40f, getHeight() * 0.46f), cx = getWidth() / 2f, cy = getHeight() / 2f + r * 0.05f;
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(12); paint.setColor(Color.rgb(48, 61, 80));
            // Starts at 145 degrees, measured clockwise from the positive x axis on Android, and
            // sweeps 250. This leaves a 110-degree gap centred on the bottom.
            canvas.drawArc(cx - r, cy - r, cx + r, cy + r, 145, 250, false, paint);
            paint.setStrokeWidth(13); paint.setColor(accent);
            // Speed is capped at 180, and the sweep is at least 2 degrees so that a standing car
            // still shows a dot. For example, 90 km/h gives 250 * 90 / 180 = 125 degrees, and 250
            // km/h is held at the full 250.
            if (speed != null) canvas.drawArc(cx - r, cy - r, cx + r, cy + r, 145,
                    Math.max(2, 250 * Math.min(speed, 180) / 180f), false, paint);
            paint.setStrokeWidth(1); paint.setColor(Color.rgb(8, 17, 26));
            // Draws 71 radial lines, i from 0 to 70, spaced 250/70, about 3.57 degrees apart. Each
            // is 14 px long, centred on the radius, and drawn in a near-background colour so that
            // it splits the arc into segments.
            for (int i = 0; i <= 70; i++) {
                double a = Math.toRadians(145 + 250 * i / 70f);
                float inner = r - 7;
                float outer = r + 7;
                canvas.drawLine(cx + (float) Math.cos(a) * inner, cy + (float) Math.sin(a) * inner,
                        cx + (float) Math.cos(a) * outer, cy + (float) Math.sin(a) * outer, paint);
            }
        }
    }

    // Onda estática que se muestra mientras no hay canción.
    static final class IdleMusicMark extends View {
        /**
         * Only its alpha (110) and RGB change after construction.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path wave = new Path();

        /**
         * Hidden from accessibility because it is only decoration next to the song text.
         */
        IdleMusicMark(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            paint.setColor(Color.argb(110, 0, 222, 242));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Built once in a 120 by 24 box: four 30-unit periods, each made of two cubic curves
            // that leave and return to the midline y = 12.
            wave.moveTo(0, 12);
            for (int n = 0; n < 4; n++) {
                float x = n * 30f;
                wave.cubicTo(x + 8, 1, x + 7, 23, x + 15, 12);
                wave.cubicTo(x + 23, 1, x + 22, 23, x + 30, 12);
            }
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Stretches the fixed 120 by 24 path to whatever size the view gets. build gives it
            // exactly that size in pixels, so the scale there is 1.
            canvas.scale(getWidth() / 120f, getHeight() / 24f);
            canvas.drawPath(wave, paint);
            canvas.restore();
        }
        // Conserva la transparencia inicial (110) con el nuevo color.
        void setAccent(int color) { paint.setColor((color & 0x00ffffff) | 0x6e000000); invalidate(); }
    }

    /**
     * Owning activity; build() also writes several of its fields (root, body, dashboard, state,
     * speed).
     */
    final MainActivity activity;
    ImageView carImage;
    TextView gpsLabel;
    GaugeView gauge;
    /**
     * Text last written to the speed label. It stays null until the first sample, and "—" means
     * there is no speed. It lets speed() skip work when the rounded value has not changed, and
     * lets applyAccent pick the GPS label colour.
     */
    String lastSpeed;
    RoadSceneView roadScene;
    LinearLayout sidebar;
    LinearLayout music;
    IdleMusicMark idleMusic;
    TextView songTitle;
    TextView songArtist;
    TextView songAlbum;
    TextView musicNote;
    TextView clock;
    LinearLayout header;
    FrameLayout navigationPreview;
    LinearLayout navigation;
    TextView mirrorButton;
    /**
     * True when the user asked to keep the dashboard visible in landscape; videoMode clears it in
     * portrait.
     */
    boolean dashboardPinned;
    /**
     * Orientation from the last videoMode call, reused by toggleDashboard.
     */
    boolean lastLandscape;
    /**
     * Current accent colour. Helpers read it when they create a view, and applyAccent replaces it.
     */
    int accent;
    final ArrayList<AccentTarget> accentTargets = new ArrayList<>();

    static final int INK = Color.rgb(245, 247, 250);
    static final int MUTED = Color.rgb(153, 168, 186);
    /**
     * Starts 10 s in the past so that the first updateHeader passes the one-second throttle, since
     * elapsedRealtime is never negative.
     */
    long headerUpdated = -10_000;

    /**
     * The accent is read before build() so that views created there take the chosen colour from
     * the start.
     */
    DashboardUi(MainActivity activity) { this.activity = activity; accent = AccentAppearance.color(activity); }

    /**
     * Linear per-channel mix that drops alpha, so the result is always opaque. For example, from
     * (8,17,26) towards white at 0.30 gives red 8*0.7 + 255*0.3 = 82.1 → 82, green 88, blue 95.
     */
    static int blend(int from, int to, float amount) {
        float inverse = 1f - amount;
        return Color.rgb(Math.round(Color.red(from) * inverse + Color.red(to) * amount),
                Math.round(Color.green(from) * inverse + Color.green(to) * amount),
                Math.round(Color.blue(from) * inverse + Color.blue(to) * amount));
    }

    /**
     * Same as text() in the accent colour, but also registered so that applyAccent recolours it.
     */
    TextView accentText(String value, int size, boolean medium) {
        TextView view = text(value, size, accent, medium);
        accentTargets.add(view::setTextColor);
        return view;
    }

    /**
     * Accent-tinted icon registered for recolouring.
     */
    IconView accentIcon(int kind) {
        IconView view = new IconView(activity, kind, accent);
        accentTargets.add(view::setTint);
        return view;
    }

    /**
     * The field is set first because styleFullscreen and any later-built view read accent. The
     * gauge, road scene and idle wave are not in accentTargets, so they are updated one by one,
     * with null checks because this can run before build().
     */
    void applyAccent(int color) {
        accent = color;
        for (AccentTarget target : accentTargets) target.tint(color);
        if (gauge != null) gauge.setAccent(color);
        if (roadScene != null) roadScene.setAccent(color);
        if (idleMusic != null) idleMusic.setAccent(color);
        if (gpsLabel != null) {
            // The GPS label stays muted while there is no speed, matching the rule in speed().
            gpsLabel.setTextColor(lastSpeed == null || "—".equals(lastSpeed) ? MUTED : color);
        }
        if (activity.boardToggle != null) styleFullscreen(activity.boardToggle);
    }

    /**
     * Diagonal two-colour gradient, top-left to bottom-right, with a 1 px slate border. The radius
     * is in pixels.
     */
    GradientDrawable panel(int top, int bottom, int radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{top, bottom});
        drawable.setCornerRadius(radius);
        drawable.setStroke(1, Color.rgb(65, 85, 108));
        return drawable;
    }

    /**
     * Base text factory: the size is in sp, and medium weight switches to the sans-serif-medium
     * family.
     */
    TextView text(String value, int sp, int color, boolean medium) {
        TextView view = new TextView(activity); view.setText(value); view.setTextSize(sp);
        view.setTextColor(color); if (medium) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    /**
     * Vertical LinearLayout shortcut, used for every column in the layout.
     */
    LinearLayout column() { LinearLayout out = new LinearLayout(activity); out.setOrientation(LinearLayout.VERTICAL); return out; }

    /**
     * Creates the whole view tree and sets it as the activity content. It must run before any
     * update method, because those use the fields assigned here without null checks.
     */
    void build() {
        activity.root = column(); activity.root.setPadding(16, 8, 16, 10);
        activity.root.setBackgroundColor(Color.rgb(3, 6, 10)); activity.setContentView(activity.root);

        header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL);
        TextView brand = text("AutoHU", 24, INK, true); brand.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
        header.addView(brand); header.addView(accentText("  /  ", 22, false));
        // Tapping the subtitle opens settings, the same as the gear button.
        TextView subtitle = text("Launcher", 14, INK, false); subtitle.setOnClickListener(view -> activity.settings()); header.addView(subtitle);
        TextView settings = text("\u2699", 27, INK, false); settings.setGravity(Gravity.CENTER); settings.setIncludeFontPadding(false);
        settings.setContentDescription("Configuración"); settings.setFocusable(true); settings.setOnClickListener(view -> activity.settings());
        // -1 is MATCH_PARENT, so the 58 px gear fills the header height.
        header.addView(settings, new LinearLayout.LayoutParams(58, -1));
        // The connection status line is single-line and ellipsized, so tapping it opens a dialog
        // with the full text.
        activity.state = text("", 11, MUTED, false); activity.state.setSingleLine(); activity.state.setEllipsize(TextUtils.TruncateAt.END);
        activity.state.setPadding(18, 0, 10, 0); activity.state.setGravity(Gravity.CENTER_VERTICAL);
        activity.state.setOnClickListener(view -> new AlertDialog.Builder(activity).setTitle("Conexión")
                .setMessage(activity.state.getText()).setPositiveButton("Cerrar", null).show());
        // Weight 1 with zero width lets the status absorb all the free header space between the
        // title and the clock.
        header.addView(activity.state, new LinearLayout.LayoutParams(0, -1, 1));
        clock = text("—:—", 23, INK, true); clock.setPadding(12, 0, 16, 0);
        // The dialog also offers a manual request for the time over USB through
        // activity.receiveClock().
        clock.setOnClickListener(view -> new AlertDialog.Builder(activity).setTitle("Hora del launcher")
                .setMessage(LauncherClock.INSTANCE.source() + "\nEl GPS usa la ultima zona recibida del telefono. "
                        + "Sin una zona conocida muestra UTC. La zona se actualiza al volver a conectar "
                        + "el telefono. No cambia la hora de Android.")
                .setNeutralButton("Recibir hora USB", (dialog, which) -> activity.receiveClock())
                .setPositiveButton("Cerrar", null).show());
        header.addView(clock);
        header.addView(accentText("│", 20, false));
        header.addView(accentText("  USB", 12, true));
        // Fixed 48 px header across the full width.
        activity.root.addView(header, new LinearLayout.LayoutParams(-1, 48));

        // Cuerpo: barra lateral, vista de navegación y tablero.
        activity.body = new LinearLayout(activity); LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, 0, 1);
        // Zero height with weight 1 gives the body all the space below the header; videoMode later
        // toggles this 8 px top margin.
        bodyParams.topMargin = 8; activity.root.addView(activity.body, bodyParams);
        // Children are added left to right: this 318 px sidebar, then the weighted road preview,
        // then the 224 px dashboard.
        sidebar = column(); activity.body.addView(sidebar, new LinearLayout.LayoutParams(318, -1));

        activity.dashboard = column(); activity.dashboard.setPadding(12, 8, 12, 4);
        activity.dashboard.setBackground(panel(Color.rgb(10, 17, 26), Color.rgb(15, 23, 35), 18));
        gpsLabel = text("GPS · sin señal", 11, MUTED, true); gpsLabel.setPadding(8, 3, 8, 3);
        activity.dashboard.addView(gpsLabel);
        // The dial and the speed text are stacked in one FrameLayout so that the number sits
        // centred inside the arc.
        FrameLayout gaugeHolder = new FrameLayout(activity); gauge = new GaugeView(activity);
        gaugeHolder.addView(gauge, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout speedColumn = column(); speedColumn.setGravity(Gravity.CENTER);
        activity.speed = text("—", 46, INK, true); activity.speed.setGravity(Gravity.CENTER);
        activity.speed.setIncludeFontPadding(false);
        speedColumn.addView(activity.speed);
        TextView unit = text("km/h", 12, INK, false); unit.setGravity(Gravity.CENTER); speedColumn.addView(unit);
        gaugeHolder.addView(speedColumn, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        // The gauge area takes the dashboard height left over after the GPS label and the 128 px
        // car image.
        activity.dashboard.addView(gaugeHolder, new LinearLayout.LayoutParams(-1, 0, 1));
        // Tocar el coche permite elegir su apariencia.
        carImage = new ImageView(activity); carImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // CarAppearance sets the image now; tapping reopens its chooser.
        CarAppearance.apply(activity, carImage); carImage.setClickable(true); carImage.setFocusable(true);
        carImage.setOnClickListener(view -> CarAppearance.choose(activity));
        activity.dashboard.addView(carImage, new LinearLayout.LayoutParams(-1, 128));
        // Music gets the sidebar height left over after the dock, which is added further down.
        music = column(); sidebar.addView(music, new LinearLayout.LayoutParams(-1, 0, 1));
        navigationPreview = new FrameLayout(activity);
        navigationPreview.setBackground(panel(Color.rgb(22, 32, 45), Color.rgb(9, 18, 30), 18));
        roadScene = new RoadSceneView(activity); navigationPreview.addView(roadScene, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams navigationParams = new LinearLayout.LayoutParams(0, -1, 1);
        navigationParams.leftMargin = 10; navigationParams.rightMargin = 10;
        activity.body.addView(navigationPreview, navigationParams);
        activity.body.addView(activity.dashboard, new LinearLayout.LayoutParams(224, -1));

        music.setPadding(20, 16, 20, 16);
        GradientDrawable musicBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.rgb(13, 22, 34), Color.rgb(6, 12, 21)});
        musicBackground.setCornerRadius(18); music.setBackground(musicBackground);
        LinearLayout musicHeader = new LinearLayout(activity); musicHeader.setGravity(Gravity.CENTER_VERTICAL);
        // The header icon is registered in accentTargets through accentIcon.
        musicHeader.addView(accentIcon(1), new LinearLayout.LayoutParams(20, 20));
        TextView musicTitle = text("Música", 18, INK, true); musicTitle.setPadding(12, 0, 0, 0);
        musicHeader.addView(musicTitle, new LinearLayout.LayoutParams(0, -2, 1));
        TextView source = text("BLUETOOTH", 9, MUTED, true); source.setLetterSpacing(0.10f); musicHeader.addView(source);
        music.addView(musicHeader);

        LinearLayout songRow = new LinearLayout(activity); songRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams songRowParams = new LinearLayout.LayoutParams(-1, 0, 1);
        // The song row takes the free height of the music card, with 14 px above and below.
        songRowParams.topMargin = 14; songRowParams.bottomMargin = 14; music.addView(songRow, songRowParams);
        LinearLayout songTextColumn = column(); songTextColumn.setPadding(14, 0, 0, 0);
        // Vertical accent stripe beside the song text, registered so that it follows the accent.
        View rail = new View(activity); rail.setBackgroundColor(accent); accentTargets.add(rail::setBackgroundColor);
        songRow.addView(rail, new LinearLayout.LayoutParams(3, 60));
        idleMusic = new IdleMusicMark(activity);
        LinearLayout.LayoutParams idleParams = new LinearLayout.LayoutParams(120, 24);
        idleParams.bottomMargin = 10; songTextColumn.addView(idleMusic, idleParams);
        // Starts with placeholder text; metadata("", "", "") below sets the real idle state.
        songTitle = text("Tu música", 24, INK, true); songTitle.setBackground(null);
        songTitle.setTextIsSelectable(false); songTitle.setIncludeFontPadding(false);
        songTitle.setMaxLines(2); songTitle.setEllipsize(TextUtils.TruncateAt.END); songTextColumn.addView(songTitle);
        songArtist = text("Bluetooth", 17, MUTED, false); songArtist.setBackground(null); songArtist.setPadding(0, 12, 0, 0);
        songArtist.setMaxLines(2); songArtist.setEllipsize(TextUtils.TruncateAt.END); songTextColumn.addView(songArtist);
        // The album line starts hidden and only shows when metadata receives a non-empty album.
        songAlbum = text("", 13, MUTED, false); songAlbum.setPadding(0, 8, 0, 0); songAlbum.setTextColor(Color.rgb(113, 134, 156));
        songAlbum.setSingleLine(); songAlbum.setEllipsize(TextUtils.TruncateAt.END); songAlbum.setVisibility(View.GONE);
        songTextColumn.addView(songAlbum);
        songRow.addView(songTextColumn, new LinearLayout.LayoutParams(0, -2, 1));

        musicNote = text("Canción y controles en BT Música", 10, MUTED, false);
        // Starts hidden, with no visible placeholder.
        musicNote.setGravity(Gravity.CENTER); musicNote.setPadding(0, 0, 0, 10); musicNote.setVisibility(View.GONE); music.addView(musicNote);
        // Contenedor de 48 dp, todo él pulsable, con el botón BT Música a la derecha.
        FrameLayout musicActionSlot = new FrameLayout(activity);
        musicActionSlot.setContentDescription("BT Música");
        musicActionSlot.setClickable(true); musicActionSlot.setFocusable(true);
        // The slot and the button inside it both call activity.oem with the same class name, so a
        // tap anywhere in the row behaves the same.
        musicActionSlot.setOnClickListener(view -> activity.oem("com.ts.bt.BtMusicActivity"));
        TextView musicAction = action("BT Música", () -> activity.oem("com.ts.bt.BtMusicActivity"), true);
        FrameLayout.LayoutParams musicActionParams = new FrameLayout.LayoutParams(
                132, 36, Gravity.CENTER_VERTICAL | Gravity.END);
        musicActionSlot.addView(musicAction, musicActionParams);
        music.addView(musicActionSlot, new LinearLayout.LayoutParams(-1,
                (int) (activity.getResources().getDisplayMetrics().density * 48 + 0.5f)));
        // Puts the card into its no-song state; it needs idleMusic, songTitle, songArtist,
        // songAlbum and musicNote, all created above.
        metadata("", "", "");

        // The dock row must exist before the dock() calls, which add their items to it.
        navigation = new LinearLayout(activity);

        // Each dock item gets weight 1. The returned label for the mirror item is kept so that
        // updateMirrorButton can change its text.
        dock("Apps", 0, activity::apps, false); mirrorButton = dock("Duplicar", 3, activity::mirror, true);
        dock("Radio", 4, () -> activity.oem("com.ts.main.radio.RadioMainActivity"), false);
        // Botón de apoyo en la misma barra.
        FrameLayout supportContainer = new FrameLayout(activity);
        // Empty-text action button used only for its background and click handling; the icon is
        // laid over it in the same FrameLayout.
        TextView supportAction = action("", this::showDonation, false);
        supportAction.setContentDescription("Apoyar el proyecto");
        supportContainer.addView(supportAction, new FrameLayout.LayoutParams(-1, -1));
        supportContainer.addView(accentIcon(8), new FrameLayout.LayoutParams(
                29, 29, Gravity.CENTER));
        // Fixed 44 px width, so the weighted dock items share the rest of the row.
        navigation.addView(supportContainer, new LinearLayout.LayoutParams(44, -1));
        LinearLayout.LayoutParams dockParams = new LinearLayout.LayoutParams(-1,
                (int) (activity.getResources().getDisplayMetrics().density * 48 + 0.5f));
        dockParams.topMargin = 8;
        // The dock is 48 dp tall, added after the music card so that it sits at the bottom of the
        // sidebar.
        sidebar.addView(navigation, dockParams);
        // Replays every registered tint once, after all targets and custom views exist.
        applyAccent(accent);
        updateHeader();
    }

    /**
     * Pill-shaped button. With color true, the text and fill follow the accent; otherwise the text
     * stays INK on a fixed slate fill.
     */
    TextView action(String value, Runnable runnable, boolean color) {
        TextView view = text(value, 12, color ? accent : INK, true); view.setGravity(Gravity.CENTER);
        view.setSingleLine(); view.setEllipsize(TextUtils.TruncateAt.END);
        view.setPadding(10, 0, 10, 0);
        // A new background is built on each accent change. The ripple is 30% of the way from dark
        // navy to the accent, and accent buttons start their fill 18% towards it.
        AccentTarget tint = activeColor -> {
            view.setTextColor(color ? activeColor : INK);
            view.setBackground(new RippleDrawable(ColorStateList.valueOf(blend(Color.rgb(8, 17, 26), activeColor, .30f)),
                    panel(color ? blend(Color.rgb(3, 10, 17), activeColor, .18f) : Color.rgb(20, 30, 43),
                            Color.rgb(7, 14, 23), 14), null));
        };
        // Registered for later changes and run once now, because the view has no background until
        // then.
        accentTargets.add(tint); tint.tint(accent);
        view.setClickable(true); view.setFocusable(true); view.setOnClickListener(event -> runnable.run());
        return view;
    }

    /**
     * Adds an icon-over-label item to the navigation row and returns the label. The whole column
     * is the clickable item and holds the content description.
     */
    TextView dock(String value, int icon, Runnable runnable, boolean color) {
        LinearLayout content = column(); content.setGravity(Gravity.CENTER);
        IconView iconView = new IconView(activity, icon, color ? accent : INK); content.addView(iconView, new LinearLayout.LayoutParams(22, 22));
        AccentTarget tint = activeColor -> {
            // Accent items get a fill 23% towards the accent plus a 2 px accent border; the others
            // get a fixed slate fill.
            GradientDrawable fill = panel(color ? blend(Color.rgb(3, 10, 17), activeColor, .23f) : Color.rgb(30, 40, 56), Color.rgb(5, 11, 18), 16);
            if (color) fill.setStroke(2, activeColor);
            iconView.setTint(color ? activeColor : INK);
            content.setBackground(new RippleDrawable(ColorStateList.valueOf(blend(Color.rgb(8, 17, 26), activeColor, .30f)), fill, null));
        };
        accentTargets.add(tint); tint.tint(accent);
        TextView label = text(value, 11, INK, true); label.setGravity(Gravity.CENTER); label.setPadding(0, 4, 0, 0);
        label.setSingleLine(); label.setEllipsize(TextUtils.TruncateAt.END); content.addView(label);
        content.setContentDescription(value); content.setClickable(true); content.setFocusable(true);
        content.setOnClickListener(view -> runnable.run());
        // The 5 px right margin separates neighbouring weighted items.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1); params.rightMargin = 5; navigation.addView(content, params);
        return label;
    }

    /**
     * Dialog showing a QR image from resources beside an explanatory message.
     */
    private void showDonation() {
        LinearLayout content = new LinearLayout(activity);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(30, 12, 30, 12);
        ImageView qr = new ImageView(activity);
        qr.setImageResource(R.drawable.autohu_donation_qr);
        qr.setContentDescription("Código QR de donación para AutoHU");
        // The QR is a fixed 198 px square; the message takes the rest of the row width.
        content.addView(qr, new LinearLayout.LayoutParams(198, 198));

        TextView message = text("Si quieres apoyar el desarrollo de AutoHU, escanea el código con tu teléfono para donar.",
                16, INK, false);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(0, -2, 1);
        messageParams.leftMargin = 24;
        content.addView(message, messageParams);
        new AlertDialog.Builder(activity).setTitle("Apoya AutoHU").setView(content)
                .setPositiveButton("Cerrar", null).show();
    }

    /**
     * Does nothing before build(). The description goes on the label's parent column because that
     * column, not the label, is the clickable dock item.
     */
    void updateMirrorButton(boolean mirroring) {
        if (mirrorButton == null) return;
        String label = mirroring ? "Salir USB" : "Duplicar";
        mirrorButton.setText(label);
        ((View) mirrorButton.getParent()).setContentDescription(label);
    }

    /**
     * Square button with a centred 24 dp frame icon. Its background comes from styleFullscreen, so
     * it uses the accent at creation time.
     */
    FrameLayout fullscreenControl(Runnable action) {
        FrameLayout out = new FrameLayout(activity); styleFullscreen(out);
        int size = (int) (activity.getResources().getDisplayMetrics().density * 24 + 0.5f);
        out.addView(new IconView(activity, 7, INK), new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        out.setClickable(true); out.setFocusable(true); out.setContentDescription("Pantalla completa");
        out.setOnClickListener(view -> action.run());
        return out;
    }

    /**
     * Rebuilds the ripple from the current accent field, so applyAccent calls it again to keep the
     * board toggle in step.
     */
    void styleFullscreen(FrameLayout view) {
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(blend(Color.rgb(8, 17, 26), accent, .30f)),
                panel(Color.rgb(20, 30, 43), Color.rgb(5, 11, 18), 10), null));
    }

    /**
     * Stamps the sample with the current monotonic time.
     */
    void speed(Float value) { speed(value, SystemClock.elapsedRealtime()); }

    /**
     * The road scene receives every sample and its timestamp, but the labels and gauge change only
     * when the rounded text changes. For example, 41.6 and 42.4 both become "42", so the second
     * sample skips them. Both a null value and a null-to-null repeat leave "—" in place.
     */
    void speed(Float value, long elapsed) {
        if (roadScene != null) {
            roadScene.setSpeed(value, elapsed);
        }
        // Math.round on a float gives an int, so 59.5 rounds to 60.
        Integer rounded = value == null ? null : Math.round(value);
        String next = rounded == null ? "—" : Integer.toString(rounded);
        if (!next.equals(lastSpeed)) {
            activity.speed.setText(next); gpsLabel.setText(value == null ? "GPS · sin señal" : "GPS · señal activa");
            gpsLabel.setTextColor(value == null ? MUTED : accent);
            gauge.setSpeed(rounded); lastSpeed = next;
        }
        // Called on every sample but throttled inside to one refresh per second.
        updateHeader();
    }

    /**
     * Refreshes the header clock at most once per elapsed second. Calls within 1000 ms of the last
     * refresh return before changing anything.
     */
    void updateHeader() {
        long now = SystemClock.elapsedRealtime();
        if (now - headerUpdated < 1000) return; headerUpdated = now;
        // Una hora 0 significa que aún no se conoce; se muestra un marcador.
        long utc = LauncherClock.INSTANCE.utc(now);
        // Any non-zero value counts as a known time.
        boolean clockKnown = utc != 0L;
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // The offset from LauncherClock is multiplied by 1000, so it is taken as seconds and
        // turned into the milliseconds SimpleTimeZone expects. For example, 3600 gives a UTC+1
        // zone. The ID string is only a label.
        format.setTimeZone(new SimpleTimeZone(
                LauncherClock.INSTANCE.offset() * 1000, "reference"));
        // Adds " UTC" when no zone has been received, since the offset then cannot be assumed.
        clock.setText(clockKnown ? format.format(new Date(utc))
                + (LauncherClock.INSTANCE.hasZone() ? "" : " UTC") : "—:—");
        clock.setTextColor(clockKnown ? INK : MUTED);
        clock.setContentDescription(LauncherClock.INSTANCE.source());
    }

    /**
     * Switches the music card between its idle and playing states. The cleaned title alone decides
     * which one is shown.
     */
    void metadata(String title, String artist, String album) {
        // Normaliza los textos recibidos antes de mostrarlos.
        title = MusicMetadataText.clean(title);
        artist = MusicMetadataText.clean(artist);
        album = MusicMetadataText.clean(album);
        // An artist or album without a title still counts as no song.
        boolean hasSong = !title.isEmpty();
        idleMusic.setVisibility(hasSong ? View.GONE : View.VISIBLE);
        songTitle.setText(hasSong ? title : "Tu música");
        songTitle.setTextColor(hasSong ? INK : MUTED);
        // A missing artist falls back to the Bluetooth label. In the idle state the artist line
        // shows a smaller prompt instead.
        songArtist.setText(hasSong ? (artist.isEmpty() ? "Bluetooth" : artist)
                : "Elige una canción en tu teléfono");
        songArtist.setTextSize(hasSong ? 17 : 14);
        songAlbum.setText(hasSong ? album : "");
        // The album row takes space only while a song with a non-empty album is present.
        songAlbum.setVisibility(hasSong && !album.isEmpty() ? View.VISIBLE : View.GONE);
        musicNote.setText(hasSong ? "Bluetooth" : "");
    }

    /**
     * The road scene animates only when asked to, while not mirroring and while the apps dialog is
     * not on screen; in any other case it is set inactive.
     */
    void ambient(boolean animate) {
        if (roadScene != null) roadScene.setActive(animate && !activity.mirroring
                && (activity.appsDialog == null || !activity.appsDialog.isShowing()));
    }

    /**
     * Flips the pin and re-applies the layout for the orientation last passed to videoMode.
     */
    void toggleDashboard() { dashboardPinned = !dashboardPinned; videoMode(lastLandscape); }

    /**
     * Switches between the framed layout and full-screen video. Full screen happens only in
     * landscape when the dashboard is not pinned. Portrait always clears the pin, so a later
     * landscape switch starts in full screen.
     */
    void videoMode(boolean landscape) {
        ambient(activity.resumed);
        lastLandscape = landscape; if (!landscape) dashboardPinned = false;
        // Landscape and unpinned hides the header, sidebar and dashboard, and removes the padding
        // and margins below; landscape and pinned keeps the framed layout.
        boolean fullscreen = landscape && !dashboardPinned;
        header.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        sidebar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        activity.dashboard.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        // Durante la duplicación se oculta la vista de navegación.
        navigationPreview.setVisibility(activity.mirroring ? View.GONE : View.VISIBLE);
        // Restores the same padding build() set, 16/8/16/10, whenever the layout is not full
        // screen.
        activity.root.setPadding(fullscreen ? 0 : 16, fullscreen ? 0 : 8,
                fullscreen ? 0 : 16, fullscreen ? 0 : 10);
        LinearLayout.LayoutParams bodyParams = (LinearLayout.LayoutParams) activity.body.getLayoutParams();
        bodyParams.topMargin = fullscreen ? 0 : 8; activity.body.setLayoutParams(bodyParams);
        // The cast assumes the video view's parent is a LinearLayout; the 10 px side margins match
        // the road preview's margins in build().
        if (activity.video != null) { LinearLayout.LayoutParams videoParams = (LinearLayout.LayoutParams) activity.video.getLayoutParams();
            videoParams.leftMargin = fullscreen ? 0 : 10; videoParams.rightMargin = fullscreen ? 0 : 10; activity.video.setLayoutParams(videoParams); }
        // Re-syncs the mirror label with the service state, treating a missing service as not
        // mirroring.
        updateMirrorButton(activity.service != null && activity.service.active());
        if (activity.boardToggle != null) {
            activity.boardToggle.setVisibility(landscape ? View.VISIBLE : View.GONE);
            // The description names what a tap will do: show the dashboard from full screen, or go
            // full screen otherwise.
            activity.boardToggle.setContentDescription(fullscreen ? "Mostrar tablero" : "Pantalla completa");
        }
    }
}
