/*
 * Mixin configuration plugin that lets this config's mixins apply only when VersionGate reports
 * the supported ReplayMod build. onLoad logs VersionGate.describe() once when the config loads.
 * shouldApplyMixin is then asked for each mixin and either approves it or logs a warning and
 * rejects it. The remaining callbacks are empty or return null.
 */
package ignis.votivess.core;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Mixin-плагин: миксины применяются только при поддерживаемой версии
 * ReplayMod, см. {@link VersionGate}.
 */
public final class VssReplayMixinPlugin implements IMixinConfigPlugin {
  private static final Logger LOG = LoggerFactory.getLogger("DaldelinSS");

  @Override
  public void onLoad(String mixinPackage) {
    LOG.info("DaldelinSS: {}", VersionGate.describe());
  }

  @Override
  public String getRefMapperConfig() {
    // Returning null keeps the refmap named in the mixin config.
    return null;
  }

  @Override
  public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
    // Only the installed version is checked, not mode(), so the markOnly test switch does not stop
    // mixins from applying.
    if (VersionGate.replayModSupported()) return true;
    // One warning is written per rejected mixin, so an unsupported version produces several of
    // these lines.
    LOG.warn("DaldelinSS: ReplayMod {} вместо {} — миксин {} не применяется (MARK_ONLY)",
        VersionGate.replayModVersion(), VersionGate.REPLAYMOD_SUPPORTED, mixinClassName);
    return false;
  }

  @Override
  public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

  @Override
  public List<String> getMixins() {
    // Returning null adds no mixins beyond those listed in the config.
    return null;
  }

  @Override
  public void preApply(String targetClassName, ClassNode targetClass,
                       String mixinClassName, IMixinInfo mixinInfo) {}

  @Override
  public void postApply(String targetClassName, ClassNode targetClass,
                        String mixinClassName, IMixinInfo mixinInfo) {}
}
