precision highp float;
uniform sampler2D texOrigin;
uniform float u_gamma;
varying vec2 v_texCoord;

void main() {
    vec4 color = texture2D(texOrigin, v_texCoord);
    // u_gamma above 1 brightens, below 1 darkens
    gl_FragColor = vec4(pow(color.rgb, vec3(1.0 / u_gamma)), color.a);
}
