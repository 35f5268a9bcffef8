#!/usr/bin/env bash
# Part of the office web server stand-in (stubs/OfficeServer.java). Makes, in the folder $1, what
# the stand-in and the tests need: a TLS certificate for the office host with a trust store and a
# hosts file that point the app's fixed https://oa.workbench.example/ at 127.0.0.1, and the signed
# release APK of this app (a higher versionCode) that the stand-in offers as the update.
# With "wait" as $2 it only waits until the stand-in listens.
set -euo pipefail
out=$1
if [ "${2:-}" = wait ]; then
  for _ in $(seq 1 150); do
    (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && exit 0
    sleep 0.2
  done
  echo "the office stand-in did not start" >&2
  exit 1
fi
mkdir -p "$out/release" "$out/reports"
echo "127.0.0.1 oa.workbench.example" > "$out/hosts"
key() { keytool -genkeypair -alias "$1" -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$2" "${@:4}" \
          -keystore "$out/$3" -storetype PKCS12 -storepass workbench -keypass workbench; }
if [ ! -f "$out/trust.p12" ]; then
  key office oa.workbench.example tls.p12 -ext san=dns:oa.workbench.example
  keytool -exportcert -rfc -alias office -keystore "$out/tls.p12" -storepass workbench -file "$out/office.cer"
  keytool -importcert -noprompt -alias office -file "$out/office.cer" -keystore "$out/trust.p12" \
          -storetype PKCS12 -storepass workbench
  key release "云帆工作台" sign.p12
fi
python3 tools/resources.py "$out/unsigned.apk" --version-code 156 --version-name 1.5.6
zipalign -f 4 "$out/unsigned.apk" "$out/aligned.apk"
apksigner sign --ks "$out/sign.p12" --ks-pass pass:workbench --v4-signing-enabled false \
          --out "$out/release/jdzx-pm.apk" "$out/aligned.apk"
rm -f "$out/unsigned.apk" "$out/aligned.apk"
echo "修复工地打卡草稿恢复，改进材料报料。" > "$out/release/notes.txt"
