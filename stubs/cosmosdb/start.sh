#!/usr/bin/env bash
# Starts the Cosmos DB stand-in (server.js) in the background at https://localhost:${COSMOS_PORT:-8081}, and waits until it answers.
set -e
cd "$(dirname "$0")"
port=${COSMOS_PORT:-8081}
answers() { curl -sk -o /dev/null "https://localhost:$port/"; }
answers && exit 0
[ -d node_modules ] || npm ci --no-audit --no-fund
if [ ! -f localhost.crt ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost -addext subjectAltName=DNS:localhost \
    -keyout localhost.key -out localhost.crt 2>/dev/null
  rm -f truststore.jks
fi
if [ ! -f truststore.jks ]; then
  # The JDK's trusted certificates and this one, so the JVM that uses it still trusts public sites
  cp "$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/lib/security/cacerts" truststore.jks
  chmod u+w truststore.jks
  keytool -importcert -noprompt -alias cosmosdb-localhost -file localhost.crt -keystore truststore.jks -storepass changeit >/dev/null
fi
nohup node server.js >server.log 2>&1 &
echo $! >server.pid
for _ in $(seq 30); do answers && exit 0; sleep 1; done
echo "The Cosmos DB stand-in did not answer on port $port; see stubs/cosmosdb/server.log" >&2
exit 1
