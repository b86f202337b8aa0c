#!/bin/bash
# Run by the build (pom.xml): Maven can't use an AAR itself, so this unpacks each one that
# maven-dependency-plugin copied to target/aar, puts its classes into target/classes, and has
# Debian's aapt build the resources apk that Robolectric loads (src/main/res merged with every
# AAR's res, assets included) and the R classes of the AARs' packages. The app's own R is committed.
set -e
cd target
rm -rf aars gen && mkdir -p aars gen classes
res=() packages=()
for aar in aar/*.aar; do
    dir=aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d classes
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
# Debian's aapt rejects the <id name=.../> tag; <item type="id" .../> says the same.
sed -i 's/<id name=/<item type="id" name=/' aars/*/res/values/values.xml
for dir in aars/*/res; do res+=(-S "$dir"); done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -A ../src/test/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J gen -F resources.ap_
javac -d classes $(find gen -name R.java ! -path 'gen/au/*')
