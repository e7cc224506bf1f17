#!/usr/bin/env bash
# Builds the NDI libraries for this machine's architecture into $OUT (run by Maven in generate-sources):
#   libndi.so    - the NDI runtime stand-in (stubs/ndi)
#   libvspndi.so - the app's JNI glue (src/main/c), linked against libndi.so, found through $ORIGIN
set -euo pipefail
: "${BASEDIR:?}" "${OUT:?}" "${JAVA_HOME:?}"
CC=${CC:-gcc}
mkdir -p "$OUT"
"$CC" -O2 -fPIC -shared -Wall -I"$BASEDIR/stubs/ndi" "$BASEDIR/stubs/ndi/ndi.c" -o "$OUT/libndi.so" -lpthread
"$CC" -O2 -fPIC -shared -Wall -I"$BASEDIR/stubs/ndi" -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  "$BASEDIR/src/main/c/vspndi.c" -o "$OUT/libvspndi.so" -L"$OUT" -lndi -lpthread -Wl,-rpath,'$ORIGIN'
