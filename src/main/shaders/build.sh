#!/usr/bin/env bash
# Rebuilds the SPIR-V shaders in src/main/resources/assets/calnotix_legacy/shaders (glslang-tools).
set -euo pipefail
cd "$(dirname "$0")"
out=../resources/assets/calnotix_legacy/shaders
for source in *.vert *.frag; do
    glslangValidator -V "$source" -o "$out/$source.spv"
done
