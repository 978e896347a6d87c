package ignis.votivess.workshop.camera;

import com.replaymod.core.ReplayMod;
import com.replaymod.replay.ReplayHandler;
import com.replaymod.replay.ReplayModReplay;
import com.replaymod.replay.camera.CameraController;
import com.replaymod.replay.camera.CameraEntity;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.Consts;
import ignis.votivess.gallery.SnapCatalog;
import ignis.votivess.mixin.camera.CameraEyeHeightAccessor;
import ignis.votivess.mixin.camera.CameraGameRendererAccessor;
import ignis.votivess.model.ProjectState;
import ignis.votivess.model.Unknown;
import ignis.votivess.render.FrameGeometry;
import ignis.votivess.store.SnapshotIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_5498;
import net.minecraft.class_742;

/**
 * Takes over the ReplayMod camera while editing: installs
 * {@link SsCameraController}, places the camera entity at the rig's shot
 * every frame and hands the camera back to ReplayMod on {@link #end()}.
 */
public final class CameraRig {

    private static boolean active;
    private static boolean ready;

    private static SnapCatalog.Entry snap;
    /** Own shot from the snapshot plus the target pose. */
    private static CameraMath.Rig rig;
    /**
     * Unknown tags of the saved camera: written back unchanged.
     */
    private static Unknown extra = Unknown.NONE;

    /** What we drew on the last frame: the base for {@code flyBy}. */
    private static CameraMath.Shot shown;
    /**
     * Transition start: while not null, the camera eases from this shot
     * toward the target over {@code fromMs}, timed by {@code nanoTime}.
     */
    private static CameraMath.Shot from;
    private static long fromNanos;
    private static long fromMs;

    /**
     * Last eye position that was not inside a solid block.
     */
    private static CameraMath.V3 lastFree;

    private static CameraMath.Classic classic
            = new CameraMath.Classic(System.currentTimeMillis(), Consts.CAM_FLY_COAST);

    /**
     * Whether the free flight is still moving.
     */
    public static boolean flyGliding() {
        return !classic.idle();
    }

    /**
     * Stops the free flight.
     */
    public static void flyStop() {
        classic.stop();
    }

    /**
     * Restarts the free-flight controller from rest.
     */
    public static void flyReset() {
        classic = new CameraMath.Classic(System.currentTimeMillis(), Consts.CAM_FLY_COAST);
    }

    /**
     * Current free-flight speed for the readout.
     */
    public static double flySpeed() {
        return classic.motion();
    }

    /**
     * Perspective and hand rendering saved once per session and restored in {@link #end()}.
     */
    private static boolean sessionApplied;
    private static class_5498 savedPerspective;
    private static boolean savedRenderHand;
    /**
     * Keeps only one {@code spectateCamera} request scheduled at a time.
     */
    private static boolean spectatePending;
    // Diagnostic counters.
    static long frames;
    static long guardHits;

    private CameraRig() {
    }

    // ---- Lifecycle ----

