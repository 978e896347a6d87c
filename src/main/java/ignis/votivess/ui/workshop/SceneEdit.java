/*
 * Edits the scene part of the open project: its placed particle effects and its weather. Each
 * change builds a new Scene from the current ProjectState and passes it to ProjectStore.apply with
 * a key. With no open project, project edits do nothing and reads fall back to Scene.DEFAULT.
 * Beside the project it keeps UI state: the selected effect id, the kind being placed, and flash
 * deadlines that afterTravel sets when a state change alters effects or weather.
 */
package ignis.votivess.ui.workshop;

import ignis.votivess.core.Consts;
import ignis.votivess.gallery.SnapCatalog;
import ignis.votivess.model.ProjectState;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.ui.edit.ActionLog;
import ignis.votivess.workshop.WorkshopSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_156;
import net.minecraft.class_310;

final class SceneEdit {
    /**
     * KINDS and NAMES are parallel by index, as are WEATHER and WEATHER_NAMES.
     */
    static final String[] KINDS = {"sparks", "dust", "leaves", "drip", "steam"};
    static final String[] NAMES = {"Искры", "Пыль в воздухе", "Листопад", "Капель", "Пар"};

    static final String[] WEATHER = {"none", "rain", "snow", "ash", "mist"};
    static final String[] WEATHER_NAMES = {"Нет", "Дождь", "Метель", "Пепел", "Мгла"};

    static final String KEY_MOVE = "scene.move";
    static final String KEY_PARAM = "scene.param";
    static final String KEY_WHEEL = "scene.wheel";
    static final String KEY_WEATHER_K = "scene.weather.k";

    static final long FLASH_MS = 400;

    private final WorkshopSession session;
    private String selected;
    private String placing;
    private final Map<String, Long> flashUntil = new HashMap<>();

    SceneEdit(WorkshopSession session) {
        this.session = session;
    }

    ProjectStore project() {
        ProjectStore p = session.project();
        // A closed store counts as no project.
        return p == null || p.isClosed() ? null : p;
    }

    ProjectState.Scene scene() {
        ProjectStore p = project();
        return p == null ? ProjectState.Scene.DEFAULT : p.state().scene();
    }

    List<ProjectState.SceneFx> effects() {
        return scene().effects();
    }

    ProjectState.SceneFx find(String id) {
        if (id == null) return null;
        for (ProjectState.SceneFx f : effects()) if (f.id().equals(id)) return f;
        return null;
    }

    static int kindIndex(String kind) {
        for (int i = 0; i < KINDS.length; i++) if (KINDS[i].equals(kind)) return i;
        return -1;
    }

    static String name(String kind) {
        int i = kindIndex(kind);
        // An unknown kind shows as its raw id, or "null" for null.
        return i < 0 ? String.valueOf(kind) : NAMES[i];
    }

    static boolean colored(String kind) {
        return "leaves".equals(kind) || "sparks".equals(kind);
    }

    static int weatherIndex(String kind) {
        for (int i = 0; i < WEATHER.length; i++) if (WEATHER[i].equals(kind)) return i;
        // An unknown weather kind falls back to index 0, the "none" entry.
        return 0;
    }

    String selectedId() {
        // Drops a selection whose effect is gone from the scene, for example after a delete or a
        // state change.
        if (selected != null && find(selected) == null) selected = null;
        return selected;
    }

    ProjectState.SceneFx selected() {
        return find(selectedId());
    }

    void select(String id) {
        this.selected = id;
    }

    String placing() {
        return placing;
    }

    void togglePlacing(String kind) {
        // Picking the kind already being placed turns placing off; kind must not be null.
        placing = kind.equals(placing) ? null : kind;
        ActionLog.note(placing == null ? "fx:place-off" : "fx:place " + kind);
    }

    boolean cancelPlacing() {
        boolean had = placing != null;
        placing = null;
        return had;
    }

    private void apply(ProjectState.Scene next, String key) {
        ProjectStore p = project();
        if (p == null) return;
        // The key goes to ProjectStore.apply with the new state; size and power edits share
        // KEY_PARAM, while one-off edits pass null and log through ActionLog.
        p.apply(p.state().withScene(next), key);
    }

