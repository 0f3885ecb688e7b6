precision highp float;
uniform sampler2D texOrigin;
uniform sampler2D lookup;
uniform float alpha;
varying vec2 v_texCoord;

// lookup: a vignette image with transparency, laid over the picture (it is premultiplied, as GLUtils
// uploads it)
void main() {
    vec4 base = texture2D(texOrigin, v_texCoord);
    vec4 vignette = texture2D(lookup, v_texCoord);
    vec3 color = base.rgb * (1.0 - vignette.a * alpha) + vignette.rgb * alpha;
    gl_FragColor = vec4(color, base.a);
}
