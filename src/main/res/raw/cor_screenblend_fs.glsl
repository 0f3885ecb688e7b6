precision highp float;
uniform sampler2D texOrigin;
uniform sampler2D texBlend;
uniform float u_alpha;
varying vec2 v_texCoord;

void main() {
    vec4 base = texture2D(texOrigin, v_texCoord);
    vec4 blend = texture2D(texBlend, v_texCoord);
    vec3 screen = 1.0 - (1.0 - base.rgb) * (1.0 - blend.rgb);
    gl_FragColor = vec4(mix(base.rgb, screen, u_alpha), base.a);
}
