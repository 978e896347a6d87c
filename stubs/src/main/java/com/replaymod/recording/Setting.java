// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): the recording module's settings.
package com.replaymod.recording;

import com.replaymod.core.SettingsRegistry.SettingKey;

/** The recording settings in ReplayMod's settings registry. */
public final class Setting {
    /** Record on servers at all. */
    public static final SettingKey<Boolean> RECORD_SERVER =
            new SettingKey<>("recording.recordServer", Boolean.class, true);
    /** Start recording on join; otherwise the recording waits, stopped, for "Start Recording". */
    public static final SettingKey<Boolean> AUTO_START_RECORDING =
            new SettingKey<>("recording.autoStartRecording", Boolean.class, true);
    /** Ask for the replay's name once it is saved. */
    public static final SettingKey<Boolean> RENAME_DIALOG =
            new SettingKey<>("recording.renameDialog", Boolean.class, true);

    private Setting() {
    }
}
