#version 150

// Полноэкранный треугольник цепочки постобработки (PostGl): атрибут in_pos в NDC.
// Фрагменты берут координаты пикселя из gl_FragCoord, как PostCpu — центр текселя.

in vec2 in_pos;

void main() {
    gl_Position = vec4(in_pos, 0.0, 1.0);
}
