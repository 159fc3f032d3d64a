#!/usr/bin/env bash
# Builds quickee.war, unpacks and configures WildFly under target/, starts the SES stand-in of
# stubs/ses, deploys the war and runs the server in the foreground on 127.0.0.1:8080. The server
# keeps its state (the H2 database among it) in target/server, apart from the one that the tests
# start; the stand-in keeps the emails it receives in target/ses/mail.
set -e
cd "$(dirname "$0")"
mvn -B -q verify -DskipTests
JBOSS_HOME="$PWD/target/wildfly-23.0.2.Final"
SERVER="$PWD/target/server"
mkdir -p "$SERVER/deployments"
cp -r "$JBOSS_HOME/standalone/configuration" "$SERVER/"
cp target/quickee.war "$SERVER/deployments/"

java stubs/ses/SesStandIn.java 8543 target/ses &
SES_PID=$!
trap 'kill $SES_PID' EXIT
while [ ! -f target/ses/regions.xml ]; do
    kill -0 $SES_PID
    sleep 0.5
done

"$JBOSS_HOME/bin/standalone.sh" -Djboss.server.base.dir="$SERVER" -b 127.0.0.1 -bmanagement 127.0.0.1 \
    -Dcom.amazonaws.regions.RegionUtils.fileOverride="$PWD/target/ses/regions.xml" \
    -Dcom.amazonaws.sdk.disableCertChecking=true
