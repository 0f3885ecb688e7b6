precision highp float;
uniform sampler2D texOrigin;
uniform sampler2D lookup;
uniform int width;
uniform int height;
varying vec2 v_texCoord;

const vec3 LUMINANCE = vec3(0.299, 0.587, 0.114);

float luma(vec2 offset) {
    return dot(texture2D(texOrigin, v_texCoord + offset).rgb, LUMINANCE);
}

// Pencil sketch: the gray level is colour-dodged with its blurred negative, which leaves flat areas
// white and edges dark; lookup (256x1, input level -> output in red) then shapes the strokes.
void main() {
    vec2 px = 2.0 * vec2(1.0 / float(width), 1.0 / float(height));
    float gray = luma(vec2(0.0));
    float blur = gray * 4.0;
    blur += luma(vec2(px.x, 0.0)) * 2.0;
    blur += luma(vec2(-px.x, 0.0)) * 2.0;
    blur += luma(vec2(0.0, px.y)) * 2.0;
    blur += luma(vec2(0.0, -px.y)) * 2.0;
    blur += luma(px);
    blur += luma(-px);
    blur += luma(vec2(px.x, -px.y));
    blur += luma(vec2(-px.x, px.y));
    blur /= 16.0;

    float dodge = clamp(gray / max(blur, 0.001), 0.0, 1.0);
    float stroke = texture2D(lookup, vec2((dodge * 255.0 + 0.5) / 256.0, 0.5)).r;
    gl_FragColor = vec4(vec3(stroke), texture2D(texOrigin, v_texCoord).a);
}
