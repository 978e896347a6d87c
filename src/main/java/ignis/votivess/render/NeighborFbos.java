/*
 * Reports on a fixed list of framebuffers belonging to other mods. For each one it checks whether
 * the framebuffer exists in GL and is complete, reads its texture size, and compares its stored
 * size with the main frame buffer size divided by the spec's divisor. describe calls read once per
 * spec. read loads the class without initialising it, follows an optional reflective path or reads
 * static fields, and then queries GL through glState, which puts back the bindings it changes. The
 * GL queries need the thread that holds the GL context. A line counts as a problem only when its
 * buffer is dead or incomplete, or still has the capture frame size, and only if the spec has a
 * nonzero divisor.
 */
package ignis.votivess.render;

import com.mojang.blaze3d.platform.GlStateManager;

import ignis.votivess.workshop.Workshop;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

/**
 * Диагностика FBO соседних модов: жив ли буфер в GL и совпадает ли его размер с главным.
 * Сначала проверяется, загружен ли класс мода, и только потом читаются его поля.
 */
final class NeighborFbos {
    private NeighborFbos() {}

    /**
     * Описание соседского FBO.
     *
     * @param path  путь ссылкой через точку: поле, {@code метод()} или {@code поле[i]}
     * @param div   делитель размера главного кадра ({@code 0} — размер не проверяется)
     * @param note  пояснение, когда этот FBO создаётся
     */
    private record Spec(String mod, String cls, String path,
                        String fbo, String tex, String w, String h, int div, String note) {
    }

    /**
     * An empty path reads fbo/tex/w/h as static fields of the class. A path that ends at a
     * class_276 uses that object's own fields, which is why the Portals entry names none. A
     * divisor of 2 expects half the main size, for example 960×540 against 1920×1080.
     */
    private static final List<Spec> SPECS = List.of(
            new Spec("Weather", "com.daldelin.weather.client.render.WeatherRenderPipeline", "",
                    "depthCopyFbo", "depthCopyTex", "depthCopyW", "depthCopyH", 1,
                    "копия глубины R32F, каждый кадр"),
            new Spec("Weather", "com.daldelin.weather.client.sky.GodRaysRenderer", "",
                    "sceneFbo", "sceneTexture", "lastW", "lastH", 2,
                    "лучи: день, солнце в кадре"),
            new Spec("Weather", "com.daldelin.weather.client.rain.WetRenderer", "",
                    "sceneFbo", "sceneTexture", "sceneHalfW", "sceneHalfH", 2,
                    "мокрота: WetManager активен"),
            new Spec("Dragons", "daldelin.dragons.client.render.fire.FireEngine", "FBO_GLOW",
                    "fbo", "tex", "w", "h", 3,
                    "огонь: свечение"),
            new Spec("Dragons", "daldelin.dragons.client.render.fire.FireEngine", "FBO_MC",
                    "fbo", "tex", "w", "h", 1,
                    "огонь"),
            new Spec("Dragons", "daldelin.dragons.client.render.fire.FireEngine", "DEPTH",
                    "fbo", "tex", "w", "h", 1,
                    "огонь: глубина"),
            new Spec("Dragons", "daldelin.dragons.client.render.shader.DragonTransformPipeline", "sceneDepth",
                    "fbo", "tex", "w", "h", 1,
                    "превращение под Iris"),
            new Spec("RitesFx", "ignis.ritesfx.client.render.CircleRenderer", "FOG",
                    "fbo", "tex", "w", "h", 2,
                    "круг ближе 44 блоков"),
            new Spec("RitesFx", "ignis.ritesfx.client.render.CircleRenderer", "DEPTH",
                    "fbo", "tex", "w", "h", 1,
                    "круг ближе 128 блоков"),
            new Spec("RitesFx", "ignis.ritesfx.client.render.CircleRenderer", "DEPTH_ENTITIES",
                    "fbo", "tex", "w", "h", 1,
                    "круг"),
            new Spec("RitesFx", "ignis.ritesfx.client.render.WorldColorTarget", "",
                    "fbo", "attachedTex", null, null, 0,
                    "чужой цвет; до fboFor после ресайза неполон — ложная тревога"),
            new Spec("Portals", "ignis.portals.render.PortalRenderer", "get().realFbo[0].fb",
                    null, null, null, null, 1,
                    "портал с назначением ближе 96 блоков"),
            new Spec("MagicSkills", "daldelin.magic.client.morph.post.MorphPostRenderer", "SCENE_DEPTH",
                    "fbo", "tex", "w", "h", 1,
                    "облик: геометрия превращения")
    );

