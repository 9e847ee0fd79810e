#!/bin/sh
# Stand-in for the outside DNS server that takes the plug-in's DDNS updates: starts Debian's
# bind9 (named) on 127.0.0.1 port 5353 with zone devices.test. (installs bind9 when missing).
# Does nothing when the server already answers. Work dir (zone, journal, pid file, log):
# $DEVMGMT_DNS_DIR, default /tmp/devmgmt-dns. Stop it with: kill "$(cat /tmp/devmgmt-dns/named.pid)"
set -e

HERE=$(cd "$(dirname "$0")" && pwd)
WORKDIR=${DEVMGMT_DNS_DIR:-/tmp/devmgmt-dns}
PATH=$PATH:/usr/sbin:/sbin

answers() {
    dig @127.0.0.1 -p 5353 devices.test SOA +short +time=1 +tries=1 2>/dev/null \
        | grep -q 'hostmaster\.devices\.test\.'
}

if ! command -v named >/dev/null 2>&1 || ! command -v dig >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq bind9 bind9-dnsutils >/dev/null
fi

if answers; then
    echo "named already answers on 127.0.0.1:5353"
    exit 0
fi

# fresh zone each start: an old journal would not match the copied zone file
mkdir -p "$WORKDIR"
rm -f "$WORKDIR/devices.test.zone.jnl" "$WORKDIR/named.pid"
cp "$HERE/devices.test.zone" "$WORKDIR/devices.test.zone"
sed "s|@WORKDIR@|$WORKDIR|g" "$HERE/named.conf" > "$WORKDIR/named.conf"

named -c "$WORKDIR/named.conf"

i=0
while ! answers; do
    i=$((i + 1))
    if [ $i -ge 30 ]; then
        echo "named did not answer on 127.0.0.1:5353; see $WORKDIR/named.log" >&2
        exit 1
    fi
    sleep 1
done
echo "named started on 127.0.0.1:5353 (pid $(cat "$WORKDIR/named.pid"), dir $WORKDIR)"
