#!/usr/bin/env bash
# Installs MariaDB from Debian's packages if it is missing, starts it without systemd and creates
# the database and user the MySQL and pool tests connect with over TCP 127.0.0.1:3306
# (database evlerix, user evlerix, password evlerix; the pool test creates evlerix_* databases).
# Run as root.
set -euo pipefail

if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld
    (mysqld_safe --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
    for _ in $(seq 1 60); do
        mariadb-admin ping --silent >/dev/null 2>&1 && break
        sleep 1
    done
    mariadb-admin ping --silent >/dev/null
fi

mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS evlerix;
CREATE USER IF NOT EXISTS 'evlerix'@'%' IDENTIFIED BY 'evlerix';
CREATE USER IF NOT EXISTS 'evlerix'@'localhost' IDENTIFIED BY 'evlerix';
GRANT ALL PRIVILEGES ON `evlerix%`.* TO 'evlerix'@'%';
GRANT ALL PRIVILEGES ON `evlerix%`.* TO 'evlerix'@'localhost';
FLUSH PRIVILEGES;
SQL
echo "MariaDB is up on 127.0.0.1:3306"
