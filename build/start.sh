#!/usr/bin/env bash
# Starts the app under Robolectric with the local front and push servers from stubs/servers, the
# way a device launches it, optionally with a deep link. See AppStart for the lines it reads.
# Usage: bash build/start.sh [deep link]     (MVN_ARGS="-Dapp.enableDebugCommands=true" for the debug commands)
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q ${MVN_ARGS:-} test-compile dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=target/test-classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Dcycomi.startLink="${1:-}" \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  org.junit.runner.JUnitCore com.zenvanex.cycomi.AppStart
