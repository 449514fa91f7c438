#!/usr/bin/env bash
# Installs Debian's mariadb-server when missing, starts it, gives root@localhost the password
# that SqlThread uses and loads src/main/resources/schema.sql into ffhelper. Safe to run twice.
set -e
cd "$(dirname "$0")"
if [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    /etc/init.d/mariadb start
fi
mariadb -uroot -e "ALTER USER 'root'@'localhost' IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('DB_PASSWORD')"
mariadb -uroot < src/main/resources/schema.sql
