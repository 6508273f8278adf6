#!/usr/bin/env bash
# Builds, tests and starts the two services with what they need on this machine (see README).
#   ./run.sh test         build, start OrientDB and the stand-ins afresh, run every test, stop them
#   ./run.sh auth         start the auth service (port 10382) with OrientDB and the stand-ins
#   ./run.sh management   start the management service (port 8080) with the stand-ins
#   ./run.sh servers      start OrientDB and the stand-ins only
#   ./run.sh stop         stop OrientDB and the stand-ins
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$(pwd)
RUN=$ROOT/target/run
PASS=changeit
SECOND_SERVER=printserver2 # this machine's second print server (stubs.print.PrintServerStandIn)
mkdir -p "$RUN"

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

wait_for() { # port name log
	for _ in $(seq 1 120); do
		listening "$1" && return 0
		sleep 1
	done
	echo "$2 did not start; see $3" >&2
	exit 1
}

# The certificate the stand-ins serve (for every host they answer) and a trust store holding it.
certificates() {
	[ -f "$RUN/stubs.p12" ] && return 0
	keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
		-ext SAN=dns:localhost,dns:login.microsoftonline.com,dns:graph.microsoft.com,dns:$SECOND_SERVER,ip:127.0.0.1 \
		-keystore "$RUN/stubs.p12" -storetype PKCS12 -storepass $PASS -keypass $PASS
	keytool -exportcert -rfc -alias stubs -keystore "$RUN/stubs.p12" -storepass $PASS -file "$RUN/stubs.pem"
	keytool -importcert -noprompt -alias stubs -file "$RUN/stubs.pem" \
		-keystore "$RUN/truststore.p12" -storetype PKCS12 -storepass $PASS
}

# Host names the services resolve: the outside hosts of the stand-ins point at this machine.
hosts_file() {
	printf '127.0.0.1 localhost %s login.microsoftonline.com graph.microsoft.com\n127.0.0.2 %s\n::1 localhost\n' \
		"$(cat /proc/sys/kernel/hostname)" $SECOND_SERVER > "$RUN/hosts"
}

# The sample configuration files, put where the code reads them when they are absent there.
configuration() {
	install_conf auth/conf/authService.conf /etc/opt/novell/iprintauth/conf
	install_conf auth/conf/platform.conf /etc/opt/novell/iprintauth/conf
	mkdir -p /var/opt/novell/iprintauth/tomcat
	install_conf management/conf/iprint-management.conf /etc/opt/novell/iprint-management/conf
	install_conf management/conf/platform.conf /etc/opt/novell/iprint-management/conf
	mkdir -p /var/opt/novell/iprint/management/tomcat
}

install_conf() {
	mkdir -p "$2"
	[ -f "$2/$(basename "$1")" ] || cp "$1" "$2/"
}

start_orientdb() {
	listening 2424 && return 0
	mvn -B -q -f orientdb/pom.xml dependency:build-classpath -Dmdep.outputFile="$RUN/orientdb.classpath"
	mkdir -p "$RUN/orientdb"
	(cd "$RUN/orientdb" && ORIENTDB_ROOT_PASSWORD='<DB_PASSWORD>' exec nohup java -DORIENTDB_HOME="$RUN/orientdb" \
		-cp "$(cat "$RUN/orientdb.classpath")" com.orientechnologies.orient.server.OServerMain \
		> "$RUN/orientdb.log" 2>&1) & echo $! > "$RUN/orientdb.pid"
	wait_for 2424 OrientDB "$RUN/orientdb.log"
}

start_stubs() {
	listening 10389 && return 0
	[ -f stubs/target/stubs-1.0.0-exec.jar ] || mvn -B -q install -DskipTests -pl stubs -am
	# Azure AD tokens that the auth service cached may be signed with another checkout's key.
	rm -f /etc/opt/novell/iprintauth/conf/token_cache.json
	nohup java -Dstubs.keystore="$RUN/stubs.p12" -Dstubs.keystore.password=$PASS -Djdk.net.hosts.file="$RUN/hosts" \
		-jar stubs/target/stubs-1.0.0-exec.jar > "$RUN/stubs.log" 2>&1 & echo $! > "$RUN/stubs.pid"
	wait_for 10389 "The stand-ins" "$RUN/stubs.log"
	wait_for 443 "The stand-ins" "$RUN/stubs.log"
}

servers() {
	certificates
	hosts_file
	configuration
	start_orientdb
	start_stubs
}

stop() {
	for name in stubs orientdb; do
		if [ -f "$RUN/$name.pid" ]; then
			pid=$(cat "$RUN/$name.pid")
			kill "$pid" 2>/dev/null || true
			while kill -0 "$pid" 2>/dev/null; do sleep 0.5; done
			rm -f "$RUN/$name.pid"
		fi
	done
}

JVM_OPTS=(-Djdk.net.hosts.file="$RUN/hosts" -Djavax.net.ssl.trustStore="$RUN/truststore.p12"
	-Djavax.net.ssl.trustStorePassword=$PASS)

case "${1:-}" in
test)
	mvn -B -q install -DskipTests -pl stubs -am
	# The tests begin with empty servers: what an earlier run or a manual try stored is dropped.
	stop
	rm -rf "$RUN/orientdb"
	trap stop EXIT
	servers
	mvn -B install
	;;
auth)
	mvn -B -q install -DskipTests -pl auth -am
	servers
	exec java "${JVM_OPTS[@]}" -jar auth/target/iprintauth.jar
	;;
management)
	mvn -B -q install -DskipTests -pl management -am
	certificates
	hosts_file
	configuration
	start_stubs
	exec java "${JVM_OPTS[@]}" -jar management/target/iprintmanage.jar
	;;
servers)
	mvn -B -q install -DskipTests -pl stubs -am
	servers
	;;
stop)
	stop
	;;
*)
	sed -n '2,8p' "$0"
	exit 2
	;;
esac
