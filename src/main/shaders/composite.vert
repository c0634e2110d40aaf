#version 450
// Full-screen triangle (88-byte stride) carrying the frame's atmosphere state in every vertex.
layout(location = 0) in vec4 inPosition;
layout(location = 1) in vec2 inUv;
layout(location = 2) in vec4 inSkyTop;
layout(location = 3) in vec4 inSkyBottom;
layout(location = 4) in vec4 inWeather;   // timeSeconds, rainStrength, cloudStrength, thunderStrength
layout(location = 5) in vec4 inCelestial; // celestialAngle, cameraYaw, cameraPitch, worldAvailable

layout(location = 0) out vec2 uv;
layout(location = 1) out vec2 screen;
layout(location = 2) flat out vec4 skyTop;
layout(location = 3) flat out vec4 skyBottom;
layout(location = 4) flat out vec4 weather;
layout(location = 5) flat out vec4 celestial;

void main() {
    gl_Position = inPosition;
    uv = inUv;
    screen = inPosition.xy;
    skyTop = inSkyTop;
    skyBottom = inSkyBottom;
    weather = inWeather;
    celestial = inCelestial;
}
