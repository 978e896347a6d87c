// Stand-in for Minecraft 1.21 (host, not served by any registry): the buffer renderer (BufferRenderer).
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryUtil;

/** Draws finished vertex buffers with the current shader. */
public final class class_286 {
    private static int vao;
    private static int vbo;
    private static int ebo;

    private class_286() {
    }

    /** drawWithGlobalProgram: draws with {@link RenderSystem#getShader()}; quads become two triangles. */
    public static void method_43433(class_9801 buffer) {
        RenderSystem.assertOnRenderThread();
        try (buffer) {
            class_5944 shader = RenderSystem.getShader();
            // A missing shader returns without drawing in this stub, unlike Minecraft's
            // BufferRenderer, which passes the shader on to the vertex buffer's draw and fails on
            // null.
            if (shader == null) {
                return;
            }
            if (vao == 0) {
                vao = GL30C.glGenVertexArrays();
                vbo = GL15C.glGenBuffers();
                ebo = GL15C.glGenBuffers();
            }
            int prevVao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
            int prevBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
            int prevProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
            GL30C.glBindVertexArray(vao);
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, vbo);
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, buffer.vertices, GL15C.GL_STREAM_DRAW);
            class_293 format = buffer.format;
            int offset = 0;
            for (int i = 0; i < format.elements().size(); i++) {
                class_293.Element e = format.elements().get(i);
                GL20C.glEnableVertexAttribArray(i);
                GL20C.glVertexAttribPointer(i, e.count(), e.glType(), e.normalized(), format.method_1362(), offset);
                offset += e.bytes();
            }
            shader.bind();
            if (buffer.drawMode == class_293.class_5596.field_27382) {
                int quads = buffer.vertexCount / 4;
                IntBuffer idx = MemoryUtil.memAllocInt(quads * 6);
                try {
                    for (int q = 0; q < quads; q++) {
                        int b = q * 4;
                        idx.put(b).put(b + 1).put(b + 2).put(b + 2).put(b + 3).put(b);
                    }
                    idx.flip();
                    GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, ebo);
                    GL15C.glBufferData(GL15C.GL_ELEMENT_ARRAY_BUFFER, idx, GL15C.GL_STREAM_DRAW);
                    GL11C.glDrawElements(GL11C.GL_TRIANGLES, quads * 6, GL11C.GL_UNSIGNED_INT, 0L);
                } finally {
                    MemoryUtil.memFree(idx);
                }
            } else {
                GL11C.glDrawArrays(buffer.drawMode.glMode, 0, buffer.vertexCount);
            }
            for (int i = 0; i < format.elements().size(); i++) {
                GL20C.glDisableVertexAttribArray(i);
            }
            GL20C.glUseProgram(prevProgram);
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, prevBuffer);
            GL30C.glBindVertexArray(prevVao);
        }
    }
}
