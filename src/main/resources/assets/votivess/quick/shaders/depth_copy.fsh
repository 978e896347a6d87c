#version 150

// Глубина основного буфера → R16: расстояние вида z восстанавливается через u_invProj и
// пишется как log2(1 + z) / u_logZMax (enc "log2", zMax 4096); дальняя плоскость (небо) — 1.

uniform sampler2D u_depth;
uniform mat4 u_invProj;
uniform vec2 u_size;
uniform float u_logZMax;

out vec4 fragColor;

void main() {
    vec2 uv = gl_FragCoord.xy / u_size;
    float d = texelFetch(u_depth, ivec2(gl_FragCoord.xy), 0).r;
    float enc = 1.0;
    if (d < 1.0) {
        vec4 view = u_invProj * vec4(uv * 2.0 - 1.0, d * 2.0 - 1.0, 1.0);
        float z = max(-view.z / view.w, 0.0);
        enc = clamp(log2(1.0 + z) / u_logZMax, 0.0, 1.0);
    }
    fragColor = vec4(enc, 0.0, 0.0, 1.0);
}
