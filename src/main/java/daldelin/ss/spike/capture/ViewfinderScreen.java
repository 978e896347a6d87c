/*
 * Lays out a 16:9 viewfinder in framebuffer pixels from the window size and GUI scale, redoing it
 * on every frame. The background pass draws the copied frame texture and, optionally, the compared
 * PNG, then scales the pose down to framebuffer pixels for the scrims and the format outline. The
 * foreground pass converts the same rectangle back to GUI units for buttons and text. Buttons
 * write the shared static format and hand capture requests to CaptureJob. Closing the screen
 * clears the viewfinder state and releases the textures.
 */
package daldelin.ss.spike.capture;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1041;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_757;

import org.joml.Matrix4f;

/**
 * Viewfinder screen: shows the copied world frame in a 16:9 rectangle, outlines
 * the selected capture format inside it and offers the capture controls.
 */
public final class ViewfinderScreen extends class_437 {
    /**
     * Colors are ARGB; SCRIM has partial alpha so the frame shows through it, while the others are
     * opaque.
     */
    private static final int BG = 0xFF0E0B09;
    private static final int SCRIM = 0x9E080503;
    private static final int ACCENT = 0xFFE8823C;
    private static final int INK = 0xFFE6DCCB;
    private static final int INK_OFF = 0xFF8C8173;
    private static final int DANGER = 0xFFE0564A;
    // Margins around the viewfinder, in GUI units.
    private static final int TOP_U = 24;
    private static final int BOTTOM_U = 30;
    private static final int SIDE_U = 8;

    /** The format currently selected in the viewfinder. */
    static volatile ViewFormat format = ViewFormat.WIDE;

    private boolean showPng;

    /**
     * Viewfinder rectangle in framebuffer pixels, rewritten by layoutViewfinder; drawing code
     * divides by scale to reach GUI units.
     */
    private int vx;
    private int vy;
    private int vw;
    private int vh;
    /**
     * GUI scale read at the last layout; the starting 1.0 only matters before the first layout
     * runs.
     */
    private double scale = 1.0;

    /**
     * Holds only the two capture buttons, so method_25394 can enable or disable them together each
     * frame.
     */
    private final List<class_4185> captureButtons = new ArrayList<>();

    public ViewfinderScreen() {
        super(class_2561.method_43470("DaldelinSS · видоискатель (спайк)"));
    }

    @Override
    protected void method_25426() {
        // Cleared first so repeated runs of this method don't keep buttons from an earlier build
        // in the list.
        captureButtons.clear();
        int x = 6;
        int y = 4;
        for (ViewFormat f : ViewFormat.values()) {
            String label = (f == format) ? "[" + f.label + "]" : f.label;
            method_37063(class_4185.method_46430(class_2561.method_43470(label), b -> {
                format = f;
                showPng = false;
                method_41843();
            }).method_46434(x, y, 36, 16).method_46431());
            x += 38;
        }

        x += 6;
        captureButtons.add(method_37063(class_4185.method_46430(class_2561.method_43470("Захват 1440p"), b -> startCapture(CaptureJob.Res.P1440))
                .method_46434(x, y, 76, 16).method_46431()));
        x += 78;
        captureButtons.add(method_37063(class_4185.method_46430(class_2561.method_43470("Захват 4K"), b -> startCapture(CaptureJob.Res.K4))
                .method_46434(x, y, 60, 16).method_46431()));
        x += 68;
        method_37063(class_4185.method_46430(class_2561.method_43470("PNG ⇄ превью"), b -> togglePng())
                .method_46434(x, y, 84, 16).method_46431());
        x += 86;
        method_37063(class_4185.method_46430(class_2561.method_43470("Папка"), b -> openFolder())
                .method_46434(x, y, 44, 16).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Закрыть"), b -> method_25419())
                .method_46434(Math.max(x + 46, field_22789 - 54), y, 48, 16).method_46431());

        layoutViewfinder();
    }

    private void layoutViewfinder() {
        class_1041 win = field_22787.method_22683();
        this.scale = win.method_4495();
        int fbW = win.method_4489();
        int fbH = win.method_4506();
        int top = (int) Math.ceil(TOP_U * scale);
        int bottom = (int) Math.ceil(BOTTOM_U * scale);
        int side = (int) Math.ceil(SIDE_U * scale);
        // Floors of 160 by 90 keep the available area usable on tiny windows.
        int aw = Math.max(160, fbW - 2 * side);
        int ah = Math.max(90, fbH - top - bottom);
        // Largest 16:9 rectangle that fits inside the margins.
        int w = Math.min(aw, ah * 16 / 9);
        w -= w % 16; // width a multiple of 16 so the 9-part height is exact
        // Applied after the rounding; 160 is itself a multiple of 16, so h stays exact and is at
        // least 90.
        w = Math.max(160, w);
        int h = w / 16 * 9;
        this.vw = w;
        this.vh = h;
        // Centered horizontally, and vertically within the space below the top margin.
        this.vx = Math.max(0, (fbW - w) / 2);
        this.vy = top + Math.max(0, (ah - h) / 2);
        // Reports the size on every layout; method_25432 sends false with zero size when the
        // screen closes.
        CaptureHooks.setViewfinder(true, vw, vh);
    }

