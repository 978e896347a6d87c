#version 150

// rays (PostCpu.rays): режим 0 — маска ярких дальних текселей, 1 — радиальное размытие к
// солнцу (u_sun или центроид пробы u_aux), иначе композит лучей u_aux экраном поверх u_src.

uniform sampler2D u_src;
uniform sampler2D u_aux;
uniform int u_mode;
uniform vec2 u_outSize;
uniform vec3 u_thr;
uniform vec2 u_sun;
uniform int u_sunMode;
uniform int u_taps;
uniform vec2 u_ray;
uniform float u_k;
uniform sampler2D u_depth;
uniform int u_depthKind;
uniform vec4 u_depthRect;
uniform vec2 u_nearFar;
uniform vec2 u_zMax;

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

// Глубина вида в точке (u, v) кадра, как PostCpu.sceneZ: тексель через u_depthRect, затем
// лог-кодировка (u_depthKind 2) или device-Z через u_nearFar, не дальше u_zMax.x.
float sceneZ(float u, float v) {
    float tx = mix(u_depthRect.x, u_depthRect.z, u);
    float ty = mix(u_depthRect.y, u_depthRect.w, v);
    ivec2 n = textureSize(u_depth, 0);
    int qx = clamp(int(floor(tx * float(n.x) - 0.001)), 0, n.x - 1);
    int qy = clamp(int(floor(ty * float(n.y) - 0.001)), 0, n.y - 1);
    float dd = texelFetch(u_depth, ivec2(qx, qy), 0).r;
    if (u_depthKind == 2) {
        return exp2(dd * u_zMax.y) - 1.0;
    }
    if (dd >= 0.9999999) {
        return u_zMax.x;
    }
    float zn = u_nearFar.x, zf = u_nearFar.y;
    return min(zn * zf / (zf - dd * (zf - zn)), u_zMax.x);
}

// Среднее четырёх билинейных выборок в (±du, ±dv), альфа 1.
vec4 box4(sampler2D s, float u, float v, float du, float dv) {
    vec4 t0 = samp(s, u - du, v - dv);
    vec4 t1 = samp(s, u + du, v - dv);
    vec4 t2 = samp(s, u - du, v + dv);
    vec4 t3 = samp(s, u + du, v + dv);
    return vec4(0.25 * (t0.rgb + t1.rgb + t2.rgb + t3.rgb), 1.0);
}

void main() {
    float px = gl_FragCoord.x, py = gl_FragCoord.y;
    float u = px / u_outSize.x, v = py / u_outSize.y;
    vec4 o;
    if (u_mode == 0) {
        o = box4(u_src, u, v, 0.25 / u_outSize.x, 0.25 / u_outSize.y);
        float dv = log2(1.0 + sceneZ(u, v)) / u_zMax.y;
        float far = dv >= u_thr.z ? 1.0 : 0.0;
        float luma = o.r * 0.2126 + o.g * 0.7152 + o.b * 0.0722;
        float m = smoothstep(u_thr.x, u_thr.y, luma) * far;
        o = vec4(o.rgb * m, m);
    } else if (u_mode == 1) {
        vec2 c = u_sunMode == 0 ? u_sun : fetch(u_aux, 0, 0).xy;
        float su = (c.x - u) * (u_ray.x / float(u_taps));
        float sv = (c.y - v) * (u_ray.x / float(u_taps));
        vec3 acc = vec3(0.0);
        float wsum = 0.0, w = 1.0;
        for (int i = 0; i < u_taps; i++) {
            acc += samp(u_src, u + su * float(i), v + sv * float(i)).rgb * w;
            wsum += w;
            w *= u_ray.y;
        }
        o = vec4(acc / wsum, 1.0);
    } else {
        o = fetch(u_src, int(px), int(py));
        vec4 t = samp(u_aux, u, v);
        o.rgb = 1.0 - (1.0 - o.rgb) * (1.0 - clamp(t.rgb * u_k, 0.0, 1.0));
    }
    fragColor = o;
}
