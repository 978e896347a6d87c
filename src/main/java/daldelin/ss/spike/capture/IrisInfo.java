package daldelin.ss.spike.capture;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApi;

/**
 * Название активного шейдер-пака Iris. Классы Iris затрагивает только
 * {@code Holder}, который вызывается лишь при загруженном моде.
 */
final class IrisInfo {

    private IrisInfo() {
    }

    static String packLabel() {
        // Iris classes are touched only after this check, via Holder, so the class loads without
        // Iris.
        if (!FabricLoader.getInstance().isModLoaded("iris")) return "без Iris";
        try {
            return Holder.label();
        } catch (Throwable t) {
            return "Iris ?";
        }
    }

    private static final class Holder {
        static String label() {
            if (!IrisApi.getInstance().isShaderPackInUse()) return "Iris без пака";
            String name = Iris.getCurrentPackName();
            return name != null ? name : "Iris ?";
        }
    }
}
