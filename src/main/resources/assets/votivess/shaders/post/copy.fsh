#version 150

// copy (PostCpu.copy): режим 0 — тексель в тексель из u_rect, 1 — билинейно внутри u_rect,
// 2 — билинейно, иначе среднее четырёх билинейных выборок; u_alphaOne > 0.5 — альфа 1.

uniform sampler2D u_src;
uniform vec2 u_outSize;
uniform vec4 u_rect;
uniform int u_mode;
uniform float u_alphaOne;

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

void main() {
    float px = gl_FragCoord.x, py = gl_FragCoord.y;
    vec4 o;
    if (u_mode == 0) {
        o = fetch(u_src, int(u_rect.x) + int(px), int(u_rect.y) + int(py));
    } else {
        float sx = u_rect.x + px / u_outSize.x * u_rect.z;
        float sy = u_rect.y + py / u_outSize.y * u_rect.w;
        ivec2 n = textureSize(u_src, 0);
        if (u_mode == 1) {
            float tx = sx - 0.5, ty = sy - 0.5;
            float ix = floor(tx), iy = floor(ty);
            float fx = tx - ix, fy = ty - iy;
            int lox = int(u_rect.x), loy = int(u_rect.y);
            int hix = lox + int(u_rect.z) - 1, hiy = loy + int(u_rect.w) - 1;
            int ax = clamp(int(ix), lox, hix), ay = clamp(int(iy), loy, hiy);
            int bx = clamp(int(ix) + 1, lox, hix), by = clamp(int(iy) + 1, loy, hiy);
            vec4 t0 = fetch(u_src, ax, ay);
            vec4 t1 = fetch(u_src, bx, ay);
            vec4 t2 = fetch(u_src, ax, by);
            vec4 t3 = fetch(u_src, bx, by);
            o = mix(mix(t0, t1, fx), mix(t2, t3, fx), fy);
        } else if (u_mode == 2) {
            o = samp(u_src, sx / float(n.x), sy / float(n.y));
        } else {
            float dx = 0.25 * u_rect.z / u_outSize.x, dy = 0.25 * u_rect.w / u_outSize.y;
            vec4 t0 = samp(u_src, (sx - dx) / float(n.x), (sy - dy) / float(n.y));
            vec4 t1 = samp(u_src, (sx + dx) / float(n.x), (sy - dy) / float(n.y));
            vec4 t2 = samp(u_src, (sx - dx) / float(n.x), (sy + dy) / float(n.y));
            vec4 t3 = samp(u_src, (sx + dx) / float(n.x), (sy + dy) / float(n.y));
            o = 0.25 * (t0 + t1 + t2 + t3);
        }
    }
    if (u_alphaOne > 0.5) {
        o.a = 1.0;
    }
    fragColor = o;
}
