/*
 * Test helper that reaches into ReplayMod's GUI. panel reads the field named panel from the
 * background-processes object by reflection, and the collect methods walk a container tree
 * depth-first, gathering text fields or buttons. fields, buttons, texts, setText and done all work
 * on that panel, while screenButtons and its callers wrap the current screen and walk it the same
 * way. Every call rebuilds its list from scratch, so an index taken from texts only matches
 * setText if the panel has not changed in between.
 */
package daldelin.ss.spike.replay;

import com.replaymod.core.ReplayMod;
import com.replaymod.lib.de.johni0702.minecraft.gui.container.GuiContainer;
import com.replaymod.lib.de.johni0702.minecraft.gui.container.GuiScreen;
import com.replaymod.lib.de.johni0702.minecraft.gui.container.VanillaGuiScreen;
import com.replaymod.lib.de.johni0702.minecraft.gui.element.AbstractGuiButton;
import com.replaymod.lib.de.johni0702.minecraft.gui.element.AbstractGuiTextField;
import com.replaymod.lib.de.johni0702.minecraft.gui.element.GuiElement;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Test helper that finds ReplayMod text fields and buttons in the background-process panel
 * and in the current screen.
 */
public final class SpikeReplayName {
    private SpikeReplayName() {}

    /** Text fields of the background-process panel, in traversal order. */
    public static List<AbstractGuiTextField<?>> fields() {
        List<AbstractGuiTextField<?>> out = new ArrayList<>();
        collectFields(panel(), out, new ArrayList<>());
        return out;
    }

    /** Buttons of the background-process panel, in traversal order. */
    public static List<AbstractGuiButton<?>> buttons() {
        List<AbstractGuiButton<?>> out = new ArrayList<>();
        collectButtons(panel(), out, new ArrayList<>());
        return out;
    }

    public static List<String> texts() {
        List<String> out = new ArrayList<>();
        for (AbstractGuiTextField<?> f : fields()) out.add(f.getText());
        return out;
    }

    public static boolean setText(int i, String text) {
        List<AbstractGuiTextField<?>> fields = fields();
        // An index outside the current field list returns false and changes nothing; when the
        // panel cannot be read the list is empty, so every index fails.
        if (i < 0 || i >= fields.size()) return false;
        fields.get(i).setText(text);
        return true;
    }

    /** Presses the first panel button with a non-empty label other than "X"; null if none was found. */
    public static String done() {
        for (AbstractGuiButton<?> b : buttons()) {
            String label = b.getLabel();
            if (label == null || label.isEmpty() || "X".equals(label)) continue;
            b.onClick();
            return label;
        }
        return null;
    }

    public static List<AbstractGuiButton<?>> screenButtons() {
        List<AbstractGuiButton<?>> out = new ArrayList<>();
        class_437 screen = class_310.method_1551().field_1755;
        if (screen == null) return out;
        // GuiScreen.from is tried first and VanillaGuiScreen.wrap is the fallback; only a result
        // that is a GuiElement is walked, otherwise the list stays empty.
        Object wrapped = GuiScreen.from(screen);
        if (wrapped == null) wrapped = VanillaGuiScreen.wrap(screen);
        if (wrapped instanceof GuiElement<?> element) collectButtons(element, out, new ArrayList<>());
        return out;
    }

    public static List<String> screenButtonLabels() {
        List<String> out = new ArrayList<>();
        // String.valueOf turns a null label into the text null instead of failing.
        for (AbstractGuiButton<?> b : screenButtons()) out.add(String.valueOf(b.getLabel()));
        return out;
    }

    /** Presses a currently wrapped ReplayMod screen button by its visible label substring. */
    public static String pressInScreen(String part) {
        for (AbstractGuiButton<?> b : screenButtons()) {
            String label = b.getLabel();
            // Case-insensitive substring match under Locale.ROOT, and the first match in traversal
            // order wins; an empty part matches the first button with a non-null label.
            if (label != null && label.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT))) {
                b.onClick();
                return label;
            }
        }
        return null;
    }

    private static GuiContainer<?> panel() {
        try {
            Object processes = ReplayMod.instance.getBackgroundProcesses();
            Field field = processes.getClass().getDeclaredField("panel");
            field.setAccessible(true);
            return (GuiContainer<?>) field.get(processes);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static void collectFields(GuiElement<?> element, List<AbstractGuiTextField<?>> out, List<Object> seen) {
        // seen keeps an element object from being visited twice, e.g. when it is reachable through
        // two containers.
        if (element == null || contains(seen, element)) return;
        seen.add(element);
        // A text field is treated as a leaf, so any elements inside it are not searched.
        if (element instanceof AbstractGuiTextField<?> field) {
            out.add(field);
            return;
        }
        if (element instanceof GuiContainer<?> container) {
            // Children are visited in the iteration order of the getElements() keys, which fixes
            // the order of the returned list.
            for (GuiElement<?> child : container.getElements().keySet()) collectFields(child, out, seen);
        }
    }

    private static void collectButtons(GuiElement<?> element, List<AbstractGuiButton<?>> out, List<Object> seen) {
        if (element == null || contains(seen, element)) return;
        seen.add(element);
        if (element instanceof AbstractGuiButton<?> button) {
            out.add(button);
            return;
        }
        if (element instanceof GuiContainer<?> container) {
            for (GuiElement<?> child : container.getElements().keySet()) collectButtons(child, out, seen);
        }
    }

    private static boolean contains(List<Object> seen, Object element) {
        // Compares by identity, not equals, so only the very same object counts as seen; every
        // check scans all elements visited so far.
        for (Object o : seen) if (o == element) return true;
        return false;
    }
}
