#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes, their
# resources are linked with the app's by Debian's aapt into target/resources.ap_, and the R classes
# of the library packages go to target/generated-sources/r. Also makes the stand-in site's
# certificate. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/libres" "$target/generated-sources/r" "$target/r-all"
mkdir -p "$target/classes" "$target/libres" "$target/generated-sources/r" "$target/r-all"

resources=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  work="$target/libres/$name"
  mkdir -p "$work"
  (cd "$work" && jar xf "$OLDPWD/$aar" classes.jar AndroidManifest.xml res 2>/dev/null || true)
  if [ -f "$work/classes.jar" ]; then
    (cd "$target/classes" && jar xf "$OLDPWD/$work/classes.jar")
    rm -f "$target/classes/META-INF/MANIFEST.MF"
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && [ "$package" != androidx.recyclerview ] && packages+=("$package")
  if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
    # aapt's older grammar: <id name=".."/> becomes an id item, and attributes the API 29
    # framework lacks are dropped.
    find "$work/res" -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/android:lStar/d' {} +
    resources+=(-S "$work/res")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
  -I "$framework" -F "$target/resources.ap_" -J "$target/r-all" --extra-packages "$extra"

# The app's R and recyclerview's R are the checked-in ones; only the other packages' R are compiled.
for package in "${packages[@]}"; do
  dir=${package//.//}
  mkdir -p "$target/generated-sources/r/$dir"
  cp "$target/r-all/$dir/R.java" "$target/generated-sources/r/$dir/"
done

if [ ! -f "$target/site-trust.jks" ]; then
  rm -f "$target/site.jks"
  keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext san=dns:localhost,ip:127.0.0.1 -keystore "$target/site.jks" -storepass drarator \
    -keypass drarator -storetype PKCS12 >/dev/null 2>&1
  # The JVM that runs the app trusts the certificate through its javax.net.ssl.trustStore.
  keytool -exportcert -alias site -keystore "$target/site.jks" -storepass drarator -file "$target/site.crt" >/dev/null 2>&1
  rm -f "$target/site-trust.jks"
  keytool -importcert -noprompt -alias site -file "$target/site.crt" -keystore "$target/site-trust.jks" \
    -storepass drarator -storetype PKCS12 >/dev/null 2>&1
fi
