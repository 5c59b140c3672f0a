#!/bin/sh
# Builds and runs the tests; arguments go on to Maven (for example -Dtest=ExampleRun).
# Maven can't read an AAR, so the first pass copies React Native's and androidx.test's AARs
# and their classes.jar is unpacked before the build that compiles against them.
set -e
cd "$(dirname "$0")"
mvn -q -B initialize
for aar in target/aar/*.aar; do unzip -oq "$aar" classes.jar -d "${aar%.aar}"; done
mvn -B test "$@"
