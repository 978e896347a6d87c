package ignis.votivess.mixin.quick;

import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Чтение одного поля {@code GameRenderer}: {@code renderHand}. */
@Mixin(class_757.class)
public interface QuickGameRendererAccessor {
    /**
     * Read-only accessor. It duplicates the camera package accessor for the same field.
     */
    @Accessor("renderHand")
    boolean votivess$getRenderHand();
}
