precision highp float;
uniform sampler2D texOrigin;
uniform int width;
uniform int height;
varying vec2 v_texCoord;

// Pixels are enlarged into square cells (64 across the longer side), each filled with the colour at
// its centre and outlined by thin grid lines.
void main() {
    vec2 size = vec2(float(width), float(height));
    float cell = max(size.x, size.y) / 64.0;
    vec2 pos = v_texCoord * size;
    vec2 center = (floor(pos / cell) + 0.5) * cell;
    vec4 color = texture2D(texOrigin, center / size);

    vec2 inCell = mod(pos, cell);
    float line = max(step(inCell.x, 1.0), step(inCell.y, 1.0));
    gl_FragColor = vec4(mix(color.rgb, color.rgb * 0.6, line), color.a);
}
