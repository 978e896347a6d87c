package ignis.votivess.compat.iris;

import ignis.votivess.core.VersionGate;
import ignis.votivess.prelaunch.MiniJson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * mixin-плагин DaldelinSS для Iris. На неподдерживаемой версии
 * ({@link VersionGate#irisSupported()}) mixin-ы не ставятся. I1-mixin дополнительно
 * включается свойством {@code -Dvotivess.iris.reuseDimension} или ключом
 * {@code irisPatchI1} в {@code config/votivess.json} (по умолчанию включён).
 */
public final class IrisMixinPlugin implements IMixinConfigPlugin {

    private static final Logger LOG = LoggerFactory.getLogger("DaldelinSS/iris");
    private static final String I1_MIXIN = "ignis.votivess.mixin.iris.IrisDimensionReuseMixin";

    // Применён ли I1-mixin. По умолчанию — нет.
    private static volatile boolean i1Applied;
    // Откуда взялось решение по I1: системное свойство, config/votivess.json или умолчание.
    private static volatile String i1Source = "умолчание";

    public static boolean i1Applied() {
        return i1Applied;
    }

    public static String i1Source() {
        return i1Source;
    }

    @Override
    public void onLoad(String mixinPackage) {}

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // This check runs first, so on an unsupported version every mixin is refused, including
        // non-I1 ones, and the config is never read.
        if (!VersionGate.irisSupported()) return false; // ворота версии: не лезем в чужое

        // Only the I1 mixin consults the property and the config.
        if (!I1_MIXIN.equals(mixinClassName)) return true; // прочие mixin-ы не гейтим.

        boolean on = patchI1();
        // Stored on every decision; working() reads this to tell whether I1 is actually in place.
        i1Applied = on;
        if (!on) LOG.info("DaldelinSS: I1 Iris не ставится ({})", i1Source);
        return on;
    }

    /** I1 по умолчанию включён. Отключить: {@code -Dvotivess.iris.reuseDimension=false}
     *  или {@code irisPatchI1:false} в {@code config/votivess.json}; свойство важнее конфига.
     */
    private static boolean patchI1() {
        String prop = System.getProperty("votivess.iris.reuseDimension");
        if (prop != null) {
            i1Source = "-Dvotivess.iris.reuseDimension=" + prop;
            // Only a literal "false" disables I1, ignoring case and surrounding spaces. An empty
            // value, "0" or "no" leave it on.
            return !"false".equalsIgnoreCase(prop.trim());
        }
        // The config file is consulted only when the system property is absent, which is why the
        // property wins.
        Path cfg = FabricLoader.getInstance().getConfigDir().resolve("votivess.json");
        if (!Files.isRegularFile(cfg)) {
            i1Source = "умолчание (config/votivess.json нет)";
            return true;
        }
        try {
            Map<String, Object> r = MiniJson.obj(MiniJson.parse(Files.readString(cfg, StandardCharsets.UTF_8)));
            // The key must be a JSON boolean. A string "false", a number, or a null parse result
            // all fall back to the default, which is on.
            if (r == null || !(r.get("irisPatchI1") instanceof Boolean v)) {
                i1Source = "умолчание (в config/votivess.json нет irisPatchI1)";
                return true;
            }
            i1Source = "config/votivess.json irisPatchI1=" + v;
            return v;
        } catch (Exception e) {
            i1Source = "умолчание (config/votivess.json не читается)";
            LOG.warn("DaldelinSS: config/votivess.json не читается, I1 по умолчанию включён: {}", e.toString());
            return true;
        }
    }

    @Override
    public List<String> getMixins() { return null; }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public String getRefMapperConfig() { return null; }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

}
