#!/usr/bin/env bash
# Installs the Debian packages the build needs (aapt packages the resources) when they are missing.
need=""
for p in aapt android-framework-res unzip openssl python3 curl; do
  dpkg -s "$p" >/dev/null 2>&1 || need="$need $p"
done
if [ -n "$need" ]; then
  apt-get update && apt-get install -y $need
fi
