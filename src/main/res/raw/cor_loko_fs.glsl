precision highp float;
uniform sampler2D texOrigin;
uniform sampler2D lookup;
uniform float samples[10];
uniform float centerX;
uniform float centerY;
varying vec2 v_texCoord;

// Lomo look: a radial blur that grows away from the centre, cross-processed colours from lookup
// (256x1, texel i holds the red, green and blue outputs for level i) and dark corners.
void main() {
    vec2 center = vec2(centerX, centerY);
    vec2 dir = center - v_texCoord;
    float dist = length(dir);

    vec4 color = texture2D(texOrigin, v_texCoord);
    vec3 sum = color.rgb;
    for (int i = 0; i < 10; i++) {
        sum += texture2D(texOrigin, v_texCoord + dir * samples[i]).rgb;
    }
    vec3 blurred = mix(color.rgb, sum / 11.0, clamp(dist * 2.0, 0.0, 1.0));

    vec3 x = (blurred * 255.0 + 0.5) / 256.0;
    vec3 graded = vec3(texture2D(lookup, vec2(x.r, 0.5)).r,
                       texture2D(lookup, vec2(x.g, 0.5)).g,
                       texture2D(lookup, vec2(x.b, 0.5)).b);
    float shade = 1.0 - 0.6 * smoothstep(0.35, 0.85, dist);
    gl_FragColor = vec4(graded * shade, color.a);
}
