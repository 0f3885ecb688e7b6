precision highp float;
uniform sampler2D texOrigin;
uniform sampler2D lookup;
varying vec2 v_texCoord;

// lookup: 256x1, texel i holds the red, green and blue outputs for input level i
void main() {
    vec4 color = texture2D(texOrigin, v_texCoord);
    vec3 x = (color.rgb * 255.0 + 0.5) / 256.0;
    float r = texture2D(lookup, vec2(x.r, 0.5)).r;
    float g = texture2D(lookup, vec2(x.g, 0.5)).g;
    float b = texture2D(lookup, vec2(x.b, 0.5)).b;
    gl_FragColor = vec4(r, g, b, color.a);
}
