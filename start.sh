#!/usr/bin/env bash
# Builds the modules and starts them in the OpenEJB standalone server, on the PostgreSQL database
# $SCALES_DB (default "scales", created when missing) and the configuration folder conf/.
# Ctrl+C stops the server.
set -euo pipefail
cd "$(dirname "$0")"
db=${SCALES_DB:-scales}
if ! psql -h 127.0.0.1 -U postgres -d postgres -tAc "SELECT 1 FROM pg_database WHERE datname = '$db'" | grep -q 1; then
    psql -h 127.0.0.1 -U postgres -d postgres -c "CREATE DATABASE $db"
fi
mvn -B -q -Pstart package dependency:build-classpath -DskipTests -DexcludeGroupIds=ru.vallera.scales \
    -Dmdep.outputFile=target/start.classpath
modules=$PWD/stubs/target/stubs.jar:$PWD/002_exporter/target/exporter-api.jar:$PWD/001_vallera/target/vallera.jar:$PWD/003_exporter/target/exporter.jar
mkdir -p target/openejb
exec java -cp "$modules:$(cat 003_exporter/target/start.classpath)" \
    -Dopenejb.home=target/openejb \
    -Dopenejb.deployments.classpath.include='.*/(stubs|vallera|exporter)\.jar.*' \
    -Dtomee.jpa.cdi=false \
    -Djboss.server.config.dir="$PWD/conf" \
    -DscalesDS=new://Resource?type=DataSource \
    -DscalesDS.JdbcDriver=org.postgresql.Driver \
    -DscalesDS.JdbcUrl="jdbc:postgresql://127.0.0.1:5432/$db" \
    -DscalesDS.UserName=postgres \
    org.apache.openejb.cli.Bootstrap start
