#!/usr/bin/env bash
# Starts (or stops) the servers the program runs with, besides MariaDB and Redis which this kind of machine runs:
# the RocketMQ name server (127.0.0.1:9876) and broker (127.0.0.1:10911), ZooKeeper (127.0.0.1:2181) and, once
# stubs/ is built and --with-partner is given, the stand-in partner server (127.0.0.1:18080).
# Usage: run/services.sh start [--with-partner] | stop   (the tests start their own partner server)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
state=${SERVICES_STATE:-/tmp/talrevex-services}
mkdir -p "$state"
export ROCKETMQ_HOME="$here/rocketmq"

wait_port() { for _ in $(seq 1 60); do (echo > /dev/tcp/127.0.0.1/$1) 2>/dev/null && return 0; sleep 1; done; echo "port $1 did not open" >&2; return 1; }
start_one() { # name port main-class args...
  local name=$1 port=$2; shift 2
  if (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null; then echo "$name already up on $port"; return 0; fi
  nohup java -Xms128m -Xmx256m --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED --add-exports java.base/jdk.internal.ref=ALL-UNNAMED -cp "$cp" -Duser.home="$state" "$@" > "$state/$name.out" 2>&1 &
  echo $! > "$state/$name.pid"
  wait_port "$port" && echo "$name up on $port" || { tail -n 20 "$state/$name.out" "$state/logs/rocketmqlogs/$name.log" >&2 2>/dev/null; return 1; }
}

case "${1:-start}" in
start)
  mvn -B -q -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$state/cp.txt"
  cp=$(cat "$state/cp.txt")
  start_one zookeeper 2181 -Dzookeeper.admin.enableServer=false org.apache.zookeeper.server.ZooKeeperServerMain 2181 "$state/zookeeper"
  start_one namesrv 9876 org.apache.rocketmq.namesrv.NamesrvStartup
  sed "s|^namesrvAddr=.*|&\nstorePathRootDir=$state/store\nstorePathCommitLog=$state/store/commitlog|" "$ROCKETMQ_HOME/conf/broker.conf" > "$state/broker.conf"
  start_one broker 10911 org.apache.rocketmq.broker.BrokerStartup -c "$state/broker.conf"
  stubs_jar="$here/../stubs/target/stubs-1.0.0.jar"
  if [ "${2:-}" = "--with-partner" ] && [ -f "$stubs_jar" ]; then
    # the stubs module's own dependencies, the versions it is built and tested with
    mvn -B -q -f "$here/../stubs/pom.xml" dependency:build-classpath -Dmdep.outputFile="$state/partner-cp.txt"
    cp="$stubs_jar:$(cat "$state/partner-cp.txt")" start_one partner 18080 cn.com.talrevex.stub.partner.PartnerServer 18080
  fi
  ;;
stop)
  for name in partner broker namesrv zookeeper; do
    [ -f "$state/$name.pid" ] && kill "$(cat "$state/$name.pid")" 2>/dev/null || true
    rm -f "$state/$name.pid"
  done
  ;;
esac
