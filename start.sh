#!/usr/bin/env bash
# Builds quickee.war, unpacks and configures WildFly under target/, deploys the war and runs the
# server in the foreground on 127.0.0.1:8080. The server keeps its state (the H2 database
# among it) in target/server, apart from the one that the tests start.
set -e
cd "$(dirname "$0")"
mvn -B -q verify -DskipTests
JBOSS_HOME="$PWD/target/wildfly-23.0.2.Final"
SERVER="$PWD/target/server"
mkdir -p "$SERVER/deployments"
cp -r "$JBOSS_HOME/standalone/configuration" "$SERVER/"
cp target/quickee.war "$SERVER/deployments/"
exec "$JBOSS_HOME/bin/standalone.sh" -Djboss.server.base.dir="$SERVER" -b 127.0.0.1 -bmanagement 127.0.0.1
