precision mediump float;

varying vec2 vTexCoord;
uniform sampler2D yTexture;
uniform sampler2D uTexture;
uniform sampler2D vTexture;

// planar I420: Y, U and V each in a luminance texture; BT.601 video range
void main() {
    float y = 1.1643 * (texture2D(yTexture, vTexCoord).r - 0.0625);
    float u = texture2D(uTexture, vTexCoord).r - 0.5;
    float v = texture2D(vTexture, vTexCoord).r - 0.5;
    gl_FragColor = vec4(y + 1.5958 * v,
                        y - 0.39173 * u - 0.81290 * v,
                        y + 2.017 * u,
                        1.0);
}
