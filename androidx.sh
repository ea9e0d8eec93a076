#!/usr/bin/env bash
# Puts androidx (group version artifacts, AAR unless .jar) in target/classes; aapt makes R.
set -e
t=target/androidx
mkdir -p $t/lib $t/gen
urls=$(while read g v as; do [[ $g == org.* ]] || g=androidx.$g
  for a in $as; do e=aar; [[ $a == *.jar ]] && a=${a%.jar} e=jar
    echo https://repo1.maven.org/maven2/${g//.//}/$a/$v/$a-$v.$e
  done; done <<'LIST'
activity 1.9.3 activity activity-compose
annotation 1.8.0 annotation-jvm.jar
arch.core 2.2.0 core-common.jar core-runtime
collection 1.4.4 collection-jvm.jar
compose.animation 1.7.6 animation-android animation-core-android
compose.foundation 1.7.6 foundation-android foundation-layout-android
compose.material 1.7.6 material-ripple-android
compose.material3 1.3.1 material3-android
compose.runtime 1.7.6 runtime-android runtime-saveable-android
compose.ui 1.7.6 ui-android ui-geometry-android ui-graphics-android ui-text-android ui-unit-android ui-util-android
core 1.13.1 core
customview 1.0.0 customview-poolingcontainer
emoji2 1.3.0 emoji2
lifecycle 2.8.3 lifecycle-common-jvm.jar lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-viewmodel-android lifecycle-viewmodel-savedstate
savedstate 1.2.1 savedstate
test 1.8.0 monitor
org.jetbrains.kotlinx 1.7.3 kotlinx-coroutines-android.jar kotlinx-coroutines-core-jvm.jar
LIST
)
(cd $t/lib && curl -sSfZ --remote-name-all $urls)
res=() pkgs=()
for f in $t/lib/*.[aj]ar; do
  if [[ $f == *.jar ]]; then unzip -qo $f -d target/classes; continue; fi
  d=${f%.aar}; unzip -qo $f -d $d; unzip -qo $d/classes.jar -d target/classes
  [ -d $d/res ] && res+=(-S $d/res)
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
find $t/lib -path '*/res/values*' -name '*.xml' -exec sed -i -E '/android:lStar/d; s/<id (.*)\/>/<item type="id" \1\/>/' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -J $t/gen -F $t/app.apk \
  --extra-packages $(IFS=:; echo "${pkgs[*]}") -I /usr/share/android-framework-res/framework-res.apk
javac -d target/classes $(find $t/gen -name R.java)
