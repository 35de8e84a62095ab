#!/usr/bin/env bash
# Puts the AARs that Maven copied into target/aar on the class path and compiles the resources:
# each AAR's classes go into target/classes (test AARs into target/test-classes), and Debian's aapt
# compiles src/main/res and stubs/res with the AARs' res/ and assets/ into target/resources.ap_,
# writing R.java for the app and for each AAR's own package.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar/x $t/aar/assets $t/generated-sources/r
mkdir -p $t/aar/x $t/aar/assets $t/aar/ids/values $t/classes $t/test-classes $t/generated-sources/r

unpack() { # unpack AAR $1 and its classes into folder $2
    local d=$t/aar/x/$(basename "$1" .aar)
    unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    return 0
}
# androidx first, so that the support library's copies of the classes both hold win
for a in $t/aar/main/androidx.*.aar; do unpack "$a" $t/classes; done
for a in $(ls $t/aar/main/*.aar | grep -v '/androidx\.'); do unpack "$a" $t/classes; done
for a in $t/aar/test/*.aar; do unpack "$a" $t/test-classes; done

res=() packages=()
for d in $t/aar/x/*; do
    case $d in */androidx.test.*) continue ;; esac
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    [ -d "$d/assets" ] && cp -r "$d/assets/." $t/aar/assets/
    case $d in
        # its res/ clashes with the support library's attrs: only its ids are declared
        */androidx.core.core-*)
            { echo '<resources>'
              awk '$2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' "$d/R.txt"
              echo '</resources>'; } > $t/aar/ids/values/ids.xml
            res+=(-S $t/aar/ids) ;;
        *) [ -d "$d/res" ] && res+=(-S "$d/res") ;;
    esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -A $t/aar/assets \
    -F $t/resources.ap_ -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")"
