#!/usr/bin/env bash
# Starts the program with what it needs on this machine (MariaDB and Redis already run here): loads the
# schema SQL, builds the jars, starts the RocketMQ name server and broker, ZooKeeper and the stand-in
# partner server (run/services.sh), then runs the program in the foreground on port 8080.
set -euo pipefail
cd "$(dirname "$0")"
mysql -uroot -h127.0.0.1 < app/src/main/resources/schema/schema.sql
mvn -B -q install -DskipTests
run/services.sh start --with-partner
exec java -jar app/target/app-1.0.0.jar "$@"