    private void replace(ProjectState.SceneFx fx, String key) {
        // Works on a copy and keeps the effect at its list position; an id that isn't found
        // changes nothing.
        List<ProjectState.SceneFx> list = new ArrayList<>(effects());
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id().equals(fx.id())) {
                list.set(i, fx);
                apply(scene().withEffects(list), key);
                return;
            }
        }
    }

    ProjectState.SceneFx place(ProjectState.Vec3 pos, ProjectState.Vec3 normal) {
        String kind = placing;
        // Placing mode is used up even when nothing gets placed.
        placing = null;
        if (kind == null || project() == null) return null;
        String color = "sparks".equals(kind) ? Consts.FX_COLOR_SPARKS : Consts.FX_COLOR_DEFAULT;
        ProjectState.SceneFx fx = new ProjectState.SceneFx(nextId(), kind,
                dimension(), pos, normal, Consts.FX_SIZE_DEFAULT, Consts.FX_POWER_DEFAULT, color,
                false, ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE), null);
        List<ProjectState.SceneFx> list = new ArrayList<>(effects());
        list.add(fx);
        apply(scene().withEffects(list), null);
        selected = fx.id();
        ActionLog.note("fx:add " + kind);
        return fx;
    }

    /**
     * Returns "e" plus one more than the largest numeric suffix among ids starting with 'e'. Ids
     * e1, e3 and x give e4, an empty scene gives e1, and ids like "e" or "eA" are skipped.
     */
    String nextId() {
        int max = 0;
        for (ProjectState.SceneFx f : effects()) {
            String id = f.id();
            if (id.length() > 1 && id.charAt(0) == 'e') {
                try {
                    max = Math.max(max, Integer.parseInt(id.substring(1)));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return "e" + (max + 1);
    }

    private String dimension() {
        class_310 mc = class_310.method_1551();
        // Takes the loaded client world's dimension id, then the dimension stored with the
        // session's snapshot, else null.
        if (mc.field_1687 != null) return mc.field_1687.method_27983().method_29177().toString();
        SnapCatalog.Entry e = session.snap();
        return e == null ? null : e.dim();
    }

    void move(String id, ProjectState.Vec3 pos, ProjectState.Vec3 normal, String key) {
        ProjectState.SceneFx f = find(id);
        if (f == null) return;
        // A null normal keeps the effect's current one.
        replace(f.withPos(pos).withNormal(normal == null ? f.normal() : normal), key);
    }

    void setSize(String id, int size) {
        ProjectState.SceneFx f = find(id);
        // An unchanged value leads to no apply.
        if (f == null || f.size() == size) return;
        replace(f.withSize(size), KEY_PARAM);
    }

    void setPower(String id, int power) {
        ProjectState.SceneFx f = find(id);
        if (f == null || f.power() == power) return;
        replace(f.withPower(power), KEY_PARAM);
    }

    void setColor(String id, String color) {
        ProjectState.SceneFx f = find(id);
        // Colours compare without regard to case; String.valueOf lets a null stored colour compare
        // as "null".
        if (f == null || color.equalsIgnoreCase(String.valueOf(f.color()))) return;
        ActionLog.note("fx:color");
        replace(f.withColor(color), null);
    }

    void toggleHidden(String id) {
        ProjectState.SceneFx f = find(id);
        if (f == null) return;
        ActionLog.note(f.hidden() ? "fx:show" : "fx:hide");
        replace(f.withHidden(!f.hidden()), null);
    }

    void delete(String id) {
        List<ProjectState.SceneFx> list = new ArrayList<>(effects());
        if (!list.removeIf(f -> f.id().equals(id))) return;
        ActionLog.note("fx:delete");
        if (id.equals(selected)) selected = null;
        apply(scene().withEffects(list), null);
    }

    void setWeather(String kind) {
        ProjectState.Weather w = scene().weather();
        if (w.kind().equals(kind)) return;
        ActionLog.note("fx:weather " + kind);
        // Only the weather kind changes; its k is kept.
        apply(scene().withWeather(w.withKind(kind)), null);
    }

    void setWeatherK(int k) {
        ProjectState.Weather w = scene().weather();
        if (w.k() == k) return;
        apply(scene().withWeather(w.withK(k)), KEY_WEATHER_K);
    }

    void beginGesture(String key) {
        ProjectStore p = project();
        if (p != null) p.history().beginGesture(key);
    }

    void endGesture() {
        ProjectStore p = project();
        if (p != null && p.history().inGesture()) p.history().endGesture();
    }

    boolean afterTravel(ProjectState from, ProjectState to) {
        // Returns true when the scenes differ. Each effect in to that is new or changed gets a
        // flash deadline; removed effects get none.
        if (from == null || to == null || from.scene().equals(to.scene())) return false;
        long until = class_156.method_658() + FLASH_MS;
        Map<String, ProjectState.SceneFx> before = new HashMap<>();
        for (ProjectState.SceneFx f : from.scene().effects()) before.put(f.id(), f);
        for (ProjectState.SceneFx f : to.scene().effects()) {
            if (!f.equals(before.get(f.id()))) flashUntil.put(f.id(), until);
        }
        // Weather flashes under the fixed key "weather", in the same map as the effect ids.
        if (!from.scene().weather().equals(to.scene().weather())) flashUntil.put("weather", until);
        return true;
    }

    boolean flashing(String id) {
        Long until = flashUntil.get(id);
        if (until == null) return false;
        if (class_156.method_658() < until) return true;
        // An expired deadline is removed the first time it is read after expiry.
        flashUntil.remove(id);
        return false;
    }
}
