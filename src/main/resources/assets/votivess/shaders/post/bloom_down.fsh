#version 150

// bloom_down (PostCpu.bloomDown): 13-точечное понижение с весами в сумме 1; на первом уровне —
// мягкий порог, который растёт со средней яркостью из пробы u_probe. Альфа 1.

uniform sampler2D u_src;
uniform sampler2D u_probe;
uniform vec2 u_outSize;
uniform int u_prefilter;
uniform vec4 u_thr;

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
    return samp(u_src, u + x * tu, v + y * tv).rgb;
}

void main() {
    float u = gl_FragCoord.x / u_outSize.x, v = gl_FragCoord.y / u_outSize.y;
    ivec2 n = textureSize(u_src, 0);
    float tu = 1.0 / float(n.x), tv = 1.0 / float(n.y);
    vec3 c = tap(u, v, tu, tv, 0.0, 0.0) * 0.125;
    vec3 a = tap(u, v, tu, tv, -2.0, 2.0) + tap(u, v, tu, tv, 2.0, 2.0)
            + tap(u, v, tu, tv, -2.0, -2.0) + tap(u, v, tu, tv, 2.0, -2.0);
    c += a * 0.03125;
    a = tap(u, v, tu, tv, 0.0, 2.0) + tap(u, v, tu, tv, -2.0, 0.0)
            + tap(u, v, tu, tv, 2.0, 0.0) + tap(u, v, tu, tv, 0.0, -2.0);
    c += a * 0.0625;
    a = tap(u, v, tu, tv, -1.0, 1.0) + tap(u, v, tu, tv, 1.0, 1.0)
            + tap(u, v, tu, tv, -1.0, -1.0) + tap(u, v, tu, tv, 1.0, -1.0);
    c += a * 0.125;

    if (u_prefilter == 1) {
        float thr = max(u_thr.y, min(u_thr.z, fetch(u_probe, 0, 0).r * u_thr.x));
        float knee = thr * u_thr.w;
        float b = max(c.r, max(c.g, c.b));
        float soft = max(0.0, min(2.0 * knee, b - thr + knee));
        soft = soft * soft / (4.0 * knee + 1e-5);
        c *= max(soft, b - thr) / max(b, 1e-4);
    }
    fragColor = vec4(c, 1.0);
}
