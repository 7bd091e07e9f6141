#!/bin/bash
# Builds and tests on a clean checkout: starts the local Swift and the identity stand-ins
# (port 5000: XML or JSON as asked; port 5001: always JSON), runs mvn -B verify, stops what it started.
set -e
cd "$(dirname "$0")/.."
scripts/local-swift.sh start
java stubs/identity/IdentityStandIn.java --port 5000 --region RegionOne > /tmp/identity-5000.log 2>&1 &
xml=$!
java stubs/identity/IdentityStandIn.java --port 5001 --region RegionOne --json > /tmp/identity-5001.log 2>&1 &
json=$!
trap 'kill $xml $json 2>/dev/null; scripts/local-swift.sh stop' EXIT
for i in $(seq 150); do
  curl -s -o /dev/null http://127.0.0.1:5000/ && curl -s -o /dev/null http://127.0.0.1:5001/ && break
  sleep 0.2
done
mvn -B verify
