#!/usr/bin/env bash
# Stand-in for the certificate authority: makes a test CA, two user certificates and the server's
# sign and key-management pairs where config_data/mio_auth.properties points, with the keys in the
# PBES2 / SEED-CBC .key form. Files already there are left alone.
set -euo pipefail
cd "$(dirname "$0")/.."
props=config_data/mio_auth.properties
prop() { sed -n "s/^$1=//p" "$props"; }

ca=config_data/certs/ca
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
printf 'authorityKeyIdentifier=keyid\nsubjectKeyIdentifier=hash\n' > "$tmp/ext"

if [ ! -f "$ca/ca.pem" ]; then
	mkdir -p "$ca"
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/C=KR/O=Zenvotro Test/CN=Test CA" \
		-keyout "$ca/ca.key" -out "$ca/ca.pem" 2>/dev/null
fi

# make_pair CERT_PATH KEY_PATH SUBJECT PASSWORD
make_pair() {
	[ -f "$1" ] && [ -f "$2" ] && return
	mkdir -p "$(dirname "$1")" "$(dirname "$2")"
	openssl req -new -newkey rsa:2048 -nodes -subj "$3" -keyout "$tmp/key.pem" -out "$tmp/req.csr" 2>/dev/null
	openssl x509 -req -in "$tmp/req.csr" -CA "$ca/ca.pem" -CAkey "$ca/ca.key" -CAcreateserial -days 3650 \
		-extfile "$tmp/ext" -outform DER -out "$1" 2>/dev/null
	openssl pkcs8 -topk8 -v2 seed-cbc -v2prf hmacWithSHA1 -provider legacy -provider default \
		-in "$tmp/key.pem" -passout "pass:$4" -outform DER -out "$2"
	echo "made $1"
}

users="$(prop mio.auth.client.certDir)/TESTCA/USER"
for user in user1 user2; do
	make_pair "$users/$user/signCert.der" "$users/$user/signPri.key" \
		"/C=KR/O=Zenvotro Test/OU=USER/CN=Test $user" "$(prop mio.auth.client.key.password)"
done
server_pw=$(prop mio.auth.verify.server.key.password)
make_pair "$(prop mio.auth.verify.server.signCert)" "$(prop mio.auth.verify.server.signPri)" \
	"/C=KR/O=Zenvotro Test/OU=SERVER/CN=mio sign" "$server_pw"
make_pair "$(prop mio.auth.verify.server.kmCert)" "$(prop mio.auth.verify.server.kmPri)" \
	"/C=KR/O=Zenvotro Test/OU=SERVER/CN=mio km" "$server_pw"
