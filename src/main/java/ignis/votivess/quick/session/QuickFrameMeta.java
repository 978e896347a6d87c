package ignis.votivess.quick.session;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Метаданные камеры быстрого кадра: поле зрения, поворот, направление солнца, туман и время суток.
 */
public record QuickFrameMeta(double fovY, double yaw, double pitch, float[] sunDir, float[] fog, long dayTime) {

    /** Читает метаданные из JSON-файла; null, если файла нет или он не разбирается. */
    public static QuickFrameMeta read(Path json) {
        if (json == null || !Files.isRegularFile(json)) {
            return null;
        }
        JsonObject o;
        try {
            o = JsonParser.parseString(Files.readString(json, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
        return parse(o);
    }

    public static QuickFrameMeta parse(JsonObject o) {
        // Both "cam" and "sky" objects are required; without either the metadata is rejected.
        if (o == null || !(o.get("cam") instanceof JsonObject cam) || !(o.get("sky") instanceof JsonObject sky)) {
            return null;
        }
        double fov = num(cam, "fovY", Double.NaN);
        double yaw = num(cam, "yaw", Double.NaN);
        double pitch = num(cam, "pitch", Double.NaN);
        float[] sun = floats(sky, "sunDir");
        // Field of view must be finite and positive, angles finite, and the sun direction present;
        // fog is optional.
        if (!Double.isFinite(fov) || fov <= 0 || !Double.isFinite(yaw) || !Double.isFinite(pitch) || sun == null) {
            return null;
        }
        float[] fog = floats(sky, "fog");
        // При Iris туман из метаданных не используется
        boolean iris = o.get("pack") instanceof JsonObject pack && pack.get("iris") != null && pack.get("iris").isJsonPrimitive() && pack.get("iris").getAsBoolean();
        // Missing day time reads as 0; a fractional value is truncated toward zero.
        long day = (long) num(sky, "dayTime", 0);
        return new QuickFrameMeta(fov, yaw, pitch, sun, iris ? null : fog, day);
    }

    /**
     * Экранная позиция солнца [u, v, visible, up]: u, v в 0..1 от левого верхнего угла; visible = 1, если солнце в кадре;
     * up — высота солнца (y нормированного направления), ограниченная 0..1.
     * Если солнце позади камеры, точка прижимается к краю кадра в его сторону.
     */
    public float[] sunScreen(int w, int h) {
        double ya = Math.toRadians(yaw), pa = Math.toRadians(pitch);
        // базис камеры
        double fx = -Math.sin(ya) * Math.cos(pa), fy = -Math.sin(pa), fz = Math.cos(ya) * Math.cos(pa); // forward
        double rx = -Math.cos(ya), ry = 0, rz = -Math.sin(ya); // right
        double ux = ry * fz - rz * fy, uy = rz * fx - rx * fz, uz = rx * fy - ry * fx; // up = cross(right, forward)
        double sx = sunDir[0], sy = sunDir[1], sz = sunDir[2];
        // A zero-length sun vector stays zero rather than dividing by zero.
        double len = Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (len > 0) {
            sx /= len;
            sy /= len;
            sz /= len;
        }
        double vx = sx * rx + sy * ry + sz * rz;
        double vy = sx * ux + sy * uy + sz * uz;
        double vz = sx * fx + sy * fy + sz * fz; // vz ≤ 0 — солнце позади камеры
        double tan = Math.tan(Math.toRadians(fovY) / 2.0);
        double aspect = (h <= 0) ? (16.0 / 9.0) : (double) w / h;
        // Height uses the normalized world y, so a sun straight up gives 1 and any sun below the
        // horizon gives 0.
        float up = (float) Math.max(0, Math.min(1, sy));
        if (vz <= 1e-6) {
            // Солнце позади камеры: направление на него прижимается к краю кадра
            double hyp = Math.max(1e-9, Math.hypot(vx, vy));
            return new float[] { (float) (0.5 + 0.5 * vx / hyp), (float) (0.5 - 0.5 * vy / hyp), 0f, up };
        }
        // Perspective projection: at fovY 90 tan is 1, so a point with vx = vz and aspect 1 lands
        // on the right edge, u = 1.
        double ndcX = vx / (vz * tan * aspect);
        double ndcY = vy / (vz * tan);
        float u = (float) (0.5 + ndcX / 2.0);
        // v grows downward because screen y starts at the top.
        float v = (float) (0.5 - ndcY / 2.0);
        boolean in = u >= 0 && u <= 1 && v >= 0 && v <= 1;
        return new float[] { u, v, in ? 1f : 0f, up };
    }

    private static double num(JsonObject o, String key, double def) {
        JsonElement e = o.get(key);
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsDouble() : def;
        } catch (RuntimeException x) {
            return def;
        }
    }

    private static float[] floats(JsonObject o, String key) {
        // Arrays with fewer than three items are rejected; items past the third are ignored.
        if (!(o.get(key) instanceof JsonArray a) || a.size() < 3) {
            return null;
        }
        try {
            return new float[] { a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat() };
        } catch (RuntimeException x) {
            return null;
        }
    }
}
