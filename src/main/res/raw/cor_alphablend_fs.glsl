precision highp float;
uniform sampler2D texOrigin;
uniform sampler2D texBlend;
uniform float alpha;
varying vec2 v_texCoord;

void main() {
    vec4 base = texture2D(texOrigin, v_texCoord);
    vec4 blend = texture2D(texBlend, v_texCoord);
    vec3 color = base.rgb * (1.0 - blend.a * alpha) + blend.rgb * alpha;
    gl_FragColor = vec4(color, base.a);
}
