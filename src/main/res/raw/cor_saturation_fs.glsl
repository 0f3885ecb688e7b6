precision highp float;
uniform sampler2D texOrigin;
uniform float u_saturation;
varying vec2 v_texCoord;

const vec3 LUMINANCE = vec3(0.299, 0.587, 0.114);

// u_saturation 0 keeps the colour, 1 doubles its saturation
void main() {
    vec4 color = texture2D(texOrigin, v_texCoord);
    vec3 gray = vec3(dot(color.rgb, LUMINANCE));
    gl_FragColor = vec4(clamp(mix(gray, color.rgb, 1.0 + u_saturation), 0.0, 1.0), color.a);
}
