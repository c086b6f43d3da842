#!/usr/bin/env bash
# The WAYF's commands (see README.md):
#   ./run.sh test    builds both parts and runs every test (needs PostgreSQL: installs and starts it)
#   ./run.sh start   starts the program in WildFly with the sample configuration; Ctrl-C stops all
#   ./run.sh db      installs and starts PostgreSQL and makes the program's role and database
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$PWD
CFG=$ROOT/config
WILDFLY=$ROOT/ear/target/wildfly-26.1.3.Final
STARTED_DB=

db() {
  if ! command -v pg_ctlcluster >/dev/null; then
    apt-get install -y postgresql
  fi
  local version
  version=$(ls /etc/postgresql | sort -n | tail -1)
  if ! pg_ctlcluster "$version" main status >/dev/null 2>&1; then
    pg_ctlcluster "$version" main start
    STARTED_DB=$version
  fi
  if ! runuser -u postgres -- psql -tAc "select 1 from pg_roles where rolname='wayf'" | grep -q 1; then
    runuser -u postgres -- psql -c "create role wayf login password 'wayf'"
  fi
  if ! runuser -u postgres -- psql -tAc "select 1 from pg_database where datname='wayf'" | grep -q 1; then
    runuser -u postgres -- psql -c "create database wayf owner wayf"
  fi
}

test() {
  db
  bash "$CFG/spiritCfg/cs/wayf/keys.sh"
  mvn -B verify
}

start() {
  db
  bash "$CFG/spiritCfg/cs/wayf/keys.sh"
  mvn -B -q install -DskipTests
  mvn -B -q -pl stubs dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
  local deployments=$WILDFLY/standalone/deployments
  rm -f "$deployments"/*.failed "$deployments"/*.deployed
  cp ear/target/wayf.ear ear/target/postgresql.jar ear/src/main/wildfly/wayf-ds.xml "$deployments"/
  java -cp "stubs/target/classes:$(cat stubs/target/classpath.txt)" standin.StandIns stubs/standins.xml &
  local standins=$!
  trap 'kill $standins 2>/dev/null || true; [ -z "$STARTED_DB" ] || pg_ctlcluster "$STARTED_DB" main stop' EXIT
  sJBOSS1_SpiritCfg=$CFG LAUNCH_JBOSS_IN_BACKGROUND=1 "$WILDFLY/bin/standalone.sh" -b 127.0.0.1 </dev/null
}

"${1:-start}"
