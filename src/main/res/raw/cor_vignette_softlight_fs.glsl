precision highp float;
uniform sampler2D texOrigin;
uniform sampler2D lookup;
uniform float alpha;
varying vec2 v_texCoord;

// lookup: a vignette image in soft light mode (mid gray keeps the picture)
void main() {
    vec4 base = texture2D(texOrigin, v_texCoord);
    vec3 vignette = texture2D(lookup, v_texCoord).rgb;
    vec3 softlight = (1.0 - 2.0 * vignette) * base.rgb * base.rgb + 2.0 * vignette * base.rgb;
    gl_FragColor = vec4(mix(base.rgb, softlight, alpha), base.a);
}
