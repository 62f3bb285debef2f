#!/bin/bash
# Starts the local stand-in servers (server.py) for tests: certificate, trust store and hosts file
# in stubs/.run/, then the server on 127.0.0.1:443 (needs root), waiting until it answers.
set -e
cd "$(dirname "$0")"
mkdir -p .run
HOSTS="tv-portal.example tv-service.example media.example site.example"
IP=${STUB_IP:-127.0.0.1}   # another loopback address lets several checkouts run their own stub
answers() {
    [ "$(curl -sk -o /dev/null -w '%{http_code}' --max-time 2 --resolve tv-portal.example:443:$IP \
        https://tv-portal.example/stub/log)" = 200 ]
}
if [ ! -f .run/cert.pem ] || [ ! -f .run/key.pem ]; then
    san=$(printf 'DNS:%s,' $HOSTS); san=${san%,}
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=tv-portal.example \
        -addext "subjectAltName=$san" -keyout .run/key.pem -out .run/cert.pem 2>/dev/null
    rm -f .run/truststore.jks
fi
if [ ! -f .run/truststore.jks ]; then
    keytool -importcert -noprompt -alias stub -file .run/cert.pem -keystore .run/truststore.jks \
        -storetype JKS -storepass changeit >/dev/null 2>&1
fi
: > .run/hosts
for h in $HOSTS; do echo "$IP $h" >> .run/hosts; done
if answers; then exit 0; fi
nohup python3 server.py > .run/server.log 2>&1 &
echo $! > .run/server.pid
for _ in $(seq 30); do
    if answers; then exit 0; fi
    kill -0 "$(cat .run/server.pid)" 2>/dev/null || break
    sleep 0.5
done
echo "stub server did not start; see stubs/.run/server.log:" >&2
tail -n 20 .run/server.log >&2
exit 1
