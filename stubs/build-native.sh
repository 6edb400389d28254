#!/bin/sh
# Builds the native stand-ins (stubs/whisper, stubs/phonon) into target/native for the tests and the start command.
set -eu
cd "$(dirname "$0")/.."
out=target/native
mkdir -p "$out"
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
inc="-I$jdk/include -I$jdk/include/linux"
gcc -shared -fPIC -O2 $inc stubs/phonon/phonon_jni.c -o "$out/libphonon.so"
gcc -shared -fPIC -O2 $inc $(pkg-config --cflags pocketsphinx) stubs/whisper/whisper_jni.c -o "$out/libwhisper.so" \
  $(pkg-config --libs pocketsphinx)
