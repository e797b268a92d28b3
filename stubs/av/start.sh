#!/usr/bin/env bash
# Starts the virus scanners for the program's malware check on this machine (Debian packages
# clamav-daemon, c-icap, libc-icap-mod-virus-scan, stunnel4, openssl):
#   clamd with a local signature database holding the EICAR test signature (no download),
#   c-icap with its virus_scan service using that clamd, and stunnel giving both TLS 1.2.
# stunnel gets a fresh key and certificate each time it starts. Idempotent: a daemon that runs is left
# alone. Ports: clamd 13310 (TLS 13311), c-icap 13440 (TLS 13441). The run folder is AV_DIR
# (default /tmp/clientmodul-av).
# Leaves in AV_DIR: av.properties (the program's settings for both scanners) and tls/cert.pem (the
# certificate to trust as MALWARE).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=${AV_DIR:-/tmp/clientmodul-av}
clamd_port=13310
clamav_tls_port=13311
icap_port=13440
icap_tls_port=13441
mkdir -p "$dir/db" "$dir/tmp" "$dir/tls"

running() { [ -f "$dir/$1.pid" ] && kill -0 "$(cat "$dir/$1.pid")" 2>/dev/null; }
modules=$(dirname "$(ls /usr/lib/*/c_icap/virus_scan.so | head -n 1)")
fill() {
  sed -e "s|@DIR@|$dir|g" -e "s|@MODULES@|$modules|g" -e "s|@CLAMD_PORT@|$clamd_port|g" -e "s|@CLAMAV_TLS_PORT@|$clamav_tls_port|g" \
      -e "s|@ICAP_PORT@|$icap_port|g" -e "s|@ICAP_TLS_PORT@|$icap_tls_port|g" "$here/$1" > "$dir/$1"
}
wait_port() {
  for _ in $(seq 150); do
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
    sleep 0.2
  done
  echo "nothing listens on port $1, see the logs in $dir" >&2
  return 1
}

# EICAR test file as a body signature (name:target:offset:hex), anywhere in any file
echo 'Eicar-Test-Signature:0:*:58354f2150254041505b345c505a58353428505e2937434329377d2445494341522d5354414e444152442d414e544956495255532d544553542d46494c452124482b482a' > "$dir/db/eicar.ndb"

if ! running clamd; then
  fill clamd.conf
  clamd -c "$dir/clamd.conf"
fi
wait_port "$clamd_port"

if ! running c-icap; then
  fill c-icap.conf
  c-icap -f "$dir/c-icap.conf"
fi
wait_port "$icap_port"

if ! running stunnel; then
  openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes -days 30 -subj /CN=127.0.0.1 \
    -addext subjectAltName=IP:127.0.0.1 -addext keyUsage=digitalSignature -addext extendedKeyUsage=serverAuth \
    -keyout "$dir/tls/key.pem" -out "$dir/tls/cert.pem" 2>/dev/null
  fill stunnel.conf
  stunnel "$dir/stunnel.conf"
fi
wait_port "$clamav_tls_port"
wait_port "$icap_tls_port"

cat > "$dir/av.properties" <<PROPS
clientmodul.core.malware.clamav.uri=127.0.0.1
clientmodul.core.malware.clamav.port=$clamav_tls_port
clientmodul.core.malware.icap.uri=127.0.0.1
clientmodul.core.malware.icap.port=$icap_tls_port
clientmodul.core.malware.icap.servicename=virus_scan
PROPS
echo "virus scanners run: ClamAV TLS 127.0.0.1:$clamav_tls_port, ICAP TLS 127.0.0.1:$icap_tls_port (service virus_scan); certificate to trust: $dir/tls/cert.pem"