    /** Размер последнего кадра захвата: по нему узнаются буферы, оставшиеся в размере захвата. */
    static int lastCaptureW;
    /**
     * A lastCaptureW of 0 turns off the capture-size check in read.
     */
    static int lastCaptureH;

    static String describe() {
        if (Workshop.capturing()) {
            return "идёт захват — главный FBO размера кадра, проверка не имеет смысла";
        }
        // Ожидаемые размеры считаются от главного буфера кадра.
        var main = class_310.method_1551().method_1522();
        int mw = main.field_1482;
        int mh = main.field_1481;
        var sb = new StringBuilder("главный ").append(mw).append('×').append(mh);
        int bad = 0;
        // Specs are read and reported in list order.
        for (var s : SPECS) {
            var l = read(s, mw, mh);
            sb.append(" | ").append(l.text);
            if (l.bad) {
                bad++;
            }
        }
        // The prefix is inserted after the loop because the problem count is known only then.
        sb.insert(0, bad == 0 ? "ok · " : "ПРОБЛЕМ " + bad + " · ");
        return sb.toString();
    }

    /** Строка отчёта и признак проблемы. */
    private record Line(String text, boolean bad) {
    }

    private static Line read(Spec s, int mw, int mh) {
        // Builds a label such as "Dragons FireEngine.FBO_GLOW" from the mod, the simple class name
        // and the path.
        var name = s.mod() + " " + s.cls().substring(s.cls().lastIndexOf('.') + 1)
                + (s.path().isEmpty() ? "" : "." + s.path());
        Class<?> c;
        try {
            // initialize=false loads the class without running its static initialisers. Any
            // Throwable, linkage errors included, is treated as the mod being absent, not as a
            // problem.
            c = Class.forName(s.cls(), false, NeighborFbos.class.getClassLoader());
        } catch (Throwable t) {
            return new Line(name + ": мода нет", false);
        }
        try {
            int fbo, tex, w, h;
            // With an empty path o stays null, and the fields below are read as statics of c.
            var o = s.path().isEmpty() ? null : walk(c, s.path());
            if (o instanceof class_276 fb) {
                fbo = fb.field_1476;
                tex = fb.method_30277();
                w = fb.field_1482;
                h = fb.field_1481;
            } else {
                // A path that resolves to null means the object has not been created yet, which is
                // not counted as a problem.
                if (o == null && !s.path().isEmpty()) {
                    return new Line(name + ": не создан", false);
                }
                // A non-framebuffer object has its fields read from its runtime class as instance
                // fields.
                var oc = o == null ? c : o.getClass();
                fbo = intField(oc, o, s.fbo());
                tex = intField(oc, o, s.tex());
                // A width or height of -1 means no field is named, and the size check below is
                // skipped because it requires w >= 0.
                w = s.w() == null ? -1 : intField(oc, o, s.w());
                h = s.h() == null ? -1 : intField(oc, o, s.h());
            }
            // An id of 0 or less is reported as not created and not counted.
            if (fbo <= 0) {
                return new Line(name + ": не создан (" + s.note() + ")", false);
            }
            var gl = glState(fbo, tex);
            // The text starts with "жив" only when glState found the framebuffer complete.
            boolean alive = gl.startsWith("жив");
            var t = new StringBuilder(name).append(": fbo ").append(fbo).append(' ').append(gl);
            // Specs with divisor 0 are never flagged; they only show their note.
            boolean bad = !alive && s.div() > 0;
            if (s.div() > 0 && w >= 0) {
                // With main 1920×1080 and divisor 3, the expected size is 640×360; max(1, …) keeps
                // a tiny window from expecting 0.
                int ew = Math.max(1, mw / s.div());
                int eh = Math.max(1, mh / s.div());
                t.append(String.format(Locale.ROOT, " · %d×%d, ожидается %d×%d", w, h, ew, eh));
                if (w == ew && h == eh) {
                    t.append(" ok");
                } else if (lastCaptureW > 0
                        && w == Math.max(1, lastCaptureW / s.div())
                        && h == Math.max(1, lastCaptureH / s.div())) {
                    // Буфер остался в размере кадра захвата.
                    t.append(" — РАЗМЕР КАДРА ЗАХВАТА");
                    bad = true;
                } else {
                    // Any other size mismatch is reported as stale but is not counted as a
                    // problem.
                    t.append(" — устарел (").append(s.note()).append(')');
                }
            } else if (s.div() == 0) {
                t.append(" · ").append(s.note());
            }
            return new Line(t.toString(), bad);
        } catch (Throwable e) {
            // A reflective or GL failure is shown in the line but not counted.
            return new Line(name + ": не прочитан — " + e, false);
        }
    }

