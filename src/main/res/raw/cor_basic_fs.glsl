precision highp float;
uniform sampler2D texOrigin;
varying vec2 v_texCoord;

void main() {
    gl_FragColor = texture2D(texOrigin, v_texCoord);
}
