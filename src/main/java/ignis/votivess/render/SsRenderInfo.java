/*
 * Supplies ReplayMod's capture with a frame size, total frame count and render settings, all fixed
 * at construction, plus a mutable frames-done counter. The counter can be set directly through
 * setFramesDone or raised by one on each updateForNextFrame call, and nothing here checks it
 * against totalFrames.
 */
package ignis.votivess.render;

import com.replaymod.lib.de.johni0702.minecraft.gui.utils.lwjgl.Dimension;
import com.replaymod.lib.de.johni0702.minecraft.gui.utils.lwjgl.ReadableDimension;
import com.replaymod.render.RenderSettings;
import com.replaymod.render.capturer.RenderInfo;

import net.minecraft.class_310;

/** Размер кадра и счётчик кадров захвата для ReplayMod. */
final class SsRenderInfo implements RenderInfo {

	private final RenderSettings settings;
	private final Dimension size;
	private final int totalFrames;

	private int framesDone;

	SsRenderInfo(RenderSettings settings, int width, int height, int totalFrames) {
		this.settings = settings;
		this.size = new Dimension(width, height);
		this.totalFrames = totalFrames;
	}

	void setFramesDone(int framesDone) {
		this.framesDone = framesDone;
	}

	@Override
	public ReadableDimension getFrameSize() {
		return size;
	}

	@Override
	public int getFramesDone() {
		return framesDone;
	}

	@Override
	public int getTotalFrames() {
		return totalFrames;
	}

	@Override
	public float updateForNextFrame() {
		// The count rises before the client query, so after the first call from zero,
		// getFramesDone reports 1.
		framesDone++;
		return class_310.method_1551().method_60646().method_60637(true);
	}

	@Override
	public RenderSettings getRenderSettings() {
		return settings;
	}
}