    /** Путь ссылкой: {@code имя} — поле, {@code имя()} — геттер, {@code имя[индекс]} — элемент массива; может быть несколько через точку. */
    private static Object walk(Class<?> c, String path) throws ReflectiveOperationException {
        // cur starts as null, so the first step reads a static field or calls a static method;
        // later steps use the runtime class of the current value. "get().realFbo[0].fb" calls
        // get(), reads realFbo, takes element 0 and then reads fb.
        Object cur = null;
        Class<?> cls = c;
        for (var step : path.split("\\.")) {
            int idx = -1;
            String name = step;
            int br = step.indexOf('[');
            // br > 0 requires a name before the bracket, so a step starting with "[" is treated as
            // a plain name.
            if (br > 0) {
                idx = Integer.parseInt(step.substring(br + 1, step.indexOf(']')));
                name = step.substring(0, br);
            }
            if (name.endsWith("()")) {
                Method m = findMethod(cls, name.substring(0, name.length() - 2));
                m.setAccessible(true);
                // Only no-argument methods can be called, since findMethod looks up a
                // parameterless method.
                cur = m.invoke(cur);
            } else {
                Field f = findField(cls, name);
                f.setAccessible(true);
                cur = f.get(cur);
            }
            if (cur != null && idx >= 0) {
                // An index past the array's end yields null, and the caller reports that as not
                // created.
                cur = Array.getLength(cur) > idx
                        ? Array.get(cur, idx) : null;
            }
            if (cur == null) {
                return null;
            }
            cls = cur.getClass();
        }
        return cur;
    }

    // Поля и методы ищутся и по суперклассам.
    private static int intField(Class<?> c, Object o, String name) throws ReflectiveOperationException {
        // A missing field name reads as -1, which skips the size check or counts as not created.
        if (name == null) {
            return -1;
        }
        var f = findField(c, name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    private static Field findField(Class<?> c, String name) throws NoSuchFieldException {
        // getDeclaredField finds private fields too, and walking up the superclasses returns the
        // first match nearest the starting class.
        for (var k = c; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                // дальше по суперклассам
            }
        }
        // The error names the starting class, not the class where the search ended.
        throw new NoSuchFieldException(c.getName() + "." + name);
    }

    private static Method findMethod(Class<?> c, String name) throws NoSuchMethodException {
        for (var k = c; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredMethod(name);
            } catch (NoSuchMethodException ignored) {
                // дальше по суперклассам
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name + "()");
    }

    /** Жив ли FBO в GL, полон ли он и каков размер его текстуры. */
    private static String glState(int fbo, int tex) {
        if (!GL30C.glIsFramebuffer(fbo)) {
            return "МЁРТВ (glIsFramebuffer false)";
        }
        // Полнота FBO зависит от состояния его вложений, одного glIsFramebuffer мало.
        int prevRead = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        int status;
        try {
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, fbo);
            status = GL30C.glCheckFramebufferStatus(GL30C.GL_READ_FRAMEBUFFER);
        } finally {
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, prevRead);
        }
        String st = status == GL30C.GL_FRAMEBUFFER_COMPLETE
                ? "COMPLETE" : "неполный 0x" + Integer.toHexString(status);
        String t = "";
        if (tex > 0) {
            if (!GL11C.glIsTexture(tex)) {
                t = ", текстура МЁРТВА";
            } else {
                // The current 2D texture binding is saved and put back afterwards, so the level-0
                // size queries do not leave the other mod's texture bound.
                int prevTex = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
                try {
                    GlStateManager._bindTexture(tex);
                    int tw = GL11C.glGetTexLevelParameteri(
                            GL11C.GL_TEXTURE_2D, 0, GL11C.GL_TEXTURE_WIDTH);
                    int th = GL11C.glGetTexLevelParameteri(
                            GL11C.GL_TEXTURE_2D, 0, GL11C.GL_TEXTURE_HEIGHT);
                    t = ", текстура " + tw + "×" + th;
                } finally {
                    GlStateManager._bindTexture(prevTex);
                }
            }
        }
        return (status == GL30C.GL_FRAMEBUFFER_COMPLETE ? "жив, " : "НЕПОЛОН, ") + st + t;
    }
}
