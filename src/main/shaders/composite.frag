#version 450
// The native sky behind the captured game frame, which is laid over it by its alpha.
layout(set = 0, binding = 0) uniform sampler2D scene;

layout(location = 0) in vec2 uv;
layout(location = 1) in vec2 screen;
layout(location = 2) flat in vec4 skyTop;
layout(location = 3) flat in vec4 skyBottom;
layout(location = 4) flat in vec4 weather;
layout(location = 5) flat in vec4 celestial;
layout(location = 0) out vec4 outColor;

void main() {
    vec4 frame = texture(scene, uv);
    if (celestial.w < 0.5) {
        outColor = frame;
        return;
    }
    // Height above the horizon: screen top is y = -1; looking up (negative pitch) lowers the horizon.
    float height = clamp(0.5 - 0.5 * screen.y - celestial.z / 180.0, 0.0, 1.0);
    vec3 sky = mix(skyBottom.rgb, skyTop.rgb, height);
    // Clouds grey the upper sky, storms darken it.
    sky = mix(sky, vec3(0.6, 0.62, 0.66) * (1.0 - 0.5 * weather.w), weather.z * 0.35 * height);
    sky *= 1.0 - 0.3 * weather.w;
    outColor = vec4(mix(sky, frame.rgb, frame.a), 1.0);
}
