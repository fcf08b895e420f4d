#!/usr/bin/env bash
# Builds the example module in two versions and its host, then runs the host under the agent.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f target/reload-agent.jar ] || mvn -q -B package
out=target/example
rm -rf "$out"
javac --release 7 -nowarn -Xlint:-options -d "$out/host" -cp target/reload-agent.jar \
    stubs/org/netbeans/StandardModule.java $(find example/host -name '*.java')
javac --release 7 -nowarn -Xlint:-options -d "$out/v1" -cp "$out/host" $(find example/module-v1 -name '*.java')
javac --release 7 -nowarn -Xlint:-options -d "$out/v2" -cp "$out/host" $(find example/module-v2 -name '*.java')
java -Xverify:none --patch-module jdk.unsupported=target/reload-agent-stubs.jar \
    -javaagent:target/reload-agent.jar${AGENT_ARGS:+=$AGENT_ARGS} -cp "$out/host" org.example.host.Host "$out/v1" "$out/v2"
