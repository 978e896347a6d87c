// Stand-in for Minecraft 1.21 (host, not served by any registry): a core shader program (ShaderProgram).
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.system.MemoryStack;

/**
 * A GLSL program in the game's core-shader shape: vertex inputs named after the format's elements
 * (Position, UV0, Color) and the uniforms ModelViewMat, ProjMat, ColorModulator, Sampler0..2,
 * FogStart and FogColor, which {@link #bind()} fills from {@link RenderSystem}.
 */
public class class_5944 implements AutoCloseable {
    private static final String POSITION_COLOR_VSH = """
            #version 150
            in vec3 Position;
            in vec4 Color;
            uniform mat4 ModelViewMat;
            uniform mat4 ProjMat;
            out vec4 vertexColor;
            void main() {
                gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
                vertexColor = Color;
            }
            """;
    private static final String POSITION_COLOR_FSH = """
            #version 150
            in vec4 vertexColor;
            uniform vec4 ColorModulator;
            out vec4 fragColor;
            void main() {
                vec4 color = vertexColor;
                if (color.a == 0.0) {
                    discard;
                }
                fragColor = color * ColorModulator;
            }
            """;
    private static final String POSITION_TEX_VSH = """
            #version 150
            in vec3 Position;
            in vec2 UV0;
            uniform mat4 ModelViewMat;
            uniform mat4 ProjMat;
            out vec2 texCoord0;
            void main() {
                gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
                texCoord0 = UV0;
            }
            """;
    private static final String POSITION_TEX_FSH = """
            #version 150
            uniform sampler2D Sampler0;
            uniform vec4 ColorModulator;
            in vec2 texCoord0;
            out vec4 fragColor;
            void main() {
                vec4 color = texture(Sampler0, texCoord0);
                if (color.a == 0.0) {
                    discard;
                }
                fragColor = color * ColorModulator;
            }
            """;
    private static final Map<String, class_5944> BUILTIN = new HashMap<>();

    private final String name;
    private final class_293 format;
    private final int program;
    private final Map<String, Integer> uniforms = new HashMap<>();

    /**
     * Loads {@code assets/<namespace>/shaders/core/<path>.json} from the classpath; its "vertex" and
     * "fragment" entries name the {@code .vsh} and {@code .fsh} files beside it.
     */
    public class_5944(class_2960 id, class_293 format) throws IOException {
        this.name = id.toString();
        this.format = format;
        String dir = "assets/" + id.method_12836() + "/shaders/core/";
        JsonObject json = JsonParser.parseString(read(dir + id.method_12832() + ".json")).getAsJsonObject();
        // This stub reads only the "vertex" and "fragment" entries of the JSON and ignores its
        // "samplers" and "uniforms" lists, which the game's ShaderProgram uses to declare samplers
        // and to set uniform defaults.
        String vertex = read(dir + plain(json.get("vertex").getAsString()) + ".vsh");
        String fragment = read(dir + plain(json.get("fragment").getAsString()) + ".fsh");
        this.program = link(vertex, fragment, format);
    }

    private class_5944(String name, class_293 format, String vertex, String fragment) {
        this.name = name;
        this.format = format;
        this.program = link(vertex, fragment, format);
    }

    /** The game's built-in programs: "position_color" and "position_tex". */
    public static class_5944 builtin(String name) {
        RenderSystem.assertOnRenderThread();
        return BUILTIN.computeIfAbsent(name, n -> switch (n) {
            case "position_color" -> new class_5944(n, class_290.field_1576, POSITION_COLOR_VSH, POSITION_COLOR_FSH);
            case "position_tex" -> new class_5944(n, class_290.field_1585, POSITION_TEX_VSH, POSITION_TEX_FSH);
            default -> throw new IllegalArgumentException("No built-in shader " + n);
        });
    }

    /** Makes this program current and fills its uniforms and samplers from the render state. */
    public void bind() {
        GL20C.glUseProgram(program);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer m = stack.mallocFloat(16);
            int loc = uniform("ModelViewMat");
            if (loc >= 0) GL20C.glUniformMatrix4fv(loc, false, RenderSystem.getModelViewMatrix().get(m));
            loc = uniform("ProjMat");
            if (loc >= 0) GL20C.glUniformMatrix4fv(loc, false, RenderSystem.getProjectionMatrix().get(m));
        }
        float[] c = RenderSystem.getShaderColor();
        int loc = uniform("ColorModulator");
        if (loc >= 0) GL20C.glUniform4f(loc, c[0], c[1], c[2], c[3]);
        // Of the fog uniforms, this stub fills only FogStart and FogColor. The game's
        // ShaderProgram also sets FogEnd, FogShape and further uniforms such as the texture
        // matrix, screen size and game time.
        loc = uniform("FogStart");
        if (loc >= 0) GL20C.glUniform1f(loc, RenderSystem.getShaderFogStart());
        float[] f = RenderSystem.getShaderFogColor();
        loc = uniform("FogColor");
        if (loc >= 0) GL20C.glUniform4f(loc, f[0], f[1], f[2], f[3]);
        // This stub binds only Sampler0 to Sampler2. The game binds each sampler that the shader's
        // JSON declares, and the render system holds textures for more than three units.
        for (int i = 0; i < 3; i++) {
            loc = uniform("Sampler" + i);
            if (loc >= 0) {
                GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + i);
                GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, RenderSystem.getShaderTexture(i));
                GL20C.glUniform1i(loc, i);
            }
        }
        GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
    }

    private int uniform(String u) {
        return uniforms.computeIfAbsent(u, k -> GL20C.glGetUniformLocation(program, k));
    }

    @Override
    public void close() {
        GL20C.glDeleteProgram(program);
    }

    @Override
    public String toString() {
        return "ShaderProgram " + name;
    }

    private static String plain(String ref) {
        int colon = ref.indexOf(':');
        return colon < 0 ? ref : ref.substring(colon + 1);
    }

    private static String read(String path) throws IOException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = class_5944.class.getClassLoader();
        try (InputStream in = cl.getResourceAsStream(path)) {
            if (in == null) throw new IOException("Missing shader resource " + path);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int link(String vertex, String fragment, class_293 format) {
        int vs = compile(GL20C.GL_VERTEX_SHADER, vertex);
        int fs = compile(GL20C.GL_FRAGMENT_SHADER, fragment);
        int p = GL20C.glCreateProgram();
        GL20C.glAttachShader(p, vs);
        GL20C.glAttachShader(p, fs);
        for (int i = 0; i < format.elements().size(); i++) {
            GL20C.glBindAttribLocation(p, i, format.elements().get(i).name());
        }
        GL20C.glLinkProgram(p);
        GL20C.glDeleteShader(vs);
        GL20C.glDeleteShader(fs);
        if (GL20C.glGetProgrami(p, GL20C.GL_LINK_STATUS) == 0) {
            String log = GL20C.glGetProgramInfoLog(p);
            GL20C.glDeleteProgram(p);
            throw new IllegalStateException("Shader link failed: " + log);
        }
        return p;
    }

    private static int compile(int type, String source) {
        int s = GL20C.glCreateShader(type);
        GL20C.glShaderSource(s, source);
        GL20C.glCompileShader(s);
        if (GL20C.glGetShaderi(s, GL20C.GL_COMPILE_STATUS) == 0) {
            String log = GL20C.glGetShaderInfoLog(s);
            GL20C.glDeleteShader(s);
            throw new IllegalStateException("Shader compile failed: " + log);
        }
        return s;
    }
}
