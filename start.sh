#!/usr/bin/env bash
# Builds, starts the stand-in server (not with --client) and opens the MIDlet in MicroEmulator's window.
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:target/test-classes:$(cat target/classpath.txt)"
port=${PORT:-10002}
if [ "$1" != "--client" ]; then
  java -cp "$cp" standin.GameServer "$port" &
  trap "kill $! 2>/dev/null" EXIT
fi
java -Ddunerebirth.server=127.0.0.1:$port -cp "$cp" org.microemu.app.Main \
  --device org/microemu/device/large/device.xml ua.ho.dunerebirth.mainv2.DuneRebirth
