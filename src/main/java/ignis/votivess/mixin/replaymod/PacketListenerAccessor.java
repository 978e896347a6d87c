/*
 * Reads three private fields of Replay Mod's packet listener: the recording start time, the time
 * accumulated while paused, and the output file path.
 */
package ignis.votivess.mixin.replaymod;

import com.replaymod.recording.packet.PacketListener;

import java.nio.file.Path;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Доступ к внутренностям {@code PacketListener}: длительности и файлу записи. */
@Mixin(value = PacketListener.class, remap = false)
public interface PacketListenerAccessor {
    @Accessor("startTime") long votivess$getStartTime();

    @Accessor("timePassedWhilePaused") long votivess$getTimePassedWhilePaused();

    @Accessor("outputPath") Path votivess$getOutputPath();
}