    /**
     * Take the replay camera for editing. {@code saved} is the pose from
     * the project, if any. {@code transitionMs} eases from the current
     * shot; on the first entry there is no transition.
     */
    public static void begin(SnapCatalog.Entry snap, ProjectState.Camera saved, long transitionMs) {
        class_310 mc = class_310.method_1551();

        SnapshotIndex.Cam c = snap == null ? null : snap.cam();
        CameraMath.Shot own = c == null ? null : new CameraMath.Shot(
                new CameraMath.V3(c.x(), c.y(), c.z()), c.yaw(), c.pitch(), c.fov());
        // The "own" preset keeps no saved pose, so the rig starts from the snapshot's own shot.
        CameraMath.Pose start = saved != null && !"own".equals(saved.preset())
                ? pose(saved) : null;
        CameraRig.snap = snap;
        // rig stays null only when there is neither an own shot nor a saved pose. The camera is
        // then left to ReplayMod and applyFrame only marks ready.
        rig = own == null && start == null ? null : new CameraMath.Rig(own, start);
        extra = saved != null ? saved.extra() : Unknown.NONE;

        // opening is taken before active is set. It is true only on the first begin of a session,
        // and then the transition is skipped.
        boolean opening = !active;
        active = true;
        ready = false;
        // Each begin restarts free flight from rest, so speed carried over from a previous
        // snapshot does not move the new one.
        flyReset();

        // Settings are saved once per session, so a second begin() without an end() does not
        // overwrite the user's values with the rig's own settings.
        if (!sessionApplied) {
            savedPerspective = mc.field_1690.method_31044();
            savedRenderHand = ((CameraGameRendererAccessor) mc.field_1773).votivess$camera$getRenderHand();
            sessionApplied = true;
        }
        mc.field_1690.method_31043(class_5498.field_26664);
        // Hide the hand while the rig is active.
        mc.field_1773.method_35768(false);

        // Ease only when switching snapshots within an active session.
        startTransition(opening ? 0 : transitionMs);

        CameraHooks.fovOn = rig != null;
        if (rig != null) {
            // Start the preview FOV at the rig's current shot.
            CameraHooks.previewFov = rig.shot(WorldSpace.INSTANCE).fov();
        }

        // Log which snapshot and camera source this session uses.
        DaldelinSS.LOG.info("DaldelinSS camera: слепок №{} · {} · {}",
                snap == null ? -1 : snap.n(),
                own == null ? "позы F7 нет" : "F7 " + own.eye()
                        + (c.persp() == null ? "" : " " + c.persp()),
                rig == null ? "камера ReplayMod"
                        : rig.target.preset());
    }

    /**
     * Keeps the ReplayMod camera under our control: suppresses its camera
     * movements, spectates the camera entity and installs our controller.
     */
    public static void ensureController(ReplayHandler h) {
        if (!active || h == null) {
            return;
        }
        if (!h.shouldSuppressCameraMovements()) {
            h.setSuppressCameraMovements(true);
        }
        CameraEntity cam = h.getCameraEntity();
        if (cam == null) {
            return;
        }

        class_310 mc = class_310.method_1551();
        // The spectate request is deferred to runLater, and the pending flag keeps frames that run
        // before it from queuing duplicates.
        if (mc.method_1560() != cam && !spectatePending) {
            spectatePending = true;
            ReplayMod.instance.runLater(() -> {
                // The flag is cleared first, so a later frame can request again if this attempt
                // does not take.
                spectatePending = false;
                ReplayHandler cur = ReplayModReplay.instance.getReplayHandler();
                // Only spectate if the rig is still active when the task runs.
                if (active && cur != null) {
                    cur.spectateCamera();
                }
            });
        }

        CameraController c = cam.getCameraController();
        // A controller bound to a different camera entity counts as foreign too, because ReplayMod
        // may recreate the entity.
        if (!(c instanceof SsCameraController ours) || ours.camera() != cam) {
            // Reinstall our controller if ReplayMod replaced it or the camera entity changed.
            cam.setCameraController(new SsCameraController(cam));
        }
    }

    /**
     * Release the camera: hand ReplayMod a controller from
     * {@link ReplayModReplay#createCameraController} and restore the saved
     * perspective and hand rendering.
     */
    public static void end() {
        // end() may be called repeatedly. It does nothing unless a session is active or settings
        // still need restoring.
        if (!active && !sessionApplied) {
            return;
        }
        class_310 mc = class_310.method_1551();
        // A failure handing the camera back is only logged, so the perspective and the state reset
        // below still run.
        try {
            ReplayHandler h = ReplayModReplay.instance.getReplayHandler();
            if (h != null) {
                h.setSuppressCameraMovements(false);
            }
            CameraEntity cam = h == null ? null : h.getCameraEntity();
            // Only our own controller is replaced, so a controller ReplayMod already installed is
            // left alone.
            if (cam != null && cam.getCameraController() instanceof SsCameraController) {
                cam.setCameraController(ReplayModReplay.instance.createCameraController(cam));
            }
        } catch (Throwable t) {
            DaldelinSS.LOG.warn("DaldelinSS camera: контроллер ReplayMod не возвращён — {}", t.toString());
        }
        if (sessionApplied) {
            // The perspective is restored only if it was captured. The hand flag is always
            // restored.
            if (savedPerspective != null) {
                mc.field_1690.method_31043(savedPerspective);
            }
            mc.field_1773.method_35768(savedRenderHand);
            sessionApplied = false;
            savedPerspective = null;
        }
        active = false;
        ready = false;
        snap = null;
        rig = null;
        extra = Unknown.NONE;
        shown = null;
        from = null;
        lastFree = null;
        spectatePending = false;
        CameraHooks.fovOn = false;
        CameraHooks.nameTags = false;
        FrameMatrices.reset();
        // The scene pick from the old view is no longer valid.
        ScenePick.reset();
    }

