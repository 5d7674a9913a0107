#!/usr/bin/env bash
# Stand-in used for runs: starts the Elasticsearch node with the project's indices and the sample
# documents of stubs/es-server/data, on 127.0.0.1:${ES_PORT:-9200}, until stopped (Ctrl-C).
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -B -q -f stubs/es-server/pom.xml compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -Xms512m -Xmx512m -cp "stubs/es-server/target/classes:$(cat stubs/es-server/target/classpath.txt)" \
  -Des.port="${ES_PORT:-9200}" -Des.root=. -Des.sample=true stub.esserver.EsServer
