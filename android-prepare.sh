#!/usr/bin/env bash
# Run by Maven in the initialize phase: gathers the sources in the build, unpacks the AARs that
# maven-dependency-plugin copied into target/aars, and packages the app's manifest with their
# res/ through Debian's aapt into the resource apk and R classes that Robolectric reads.
set -euo pipefail
t=target
framework=/usr/share/android-framework-res/framework-res.apk

# Classes of the gateway version of the app, which this version does not build (see README).
rm -rf $t/main-src && cp -r src/main/java $t/main-src
rm $t/main-src/com/taldavel/smsgateway/push/PushCommandWorker.kt \
   $t/main-src/com/taldavel/smsgateway/network/WebhookWorker.kt \
   $t/main-src/com/taldavel/smsgateway/network/DeviceRegistrationWorker.kt

resources=() packages=()
for scope in main test; do
  classes=$t/classes; [ $scope = test ] && classes=$t/test-classes
  mkdir -p $classes
  for aar in $t/aars/$scope/*.aar; do
    dir=$t/aars/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $classes
    done
    [ -d "$dir/res" ] || continue
    # aapt v1 with the API 29 framework rejects -v30+ folders, android:lStar and <id name=".."/>.
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\([3-9][0-9]\|[1-9][0-9][0-9]\)' -exec rm -rf {} +
    find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  done
done

rm -rf $t/r && mkdir -p $t/r/java
[ -d src/main/res ] && resources=(-S src/main/res "${resources[@]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I $framework -J $t/r -F $t/resources.ap_
# Debian's aapt writes a single R.java: the app and each library package get a copy of it.
for package in com.taldavel.smsgateway $(printf '%s\n' "${packages[@]}" | sort -u); do
  mkdir -p $t/r/java/$package && sed "s/^package .*;/package $package;/" $t/r/R.java > $t/r/java/$package/R.java
done
javac -nowarn -d $t/classes $t/r/java/*/R.java

mkdir -p $t/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.taldavel.smsgateway\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
