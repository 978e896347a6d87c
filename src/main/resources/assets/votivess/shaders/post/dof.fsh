#version 150

// dof (PostCpu.dof): режим 0 — 2×2 в половинный буфер с кругом нерезкости в альфе, 1 — сбор по
// диску золотым углом, иначе смешивание резкого u_src с размытым u_aux по кругу нерезкости.

uniform sampler2D u_src;
uniform sampler2D u_aux;
uniform int u_mode;
uniform vec2 u_outSize;
uniform vec2 u_focus;
uniform float u_gain;
uniform float u_constCoc;
uniform float u_maxR;
uniform int u_taps;
uniform vec2 u_blend;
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

// Круг нерезкости в [0, 1]: постоянный при u_constCoc >= 0, иначе по глубине против фокуса.
float coc(float u, float v) {
    if (u_constCoc >= 0.0) {
        return u_constCoc;
    }
    float zf = sceneZ(u_focus.x, u_focus.y);
    float z = sceneZ(u, v);
    return clamp(u_gain * abs(z - zf) / max(z, 0.001), 0.0, 1.0);
}

void main() {
    float px = gl_FragCoord.x, py = gl_FragCoord.y;
    float u = px / u_outSize.x, v = py / u_outSize.y;
    vec4 o;
    if (u_mode == 0) {
        float du = 0.25 / u_outSize.x, dv = 0.25 / u_outSize.y;
        vec4 t0 = samp(u_src, u - du, v - dv);
        vec4 t1 = samp(u_src, u + du, v - dv);
        vec4 t2 = samp(u_src, u - du, v + dv);
        vec4 t3 = samp(u_src, u + du, v + dv);
        o = vec4(0.25 * (t0.rgb + t1.rgb + t2.rgb + t3.rgb), coc(u, v));
    } else if (u_mode == 1) {
        o = fetch(u_src, int(px), int(py));
        float r0 = o.a * u_maxR;
        if (r0 >= 0.5) {
            vec3 acc = o.rgb;
            float wsum = 1.0;
            for (int i = 0; i < u_taps; i++) {
                float r = r0 * sqrt((float(i) + 0.5) / float(u_taps));
                float th = float(i) * 2.3999631;
                vec4 t = samp(u_src, (px + cos(th) * r) / u_outSize.x, (py + sin(th) * r) / u_outSize.y);
                float w = clamp(t.a * u_maxR - r + 1.0, 0.0, 1.0);
                acc += t.rgb * w;
                wsum += w;
            }
            o.rgb = acc / wsum;
        }
    } else {
        o = fetch(u_src, int(px), int(py));
        vec4 t = samp(u_aux, u, v);
        o.rgb = mix(o.rgb, t.rgb, smoothstep(u_blend.x, u_blend.y, coc(u, v)));
    }
    fragColor = o;
}
