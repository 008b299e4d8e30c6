#!/bin/sh
# Stand-in for the native communication library: builds stubs/mimcomm/mimcomm.c into
# OUTDIR/libmimcomm64.so, the name NativeConnection loads on a 64-bit JVM.
#   sh stubs/mimcomm/build.sh [OUTDIR [JDK_HOME]]    (defaults: target/native, the JDK of javac)
set -e
out=${1:-target/native}
jdk=${2:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -Wno-format-truncation -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/libmimcomm64.so" "$(dirname "$0")/mimcomm.c"
