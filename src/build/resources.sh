#!/bin/sh
# Unpacks the Support Library AARs that Maven copied to target/aar, puts their classes on the
# class path (target/classes), makes R and the resource package for Robolectric with Debian's
# aapt, and makes the stand-in server's TLS key store (stubs/standin/StandInServer.java).
set -e
FRAMEWORK=$1
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-aar/classes
unpack() { # aar, folder for its classes
    dir=${1%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
    for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -d "$2"; done
    return 0
}
RES=""
PACKAGES=""
for aar in $T/aar/*.aar; do
    unpack "$aar" $T/classes
    dir=${aar%.aar}
    [ -d "$dir/res" ] && RES="$RES -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    PACKAGES="$PACKAGES${PACKAGES:+:}$pkg"
done
for aar in $T/test-aar/*.aar; do unpack "$aar" $T/test-aar/classes; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res $RES --extra-packages "$PACKAGES" -J $T/generated-sources/r -F $T/resources.ap_
[ -f $T/standin.p12 ] || keytool -genkeypair -keystore $T/standin.p12 -storetype PKCS12 \
    -storepass standin -keypass standin -alias standin -keyalg RSA -validity 3650 -dname CN=standin \
    -ext SAN=dns:api.twilio.com,dns:voice-server.example,dns:analytics.twilio.example -noprompt 2>/dev/null
