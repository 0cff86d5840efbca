#!/usr/bin/env bash
# The README's commands. "build/build.sh test" builds a clean checkout and runs every test;
# "build/build.sh run" starts the stand-in server and the app under Robolectric (RunApp), writing
# each screen to target/screens/. Maven resolves a build's dependencies before its first plugin
# runs, so the AARs are prepared (build/aapt.sh) in an invocation of their own.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -Pprepare initialize
case "${1:-test}" in
  test) mvn -B test ;;
  run)  mvn -B test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false ;;
  *)    echo "usage: build/build.sh [test|run]" >&2; exit 2 ;;
esac
