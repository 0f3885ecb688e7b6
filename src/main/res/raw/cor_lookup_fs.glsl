precision highp float;
uniform sampler2D texOrigin;
uniform sampler2D lookup;
uniform float intensity;
varying vec2 v_texCoord;

// lookup: 512x512, 8x8 tiles of 64x64; tile (col, row) = blue level row * 8 + col, x within a tile =
// red, y = green
void main() {
    vec4 color = texture2D(texOrigin, v_texCoord);
    float blue = color.b * 63.0;

    vec2 quad1;
    quad1.y = floor(floor(blue) / 8.0);
    quad1.x = floor(blue) - quad1.y * 8.0;
    vec2 quad2;
    quad2.y = floor(ceil(blue) / 8.0);
    quad2.x = ceil(blue) - quad2.y * 8.0;

    vec2 inTile = 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * color.rg;
    vec4 color1 = texture2D(lookup, quad1 * 0.125 + inTile);
    vec4 color2 = texture2D(lookup, quad2 * 0.125 + inTile);
    vec4 mapped = mix(color1, color2, fract(blue));

    gl_FragColor = vec4(mix(color.rgb, mapped.rgb, intensity), color.a);
}
