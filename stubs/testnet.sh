#!/bin/bash
# STAND-IN test network for pCDN on one machine (run as root): network
# namespaces joined by a bridge, so the tracker stand-in, the gateway stand-in
# and several peers run together and no traffic leaves the machine.
#
#   stubs/testnet.sh up [DIR]   make the network and a working directory per peer
#   stubs/testnet.sh down       remove it
#
# Hosts (namespace: address on the LAN 10.77.0.0/24):
#   pcdn-tracker 10.77.0.1   tracker stand-in and origin (HTTP 8080, UDP 7000)
#   pcdn-a 10.77.0.2, pcdn-b 10.77.0.3, pcdn-c 10.77.0.4   peers
#   pcdn-gw 10.77.0.254      gateway stand-in (UPnP) and NAT router for
#   pcdn-d 10.88.0.2         a peer behind the gateway (MASQUERADE to 10.77.0.254)
# Each peer gets DIR/<host>/conf.xml (DIR defaults to /tmp/pcdn-net).
set -e
HOSTS="tracker a b c gw"
case "$1" in
up)
  DIR=${2:-/tmp/pcdn-net}
  ip netns add pcdn-lan
  ip -n pcdn-lan link add br0 type bridge
  ip -n pcdn-lan link set br0 up
  n=1
  for h in $HOSTS; do
    ip netns add pcdn-$h
    ip -n pcdn-$h link set lo up
    ip link add veth-$h type veth peer name eth0 netns pcdn-$h
    ip link set veth-$h netns pcdn-lan
    ip -n pcdn-lan link set veth-$h master br0 up
    addr=10.77.0.$n; [ $h = gw ] && addr=10.77.0.254
    ip -n pcdn-$h addr add $addr/24 dev eth0
    ip -n pcdn-$h link set eth0 up
    ip -n pcdn-$h route add 224.0.0.0/4 dev eth0   # SSDP multicast
    n=$((n+1))
  done
  # pcdn-d sits behind pcdn-gw, which masquerades it
  ip netns add pcdn-d
  ip -n pcdn-d link set lo up
  ip link add eth1 netns pcdn-gw type veth peer name eth0 netns pcdn-d
  ip -n pcdn-gw addr add 10.88.0.1/24 dev eth1
  ip -n pcdn-gw link set eth1 up
  ip -n pcdn-d addr add 10.88.0.2/24 dev eth0
  ip -n pcdn-d link set eth0 up
  ip -n pcdn-d route add default via 10.88.0.1
  ip netns exec pcdn-gw sysctl -qw net.ipv4.ip_forward=1
  ip netns exec pcdn-gw iptables -t nat -A POSTROUTING -s 10.88.0.0/24 -o eth0 -j MASQUERADE || \
    echo "testnet: no iptables NAT here; pcdn-d is routed, not masqueraded"
  ip -n pcdn-tracker route add 10.88.0.0/24 via 10.77.0.254 2>/dev/null || true
  for h in a b c d; do
    case $h in a) ip=10.77.0.2;; b) ip=10.77.0.3;; c) ip=10.77.0.4;; d) ip=10.88.0.2;; esac
    mkdir -p $DIR/$h
    [ -f $DIR/$h/conf.xml ] || cat > $DIR/$h/conf.xml <<EOC
client_port=8888
preferred_client_ip=$ip
forward_port=54321
max_conn_server=6
min_conn_server=1
conn_retry_num=3
conn_retry_interval_in_sec=5
conn_timeout_in_sec=15
min_http_switchover_in_sec=10
upload_rate_kbps=100000
upload_burst_size_kb=100000
max_mem_in_mb=256
max_disk_in_mb=10000
num_of_session_memory=5
num_of_session_history=1000
media_directory=media
piece_size=1
lc_country=CA
lc_language=en
hbg_timeout=10800000
hbg_interval=20000
nat_interval=120000
trackerlist_url=http\://10.77.0.1\:8080/trackerlist.txt
update_url=http\://10.77.0.1\:8080/updates.txt
EOC
  done
  echo "testnet: up; peers' working directories under $DIR"
  ;;
down)
  for h in $HOSTS d lan; do ip netns del pcdn-$h 2>/dev/null || true; done
  echo "testnet: down"
  ;;
*)
  echo "usage: $0 up [DIR] | down" >&2; exit 2;;
esac
