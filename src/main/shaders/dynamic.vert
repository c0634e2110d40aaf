#version 450
// Dynamic scene vertices (40-byte stride): particle triangles and selection outline lines.
layout(location = 0) in vec4 inPosition;
layout(location = 1) in vec4 inColor;
layout(location = 2) in vec2 inUv;

layout(push_constant) uniform Push { mat4 worldToClip; } push;

layout(location = 0) out vec4 color;

void main() {
    gl_Position = push.worldToClip * inPosition;
    color = inColor;
}
