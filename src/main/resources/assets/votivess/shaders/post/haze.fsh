#version 150

// haze (PostCpu.haze): экспоненциальная дымка по глубине к цвету u_fog или, если цвет тумана
// неизвестен, к цвету пробы u_probe. Альфа — из источника.

uniform sampler2D u_src;
uniform sampler2D u_probe;
uniform vec2 u_outSize;
uniform float u_k;
uniform vec3 u_fog;
uniform float u_fogKnown;
uniform float u_skyZ;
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

void main() {
    float px = gl_FragCoord.x, py = gl_FragCoord.y;
    vec4 o = fetch(u_src, int(px), int(py));
    float z = sceneZ(px / u_outSize.x, py / u_outSize.y);
    if (z >= u_zMax.x * 0.999) {
        z = u_skyZ;
    }
    float a = 1.0 - exp(-u_k * z / 64.0);
    vec3 fog = u_fog;
    if (u_fogKnown < 0.5) {
        vec4 t = fetch(u_probe, 0, 0);
        if (t.a > 0.0) {
            fog = t.rgb;
        }
    }
    o.rgb = mix(o.rgb, fog, a);
    fragColor = o;
}