    public static boolean active() {
        return active;
    }

    /**
     * Eye of the snapshot's own shot, or {@code null} if there is none.
     */
    public static double[] ownEye() {
        if (rig == null || rig.own == null) {
            return null;
        }
        CameraMath.V3 e = rig.own.eye();
        return new double[]{e.x(), e.y(), e.z()};
    }

    /**
     * Whether a frame has been applied since {@link #begin}.
     */
    public static boolean ready() {
        return ready;
    }

    /**
     * End any transition: the next frame draws the target right away.
     */
    public static void settle() {
        from = null;
    }

    // ---- Mouse/keys: relative ----
    //
    // Gestures move from the current shot.

    /**
     * Orbit the target pose.
     */
    public static void orbit(double dxU, double dyU) {
        if (gesturesOff()) {
            return;
        }
        rig.orbit(dxU, dyU, WorldSpace.INSTANCE);
    }

    /**
     * Pan from the current shot.
     */
    public static void pan(double dxU, double dyU) {
        CameraMath.Shot base = base();
        if (base != null) {
            flyBy(CameraMath.panMove(base, dxU, dyU, WorldSpace.INSTANCE));
        }
    }

    /**
     * Dolly from the current shot.
     */
    public static void zoom(double steps) {
        CameraMath.Shot base = base();
        if (base != null) {
            flyBy(CameraMath.dollyMove(base, steps));
        }
    }

    /**
     * Smooth spectator flight from held keys.
     *
     * <p>Returns {@code move length · k} — the distance moved.</p>
     */
    public static double flyFrame(boolean forward, boolean backward, boolean left, boolean right,
                                  boolean up, boolean down, double k) {
        boolean off = gesturesOff();
        CameraMath.Pose p = off ? null : rig.target;
        // The drawn shot gives the flight direction only during a transition, because then it
        // differs from the target. Otherwise the target's yaw and pitch are used.
        CameraMath.Shot view = off || from == null || shown == null ? null : shown;
        double yaw = view != null ? view.yaw() : (p != null ? p.yaw() : 0.0);
        double pitch = view != null ? view.pitch() : (p != null ? p.pitch() : 0.0);
        // The controller is updated even when gestures are off, so its timing and speed stay
        // current. The resulting move is then discarded.
        CameraMath.V3 move = classic.update(
                forward, backward, left, right, up, down, yaw, pitch, System.currentTimeMillis());
        // No move happens before the first drawn frame, because base() needs shown.
        if (move == null || off || shown == null) {
            return 0;
        }
        flyBy(move.mul(k));
        return move.len() * k;
    }

    /**
     * Move from the current shot, ending any transition.
     */
    static boolean flyBy(CameraMath.V3 move) {
        CameraMath.Shot base = base();
        if (base == null) {
            return false;
        }
        // Moving cancels the transition, so the moved target is drawn immediately instead of being
        // eased from a stale start.
        from = null;
        return rig.fly(base, move, WorldSpace.INSTANCE);
    }

