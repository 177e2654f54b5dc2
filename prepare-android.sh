#!/usr/bin/env bash
# Called by pom.xml in generate-sources: unpacks the androidx .aar libraries (classes into
# target/classes, res/ beside them), runs aapt for every R class and the resource apk that
# Robolectric loads, and writes BuildConfig with the build's time.
# Arguments: build directory, generated sources directory, framework-res.apk, build time.
set -e
T=$1; G=$2; FRAMEWORK=$3; TIME=$4
mkdir -p "$G/com/melmelor/toupview" "$T/classes"
for a in "$T"/aars/*.aar; do
    n=$(basename "$a" .aar)
    rm -rf "$T/aar/$n"; mkdir -p "$T/aar/$n"
    (cd "$T/aar/$n" && jar xf "$a")
    if [ -f "$T/aar/$n/classes.jar" ]; then (cd "$T/classes" && jar xf "$T/aar/$n/classes.jar"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -S src/main/res -S "$T/aar/appcompat/res" -S "$T/aar/core/res" \
    -I "$FRAMEWORK" --extra-packages androidx.appcompat:androidx.core \
    -J "$G" -F "$T/resources.ap_"
cat > "$G/com/melmelor/toupview/BuildConfig.java" <<JAVA
package com.melmelor.toupview;

public final class BuildConfig {
    public static final String BUILD_TIME = "$TIME";
}
JAVA
