#!/bin/bash
# Stand-in for the web server's content: makes in DIR the site that the launcher downloads from,
# served at http://127.0.0.1:PORT/. Usage: make-site.sh DIR PORT
# DIR/hello.jar       the sample application (stubs/Hello.java), unsigned
# DIR/hello.3p.jar    the same jar signed with a fresh key (the launcher fetches this one)
# DIR/keystore.jks    a JKS keystore that trusts that key
# DIR/app.jnlp        the JNLP, its codebase pointing at the server
set -e
dir=$1 port=$2
stubs=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$dir/classes"
cd "$dir"
rm -f hello.jar hello.3p.jar signer.jks keystore.jks signer.cer
javac -d classes "$stubs/Hello.java"
jar --create --file hello.jar --main-class Hello -C classes .
keytool -genkeypair -keystore signer.jks -storepass secret -keypass secret -alias hello \
	-dname CN=Hello -keyalg RSA -validity 3650 2>/dev/null
jarsigner -keystore signer.jks -storepass secret -signedjar hello.3p.jar hello.jar hello >/dev/null
keytool -exportcert -keystore signer.jks -storepass secret -alias hello -file signer.cer 2>/dev/null
keytool -importcert -noprompt -storetype JKS -keystore keystore.jks -storepass secret \
	-alias hello -file signer.cer 2>/dev/null
cat > app.jnlp <<JNLP
<?xml version="1.0" encoding="UTF-8"?>
<jnlp spec="1.0+" codebase="http://127.0.0.1:$port/" href="app.jnlp">
	<information>
		<title>Hello</title>
		<vendor>Acme</vendor>
	</information>
	<resources>
		<j2se version="17+"/>
		<jar href="hello.jar"/>
	</resources>
	<application-desc main-class="Hello">
		<argument>\$VM_ARG=-Dhello.greeting=zdravo</argument>
		<argument>\$JAVA_ARG=-Xmx128m</argument>
		<argument>\$3P_ARG=singleton</argument>
		<argument>first</argument>
		<argument>with space</argument>
		<argument>last</argument>
	</application-desc>
</jnlp>
JNLP
