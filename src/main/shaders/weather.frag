#version 450
// Blended over the finished image: storm darkening and falling rain from the weather state. It
// works in window coordinates, so the frame's orientation does not matter.
layout(location = 4) flat in vec4 weather; // timeSeconds, rainStrength, cloudStrength, thunderStrength
layout(location = 0) out vec4 outColor;

float hash(vec2 cell) {
    return fract(sin(dot(cell, vec2(12.9898, 78.233))) * 43758.5453);
}

void main() {
    float rain = weather.y;
    float darkness = clamp(rain * 0.25 + weather.w * 0.25, 0.0, 0.6);
    // Columns 3 pixels wide; each drop 24 pixels long, falling at 480 pixels a second.
    vec2 cell = floor(vec2(gl_FragCoord.x / 3.0, (gl_FragCoord.y - weather.x * 480.0) / 24.0));
    float drop = rain > 0.0 ? step(1.0 - 0.04 * rain, hash(cell)) : 0.0;
    outColor = drop > 0.0 ? vec4(0.75, 0.8, 0.9, 0.45) : vec4(0.0, 0.0, 0.0, darkness);
}
