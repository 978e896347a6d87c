#version 150

// Глубина основного буфера как есть (device-Z в [0, 1]) → R32F; линеаризует её цепочка
// постобработки через near/far (DepthKind.DEVICE).

uniform sampler2D u_depth;

out vec4 fragColor;

void main() {
    fragColor = vec4(texelFetch(u_depth, ivec2(gl_FragCoord.xy), 0).r, 0.0, 0.0, 1.0);
}
