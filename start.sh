#!/usr/bin/env bash
# Starts the mail gateway stand-in on port 8480 with the sample mail of stubs/gateway/mail, then
# the MIDlet in MicroEmulator's window, with the camera stand-in on the emulator's class path.
# With no display, run it under Xvfb: xvfb-run -a ./start.sh
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="$(cat target/classpath.txt)"
java -cp "target/test-classes:$CP" gateway.MailGateway --port 8480 --mail stubs/gateway/mail &
GATEWAY=$!
trap 'kill $GATEWAY' EXIT
java -Dmicroedition.media.version=1.1 -Dcamera.snapshot.file=stubs/media/photo.png \
    -cp "target/mail-camera.jar:$CP" org.microemu.app.Main \
    --propertiesjad target/mail.jad --appclasspath target/mail.jar ellarel.MainMIDlet
