package daldelin.ss.spike.iris;

import ignis.votivess.SpikeGate;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

import daldelin.ss.prelaunch.MiniJson;

/**
 * Применяет iris-миксины только на legacy-пути {@link SpikeGate} и только под Iris 1.8.x.
 * I1 (переиспользование конвейера при том же измерении) дополнительно управляется
 * {@link #reuseDimension}, см. readReuseDimension().
 */
public final class IrisMixinPlugin implements IMixinConfigPlugin {

    private static final Logger LOG=LoggerFactory.getLogger("DaldelinSS/iris");

    // Имя миксина I1, применение которого зависит от reuseDimension.
    private static final String I1_MIXIN="daldelin.ss.mixin.iris.IrisDimensionReuseMixin";

    /** Версия установленного Iris (или "нет"). */
    public static volatile String irisVersion="нет";

    /** Поддерживается ли ветка 1.8.x. */
    public static volatile boolean irisSupported;

    /**
     * I1 (переиспользование конвейера при том же измерении), по умолчанию включён.
     * Переключается свойством {@code -Dvotivess.iris.reuseDimension} или секцией
     * {@code iris.reuseDimension} в {@code config/votivess.json}.
     */
    public static volatile boolean reuseDimension=true;

    /** Откуда пришло решение I1 — для лога. */
    public static volatile String reuseDimensionSource="умолчание";

    @Override
    public void onLoad(String mixinPackage){
        Optional<ModContainer> ic=FabricLoader.getInstance().getModContainer("iris");
        irisVersion=ic.map(c->c.getMetadata().getVersion().getFriendlyString()).orElse("нет");
        // Only the 1.8.x branch counts as supported; an absent mod yields "нет", which never
        // matches the prefix, so a missing Iris always leaves this false.
        irisSupported=ic.isPresent() && irisVersion.startsWith("1.8.");
        // Читаем до гейта, чтобы решение и его источник были заполнены на любом пути.
        readReuseDimension();
        // Outside the legacy path nothing is logged, and shouldApplyMixin rejects every mixin
        // anyway.
        if(!SpikeGate.legacy())return;
        // Iris стоит, но не 1.8.x — iris-миксины не применяются, предупреждаем.
        if(ic.isPresent() && !irisSupported){
            LOG.warn("DaldelinSS: Iris {} не 1.8.x — iris-миксины (I1, замер сборки) не применяются",irisVersion);
        }else if(irisSupported){
            LOG.info("DaldelinSS: Iris {}; I1 (переиспользование конвейера при том же измерении) — {} ({})",
                irisVersion,reuseDimension?"включён":"выключен",reuseDimensionSource);
        }
    }

    private static void readReuseDimension(){
        // Системное свойство имеет приоритет над файлом конфигурации.
        String prop=System.getProperty("votivess.iris.reuseDimension");
        if(prop!=null){
            // Any value other than "false" (case-insensitive, trimmed) enables I1, so a typo or an
            // empty string keeps it on.
            reuseDimension=!"false".equalsIgnoreCase(prop.trim());
            reuseDimensionSource="-Dvotivess.iris.reuseDimension="+prop;
            return;
        }
        Path cfg=FabricLoader.getInstance().getConfigDir().resolve("votivess.json");
        // Without a config file I1 stays enabled; the source string records why, for the onLoad
        // log line.
        if(!Files.exists(cfg)){
            reuseDimension=true;
            reuseDimensionSource="умолчание (config/votivess.json нет)";
            return;
        }
        try{
            Map<String,Object> root;
            root=MiniJson.obj(MiniJson.parse(Files.readString(cfg)));
            // A missing or non-object root or "iris" section falls through to the default branch
            // below instead of throwing.
            Map<String,Object> iris=MiniJson.obj(root==null?null:root.get("iris"));
            // Only a JSON boolean is accepted; a string "false" or a number is treated as absent
            // and I1 stays on.
            if(iris!=null && iris.get("reuseDimension") instanceof Boolean b){
                reuseDimension=b;
                reuseDimensionSource="config/votivess.json";
            }else{
                reuseDimension=true;
                reuseDimensionSource="умолчание (в config/votivess.json нет iris.reuseDimension)";
            }
        }catch(Exception e){
            reuseDimension=true;
            reuseDimensionSource="умолчание (config/votivess.json не читается: "+e.getMessage()+")";
            LOG.warn("DaldelinSS: config/votivess.json не читается, I1 по умолчанию включён: {}",e.toString());
        }
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName,String mixinClassName){
        // The gate and the version check come before the I1 check, so reuseDimension alone can
        // never enable I1.
        if(!SpikeGate.legacy())return false;
        if(!irisSupported)return false; // нет Iris или не 1.8.x
        if(I1_MIXIN.equals(mixinClassName))return reuseDimension;
        return true;
    }

    @Override
    public String getRefMapperConfig(){
        return null;
    }

    @Override
    public void acceptTargets(Set<String> myTargets,Set<String> otherTargets){}

    @Override
    public List<String> getMixins(){
        return null;
    }

    @Override
    public void preApply(String targetClassName,ClassNode targetClass,String mixinClassName,IMixinInfo mixinInfo){}

    @Override
    public void postApply(String targetClassName,ClassNode targetClass,String mixinClassName,IMixinInfo mixinInfo){}
}