    private void startCapture(CaptureJob.Res res) {
        // A non-null result is an error text, and its prefix makes the status line turn red.
        String err = CaptureJob.request(res, format, 60, 400);
        if (err != null) {
            CaptureJob.setLastLine("ОТКАЗ: " + err);
        }
        // Back to the live preview after a capture request.
        showPng = false;
    }

    private void togglePng() {
        // An id of 0 means no compared PNG is loaded, so the key and the button then do nothing.
        if (CompareTexture.id() != 0) {
            showPng = !showPng;
        }
    }

    private void openFolder() {
        try {
            // Creating the folder first keeps a first-time open from failing on a missing path.
            Files.createDirectories(CaptureIo.dir());
            class_156.method_668().method_60932(CaptureIo.dir());
        } catch (Exception e) {
            CaptureJob.setLastLine("ОТКАЗ: папка не открыта: " + e);
        }
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Recompute every frame so the layout follows the window's current size and scale.
        layoutViewfinder();

        // Neutral background behind the viewfinder.
        context.method_25294(0, 0, field_22789, field_22790, BG);

        // Flush pending GUI geometry before submitting the raw texture quads.
        context.method_51452();

        // Reading the volatile field once keeps the layout and outline of this frame in agreement
        // even if a button changes it meanwhile.
        ViewFormat f = format;
        FrameGeometry.Rect fr = FrameGeometry.fit(vw, vh, f);
        int fx = vx + fr.x(), fy = vy + fr.y();

        int tex = FrameCopy.frameTexture();
        if (tex != 0) {
            // Called before the pose is scaled below; drawTexture divides by scale itself, so
            // moving this after the push would shrink the quad twice.
            drawTexture(context, tex, vx, vy, vw, vh);
        }
        if (showPng && CompareTexture.id() != 0) {
            drawTexture(context, CompareTexture.id(), fx, fy, fr.w(), fr.h());
        }

        // From here on coordinates are framebuffer pixels: undo the GUI scale.
        float inv = (float) (1.0 / scale);
        // Pushed here and popped at the end of the method; every fill in between uses
        // framebuffer-pixel coordinates.
        context.method_51448().method_22903();
        context.method_51448().method_22905(inv, inv, 1f);

        // Dim the parts of the viewfinder outside the selected format.
        if (fr.x() > 0) {
            context.method_25294(vx, vy, fx, vy + vh, SCRIM);
            context.method_25294(fx + fr.w(), vy, vx + vw, vy + vh, SCRIM);
        }
        // Outline thickness in framebuffer pixels, about one GUI unit: scale 2 gives 2, scale 1.5
        // rounds to 2, and it never drops below 1.
        int t = Math.max(1, (int) Math.round(scale));
        // The four bars lie just outside the format rectangle, so the outline never covers the
        // framed picture.
        context.method_25294(fx - t, fy - t, fx + fr.w() + t, fy, ACCENT);
        context.method_25294(fx - t, fy + fr.h(), fx + fr.w() + t, fy + fr.h() + t, ACCENT);
        context.method_25294(fx - t, fy, fx, fy + fr.h(), ACCENT);
        context.method_25294(fx + fr.w(), fy, fx + fr.w() + t, fy + fr.h(), ACCENT);

        // Veil the whole viewfinder while a capture is being saved.
        if (CaptureJob.isBusy()) {
            context.method_25294(vx, vy, vx + vw, vy + vh, SCRIM);
        }

        context.method_51448().method_22909();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Capture buttons are disabled while a capture is in progress.
        boolean busy = CaptureJob.isBusy();
        // Set before super draws the widgets, so the buttons show the busy state in the same
        // frame.
        for (class_4185 b : captureButtons) {
            b.field_22763 = !busy;
        }

        super.method_25394(context, mouseX, mouseY, delta);

        // Text uses GUI units: at scale 2 a viewfinder at 96,48 sized 1728×972 becomes 48,24 sized
        // 864×486.
        int ux = (int) Math.round(vx / scale);
        int uy = (int) Math.round(vy / scale);
        int uw = (int) Math.round(vw / scale);
        int uh = (int) Math.round(vh / scale);
        ViewFormat f = format;
        FrameGeometry.Rect fr = FrameGeometry.fit(vw, vh, f);

        if (busy) {
            String size = CaptureJob.busyLabel();
            context.method_25300(field_22793,
                    "Сохраняю кадр" + (size != null ? " · " + size : ""),
                    ux + uw / 2, uy + uh / 2 - 10, INK);
            context.method_25300(field_22793, "окно замрёт на несколько секунд",
                    ux + uw / 2, uy + uh / 2 + 2, INK_OFF);
        } else if (FrameCopy.frameTexture() == 0) {
            context.method_25300(field_22793, "кадра нет: мир не рисуется",
                    ux + uw / 2, uy + uh / 2 - 4, INK_OFF);
        }
        // Left edge of the format in GUI units, so the source label sits inside the outline.
        int fxU = (int) Math.round((vx + fr.x()) / scale);
        if (showPng && CompareTexture.id() != 0) {
            context.method_25303(field_22793, "PNG " + CompareTexture.label(), fxU + 4, uy + 4, ACCENT);
        } else {
            context.method_25303(field_22793, "превью", fxU + 4, uy + 4, INK_OFF);
        }

        class_1041 win = field_22787.method_22683();
        int fbW = win.method_4489();
        int fbH = win.method_4506();
        // Crop and FOV factor are recomputed from the live window size and the same format value
        // used for this frame's outline.
        FrameGeometry.Rect c = FrameGeometry.crop169(fbW, fbH);
        double k = FrameGeometry.fovTanScale(fbW, fbH, f);
        String info = String.format(Locale.ROOT,
                "окно %d×%d · C %s · видоискатель %d×%d · формат %s %d×%d · 1440p %d×1440 · 4K %d×2160 · FOV×%.3f · %s",
                fbW, fbH, c, vw, vh, f.label, fr.w(), fr.h(),
                f.widthForHeight(1440), f.widthForHeight(2160), k, IrisInfo.packLabel());
        // The two status lines sit just below the viewfinder, 11 units apart.
        int lineY = uy + uh + 5;
        context.method_25303(field_22793, info, 6, lineY, INK_OFF);

        String last = CaptureJob.lastLine();
        // Lines beginning with the refusal prefix that startCapture and openFolder write are shown
        // in the danger color.
        context.method_25303(field_22793, last, 6, lineY + 11, last.startsWith("ОТКАЗ") ? DANGER : INK);
    }

