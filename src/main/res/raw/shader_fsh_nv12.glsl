precision mediump float;

varying vec2 vTexCoord;
uniform sampler2D yTexture;
uniform sampler2D uvTexture;

// NV12: Y in a luminance texture, interleaved U,V in a luminance-alpha texture (U in .r, V in .a);
// BT.601 video range
void main() {
    float y = 1.1643 * (texture2D(yTexture, vTexCoord).r - 0.0625);
    vec4 uv = texture2D(uvTexture, vTexCoord);
    float u = uv.r - 0.5;
    float v = uv.a - 0.5;
    gl_FragColor = vec4(y + 1.5958 * v,
                        y - 0.39173 * u - 0.81290 * v,
                        y + 2.017 * u,
                        1.0);
}
