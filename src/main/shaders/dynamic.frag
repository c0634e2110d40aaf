#version 450
// Set 0 may be unbound in the dynamic pass, so only the vertex colour is used.
layout(location = 0) in vec4 color;
layout(location = 0) out vec4 outColor;

void main() {
    outColor = color;
}
