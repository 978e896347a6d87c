#version 150

// grade (PostCpu.grade): до четырёх аффинных цветовых шагов clamp(M·rgb + o), альфа не трогается.

uniform sampler2D u_src;
uniform vec2 u_outSize;
uniform int u_steps;
uniform mat3 u_m0;
uniform mat3 u_m1;
uniform mat3 u_m2;
uniform mat3 u_m3;
uniform vec3 u_o0;
uniform vec3 u_o1;
uniform vec3 u_o2;
uniform vec3 u_o3;

out vec4 fragColor;

vec4 fetch(sampler2D t, int x, int y) {
    ivec2 n = textureSize(t, 0);
    return texelFetch(t, ivec2(clamp(x, 0, n.x - 1), clamp(y, 0, n.y - 1)), 0);
}

void main() {
    vec4 o = fetch(u_src, int(gl_FragCoord.x), int(gl_FragCoord.y));
    if (u_steps > 0) {
        o.rgb = clamp(u_m0 * o.rgb + u_o0, 0.0, 1.0);
    }
    if (u_steps > 1) {
        o.rgb = clamp(u_m1 * o.rgb + u_o1, 0.0, 1.0);
    }
    if (u_steps > 2) {
        o.rgb = clamp(u_m2 * o.rgb + u_o2, 0.0, 1.0);
    }
    if (u_steps > 3) {
        o.rgb = clamp(u_m3 * o.rgb + u_o3, 0.0, 1.0);
    }
    fragColor = o;
}
