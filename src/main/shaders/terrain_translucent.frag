#version 450
// Translucent terrain, drawn after the opaque pass with alpha blending: the real alpha out.
layout(set = 0, binding = 0) uniform sampler2D atlas;
layout(set = 0, binding = 1) uniform sampler2D lightmap;

layout(location = 0) in vec4 color;
layout(location = 1) in vec2 atlasUv;
layout(location = 2) in vec2 lightmapUv;
layout(location = 0) out vec4 outColor;

void main() {
    vec4 texel = texture(atlas, atlasUv) * color;
    if (texel.a <= 0.0) discard;
    outColor = vec4(texel.rgb * texture(lightmap, lightmapUv).rgb, texel.a);
}
