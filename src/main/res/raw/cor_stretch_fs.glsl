precision highp float;
uniform sampler2D texOrigin;
uniform vec2 u_center;
varying vec2 v_texCoord;

// Around u_center the picture is narrowed and lengthened; the effect fades out with distance.
void main() {
    vec2 d = v_texCoord - u_center;
    float weight = 1.0 - smoothstep(0.0, 0.6, length(d));
    vec2 source = u_center + d * vec2(1.0 + 0.12 * weight, 1.0 - 0.06 * weight);
    gl_FragColor = texture2D(texOrigin, source);
}
