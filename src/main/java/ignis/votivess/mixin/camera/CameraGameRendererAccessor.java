/*
 * Exposes a getter for the game renderer's private renderHand flag; Mixin generates the body at
 * runtime.
 */
package ignis.votivess.mixin.camera;

import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Чтение приватного {@code renderHand}. */
@Mixin(class_757.class)
public interface CameraGameRendererAccessor {
    @Accessor("renderHand")
    boolean votivess$camera$getRenderHand();
}
