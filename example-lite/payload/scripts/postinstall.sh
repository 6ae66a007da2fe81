#!/bin/sh
# Post-installation step of the Swift Token Client: records the installation in logs/postinstall.log.
# $1: the installation directory
mkdir -p "$1/logs" && echo "Swift Token Client installed in $1 on $(date)" >> "$1/logs/postinstall.log"
