#version 150

// kuwahara (PostCpu.kuwahara): восьмисекторный фильтр Кувахары по диску радиуса u_radius; секторы
// весятся обратно дисперсии в степени u_q, альфа — из центра, затем цветовая матрица u_m/u_o.

uniform sampler2D u_src;
uniform float u_radius;
uniform float u_q;
uniform mat3 u_m;
uniform vec3 u_o;

out vec4 fragColor;

vec4 fetch(sampler2D t, int x, int y) {
    ivec2 n = textureSize(t, 0);
    return texelFetch(t, ivec2(clamp(x, 0, n.x - 1), clamp(y, 0, n.y - 1)), 0);
}

float sq0(float z) {
    z = max(0.0, z);
    return z * z;
}

void main() {
    int x = int(gl_FragCoord.x), y = int(gl_FragCoord.y);
    float radius = u_radius;
    int rr = int(radius);
    float zeta = 2.0 / radius;
    float eta = (zeta + 0.9238795) / 0.1464466;
    float inv = 0.5 / radius;

    vec4 m[8];
    vec3 sq[8];
    float w[8];
    for (int k = 0; k < 8; k++) {
        m[k] = vec4(0.0);
        sq[k] = vec3(0.0);
    }
    for (int j = -rr; j <= rr; j++) {
        for (int i = -rr; i <= rr; i++) {
            float vx = float(i) * inv, vy = float(j) * inv;
            if (vx * vx + vy * vy > 0.25) {
                continue;
            }
            vec4 t0 = fetch(u_src, x + i, y + j);
            float vxx = zeta - eta * vx * vx;
            float vyy = zeta - eta * vy * vy;
            w[0] = sq0(vy + vxx);
            w[2] = sq0(-vx + vyy);
            w[4] = sq0(-vy + vxx);
            w[6] = sq0(vx + vyy);
            float rx = 0.70710677 * (vx - vy);
            float ry = 0.70710677 * (vx + vy);
            vxx = zeta - eta * rx * rx;
            vyy = zeta - eta * ry * ry;
            w[1] = sq0(ry + vxx);
            w[3] = sq0(-rx + vyy);
            w[5] = sq0(-ry + vxx);
            w[7] = sq0(rx + vyy);

            float sum = w[0] + w[1] + w[2] + w[3] + w[4] + w[5] + w[6] + w[7];
            float g = exp(-3.125 * (vx * vx + vy * vy)) / max(sum, 1e-8);
            for (int k = 0; k < 8; k++) {
                float wk = w[k] * g;
                m[k] += vec4(t0.rgb * wk, wk);
                sq[k] += t0.rgb * t0.rgb * wk;
            }
        }
    }

    vec3 acc = vec3(0.0);
    float ow = 0.0;
    for (int k = 0; k < 8; k++) {
        float mw = m[k].w;
        vec3 mc = m[k].rgb / mw;
        vec3 d = abs(sq[k] / mw - mc * mc);
        float var = d.r + d.g + d.b;
        float wk = 1.0 / (1.0 + pow(255.0 * var, 0.5 * u_q));
        acc += mc * wk;
        ow += wk;
    }
    vec4 o = vec4(acc / ow, fetch(u_src, x, y).a);
    o.rgb = clamp(u_m * o.rgb + u_o, 0.0, 1.0);
    fragColor = o;
}
