precision highp float;
uniform sampler2D texOrigin;
uniform float u_lightness;
varying vec2 v_texCoord;

// u_lightness 0 keeps the colour, 1 makes it white
void main() {
    vec4 color = texture2D(texOrigin, v_texCoord);
    gl_FragColor = vec4(mix(color.rgb, vec3(1.0), u_lightness), color.a);
}
