#!/usr/bin/env bash
# Starts the program with what it needs on this machine: loads the schema SQL into MariaDB, builds the jar
# and runs it in the foreground (MariaDB and Redis are already running on this kind of machine).
set -euo pipefail
cd "$(dirname "$0")"
mysql -uroot -h127.0.0.1 < app/src/main/resources/schema/schema.sql
[ -f app/target/app-1.0.0.jar ] || mvn -B -q install -DskipTests
exec java -jar app/target/app-1.0.0.jar "$@"
