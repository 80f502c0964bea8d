#!/usr/bin/env bash
# Starts the Highway stand-in, runs the example game against it under Robolectric, then stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
port=${HIGHWAY_PORT:-8765}
java -cp "target/classes:$(cat target/classpath.txt)" server.HighwayServer "$port" &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -B -q surefire:test -Dtest=ExampleRun -Dhighway.url="http://127.0.0.1:$port"
