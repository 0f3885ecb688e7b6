precision highp float;
uniform sampler2D texOrigin;
uniform int width;
uniform int height;
uniform float sharp;
varying vec2 v_texCoord;

// Unsharp mask: the difference from a 3x3 blur is added back, sharp 1 adding it three times.
void main() {
    vec2 px = vec2(1.0 / float(width), 1.0 / float(height));
    vec4 color = texture2D(texOrigin, v_texCoord);
    vec3 blur = color.rgb * 4.0;
    blur += texture2D(texOrigin, v_texCoord + vec2(px.x, 0.0)).rgb * 2.0;
    blur += texture2D(texOrigin, v_texCoord - vec2(px.x, 0.0)).rgb * 2.0;
    blur += texture2D(texOrigin, v_texCoord + vec2(0.0, px.y)).rgb * 2.0;
    blur += texture2D(texOrigin, v_texCoord - vec2(0.0, px.y)).rgb * 2.0;
    blur += texture2D(texOrigin, v_texCoord + px).rgb;
    blur += texture2D(texOrigin, v_texCoord - px).rgb;
    blur += texture2D(texOrigin, v_texCoord + vec2(px.x, -px.y)).rgb;
    blur += texture2D(texOrigin, v_texCoord + vec2(-px.x, px.y)).rgb;
    blur /= 16.0;
    vec3 sharpened = color.rgb + (color.rgb - blur) * sharp * 3.0;
    gl_FragColor = vec4(clamp(sharpened, 0.0, 1.0), color.a);
}