    /**
     * Shot gestures start from: the drawn shot during a transition, otherwise the target.
     */
    private static CameraMath.Shot base() {
        if (gesturesOff() || shown == null) {
            return null;
        }
        // During a transition the drawn shot is the base, so a gesture continues from what is on
        // screen instead of jumping to the eased target.
        return from != null ? shown : rig.shot(WorldSpace.INSTANCE);
    }

    /**
     * Apply a named preset framed at the current FOV and ease to it.
     */
    public static void preset(String id) {
        if (gesturesOff()) {
            return;
        }
        WorldSpace s = WorldSpace.INSTANCE;
        CameraMath.Shot view = rig.shot(s);
        // If no shot is drawn, the frame is computed at 70 degrees FOV.
        if (rig.preset(id, s, faces(), self(), view, frame(view == null ? 70 : view.fov()))) {
            // A transition is started only if the preset actually changed the target.
            startTransition(Consts.CAM_PRESET_MS);
        }
    }

    // ---- From project ----

    /**
     * Set the target pose from the project; {@code null} or {@code "own"}
     * returns to the snapshot's own shot.
     *
     * @param transitionMs {@code >0} — ease from the current shot
     */
    public static void set(ProjectState.Camera pose, long transitionMs) {
        if (!active || rig == null) {
            return;
        }
        // With no own shot, "own" yields no pose and the call is ignored, keeping the current
        // target.
        CameraMath.Pose p = pose == null || "own".equals(pose.preset())
                ? (rig.own == null ? null : CameraMath.ownPose(rig.own))
                : pose(pose);
        if (p == null) {
            return;
        }
        rig.target = p;
        // The unknown tags follow the pose they came with. Returning to own clears them.
        extra = pose == null ? Unknown.NONE : pose.extra();
        startTransition(transitionMs);
    }

    /**
     * Target pose for the project, including unknown tags.
     */
    public static ProjectState.Camera pose() {
        if (rig == null || rig.target == null) {
            return null;
        }
        CameraMath.Pose p = rig.target;
        return new ProjectState.Camera(
                p.preset(),
                new ProjectState.Vec3(p.pivot().x(), p.pivot().y(), p.pivot().z()),
                p.yaw(), p.pitch(), p.dist(),
                new ProjectState.Vec2(p.panX(), p.panY()),
                p.fov(), extra);
    }

    public static String activePreset() {
        return rig != null && rig.target != null ? rig.target.preset() : "own";
    }

    public static double fov() {
        if (shown != null) {
            return shown.fov();
        }
        if (rig != null && rig.target != null) {
            return rig.target.fov();
        }
        // With no shot and no pose, the game's FOV option is reported.
        return class_310.method_1551().field_1690.method_41808().method_41753();
    }

    /**
     * Toggle name tags in the preview.
     */
    public static void setNameTags(boolean on) {
        CameraHooks.nameTags = on;
    }

    // ---- Frame ----

