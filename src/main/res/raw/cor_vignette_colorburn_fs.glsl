precision highp float;
uniform sampler2D texOrigin;
uniform sampler2D lookup;
uniform float alpha;
varying vec2 v_texCoord;

// lookup: a vignette image, colour-burned into the picture (white keeps it)
void main() {
    vec4 base = texture2D(texOrigin, v_texCoord);
    vec3 vignette = texture2D(lookup, v_texCoord).rgb;
    vec3 burn = 1.0 - (1.0 - base.rgb) / max(vignette, vec3(0.001));
    gl_FragColor = vec4(mix(base.rgb, clamp(burn, 0.0, 1.0), alpha), base.a);
}
