#version 150

// sketch (PostCpu.sketch): линии XDoG на осветлённом сером, при глубине — ещё затемнение по краям
// глубины, затем цветовая матрица u_m/u_o. Альфа — из источника.

uniform sampler2D u_src;
uniform vec2 u_outSize;
uniform float u_sigma;
uniform vec3 u_xdog;
uniform float u_line;
uniform vec3 u_zEdge;
uniform int u_hasDepth;
uniform mat3 u_m;
uniform vec3 u_o;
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

float zc(float u, float v) {
    return max(sceneZ(u, v), 0.01);
}

float luma(vec4 c) {
    return c.r * 0.2126 + c.g * 0.7152 + c.b * 0.0722;
}

// tanh для отрицательного аргумента без переполнения exp.
float tanhNeg(float x) {
    float e = exp(2.0 * x);
    return (e - 1.0) / (e + 1.0);
}

void main() {
    int x = int(gl_FragCoord.x), y = int(gl_FragCoord.y);
    float s1 = u_sigma;
    float s2 = 1.6 * s1;
    int rr = int(ceil(3.0 * s2));
    float a1 = -0.5 / (s1 * s1), a2 = -0.5 / (s2 * s2);
    float g1 = 0.0, n1 = 0.0, g2 = 0.0, n2 = 0.0;
    for (int j = -rr; j <= rr; j++) {
        for (int i = -rr; i <= rr; i++) {
            float d2 = float(i * i + j * j);
            float g = luma(fetch(u_src, x + i, y + j));
            float e1 = exp(d2 * a1);
            float e2 = exp(d2 * a2);
            g1 += g * e1;
            n1 += e1;
            g2 += g * e2;
            n2 += e2;
        }
    }
    float dog = g1 / n1 - u_xdog.x * (g2 / n2);
    float e = dog >= u_xdog.y ? 1.0 : 1.0 + tanhNeg(u_xdog.z * (dog - u_xdog.y));
    float line = mix(1.0, e, u_line);

    if (u_hasDepth == 1) {
        float u = (float(x) + 0.5) / u_outSize.x, v = (float(y) + 0.5) / u_outSize.y;
        float ou = 1.0 / u_outSize.x, ov = 1.0 / u_outSize.y;
        float z0 = zc(u, v), w0 = 2.0 / z0;
        float ex = abs(1.0 / zc(u + ou, v) + 1.0 / zc(u - ou, v) - w0);
        float ey = abs(1.0 / zc(u, v + ov) + 1.0 / zc(u, v - ov) - w0);
        line *= 1.0 - u_zEdge.z * smoothstep(u_zEdge.x, u_zEdge.y, max(ex, ey) * z0);
    }

    vec4 t1 = fetch(u_src, x, y);
    float val = (0.55 * luma(t1) + 0.45) * line;
    vec4 o = vec4(val, val, val, t1.a);
    o.rgb = clamp(u_m * o.rgb + u_o, 0.0, 1.0);
    fragColor = o;
}
