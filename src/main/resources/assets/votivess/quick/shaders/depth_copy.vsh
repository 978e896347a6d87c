#version 150

// Полноэкранный треугольник копии глубины быстрого кадра (QuickDepthPass).

in vec2 in_pos;

void main() {
    gl_Position = vec4(in_pos, 0.0, 1.0);
}
