/*
 * Builds the widgets of a settings screen: navigation, link and done buttons, plus rows that pair
 * a left-hand label with a right-hand control (a cycling button, a fixed action button or a
 * slider). All drawing goes through a shared SettingsPaint, whose scale factor k sizes every
 * offset, width and text scale, so one layout serves any screen scale. Hoverable widgets keep a
 * 0..1 hover value that fade() steps each frame by the frame delta, and plate() draws their
 * backing at that strength. Rows are created at 0,0 and only get real bounds from place(), which
 * must run before they are drawn or hit-tested. Labels, values, enabled state and tips are read
 * through suppliers on every frame, so they follow live settings.
 */
package ignis.votivess.ui.settings;

import ignis.votivess.ui.DaldelinTokens;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

final class SettingsRows {

    /**
     * Fade speed per unit of frame delta: at delta 1.0 a hover value moves 0.35 per frame, so a
     * full fade from 0 to 1 takes three frames.
     */
    private static final float FADE = 0.35f;
    /** Alpha applied to the label and value of disabled rows. */
    static final float OFF_ALPHA = 0.32f;

    private SettingsRows() {}

    /** Plays the UI button click sound. */
    static void click() {
        class_310.method_1551().method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
    }

    /** Steps a 0..1 hover fade toward on/off by the frame delta. */
    private static float fade(float v, boolean on, float delta) {
        // The step is added or subtracted and the result held in 0..1, so repeated frames saturate
        // instead of overshooting; e.g. v=0.9, on, delta=0.5 gives 1.075, which is held at 1.0.
        return class_3532.method_15363(v + (on ? delta * FADE : -delta * FADE), 0.0f, 1.0f);
    }

    /** Navigation button; stays lit while its page is active. */
    static final class NavButton extends class_339 {
        private final SettingsPaint paint;
        private final BooleanSupplier active;
        private final Runnable onPress;
        /**
         * Hover fade, stepped once per render call.
         */
        private float hover;

        /**
         * r holds the bounds as {x, y, w, h}, the same layout Row.control returns; active is
         * polled every frame to tell whether this button's page is showing.
         */
        NavButton(SettingsPaint paint, int[] r, String label, BooleanSupplier active, Runnable onPress) {
            super(r[0], r[1], r[2], r[3], class_2561.method_43470(label));
            this.paint = paint;
            this.active = active;
            this.onPress = onPress;
        }

        @Override
        protected void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
            boolean on = active.getAsBoolean();
            // Fades up while hovered or while the page is active, so leaving the active page fades
            // the plate out from full instead of cutting it.
            hover = SettingsRows.fade(hover, this.method_49606() || on, delta);
            paint.plate(ctx, this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(),
                    on ? 1.0f : hover);
            String s = method_25369().getString();
            // Label scale is 1.35 times the paint scale, and the label is centered both ways
            // inside the button bounds.
            float sc = 1.35f * paint.k;
            // Dim ink only when neither active nor hovered; either state lights the label.
            int color = !on && !this.method_49606() ? DaldelinTokens.INK2 : DaldelinTokens.INK_HI;
            paint.colus(ctx, s, this.method_46426() + (this.method_25368() - paint.colusWidth(s, sc)) / 2f,
                    this.method_46427() + (this.method_25364() - paint.colusHeight(sc)) / 2f, sc, color);
        }

        @Override
        public void method_25348(double mouseX, double mouseY) {
            // Any click on the button runs the action; there is no sub-area check and no click
            // sound here.
            onPress.run();
        }

