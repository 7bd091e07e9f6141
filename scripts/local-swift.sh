#!/bin/bash
# Starts (or stops) a single-node OpenStack Swift from Debian's packages on 127.0.0.1, with tempauth,
# for local runs and the tests: proxy on 8080, memcached on 11211.
#   scripts/local-swift.sh start   installs the packages when missing, configures, starts, waits until ready
#   scripts/local-swift.sh stop    stops what start started (by pid)
# Tempauth users: test:tester/testing and test2:tester2/testing2 (admins), test:tester3/testing3.
set -e
D=${SWIFT_DIR:-/tmp/local-swift}
DEV=${SWIFT_DEVICES:-/dev/shm/local-swift}
SERVERS="account:6202 container:6201 object:6200 proxy:8080"

stop() {
  for n in proxy object container account memcached; do
    [ -f $D/run/$n.pid ] && kill -TERM "$(cat $D/run/$n.pid)" 2>/dev/null || true
    rm -f $D/run/$n.pid
  done
}

conf() { # name port pipeline [more lines]
  cat > $D/etc/$1-server.conf <<CONF
[DEFAULT]
bind_ip = 127.0.0.1
bind_port = $2
workers = 1
user = root
swift_dir = $D/etc
devices = $DEV
mount_check = false
log_level = INFO
recon_cache_path = $D/cache
[pipeline:main]
pipeline = $3
[filter:healthcheck]
use = egg:swift#healthcheck
$4
CONF
}

start() {
  if ! command -v swift-proxy-server >/dev/null || ! command -v memcached >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q swift swift-proxy swift-account swift-container \
      swift-object memcached curl >/dev/null
  fi
  stop
  rm -rf $D $DEV
  mkdir -p $D/etc $D/log $D/run $D/cache $DEV/d1 /etc/swift
  # swift.conf is always read from /etc/swift
  printf '[swift-hash]\nswift_hash_path_suffix = local-suffix\nswift_hash_path_prefix = local-prefix\n[storage-policy:0]\nname = Policy-0\ndefault = yes\n[swift-constraints]\n' > /etc/swift/swift.conf
  for r in account:6202 container:6201 object:6200; do
    n=${r%%:*}
    (cd $D/etc && swift-ring-builder $n.builder create 6 1 1 && \
      swift-ring-builder $n.builder add r1z1-127.0.0.1:${r##*:}/d1 100 && \
      swift-ring-builder $n.builder rebalance) >/dev/null
  done
  conf account 6202 "healthcheck account-server" "[app:account-server]
use = egg:swift#account"
  conf container 6201 "healthcheck container-server" "[app:container-server]
use = egg:swift#container
[container-updater]"
  conf object 6200 "healthcheck object-server" "[app:object-server]
use = egg:swift#object
[object-updater]"
  conf proxy 8080 "catch_errors gatekeeper healthcheck proxy-logging cache listing_formats bulk tempauth copy slo dlo proxy-logging proxy-server" "[app:proxy-server]
use = egg:swift#proxy
account_autocreate = true
allow_account_management = true
expose_info = true
error_suppression_interval = 0
[filter:catch_errors]
use = egg:swift#catch_errors
[filter:gatekeeper]
use = egg:swift#gatekeeper
[filter:proxy-logging]
use = egg:swift#proxy_logging
[filter:cache]
use = egg:swift#memcache
memcache_servers = 127.0.0.1:11211
[filter:listing_formats]
use = egg:swift#listing_formats
[filter:bulk]
use = egg:swift#bulk
[filter:tempauth]
use = egg:swift#tempauth
user_test_tester = testing .admin
user_test2_tester2 = testing2 .admin
user_test_tester3 = testing3
[filter:copy]
use = egg:swift#copy
[filter:slo]
use = egg:swift#slo
[filter:dlo]
use = egg:swift#dlo"
  memcached -u memcache -l 127.0.0.1 -p 11211 -m 64 > $D/log/memcached.log 2>&1 &
  echo $! > $D/run/memcached.pid
  for s in $SERVERS; do
    n=${s%%:*}
    /usr/bin/swift-$n-server $D/etc/$n-server.conf -v > $D/log/$n.log 2>&1 < /dev/null &
    echo $! > $D/run/$n.pid
  done
  for i in $(seq 300); do
    ok=0
    for s in $SERVERS; do
      curl -sf -o /dev/null http://127.0.0.1:${s##*:}/healthcheck && ok=$((ok+1))
    done
    [ $ok = 4 ] && echo "Swift ready on http://127.0.0.1:8080" && return 0
    sleep 0.1
  done
  echo "Swift did not start; logs in $D/log" >&2
  return 1
}

case "$1" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
