#!/bin/sh
# Starts the pCDN peer from its working directory (this script's, beside
# peer.jar) and starts it again when it asks to: exit code 123 after
# Preferences that need a restart, 124 after a software update, which first
# puts peer_new.jar in place of peer.jar. Any other code ends the script.
cd "$(dirname "$0")"
while :; do
  java -jar peer.jar "$@"
  code=$?
  case $code in
  123) ;;
  124) mv -f peer_new.jar peer.jar ;;
  *) exit $code ;;
  esac
done
