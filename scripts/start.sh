#!/usr/bin/env bash
# Starts the server in one command:
#  - the database (scripts/postgres.sh: installs PostgreSQL when missing, starts it, creates the
#    database);
#  - a build (mvn compile) when there is none yet or a source, resource or pom.xml is newer, and
#    the build's runtime class path (mvn dependency:build-classpath) when pom.xml changed;
#  - the host's starter com.adventnet.mfw.Starter with the installation folder (server.home) at
#    target/classes, where src/main/resources (conf/, webapps/ROOT/WEB-INF/web.xml) is copied:
#    it applies the schema, serves the web application on 127.0.0.1 (webserver.port in
#    src/main/resources/framework.properties, 8060) and starts the services.
# Ctrl-C (or SIGTERM) shuts the server down. Options for the JVM go in JAVA_OPTS.
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
cd "$ROOT"

bash scripts/postgres.sh

STAMP=target/.start-build
if [ ! -f "$STAMP" ] || [ -n "$(find src/main stubs pom.xml -newer "$STAMP" -print -quit)" ]; then
    echo "start.sh: building"
    mvn -q -B compile
    touch "$STAMP"
fi
CP_FILE=target/runtime-classpath.txt
if [ ! -s "$CP_FILE" ] || [ pom.xml -nt "$CP_FILE" ]; then
    mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile="$CP_FILE"
fi

exec java ${JAVA_OPTS:-} -Dserver.home="$ROOT/target/classes" \
    -cp "$ROOT/target/classes:$(cat "$CP_FILE")" com.adventnet.mfw.Starter "$@"
