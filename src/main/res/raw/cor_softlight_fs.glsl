precision highp float;
uniform sampler2D texOrigin;
uniform sampler2D texBlend;
uniform float u_alpha;
varying vec2 v_texCoord;

void main() {
    vec4 base = texture2D(texOrigin, v_texCoord);
    vec4 blend = texture2D(texBlend, v_texCoord);
    // soft light: a dark blend darkens, a light blend lightens, 0.5 leaves the base
    vec3 softlight = (1.0 - 2.0 * blend.rgb) * base.rgb * base.rgb + 2.0 * blend.rgb * base.rgb;
    gl_FragColor = vec4(mix(base.rgb, softlight, u_alpha), base.a);
}
