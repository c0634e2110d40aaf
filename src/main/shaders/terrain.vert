#version 450
// Terrain vertices (48-byte stride) from TerrainFrameData, in world space.
layout(location = 0) in vec4 inPosition;
layout(location = 1) in vec4 inColor;
layout(location = 2) in vec2 inAtlasUv;
layout(location = 3) in vec2 inLightmapUv;

// Column-major world to Vulkan clip space matrix.
layout(push_constant) uniform Push { mat4 worldToClip; } push;

layout(location = 0) out vec4 color;
layout(location = 1) out vec2 atlasUv;
layout(location = 2) out vec2 lightmapUv;

void main() {
    gl_Position = push.worldToClip * inPosition;
    color = inColor;
    // The registry stores (u, 1 - v); the atlas keeps GL row order, so GL's texel is at (u, v).
    atlasUv = vec2(inAtlasUv.x, 1.0 - inAtlasUv.y);
    lightmapUv = inLightmapUv;
}
