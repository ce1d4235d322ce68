#!/usr/bin/env bash
# Starts the back end on this machine:
# - creates the database and its tables when missing;
# - the SuiteCRM stand-in (stubs/suitecrm.py) on loopback;
# - an OpenSSH server on 127.0.0.1 as the CDN that builds and portals are uploaded to, with keys of
#   its own under .run/ssh and the uploads landing in .run/cdn (installs openssh-server if missing);
# - the webapp with `mvn jetty:run`.
# Settings (environment): DB_HOST, DB_PORT, DB_USER, DB_PASSWORD, DB_NAME, HTTP_PORT,
# SUITECRM_PORT, SUITECRM_DATA, SSH_PORT, CDN_DIR.
set -euo pipefail
cd "$(dirname "$0")"
DB_HOST=${DB_HOST:-127.0.0.1} DB_PORT=${DB_PORT:-3306} DB_USER=${DB_USER:-root} DB_PASSWORD=${DB_PASSWORD:-}
DB_NAME=${DB_NAME:-essent_manui} HTTP_PORT=${HTTP_PORT:-8080}
SUITECRM_PORT=${SUITECRM_PORT:-8190} SUITECRM_DATA=${SUITECRM_DATA:-stubs/suitecrm-data.json}
SSH_PORT=${SSH_PORT:-8192} CDN_DIR=${CDN_DIR:-$PWD/.run/cdn} SSH_DIR=$PWD/.run/ssh

db() { MYSQL_PWD="$DB_PASSWORD" mariadb -h "$DB_HOST" -P "$DB_PORT" -u "$DB_USER" "$@"; }
db -e "CREATE DATABASE IF NOT EXISTS \`$DB_NAME\` DEFAULT CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci"
db "$DB_NAME" < src/main/resources/schema.sql

python3 stubs/suitecrm.py --port "$SUITECRM_PORT" --user admin --password admin --data "$SUITECRM_DATA" &
SUITECRM_PID=$!

if [ ! -x /usr/sbin/sshd ]; then
	apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q openssh-server
fi
mkdir -p "$SSH_DIR" "$CDN_DIR" /run/sshd
[ -f "$SSH_DIR/host_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$SSH_DIR/host_key"
[ -f "$SSH_DIR/id_ed25519" ] || ssh-keygen -q -t ed25519 -N '' -f "$SSH_DIR/id_ed25519"
cp "$SSH_DIR/id_ed25519.pub" "$SSH_DIR/authorized_keys"
# ssh and scp check the CDN's host key: it goes into this user's known_hosts
mkdir -p ~/.ssh
ssh-keygen -q -R "[127.0.0.1]:$SSH_PORT" >/dev/null 2>&1 || true
echo "[127.0.0.1]:$SSH_PORT $(cat "$SSH_DIR/host_key.pub")" >> ~/.ssh/known_hosts
cat > "$SSH_DIR/sshd_config" <<CONFIG
Port $SSH_PORT
ListenAddress 127.0.0.1
HostKey $SSH_DIR/host_key
AuthorizedKeysFile $SSH_DIR/authorized_keys
PidFile $SSH_DIR/sshd.pid
PasswordAuthentication no
KbdInteractiveAuthentication no
UsePAM no
StrictModes no
Subsystem sftp internal-sftp
CONFIG
/usr/sbin/sshd -f "$SSH_DIR/sshd_config"
trap 'kill $SUITECRM_PID $(cat "$SSH_DIR/sshd.pid") 2>/dev/null || true' EXIT

mvn -B jetty:run -Djetty.http.port="$HTTP_PORT" \
	-Ddb.url="jdbc:mariadb://$DB_HOST:$DB_PORT/$DB_NAME" -Ddb.user="$DB_USER" -Ddb.password="$DB_PASSWORD" \
	-Dsuitecrm.url="http://127.0.0.1:$SUITECRM_PORT/service/v4_1/rest.php" -Dsuitecrm.user=admin -Dsuitecrm.password=admin \
	-Dcdn.sshPath=/usr/bin/ssh -Dcdn.scpPath=/usr/bin/scp -Dcdn.remoteHost=127.0.0.1 -Dcdn.remotePort="$SSH_PORT" \
	-Dcdn.remoteUser="$(id -un)" -Dcdn.remoteBasePath="$CDN_DIR" -Dcdn.authKeyPath="$SSH_DIR/id_ed25519"
