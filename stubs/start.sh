#!/bin/sh
# The start (a stand-in for the device): builds, then runs the game's activity under Robolectric
# through stubs/start/.../GameHost.java, which reads commands from standard input (see README).
# --tv starts the TV activity.
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
TV=false
[ "$1" = "--tv" ] && TV=true
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.io.tmpdir=target/tmp -Dgame.tv=$TV \
	-cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/classpath.txt)" \
	org.junit.runner.JUnitCore com.velredex.bubbleshooterredux.GameHost
