#version 150

// finish (PostCpu.finish): хроматика → размытие краёв → тон краёв → виньетка → пыль → зерно →
// полосы → тень → рамки. Альфа 1.

uniform sampler2D u_src;
uniform sampler2D u_blur;
uniform vec2 u_outSize;
uniform float u_px;
uniform float u_chroma;
uniform float u_edgeBlur;
uniform vec4 u_edge;        // сила, цвет края
uniform vec4 u_fx;          // виньетка, зерно, пыль, полосы
uniform vec4 u_grainDust;   // разброс зерна, ячейка пыли, радиус пыли, плотность пыли
uniform vec4 u_band1;       // ширина, цвет
uniform vec4 u_band2;
uniform vec3 u_shadow;      // отступ, сигма, сила
uniform vec3 u_shadowColor;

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

float clamp01(float v) {
    return clamp(v, 0.0, 1.0);
}

// Целочисленный хеш (PostCpu.hash): умножения по модулю 2^32 дают те же биты, что и в Java.
uint hash(uint x) {
    x ^= x >> 16u;
    x *= 0x7feb352du;
    x ^= x >> 15u;
    x *= 0x846ca68bu;
    x ^= x >> 16u;
    return x;
}

uint hash2(int x, int y, uint seed) {
    return hash(uint(x) ^ hash(uint(y) + seed));
}

// Покрытие пикселя полосой рамки ширины b вокруг экрана W×H.
float ring(float x, float y, float b, float W, float H) {
    float ix = clamp01(min(x + 1.0, W - b) - max(x, b));
    float iy = clamp01(min(y + 1.0, H - b) - max(y, b));
    return 1.0 - ix * iy;
}

float grainCell(int x, int y, float spread) {
    uint h = hash2(x, y, 1592617489u);
    return 0.5 + (float(h & 0xffffu) / 65535.0 + float(h >> 16u) / 65535.0 - 1.0) * spread;
}

// Зерно пикселя: ячейки размера pxr, усреднённые по площади пикселя, не больше 8 по оси.
float grainAt(float p0x, float p0y, float spread, float pxr) {
    float ax = p0x / pxr, ay = p0y / pxr, bx = (p0x + 1.0) / pxr, by = (p0y + 1.0) / pxr;
    int x0 = int(floor(ax)), y0 = int(floor(ay));
    int x1 = min(int(ceil(bx)) - 1, x0 + 7);
    int y1 = min(int(ceil(by)) - 1, y0 + 7);
    float acc = 0.0, wsum = 0.0;
    for (int y = y0; y <= y1; y++) {
        float wy = min(by, float(y + 1)) - max(ay, float(y));
        for (int x = x0; x <= x1; x++) {
            float wxy = (min(bx, float(x + 1)) - max(ax, float(x))) * wy;
            acc += wxy * grainCell(x, y, spread);
            wsum += wxy;
        }
    }
    return acc / wsum;
}

// Пыль в (qx, qy): в ячейке — круглая пылинка с вероятностью gd.w, сглаженная на полпикселя.
float dustAt(float qx, float qy, vec4 gd, float pxr) {
    float cell = gd.y;
    int cx0 = int(floor(qx / cell)), cy0 = int(floor(qy / cell));
    float aa = 0.5 / pxr;
    float a = 0.0;
    for (int j = -1; j <= 1; j++) {
        for (int i = -1; i <= 1; i++) {
            int cx = cx0 + i, cy = cy0 + j;
            uint h = hash2(cx, cy, 3495403806u); // -799563490
            if (float(h & 0xffffu) >= gd.w * 65536.0) {
                continue;
            }
            uint k = hash(h);
            float ctrx = (float(cx) + 0.2 + 0.6 * float(k & 0xffu) / 255.0) * cell;
            float ctry = (float(cy) + 0.2 + 0.6 * float((k >> 8u) & 0xffu) / 255.0) * cell;
            float r = (0.4 + 0.6 * float((k >> 16u) & 0xffu) / 255.0) * gd.z;
            float dx = qx - ctrx, dy = qy - ctry;
            a = max(a, 1.0 - smoothstep(r - aa, r + aa, sqrt(dx * dx + dy * dy)));
        }
    }
    return a;
}

