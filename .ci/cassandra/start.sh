#!/usr/bin/env bash
# Starts a single-node Cassandra (cassandra-all from Maven Central) on 127.0.0.1 for the tests and waits until it
# accepts CQL connections. Usage: start.sh [native port, default 9142; the storage port is the next one]. Data, log and pid go to target/cassandra.
set -euo pipefail
cd "$(dirname "$0")"
port="${1:-9142}"
home="$(pwd)/../../target/cassandra"
mkdir -p "$home"
if [ ! -f "$home/lib/.complete" ]; then
	mvn -B -q -f pom.xml dependency:copy-dependencies -DoutputDirectory="$home/lib"
	touch "$home/lib/.complete"
fi
# the node's internal (storage) port is the next one, so nodes for different ports do not collide
sed "s/7010/$((port + 1))/" cassandra.yaml > "$home/cassandra.yaml"
echo "native_transport_port: $port" >> "$home/cassandra.yaml"
opens=""
for p in java.base/jdk.internal.misc java.base/jdk.internal.ref java.base/sun.nio.ch java.management.rmi/com.sun.jmx.remote.internal.rmi java.rmi/sun.rmi.registry java.rmi/sun.rmi.server java.sql/java.sql java.base/jdk.internal.math java.base/jdk.internal.module java.base/jdk.internal.util.jar jdk.management/com.sun.management.internal; do
	opens="$opens --add-exports $p=ALL-UNNAMED"
done
for p in java.base/sun.nio.ch java.base/java.io java.base/java.nio java.base/java.lang java.base/java.lang.reflect java.base/java.util java.base/java.util.concurrent java.base/java.util.concurrent.atomic java.base/jdk.internal.loader java.base/jdk.internal.math java.base/jdk.internal.module java.base/jdk.internal.ref java.base/jdk.internal.reflect java.base/sun.nio.fs java.base/java.net java.base/jdk.internal.util.jar java.base/java.lang.module; do
	opens="$opens --add-opens $p=ALL-UNNAMED"
done
# shellcheck disable=SC2086
nohup java -Xms512m -Xmx1g -XX:+UseG1GC $opens -Djava.security.manager=allow \
	-Dcassandra.config="file://$home/cassandra.yaml" -Dcassandra.storagedir="$home/data" \
	-Dcassandra.skip_wait_for_gossip_to_settle=0 -Dcassandra-foreground=yes \
	-cp "$home/lib/*" org.apache.cassandra.service.CassandraDaemon > "$home/cassandra.log" 2>&1 &
echo $! > "$home/cassandra.pid"
for _ in $(seq 1 180); do
	if grep -q "Starting listening for CQL clients" "$home/cassandra.log"; then
		echo "Cassandra listens on 127.0.0.1:$port"
		exit 0
	fi
	if ! kill -0 "$(cat "$home/cassandra.pid")" 2>/dev/null; then
		tail -50 "$home/cassandra.log"
		exit 1
	fi
	sleep 1
done
tail -50 "$home/cassandra.log"
exit 1
