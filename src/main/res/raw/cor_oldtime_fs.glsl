precision highp float;
uniform sampler2D texOrigin;
uniform sampler2D lookup;
uniform vec2 randomCoord1;
uniform vec2 randomCoord2;
uniform float frameCounter;
uniform float scratchFactor;
varying vec2 v_texCoord;

const vec3 LUMINANCE = vec3(0.299, 0.587, 0.114);
const vec3 SEPIA = vec3(1.0, 0.82, 0.62);

// Old film: sepia, grain and flicker read from the noise in lookup (256x256) at random offsets, and
// a vertical scratch near randomCoord2.x that appears on about a third of the frames.
void main() {
    vec4 color = texture2D(texOrigin, v_texCoord);
    float gray = dot(color.rgb, LUMINANCE);

    float grain = texture2D(lookup, fract(v_texCoord * 3.0 + randomCoord1)).r - 0.5;
    float flicker = texture2D(lookup, vec2(frameCounter / 100.0, randomCoord2.y)).r;

    float noise = texture2D(lookup, vec2(randomCoord1.x, fract(v_texCoord.y * 0.5 + randomCoord2.y))).r;
    float shown = step(0.66, randomCoord1.y);
    float line = 1.0 - clamp(abs(v_texCoord.x - randomCoord2.x) * scratchFactor, 0.0, 1.0);
    float scratch = shown * line * step(0.3, noise);

    float value = gray * (0.9 + 0.2 * flicker) + grain * 0.15;
    vec3 sepia = mix(vec3(value) * SEPIA, vec3(1.0), scratch * 0.7);
    gl_FragColor = vec4(clamp(sepia, 0.0, 1.0), color.a);
}
