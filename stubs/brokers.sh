#!/usr/bin/env bash
# Starts the real brokers, from Maven Central, that the tests and the example use on this machine's
# loopback: Kafka in KRaft mode on 127.0.0.1:9092 and a Pulsar standalone broker on 127.0.0.1:6650.
# A broker whose port already answers is skipped; their data and logs stay under stubs/data.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$here/data"
cd "$here/data"

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

classpath() {
  mvn -B -q -f "$here/pom.xml" -P"$1" dependency:build-classpath -Dmdep.outputFile="$here/data/$1.cp" >&2
  cat "$here/data/$1.cp"
}

pulsar_ready() { curl -sf http://127.0.0.1:8080/admin/v2/namespaces/public | grep -q public/default; }

wait_for() {
  local name=$1
  shift
  for _ in $(seq 180); do
    if "$@"; then return 0; fi
    sleep 1
  done
  echo "$name did not come up; its log:"
  tail -n 80 "$here/data/$name.log"
  return 1
}

if ! up 9092; then
  cp=$(classpath kafka)
  if [ ! -f kafka-logs/meta.properties ]; then
    java -cp "$cp" kafka.tools.StorageTool format -c "$here/server.properties" \
      -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)"
  fi
  nohup java -Xmx512m -cp "$cp" kafka.Kafka "$here/server.properties" > kafka.log 2>&1 &
fi
if ! up 6650; then
  cp=$(classpath pulsar)
  nohup java -Xmx1g -cp "$cp" org.apache.pulsar.PulsarStandaloneStarter --config "$here/standalone.conf" \
    --no-functions-worker --no-stream-storage > pulsar.log 2>&1 &
fi
wait_for kafka up 9092
wait_for pulsar pulsar_ready
