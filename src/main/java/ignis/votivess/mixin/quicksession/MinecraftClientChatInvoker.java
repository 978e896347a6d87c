package ignis.votivess.mixin.quicksession;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Быстрая команда — вызов приватного {@code MinecraftClient.openChatScreen}: чат с заранее заданным текстом. */
@Mixin(class_310.class)
public interface MinecraftClientChatInvoker {
    /**
     * The string passed in becomes the initial text of the chat input.
     */
    @Invoker("openChatScreen")
    void votivess$quickOpenChatScreen(String text);
}
