precision highp float;
uniform sampler2D texOrigin;
uniform sampler2D texBlend;
uniform float alpha;
varying vec2 v_texCoord;

void main() {
    vec4 base = texture2D(texOrigin, v_texCoord);
    vec4 blend = texture2D(texBlend, v_texCoord);
    vec3 multiply = 2.0 * base.rgb * blend.rgb;
    vec3 screen = 1.0 - 2.0 * (1.0 - base.rgb) * (1.0 - blend.rgb);
    vec3 overlay = mix(multiply, screen, step(0.5, base.rgb));
    gl_FragColor = vec4(mix(base.rgb, overlay, alpha * blend.a), base.a);
}
