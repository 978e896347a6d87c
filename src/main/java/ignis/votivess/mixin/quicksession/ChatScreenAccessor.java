package ignis.votivess.mixin.quicksession;

import net.minecraft.class_342;
import net.minecraft.class_408;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Быстрая команда — чтение приватного поля ввода {@code ChatScreen.chatField}. */
@Mixin(class_408.class)
public interface ChatScreenAccessor {
    /**
     * Returns the chat screen's input field, so text can be read or set after the screen opens.
     */
    @Accessor("chatField")
    class_342 votivess$quickChatField();
}
