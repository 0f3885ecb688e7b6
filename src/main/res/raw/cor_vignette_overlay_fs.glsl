precision highp float;
uniform sampler2D texOrigin;
uniform sampler2D lookup;
uniform float alpha;
varying vec2 v_texCoord;

// lookup: a vignette image in overlay mode (mid gray keeps the picture)
void main() {
    vec4 base = texture2D(texOrigin, v_texCoord);
    vec3 vignette = texture2D(lookup, v_texCoord).rgb;
    vec3 multiply = 2.0 * base.rgb * vignette;
    vec3 screen = 1.0 - 2.0 * (1.0 - base.rgb) * (1.0 - vignette);
    vec3 overlay = mix(multiply, screen, step(0.5, base.rgb));
    gl_FragColor = vec4(mix(base.rgb, overlay, alpha), base.a);
}