    private void drawTexture(class_332 context, int tex, int px, int py, int pw, int ph) {
        // Framebuffer pixels converted to GUI coordinates; the quad is submitted at Z=0.
        float x1 = (float) (px / scale);
        float y1 = (float) (py / scale);
        float x2 = (float) ((px + pw) / scale);
        float y2 = (float) ((py + ph) / scale);

        // Blend off draws the frame opaque; depth test off keeps earlier GUI depth from rejecting
        // the quad, and it is re-enabled after the draw.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.setShaderTexture(0, tex);
        RenderSystem.setShader(class_757::method_34542);

        // Uses the current pose matrix, so any transform the caller has applied also moves the
        // quad.
        Matrix4f m = context.method_51448().method_23760().method_23761();
        class_287 bb = class_289.method_1348()
                .method_60827(class_293.class_5596.field_27382, class_290.field_1585);
        // Corners run top-left, bottom-left, bottom-right, top-right with UVs from 0 to 1, mapping
        // the whole texture onto the rectangle.
        bb.method_22918(m, x1, y1, 0f).method_22913(0f, 0f);
        bb.method_22918(m, x1, y2, 0f).method_22913(0f, 1f);
        bb.method_22918(m, x2, y2, 0f).method_22913(1f, 1f);
        bb.method_22918(m, x2, y1, 0f).method_22913(1f, 0f);
        class_286.method_43433(bb.method_60800());
        RenderSystem.enableDepthTest();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Tab toggles between the saved PNG and the live preview.
        if (keyCode == 258) {
            // Consumes the key even when no PNG is loaded and the toggle does nothing.
            togglePng();
            return true;
        }
        // The viewfinder hotkey also closes the screen.
        if (CaptureSpike.viewfinderKey != null && CaptureSpike.viewfinderKey.method_1417(keyCode, scanCode)) {
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25432() {
        // Clears the state that layoutViewfinder reported while the screen was open.
        CaptureHooks.setViewfinder(false, 0, 0);
        // Keep the frame copy while a running capture may still be using it.
        if (!CaptureJob.isBusy()) {
            FrameCopy.release();
        }
        // The compared PNG is released regardless of state; only the frame copy depends on whether
        // a capture is busy.
        CompareTexture.release();
        showPng = false;
    }
}