        @Override
        protected void method_47399(class_6382 builder) {
            builder.method_37034(class_6381.field_33788, method_25369());
        }
    }

    /** Base settings row: a label on the left and a control on the right. */
    abstract static class Row extends class_339 {
        final String id;
        final SettingsPaint paint;
        private final Supplier<String> label;
        /**
         * Defaults are always enabled and no tip; the fluent setters below replace them and return
         * the row for chaining.
         */
        private BooleanSupplier enabled = () -> true;
        private Supplier<String> tip = () -> null;

        Row(String id, SettingsPaint paint, Supplier<String> label) {
            // Starts at 0,0, 10 by 10; place() sets the bounds actually drawn. The message is
            // taken once from the label supplier, while label() re-reads it, so drawing and
            // narration follow label changes.
            super(0, 0, 10, 10, class_2561.method_43470(label.get()));
            this.id = id;
            this.paint = paint;
            this.label = label;
        }

        Row enabled(BooleanSupplier p) { this.enabled = p; return this; }

        Row tip(String text) { this.tip = () -> text; return this; }

        /**
         * A null supplier becomes one that returns null, so tip() callers only need to handle a
         * null string.
         */
        Row tip(Supplier<String> text) { this.tip = text == null ? () -> null : text; return this; }

        String tip() { return tip.get(); }

        boolean on() { return enabled.getAsBoolean(); }

        String label() { return label.get(); }

        /** Sets the row's bounds for this frame. */
        void place(int x, int y, int w, int h) {
            // Everything derived from position, such as control(), the button area and the slider
            // track, is computed from these bounds at call time.
            this.method_46421(x); this.method_46419(y); this.method_25358(w); this.field_22759 = h;
        }

        /** Current value, tracked as plain text so the narrator can describe it. */
        abstract String value();

        /** {x, y, w, h} of the row's control. */
        abstract int[] control();

        @Override
        protected void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
            // Refreshed every frame as interactive() && on(), so the flag follows the suppliers
            // rather than a value fixed at construction.
            this.field_22763 = interactive() && on();
            float sc = 1.4f * paint.k;
            // Disabled rows keep the same ink at OFF_ALPHA rather than switching colour.
            int color = on() ? DaldelinTokens.INK2 : DaldelinTokens.alpha(DaldelinTokens.INK2, OFF_ALPHA);
            String s = label();
            paint.colus(ctx, s, this.method_46426(),
                    this.method_46427() + (this.method_25364() - paint.colusHeight(sc)) / 2f, sc, color);
            // The label sits at the row's left edge, centered vertically; the subclass then draws
            // its control on the right.
            renderControl(ctx, mouseX, mouseY, delta);
        }

        /** Whether the control reacts to input at all. */
        boolean interactive() { return true; }

        protected abstract void renderControl(class_332 ctx, int mouseX, int mouseY, float delta);

        @Override
        public void method_25354(class_1144 soundManager) {}

        @Override
        protected void method_47399(class_6382 builder) {
            // Narrates label and value together, e.g. a row labelled Volume showing 50% reads
            // "Volume: 50%".
            builder.method_37034(class_6381.field_33788, class_2561.method_43470(label() + ": " + value()));
        }
    }

    /** Cycling value — a button in the right column; hover swaps the readout for the action. */
    static class CycleRow extends Row {
        private final Supplier<String> value;
        private final Runnable onPress;
        /**
         * Defaults are an accent-coloured value, no hover word, and always actionable.
         */
        private IntSupplier color = () -> DaldelinTokens.ACCENT;
        private Supplier<String> hoverValue = () -> null;
        private BooleanSupplier actionable = () -> true;
        private float hover;

        CycleRow(String id, SettingsPaint paint, Supplier<String> label,
                 Supplier<String> value, Runnable onPress) {
            super(id, paint, label);
            this.value = value;
            this.onPress = onPress;
        }

        /** Colour of the value text. */
        CycleRow color(IntSupplier color) { this.color = color; return this; }

        /** Swap in an action word under the cursor instead of the value. */
        CycleRow hoverValue(Supplier<String> action) { this.hoverValue = action; return this; }

        /** Whether the row's button can currently be pressed. */
        CycleRow actionable(BooleanSupplier p) { this.actionable = p; return this; }

        @Override
        boolean interactive() { return onPress != null && actionable.getAsBoolean(); }

        @Override
        String value() { return value.get(); }

        /**
         * Button width is 120 units scaled by k, e.g. 150 px at k=1.25, anchored to the row's
         * right edge by buttonX().
         */
        int buttonW() { return Math.round(120 * paint.k); }

        int buttonX() { return this.method_46426() + this.method_25368() - buttonW(); }

        /** The control slot is the button area at the right end of the row. */
        @Override
        int[] control() {
            return new int[] {buttonX(), this.method_46427(), buttonW(), this.method_25364()};
        }

        /** The text a press would show: the action word while hovering an actionable row. */
        String shown(boolean over) {
            // Mirrors the choice renderControl makes: the hover word wins only when hovered,
            // actionable and enabled, and only if non-null; otherwise the value shows.
            String h = over && interactive() && on() ? hoverValue.get() : null;
            return h != null ? h : value.get();
        }

        @Override
        protected void renderControl(class_332 ctx, int mouseX, int mouseY, float delta) {
            int bx = buttonX();
            // Hover counts only over the button area and only when the row can act, so disabled or
            // non-actionable rows never fade up.
            boolean over = interactive() && on() && overButton(mouseX, mouseY);
            hover = SettingsRows.fade(hover, over, delta);
            // Non-actionable rows draw just the text with no plate behind it.
            if (interactive()) {
                paint.plate(ctx, bx, this.method_46427(), buttonW(), this.method_25364(), hover);
            }
            String h = over ? hoverValue.get() : null;
            String s = h != null ? h : value.get();
            // The hover word is always accent-coloured; only the plain value uses the configurable
            // colour.
            int c = h != null ? DaldelinTokens.ACCENT : color.getAsInt();
            // Disabled rows dim whichever colour was chosen.
            if (!on()) c = DaldelinTokens.alpha(c, OFF_ALPHA);
            float sc = 1.2f * paint.k;
            float vw = paint.colusWidth(s, sc);
            // Center the copy in the button, never let it run off the right rail.
            float vx = bx + (buttonW() - vw) / 2f;
            // Text wider than the button shifts left so its right edge meets the row's: row edge
            // 400, button at 250 width 150, text 180 wide gives centered x 235, then min(235, 220)
            // = 220.
            vx = Math.min(vx, this.method_46426() + this.method_25368() - vw);
            paint.colus(ctx, s, vx, this.method_46427() + (this.method_25364() - paint.colusHeight(sc)) / 2f, sc, c);
        }

        boolean overButton(double mx, double my) {
            // Half-open bounds: x equal to buttonX()+buttonW() or y at the bottom edge is outside.
            return mx >= buttonX() && mx < buttonX() + buttonW()
                    && my >= this.method_46427() && my < this.method_46427() + this.method_25364();
        }

        @Override
        public void method_25348(double mouseX, double mouseY) {
            // Clicks on the label part of the row are ignored.
            if (overButton(mouseX, mouseY)) press();
        }

        /** Fire the action; true when it ran. */
        boolean press() {
            // press() is package-visible, so it repeats the checks instead of relying on the click
            // path having made them.
            if (!interactive() || !on()) return false;
            onPress.run();
            // The click sound plays only after the action runs, never for a refused press.
            SettingsRows.click();
            return true;
        }
    }

    /** CycleRow whose button shows a fixed action word. */
    static final class ActionRow extends CycleRow {
        ActionRow(String id, SettingsPaint paint, Supplier<String> label,
                  String action, Runnable onPress) {
            // The value supplier always returns the fixed word, so the button shows it unless a
            // hoverValue word replaces it on hover.
            super(id, paint, label, () -> action, onPress);
        }
    }

    /** Slider — track through the right column; click/drag seek. */
    static final class SliderRow extends Row {
        /**
         * get and set carry the setting as a 0..1 fraction; commit persists it and runs only at
         * the end of a drag or from setAndCommit; value supplies the readout text.
         */
        private final DoubleSupplier get;
        private final DoubleConsumer set;
        private final Runnable commit;
        private final Supplier<String> value;
        /**
         * True from a press inside the track until release; drag updates apply only while it is
         * set.
         */
        private boolean dragging;

        SliderRow(String id, SettingsPaint paint, Supplier<String> label,
                  DoubleSupplier get, DoubleConsumer set, Runnable commit, Supplier<String> value) {
            super(id, paint, label);
            this.get = get;
            this.set = set;
            this.commit = commit;
            this.value = value;
        }

        private int trackX() {
            // The track starts 240 units from the right edge and is 170 wide, leaving 70 units to
            // its right for the number and unit readout.
            return this.method_46426() + this.method_25368() - Math.round(240 * paint.k);
        }

        private int trackW() { return Math.round(170 * paint.k); }

        @Override
        String value() { return value.get(); }

        /** The track area. */
        @Override
        int[] control() {
            return new int[] {trackX(), this.method_46427(), trackW(), this.method_25364()};
        }

        /** True while a drag is live. */
        boolean dragging() { return dragging; }

        @Override
        protected void renderControl(class_332 ctx, int mouseX, int mouseY, float delta) {
            float k = paint.k;
            int tx = trackX();
            int tw = trackW();
            int cy = this.method_46427() + this.method_25364() / 2;
            // At least one pixel so the track never vanishes at small k; e.g. k=0.3 rounds 0.45 to
            // 0, raised to 1.
            int lh = Math.max(1, Math.round(1.5f * k)); // line height
            // Top is cy - lh/2 and the bottom adds lh, so the line keeps exactly lh pixels even
            // when lh is odd.
            ctx.method_25294(tx, cy - lh / 2, tx + tw, cy - lh / 2 + lh, 787014360);
            // Clamped so an out-of-range setting still draws inside the track.
            float v = (float) class_3532.method_15350(get.getAsDouble(), 0.0, 1.0);
            int fw = Math.round(tw * v);
            // The filled part is drawn only when it is at least one pixel wide.
            if (fw > 0) ctx.method_25294(tx, cy - lh / 2, tx + fw, cy - lh / 2 + lh, DaldelinTokens.ACCENT);
            int hw = Math.max(2, Math.round(3 * k)); // handle
            int hh = Math.round(10 * k);
            // The handle centers on the fill end but is kept inside the track; e.g. tw=170, hw=3,
            // v=1 gives fw=170, offset 169, clamped to 167.
            int hx = tx + class_3532.method_15340(fw - hw / 2, 0, tw - hw);
            // The bottom uses hh - hh/2 so odd handle heights keep their full height.
            ctx.method_25294(hx, cy - hh / 2, hx + hw, cy + hh - hh / 2, DaldelinTokens.ACCENT);
            String s = value.get();
            // Split the value copy: the NUMBER right-aligns against a fixed anchor, the UNIT
            // trails it small and dim. A value with no number keeps the right-end placement.
            float sc = 1.2f * paint.k;
            float usc = 0.9f * paint.k;
            int cut = 0;
            // Leading digits and minus signs form the number; e.g. "-5 dB" gives cut=2, num "-5"
            // and, after trim, unit "dB".
            while (cut < s.length() && (Character.isDigit(s.charAt(cut)) || s.charAt(cut) == '-')) {
                cut++;
            }
            String num = s.substring(0, cut);
            String unit = s.substring(cut).trim();
            // Shared anchor measured from the widest unit ("ЧАНКОВ"); numbers end just left of it.
            float anchorX = this.method_46426() + this.method_25368()
                    - (paint.colusWidth("ЧАНКОВ", usc) + 6 * k);
            float ny = this.method_46427() + (this.method_25364() - paint.colusHeight(sc)) / 2f;
            // With no leading number the whole text is right-aligned to the row edge at value
            // scale.
            if (num.isEmpty()) {
                paint.colus(ctx, s, this.method_46426() + this.method_25368() - paint.colusWidth(s, sc), ny, sc,
                        DaldelinTokens.INK);
            } else {
                // The number's right edge sits on the shared anchor, so numbers of different
                // lengths line up across slider rows.
                paint.colus(ctx, num, anchorX - paint.colusWidth(num, sc), ny, sc, DaldelinTokens.INK);
                if (!unit.isEmpty()) {
                    float uy = this.method_46427() + (this.method_25364() - paint.colusHeight(usc)) / 2f;
                    // The unit starts 4 units past the anchor and is centered vertically at its
                    // own smaller scale.
                    paint.colus(ctx, unit, anchorX + Math.round(4 * k), uy, usc, -1058479400);
                }
            }
        }

        private void setFromMouse(double mx) {
            // Maps mouse x to a fraction of the track; e.g. track at 100, width 170, mouse at 185
            // gives 0.5. Points beyond either end clamp to 0 or 1, so dragging past an end pins
            // the value.
            this.set.accept(class_3532.method_15350((mx - trackX()) / trackW(), 0.0, 1.0));
        }

        /** Set and persist in one move. */
        void setAndCommit(double v) {
            // Clamps first, so any caller value lands in 0..1 before commit runs.
            set.accept(class_3532.method_15350(v, 0.0, 1.0));
            commit.run();
        }

        @Override
        public void method_25348(double mouseX, double mouseY) {
            // Presses outside the track neither start a drag nor change the value.
            if (mouseX < trackX() || mouseX >= trackX() + trackW()) return;
            dragging = true;
            setFromMouse(mouseX);
        }

        @Override
        protected void method_25349(double mouseX, double mouseY, double dx, double dy) {
            // The setting changes live during the drag but is not committed until release.
            if (dragging) setFromMouse(mouseX);
        }

        @Override
        public void method_25357(double mouseX, double mouseY) {
            // Release delegates to finish(), which commits at most once per drag.
            finish();
        }

        /** Commit a live drag. */
        void finish() {
            // Without a live drag nothing is committed, so a release after a press outside the
            // track, or a second finish(), does nothing.
            if (!dragging) return;
            dragging = false;
            commit.run();
        }
    }

    /**
     * Text-style button sized to its own label: width is the label width plus 24 units of padding,
     * height heightK units scaled by k.
     */
    static final class LinkButton extends class_339 {
        private final SettingsPaint paint;
        private final Runnable onPress;
        private final float scaleK;
        private float hover;

        LinkButton(SettingsPaint paint, String label, Runnable onPress) {
            // Defaults to label scale 1.25 and a height of 24 units.
            this(paint, label, 1.25f, 24, onPress);
        }

        LinkButton(SettingsPaint paint, String label, float scale, int heightK, Runnable onPress) {
            super(0, 0, 10, Math.round(heightK * paint.k), class_2561.method_43470(label));
            this.paint = paint;
            this.onPress = onPress;
            // The text scale already includes k, so rendering uses scaleK directly.
            this.scaleK = scale * paint.k;
            // Measured at the drawing scale, e.g. a label 80 px wide gives a width of 104 at k=1.
            this.field_22758 = Math.round(paint.colusWidth(label, this.scaleK) + 24 * paint.k);
        }

        @Override
        protected void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
            hover = SettingsRows.fade(hover, this.method_49606(), delta);
            paint.plate(ctx, this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(), hover);
            String s = method_25369().getString();
            float tx = this.method_46426() + (this.method_25368() - paint.colusWidth(s, scaleK)) / 2f;
            float ty = this.method_46427() + (this.method_25364() - paint.colusHeight(scaleK)) / 2f;
            paint.colus(ctx, s, tx, ty, scaleK, this.method_49606() ? DaldelinTokens.INK_HI : DaldelinTokens.INK2);
            // Resting state: one dim underline under the idle label, gone on hover.
            if (!this.method_49606()) {
                // The underline sits 5 units above the bottom and spans exactly the label's width
                // from its left edge.
                int ly = this.method_46427() + this.method_25364() - Math.round(5 * paint.k);
                // At least one pixel thick at any scale.
                int t = Math.max(1, Math.round(paint.k * 0.8f));
                ctx.method_25294(Math.round(tx), ly, Math.round(tx + paint.colusWidth(s, scaleK)),
                        ly + t, DaldelinTokens.UNDERLINE);
            }
        }

        @Override
        public void method_25348(double mouseX, double mouseY) {
            onPress.run();
        }

        @Override
        protected void method_47399(class_6382 builder) {
            builder.method_37034(class_6381.field_33788, method_25369());
        }
    }

    /**
     * Serif-labelled button whose y and height come from the caller, with x starting at 0.
     */
    static final class DoneButton extends class_339 {
        private final SettingsPaint paint;
        private final Runnable onPress;
        private float hover;

        DoneButton(SettingsPaint paint, int y, int h, String label, Runnable onPress) {
            super(0, y, 10, h, class_2561.method_43470(label));
            this.paint = paint;
            this.onPress = onPress;
            // Width is measured at the same 1.7*k scale used to draw, leaving 22 units of padding
            // on each side.
            this.field_22758 = Math.round(paint.serifWidth(label, 1.7f * paint.k) + 44 * paint.k);
        }

        @Override
        protected void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
            hover = SettingsRows.fade(hover, this.method_49606(), delta);
            paint.plate(ctx, this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(), hover);
            String s = method_25369().getString();
            float sc = 1.7f * paint.k;
            float tw = paint.serifWidth(s, sc);
            paint.serif(ctx, s,
                    this.method_46426() + (this.method_25368() - tw) / 2f,
                    this.method_46427() + (this.method_25364() - paint.colusHeight(sc)) / 2f, sc,
                    this.method_49606() ? DaldelinTokens.INK_HI : DaldelinTokens.INK);
            // Same resting-state rule as the link buttons: an underline that vanishes on hover.
            if (!this.method_49606()) {
                // Centered under the label.
                int lw = Math.round(tw * 0.55f);
                // The underline is 55% of the label width, e.g. a 100 px label gives a 55 px line,
                // centered in the button 4 units above its bottom.
                int lx = this.method_46426() + (this.method_25368() - lw) / 2;
                int ly = this.method_46427() + this.method_25364() - Math.round(4 * paint.k);
                ctx.method_25294(lx, ly, lx + lw, ly + Math.max(1, Math.round(paint.k * 0.8f)),
                        -1930919364);
            }
        }

        @Override
        public void method_25348(double mouseX, double mouseY) {
            // Any click runs the action; no sound is played here.
            onPress.run();
        }

        @Override
        protected void method_47399(class_6382 builder) {
            builder.method_37034(class_6381.field_33788, method_25369());
        }
    }
}
