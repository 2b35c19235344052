#!/usr/bin/env bash
# Starts the EMM stand-in server, runs the example on a calls file, stops the server.
# Usage: bash example/run.sh [calls file] [apps file]
set -eu
cd "$(dirname "$0")/.."
calls=$(realpath "${1:-example/calls.txt}")
apps=$(realpath "${2:-example/server/apps.json}")
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=provided
java -cp "target/classes:$(cat target/classpath.txt)" emmstandin.EmmServer "$apps" > target/emm-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 50); do grep -q . target/emm-server.log && break; sleep 0.2; done
mvn -q surefire:test -Dtest=EmmExample -Dcalls="$calls" -DtrimStackTrace=true
