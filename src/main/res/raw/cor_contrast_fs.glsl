precision highp float;
uniform sampler2D texOrigin;
uniform sampler2D lookup;
uniform float u_contrast;
varying vec2 v_texCoord;

// lookup: 256x64, x = input level, row = contrast (row 0 = u_contrast 0, row 63 = 1, row 21 = 1/3
// is the identity)
void main() {
    vec4 color = texture2D(texOrigin, v_texCoord);
    float row = (u_contrast * 63.0 + 0.5) / 64.0;
    vec3 x = (color.rgb * 255.0 + 0.5) / 256.0;
    float r = texture2D(lookup, vec2(x.r, row)).r;
    float g = texture2D(lookup, vec2(x.g, row)).r;
    float b = texture2D(lookup, vec2(x.b, row)).r;
    gl_FragColor = vec4(r, g, b, color.a);
}
