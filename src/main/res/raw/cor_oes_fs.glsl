#extension GL_OES_EGL_image_external : require
precision highp float;
uniform samplerExternalOES texOrigin;
varying vec2 v_texCoord;

void main() {
    gl_FragColor = texture2D(texOrigin, v_texCoord);
}
