#version 150

// Текстура в оттенках серого по яркости, умноженная на тинт ColorModulator.

uniform sampler2D Sampler0;
uniform vec4 ColorModulator;

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0);
    if (color.a == 0.0) {
        discard;
    }
    float g = color.r * 0.2126 + color.g * 0.7152 + color.b * 0.0722;
    fragColor = vec4(g, g, g, color.a) * ColorModulator;
}
