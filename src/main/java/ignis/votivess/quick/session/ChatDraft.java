package ignis.votivess.quick.session;

import ignis.votivess.DaldelinSS;
import ignis.votivess.compat.chat.ChatProbe;
import ignis.votivess.mixin.quicksession.ChatScreenAccessor;
import ignis.votivess.mixin.quicksession.MinecraftClientChatInvoker;

import java.lang.reflect.Method;

import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_408;
import net.minecraft.class_437;

/**
 * Черновик чата: прочитать поле ввода открытого чата и вернуть чат с тем же
 * текстом. Сторонние экраны чата читаются через публичный {@code getChatField}.
 */
final class ChatDraft {

    /**
     * Cached getChatField method, reused for any screen class assignable to advancedOwner; the
     * cache holds a single owner, so alternating unrelated chat screen types re-resolve the method
     * each time.
     */
    private static Method advancedGetChatField;
    private static Class<?> advancedOwner;

    private ChatDraft() {
    }

    /**
     * Черновик открытого чата. {@code null} — экран не чат, {@code ""} — чат
     * есть, но черновик пуст или не читается.
     */
    static String read(class_437 screen) {
        if (screen == null || !ChatProbe.isChatScreen(screen)) {
            return null;
        }
        try {
            if (screen instanceof class_408) {
                class_342 field = ((ChatScreenAccessor) screen).votivess$quickChatField();
                return field == null ? "" : field.method_1882();
            }
            // Screens that pass isChatScreen but are not class_408 are read reflectively; a
            // missing method yields null and an empty draft.
            Method m = advancedGetChatField(screen.getClass());
            Object field = m == null ? null : m.invoke(screen);
            // A null or non-text-field result counts as an unreadable draft, not as "not a chat".
            if (!(field instanceof class_342 tf)) {
                return "";
            }
            return tf.method_1882();
        } catch (Throwable t) {
            // Ошибка чтения не должна ронять игру: черновик просто теряется.
            DaldelinSS.LOG.warn("DaldelinSS quick: черновик чата не прочитан ({}): {}",
                    screen.getClass().getName(), t.toString());
            return "";
        }
    }

    /**
     * Вернуть открытый чат с тем же черновиком. Спящему игроку экран просто
     * закрывается.
     */
    static void reopen(String draft) {
        class_310 mc = class_310.method_1551();
        // A sleeping player only gets the screen closed, and the draft is dropped.
        if (mc.field_1724 != null && mc.field_1724.method_6113()) {
            mc.method_1507(null);
            return;
        }
        try {
            ((MinecraftClientChatInvoker) mc).votivess$quickOpenChatScreen(draft == null ? "" : draft);
        } catch (Throwable t) {
            DaldelinSS.LOG.warn("DaldelinSS quick: чат не вернулся ({}), назад в игру", t.toString());
            // After a failed reopen, a screen that is already a chat is left open; any other
            // screen is closed so the player is not stuck on it.
            if (mc.field_1755 != null && !ChatProbe.isChatScreen(mc.field_1755)) {
                mc.method_1507(null);
            }
        }
    }

    /** {@code null} — у экрана нет {@code getChatField()}: черновик потеряется, без падения. */
    private static Method advancedGetChatField(Class<?> type) {
        // Cache hit also covers subclasses of the declaring class, since getMethod returns an
        // inherited public method.
        if (advancedOwner != null && advancedOwner.isAssignableFrom(type)) {
            return advancedGetChatField;
        }
        try {
            Method m = type.getMethod("getChatField");
            advancedOwner = m.getDeclaringClass();
            advancedGetChatField = m;
            return m;
        } catch (NoSuchMethodException e) {
            DaldelinSS.LOG.warn("DaldelinSS quick: у {} нет getChatField() — черновик чата не сохранится",
                    type.getName());
            return null;
        }
    }
}
