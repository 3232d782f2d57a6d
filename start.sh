#!/usr/bin/env bash
# Starts Nova in Robolectric with the stand-in servers; commands come from standard input.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt < /dev/null
exec java -Djdk.net.hosts.file=stubs/hosts -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/classes:target/test-classes:$(cat target/cp.txt)" com.ralledor.assistant.Start
