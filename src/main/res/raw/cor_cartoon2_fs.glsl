precision highp float;
uniform sampler2D texOrigin;
uniform int width;
uniform int height;
varying vec2 v_texCoord;

const vec3 LUMINANCE = vec3(0.299, 0.587, 0.114);
const float BANDS = 5.0;

// Cel shading: a smoothed colour keeps its hue, and its brightness is cut into a few bands.
void main() {
    vec2 px = 2.0 * vec2(1.0 / float(width), 1.0 / float(height));
    vec4 color = texture2D(texOrigin, v_texCoord);
    vec3 sum = color.rgb * 4.0;
    sum += texture2D(texOrigin, v_texCoord + vec2(px.x, 0.0)).rgb * 2.0;
    sum += texture2D(texOrigin, v_texCoord - vec2(px.x, 0.0)).rgb * 2.0;
    sum += texture2D(texOrigin, v_texCoord + vec2(0.0, px.y)).rgb * 2.0;
    sum += texture2D(texOrigin, v_texCoord - vec2(0.0, px.y)).rgb * 2.0;
    sum += texture2D(texOrigin, v_texCoord + px).rgb;
    sum += texture2D(texOrigin, v_texCoord - px).rgb;
    sum += texture2D(texOrigin, v_texCoord + vec2(px.x, -px.y)).rgb;
    sum += texture2D(texOrigin, v_texCoord + vec2(-px.x, px.y)).rgb;
    vec3 smoothColor = sum / 16.0;

    float lum = dot(smoothColor, LUMINANCE);
    float band = (floor(lum * BANDS) + 0.5) / BANDS;
    vec3 cel = smoothColor * (band / max(lum, 0.001));
    gl_FragColor = vec4(clamp(cel, 0.0, 1.0), color.a);
}
