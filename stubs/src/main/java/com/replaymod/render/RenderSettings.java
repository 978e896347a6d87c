// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayMod's render settings.
package com.replaymod.render;

import java.io.File;

/** How a video or picture is rendered: method, encoding, size, rate and the options around them. */
public class RenderSettings {
    /** How each frame is taken. */
    public enum RenderMethod {
        /**
         * The stub knows only the default method; ReplayMod also offers stereoscopic, cubic,
         * equirectangular and ODS rendering, among others.
         */
        DEFAULT
    }

    /** What the frames are encoded to; the value is the encoder's arguments. */
    public enum EncodingPreset {
        /**
         * PNG frames are the only preset here; ReplayMod's other presets encode videos.
         */
        PNG("png");

        private final String value;

        EncodingPreset(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Supersampling of each frame. */
    public enum AntiAliasing {
        /**
         * Only NONE here; ReplayMod also offers 2x, 4x and 8x supersampling.
         */
        NONE
    }

    /**
     * Unlike ReplayMod's class, the stub has no getters, so these values are stored but cannot be
     * read back.
     */
    private final RenderMethod renderMethod;
    private final EncodingPreset encodingPreset;
    private final int videoWidth;
    private final int videoHeight;
    private final int framesPerSecond;
    private final int bitRate;
    private final File outputFile;
    private final boolean renderNameTags;
    private final boolean includeAlphaChannel;
    private final boolean stabilizeYaw;
    private final boolean stabilizePitch;
    private final boolean stabilizeRoll;
    private final Integer chromaKeyingColor;
    private final int sphericalFovX;
    private final int sphericalFovY;
    private final boolean injectSphericalMetadata;
    private final boolean depthMap;
    private final boolean cameraPathExport;
    private final AntiAliasing antiAliasing;
    private final String exportCommand;
    private final String exportArguments;
    private final boolean highPerformance;

    public RenderSettings(RenderMethod renderMethod, EncodingPreset encodingPreset, int videoWidth, int videoHeight,
                          int framesPerSecond, int bitRate, File outputFile, boolean renderNameTags,
                          boolean includeAlphaChannel, boolean stabilizeYaw, boolean stabilizePitch,
                          boolean stabilizeRoll, Integer chromaKeyingColor, int sphericalFovX, int sphericalFovY,
                          boolean injectSphericalMetadata, boolean depthMap, boolean cameraPathExport,
                          AntiAliasing antiAliasing, String exportCommand, String exportArguments,
                          boolean highPerformance) {
        this.renderMethod = renderMethod;
        this.encodingPreset = encodingPreset;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.framesPerSecond = framesPerSecond;
        this.bitRate = bitRate;
        this.outputFile = outputFile;
        this.renderNameTags = renderNameTags;
        this.includeAlphaChannel = includeAlphaChannel;
        this.stabilizeYaw = stabilizeYaw;
        this.stabilizePitch = stabilizePitch;
        this.stabilizeRoll = stabilizeRoll;
        this.chromaKeyingColor = chromaKeyingColor;
        this.sphericalFovX = sphericalFovX;
        this.sphericalFovY = sphericalFovY;
        this.injectSphericalMetadata = injectSphericalMetadata;
        this.depthMap = depthMap;
        this.cameraPathExport = cameraPathExport;
        this.antiAliasing = antiAliasing;
        this.exportCommand = exportCommand;
        this.exportArguments = exportArguments;
        this.highPerformance = highPerformance;
    }
}
