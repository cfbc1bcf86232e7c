#!/usr/bin/env bash
# Task mode over Bluetooth on one machine: BlueCove's emulated air (EmuServer, on localhost) and two
# MicroEmulator windows, one to HOST and one to JOIN, each keeping its record stores in its own home.
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/versus.cp
cp=target/classes:$(cat target/versus.cp)
java -cp "$cp" com.intel.bluetooth.emu.EmuServer &
trap "kill $!" EXIT
sleep 3
phones=
for phone in host joiner; do
	java -Dbluecove.stack=emulator -Duser.home="$PWD/target/$phone" -cp "$cp" \
		org.microemu.app.Main --resizableDevice 240 320 --appclassloader system GameMidlet &
	phones="$phones $!"
done
wait $phones
