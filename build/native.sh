#!/bin/bash
# Builds target/native/libmediaWrapper.so (the JNI library of com.renriza.im.MediaWrapper) for
# this machine. Needs gcc, a JDK and libspeexdsp-dev.
set -euo pipefail

cd "$(dirname "$0")/.."

if [ -z "${JAVA_HOME:-}" ]; then
    JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi

SPEEXDSP_FLAGS="$(pkg-config --cflags --libs speexdsp 2>/dev/null || echo -lspeexdsp)"

mkdir -p target/native
gcc -shared -fPIC -O2 -Wall \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o target/native/libmediaWrapper.so \
    src/main/c/*.c \
    $SPEEXDSP_FLAGS
