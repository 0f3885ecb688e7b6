precision highp float;
uniform sampler2D texOrigin;
uniform sampler2D lookup;
uniform float alpha;
varying vec2 v_texCoord;

// lookup: a vignette image, multiplied into the picture (white keeps it)
void main() {
    vec4 base = texture2D(texOrigin, v_texCoord);
    vec3 vignette = texture2D(lookup, v_texCoord).rgb;
    gl_FragColor = vec4(mix(base.rgb, base.rgb * vignette, alpha), base.a);
}
