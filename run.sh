#!/bin/sh
# Starts the game in MicroEmulator at 640x360, building it first if needed.
cd "$(dirname "$0")"
[ -f target/classes/MainCanvas.class ] || mvn -q -DskipTests compile || exit 1
ME=$(mvn -q dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=/dev/stdout)
mkdir -p target/me-home
exec java -Duser.home="$PWD/target/me-home" -cp "$ME:target/classes" org.microemu.app.Main \
  --resizableDevice 640 360 --rms file MenuMIDlet
