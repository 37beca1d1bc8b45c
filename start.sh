#!/usr/bin/env bash
# Builds the MIDlet, starts the licence stand-in (stubs/) and opens the MIDlet in
# MicroEmulator's window, under Xvfb when there is no display.
# Usage: ./start.sh [refusal]   (the stand-in's answer: invalid, expired or canceled)
set -eu
cd "$(dirname "$0")"
mvn -q -B package -DskipTests dependency:copy -Dartifact=org.microemu:microemulator:2.0.4 -DoutputDirectory=target
java stubs/LicenceServer.java 8087 "${1:-invalid}" &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
for i in $(seq 60); do
  (exec 3<>/dev/tcp/127.0.0.1/8087) 2>/dev/null && break
  kill -0 $stub 2>/dev/null || { echo "start.sh: the licence stand-in did not start" >&2; exit 1; }
  [ "$i" = 60 ] && { echo "start.sh: the licence stand-in is not listening on 127.0.0.1:8087 after 30 s" >&2; exit 1; }
  sleep 0.5
done
if [ -z "${DISPLAY:-}" ]; then
  Xvfb :99 -screen 0 800x600x24 &
  trap 'kill $stub 2>/dev/null; kill $! 2>/dev/null' EXIT
  export DISPLAY=:99
  sleep 1
fi
java -jar target/microemulator-2.0.4.jar --appclasspath target/classes --propertiesjad MsPacman.jad MsPacman
