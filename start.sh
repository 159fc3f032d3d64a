#!/usr/bin/env bash
# Builds quickee.war, unpacks and configures WildFly under target/, deploys the war and runs the
# server in the foreground on 127.0.0.1:8080.
set -e
cd "$(dirname "$0")"
mvn -B -q verify -DskipTests
JBOSS_HOME="$PWD/target/wildfly-23.0.2.Final"
cp target/quickee.war "$JBOSS_HOME/standalone/deployments/"
exec "$JBOSS_HOME/bin/standalone.sh" -b 127.0.0.1 -bmanagement 127.0.0.1
