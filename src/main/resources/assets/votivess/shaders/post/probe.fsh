#version 150

// probe (PostCpu.probe) в цель 1×1 по сетке u_grid: режим 0 — средний цвет неба в нижней трети
// кадра (доля неба в альфе), 2 — средняя яркость, иначе центроид по альфе и средняя альфа.

uniform sampler2D u_src;
uniform int u_mode;
uniform vec2 u_grid;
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

void main() {
    int nx = int(u_grid.x), ny = int(u_grid.y);
    float total = float(nx * ny);
    vec4 o;
    if (u_mode == 0) {
        vec3 acc = vec3(0.0);
        float n = 0.0;
        float zMax = u_zMax.x;
        for (int j = 0; j < ny; j++) {
            for (int i = 0; i < nx; i++) {
                float u = (float(i) + 0.5) / float(nx);
                float v = 0.6666667 + (float(j) + 0.5) / float(ny) / 3.0;
                if (sceneZ(u, v) >= zMax * 0.999) {
                    acc += samp(u_src, u, v).rgb;
                    n += 1.0;
                }
            }
        }
        o = n > 0.0 ? vec4(acc / n, n / total) : vec4(0.0);
    } else if (u_mode == 2) {
        float acc = 0.0;
        for (int j = 0; j < ny; j++) {
            for (int i = 0; i < nx; i++) {
                vec4 t = samp(u_src, (float(i) + 0.5) / float(nx), (float(j) + 0.5) / float(ny));
                acc += t.r * 0.2126 + t.g * 0.7152 + t.b * 0.0722;
            }
        }
        o = vec4(acc / total, 0.0, 0.0, 1.0);
    } else {
        float au = 0.0, av = 0.0, sum = 0.0;
        for (int j = 0; j < ny; j++) {
            for (int i = 0; i < nx; i++) {
                float u = (float(i) + 0.5) / float(nx), v = (float(j) + 0.5) / float(ny);
                float m = samp(u_src, u, v).a;
                au += m * u;
                av += m * v;
                sum += m;
            }
        }
        o = sum > 1e-4 ? vec4(au / sum, av / sum, sum / total, 1.0) : vec4(0.5, 0.5, 0.0, 1.0);
    }
    fragColor = o;
}
