#version 450
// Opaque and cutout terrain: atlas x vertex colour x lightmap, cut below the alpha cutoff.
layout(set = 0, binding = 0) uniform sampler2D atlas;
layout(set = 0, binding = 1) uniform sampler2D lightmap;

layout(location = 0) in vec4 color;
layout(location = 1) in vec2 atlasUv;
layout(location = 2) in vec2 lightmapUv;
layout(location = 0) out vec4 outColor;

void main() {
    vec4 texel = texture(atlas, atlasUv) * color;
    // The game's cutout threshold; the alpha-0 self-test triangle leaves no pixel.
    if (texel.a < 0.1) discard;
    outColor = vec4(texel.rgb * texture(lightmap, lightmapUv).rgb, 1.0);
}