    /**
     * Place the camera entity at the current shot, easing during a transition.
     */
    static void applyFrame(CameraEntity cam) {
        if (!active) {
            return;
        }
        frames++;
        if (rig == null || rig.target == null) {
            ready = true;
            return;
        }

        WorldSpace s = WorldSpace.INSTANCE;
        CameraMath.Shot want = rig.shot(s);
        CameraMath.Shot cur = want;
        if (from != null) {
            // Progress of the transition as a fraction of fromMs. Example: 260 ms elapsed of a 520
            // ms transition gives k = 0.5, eased before mixing. Once k reaches 1 the transition
            // ends and this frame draws the target exactly.
            double k = (System.nanoTime() - fromNanos) / 1_000_000.0 / fromMs;
            if (k >= 1) {
                from = null;
            } else {
                cur = CameraMath.mix(from, want, CameraMath.ease(k));
            }
        }

        // If the eye ends up inside a block, fall back to the last free
        // position, except when showing the exact own shot.
        boolean exactOwn = from == null && rig.target.own();
        // lastFree is updated only from eye positions that are not solid, so a fallback never
        // replaces one solid eye with another. On the first frame there is no fallback yet and the
        // solid eye is drawn as is.
        if (s.solid(cur.eye()) && !exactOwn && lastFree != null) {
            cur = new CameraMath.Shot(lastFree, cur.yaw(), cur.pitch(), cur.fov());
            guardHits++;
        } else if (!s.solid(cur.eye())) {
            lastFree = cur.eye();
        }

        float h = cam.method_5751();
        CameraMath.V3 e = cur.eye();
        // The entity is placed by its feet, so the eye height is subtracted to put the eye exactly
        // on the shot.
        cam.setCameraPosition(e.x(), e.y() - h, e.z());
        cam.setCameraRotation((float) cur.yaw(), (float) cur.pitch(), 0);

        // Set the render camera's eye height (current and last) to the entity's,
        // so the eye lands exactly on the shot.
        CameraEyeHeightAccessor eye = (CameraEyeHeightAccessor) class_310.method_1551()
                .field_1773.method_19418();
        // Both the current and last eye height are set, so interpolation between frames adds no
        // offset to the eye.
        eye.votivess$camera$setCameraY(h);
        eye.votivess$camera$setLastCameraY(h);

        // shown is recorded only after a frame is applied. Gestures and transitions read it as the
        // view actually on screen.
        shown = cur;
        CameraHooks.previewFov = cur.fov();
        CameraHooks.fovOn = true;
        ready = true;
    }

    // ---- Internals ----

    private static boolean gesturesOff() {
        return !active || rig == null || rig.target == null;
    }

    private static void startTransition(long ms) {
        // With nothing drawn yet there is no start shot, so the target is shown directly.
        if (ms <= 0 || shown == null) {
            from = null;
        } else {
            from = shown;
            fromNanos = System.nanoTime();
            fromMs = ms;
        }
    }

    static CameraMath.Pose pose(ProjectState.Camera c) {
        ProjectState.Vec3 p = c.pivot();
        ProjectState.Vec2 pan = c.pan();
        return new CameraMath.Pose(c.preset(), new CameraMath.V3(p.x(), p.y(), p.z()),
                c.yaw(), c.pitch(), c.dist(), pan.x(), pan.y(), c.fov());
    }

