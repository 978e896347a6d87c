#version 150

// bloom_up (PostCpu.bloomUp): тент 3×3 по нижнему уровню u_low, затем режим 0 — взвешенное
// среднее с текущим уровнем u_cur (альфа 1), иначе экран поверх u_cur с силой u_gain.

uniform sampler2D u_cur;
uniform sampler2D u_low;
uniform int u_mode;
uniform vec2 u_outSize;
uniform vec2 u_w;
uniform float u_gain;

out vec4 fragColor;

vec4 fetch(sampler2D t, int x, int y) {
    ivec2 n = textureSize(t, 0);
    return texelFetch(t, ivec2(clamp(x, 0, n.x - 1), clamp(y, 0, n.y - 1)), 0);
}

// Билинейная выборка с центрами текселей и обрезкой по краю, как PostCpu.sample.
vec4 samp(sampler2D t, float u, float v) {
    ivec2 n = textureSize(t, 0);
    float x = u * float(n.x) - 0.5;
    float y = v * float(n.y) - 0.5;
    float x0 = floor(x), y0 = floor(y);
    float fx = x - x0, fy = y - y0;
    int ix = int(x0), iy = int(y0);
    vec4 c00 = fetch(t, ix, iy);
    vec4 c10 = fetch(t, ix + 1, iy);
    vec4 c01 = fetch(t, ix, iy + 1);
    vec4 c11 = fetch(t, ix + 1, iy + 1);
    return mix(mix(c00, c10, fx), mix(c01, c11, fx), fy);
}

vec3 tap(float u, float v, float tu, float tv, float x, float y) {
    return samp(u_low, u + x * tu, v + y * tv).rgb;
}

void main() {
    float px = gl_FragCoord.x, py = gl_FragCoord.y;
    float u = px / u_outSize.x, v = py / u_outSize.y;
    ivec2 n = textureSize(u_low, 0);
    float tu = 1.0 / float(n.x), tv = 1.0 / float(n.y);
    vec3 up = tap(u, v, tu, tv, -1.0, -1.0) + tap(u, v, tu, tv, 1.0, -1.0)
            + tap(u, v, tu, tv, -1.0, 1.0) + tap(u, v, tu, tv, 1.0, 1.0);
    vec3 a = tap(u, v, tu, tv, 0.0, -1.0) + tap(u, v, tu, tv, -1.0, 0.0)
            + tap(u, v, tu, tv, 1.0, 0.0) + tap(u, v, tu, tv, 0.0, 1.0);
    up += a * 2.0;
    up += tap(u, v, tu, tv, 0.0, 0.0) * 4.0;
    up *= 0.0625;

    vec4 o = fetch(u_cur, int(px), int(py));
    if (u_mode == 0) {
        o = vec4((o.rgb * u_w.x + up * u_w.y) / (u_w.x + u_w.y), 1.0);
    } else {
        o.rgb = 1.0 - (1.0 - o.rgb) * (1.0 - clamp(up * u_gain, 0.0, 1.0));
    }
    fragColor = o;
}