// Функция распределения стандартного нормального закона (полином для erf).
float phi(float x) {
    float z = abs(x) * 0.70710677;
    float t = 1.0 / (1.0 + 0.3275911 * z);
    float y = 1.0 - (((((1.0614054 * t - 1.4531521) * t) + 1.4214138) * t
            - 0.28449672) * t + 0.2548296) * t * exp(-z * z);
    return x >= 0.0 ? 0.5 + 0.5 * y : 0.5 - 0.5 * y;
}

void main() {
    float W = u_outSize.x, H = u_outSize.y;
    float px = gl_FragCoord.x, py = gl_FragCoord.y;
    float p0x = floor(px), p0y = floor(py);
    float u = px / W, v = py / H;
    vec4 o = fetch(u_src, int(px), int(py));
    o.a = 1.0;

    if (u_chroma > 0.0) {
        float cx = 0.5 * W, cy = 0.5 * H;
        float len = sqrt(cx * cx + cy * cy);
        float ox = (px - cx) / len * u_chroma;
        float oy = (py - cy) / len * u_chroma;
        o.r = samp(u_src, (px - ox) / W, (py - oy) / H).r;
        o.b = samp(u_src, (px + ox) / W, (py + oy) / H).b;
    }

    float du0 = (u - 0.5) * 2.0, dv0 = (v - 0.5) * 2.0;
    float t = sqrt(du0 * du0 + dv0 * dv0) * 0.70710677;

    if (u_edgeBlur > 0.5) {
        vec4 b = samp(u_blur, u, v);
        o.rgb = mix(o.rgb, b.rgb, clamp01((t - 0.38) / 0.47));
    }
    if (u_edge.x > 0.0) {
        o.rgb = mix(o.rgb, u_edge.yzw, u_edge.x * clamp01((t - 0.45) / 0.73));
    }
    float pxr = u_px;
    if (u_fx.x > 0.0) {
        o.rgb *= 1.0 - u_fx.x * clamp01((t - 0.42) / 0.73);
    }
    if (u_fx.z > 0.0) {
        float a = u_fx.z * dustAt(px / pxr, py / pxr, u_grainDust, pxr);
        o.rgb = mix(o.rgb, vec3(0.12, 0.09, 0.06), a);
    }
    if (u_fx.y > 0.0) {
        float n = grainAt(p0x, p0y, u_grainDust.x, pxr);
        for (int c = 0; c < 3; c++) {
            float cc = o[c];
            float ov = cc >= 0.5 ? 1.0 - 2.0 * (1.0 - cc) * (1.0 - n) : 2.0 * cc * n;
            o[c] = mix(cc, ov, u_fx.y);
        }
    }
    if (u_fx.w > 0.0) {
        float bp = u_fx.w * H;
        float cov = max(clamp01(bp - p0y), clamp01(p0y + 1.0 - (H - bp)));
        o.rgb = mix(o.rgb, vec3(0.0), cov);
    }

    if (u_shadow.z > 0.0) {
        float sp = u_shadow.x, sg = u_shadow.y;
        float ix = phi((px - sp) / sg) - phi((px - (W - sp)) / sg);
        float iy = phi((py - sp) / sg) - phi((py - (H - sp)) / sg);
        o.rgb = mix(o.rgb, u_shadowColor, u_shadow.z * (1.0 - ix * iy));
    }
    if (u_band2.x > 0.0) {
        o.rgb = mix(o.rgb, u_band2.yzw, ring(p0x, p0y, u_band2.x, W, H));
    }
    if (u_band1.x > 0.0) {
        o.rgb = mix(o.rgb, u_band1.yzw, ring(p0x, p0y, u_band1.x, W, H));
    }
    fragColor = o;
}