    /**
     * The local player's face: matched by UUID or name, otherwise the
     * player nearest to the own eye (within 0.6).
     */
    private static CameraMath.Face self() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.method_1548() == null) {
            return null;
        }
        // Match by UUID first, then by name.
        UUID id = mc.method_1548().method_44717();
        String name = mc.method_1548().method_1676();
        float td = mc.method_60646().method_60637(false);
        class_742 byEye = null;
        // Name and UUID matches win regardless of distance. A player counts as nearby only if
        // their eye is strictly within 0.6 of the own eye.
        double best = 0.6;
        CameraMath.V3 ownEye = rig != null && rig.own != null ? rig.own.eye() : null;
        for (class_742 p : mc.field_1687.method_18456()) {
            // The replay camera entity is itself a player and is never taken as the local player.
            if (p instanceof CameraEntity) {
                continue;
            }
            if (id != null && id.equals(p.method_5667())
                    || name != null && name.equals(p.method_7334().getName())) {
                return new CameraMath.Face(WorldSpace.v3(p.method_5836(td)), p.method_5791());
            }
            // Fallback: the player closest to the snapshot's own eye.
            if (ownEye != null) {
                double d = WorldSpace.v3(p.method_5836(td)).dist(ownEye);
                if (d < best) {
                    best = d;
                    byEye = p;
                }
            }
        }
        return byEye == null ? null : new CameraMath.Face(WorldSpace.v3(byEye.method_5836(td)), byEye.method_5791());
    }

    /**
     * Diagnostics: up to 8 players in the world with their eye positions.
     */
    private static String players() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            return "мира нет";
        }
        StringBuilder sb = new StringBuilder();
        int n = 0;
        float td = mc.method_60646().method_60637(false);
        for (class_742 p : mc.field_1687.method_18456()) {
            // n counts before the check, so at most 8 players are listed, and n > 1 marks every
            // entry after the first.
            if (n++ >= 8) {
                break;
            }
            sb.append(n > 1 ? ", " : "")
                    .append(p.method_7334().getName())
                    .append(p instanceof CameraEntity ? "[cam]" : "")
                    .append(p.method_7325() ? "[spec]" : "")
                    .append('@').append(WorldSpace.v3(p.method_5836(td)));
        }
        return "игроков " + mc.field_1687.method_18456().size() + (sb.length() == 0 ? "" : ": " + sb);
    }

    /**
     * Eyes and head yaws of all players except the camera and spectators.
     */
    private static List<CameraMath.Face> faces() {
        class_310 mc = class_310.method_1551();
        List<CameraMath.Face> out = new ArrayList<>();
        if (mc.field_1687 == null) {
            return out;
        }
        float td = mc.method_60646().method_60637(false);
        for (class_742 p : mc.field_1687.method_18456()) {
            // Spectators are left out of preset framing, as well as the camera entity.
            if (p instanceof CameraEntity || p.method_7325()) {
                continue;
            }
            out.add(new CameraMath.Face(WorldSpace.v3(p.method_5836(td)), p.method_5791()));
        }
        return out;
    }

    /**
     * Half-extents of the 16:9 crop ({@link FrameGeometry}) at the given
     * FOV, relative to the framebuffer height.
     */
    private static CameraMath.Frame frame(double fov) {
        class_310 mc = class_310.method_1551();
        // Sizes are clamped to at least 1, so a minimised window does not divide by zero.
        int fbW = Math.max(1, mc.method_22683().method_4489());
        int fbH = Math.max(1, mc.method_22683().method_4506());
        FrameGeometry.Rect c = FrameGeometry.crop169(fbW, fbH);
        double t = Math.tan(Math.toRadians(fov) / 2);
        // Both half-extents are divided by the framebuffer height. Example: a 60 degree FOV gives
        // t ≈ 0.577, and a crop of 1920×1080 in a 1920×1080 buffer gives about 1.026 by 0.577.
        return new CameraMath.Frame(t * c.w() / fbH, t * c.h() / fbH);
    }

    // ---- Inspector ----

    static CameraMath.Rig rig() {
        return rig;
    }

    static SnapCatalog.Entry snap() {
        return snap;
    }

    static CameraMath.Shot shown() {
        return shown;
    }

    static boolean inTransition() {
        return from != null;
    }

    static void finishTransition() {
        from = null;
    }

    /**
     * One-line status: snapshot, target pose, transition, readiness,
     * counters, the local player and the players in the world.
     */
    static String describe() {
        if (!active) {
            return "камера: не активна";
        }
        StringBuilder sb = new StringBuilder("камера: ");
        sb.append(snap == null ? "слепок ?" : "слепок №" + snap.n());
        if (rig == null || rig.target == null) {
            return sb.append(" · позы F7 нет").toString();
        }
        CameraMath.Pose p = rig.target;
        sb.append(String.format(Locale.ROOT, " · %s pivot %s yaw %.2f pitch %.2f dist %.3f pan (%.3f, %.3f) fov %.1f",
                p.preset(), p.pivot(), p.yaw(), p.pitch(), p.dist(), p.panX(), p.panY(), p.fov()));
        sb.append(from == null ? "" : " · переход")
                .append(ready ? " · ready" : " · не ready");
        sb.append(" · кадров ").append(frames)
                .append(" · сторож ").append(guardHits);
        CameraMath.Face me = self();
        sb.append(me == null
                ? " · я: нет в мире"
                : String.format(Locale.ROOT, " · я: %s yaw %.1f", me.head(), me.headYaw()));
        sb.append(" · ").append(players());
        return sb.toString();
    }

    /**
     * Position of the render camera.
     */
    static class_243 cameraPos() {
        return class_310.method_1551().field_1773.method_19418().method_19326();
    }
}
