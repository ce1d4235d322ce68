#!/usr/bin/env bash
# Starts the back end in Jetty on this machine: creates the database and its tables when missing,
# then runs `mvn jetty:run`. Settings (environment): DB_HOST, DB_PORT, DB_USER, DB_PASSWORD,
# DB_NAME and HTTP_PORT.
set -euo pipefail
cd "$(dirname "$0")"
DB_HOST=${DB_HOST:-127.0.0.1} DB_PORT=${DB_PORT:-3306} DB_USER=${DB_USER:-root} DB_PASSWORD=${DB_PASSWORD:-}
DB_NAME=${DB_NAME:-essent_manui} HTTP_PORT=${HTTP_PORT:-8080}

db() { MYSQL_PWD="$DB_PASSWORD" mariadb -h "$DB_HOST" -P "$DB_PORT" -u "$DB_USER" "$@"; }
db -e "CREATE DATABASE IF NOT EXISTS \`$DB_NAME\` DEFAULT CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci"
db "$DB_NAME" < src/main/resources/schema.sql

exec mvn -B jetty:run -Djetty.http.port="$HTTP_PORT" -Ddb.url="jdbc:mariadb://$DB_HOST:$DB_PORT/$DB_NAME" \
	-Ddb.user="$DB_USER" -Ddb.password="$DB_PASSWORD"
