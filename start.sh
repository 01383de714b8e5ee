#!/usr/bin/env bash
# Builds the plug-ins and starts the Jira stand-in with them at http://127.0.0.1:2990/jira
# Options: --port N, --data DIR (default ./data); further arguments name plug-in jars.
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests install
exec mvn -B -q -pl stubs exec:java -Dexec.args="$*"
