#!/bin/sh
# Stand-in device files (stubs/): puts copies of this machine's own C library, dynamic linker and
# one font where collection copies them from on a device: /system/lib64/libc.so,
# /system/bin/linker64 and /system/fonts/. Needs root (.ci/run runs it) and fonts-dejavu-core.
set -e
libc=$(ldd /bin/sh | awk '/libc\.so/ {print $3}')
linker=$(ldd /bin/sh | awk '/ld-linux/ {print $1}')
mkdir -p /system/lib64 /system/bin /system/fonts
cp -L "$libc" /system/lib64/libc.so
cp -L "$linker" /system/bin/linker64
cp -L /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf /system/fonts/
