precision highp float;
uniform sampler2D texOrigin;
uniform int width;
uniform int height;
varying vec2 v_texCoord;

const vec3 LUMINANCE = vec3(0.299, 0.587, 0.114);
const float LEVELS = 8.0;

float luma(vec2 offset) {
    return dot(texture2D(texOrigin, v_texCoord + offset).rgb, LUMINANCE);
}

// Flat colours with dark outlines: the colour is quantized, and Sobel edges of the luminance are
// drawn black.
void main() {
    vec2 px = vec2(1.0 / float(width), 1.0 / float(height));
    float tl = luma(vec2(-px.x, px.y));
    float t = luma(vec2(0.0, px.y));
    float tr = luma(px);
    float l = luma(vec2(-px.x, 0.0));
    float r = luma(vec2(px.x, 0.0));
    float bl = luma(-px);
    float b = luma(vec2(0.0, -px.y));
    float br = luma(vec2(px.x, -px.y));
    float gx = (tr + 2.0 * r + br) - (tl + 2.0 * l + bl);
    float gy = (tl + 2.0 * t + tr) - (bl + 2.0 * b + br);
    float edge = smoothstep(0.2, 0.5, length(vec2(gx, gy)));

    vec4 color = texture2D(texOrigin, v_texCoord);
    vec3 flatColor = floor(color.rgb * LEVELS + 0.5) / LEVELS;
    gl_FragColor = vec4(flatColor * (1.0 - edge), color.a);
}
