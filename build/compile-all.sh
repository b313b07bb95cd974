# Compiles every source (src/main/java and stubs/java), the pom's exclude list ignored, and lists the errors left
# per file. Run `mvn -q generate-sources` once before. Usage: bash build/compile-all.sh [files-to-compile...]
set -e
cd "$(dirname "$0")/.."
t=$(mktemp -d); trap 'rm -rf $t' EXIT
[ -f target/cp.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
mkdir -p $t/r $t/out
aapt package -f -m --auto-add-overlay -J $t/r -M src/main/AndroidManifest.xml -S src/main/res $(for d in target/aar/*/res; do [ -n "$(ls -A $d 2>/dev/null)" ] && echo "-S $d"; done) \
  -I /usr/share/android-framework-res/framework-res.apk --non-constant-id >/dev/null
files=("$@"); [ ${#files[@]} -gt 0 ] || mapfile -t files < <(find src/main/java stubs/java -name '*.java')
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -proc:none -d $t/out -cp "target/aar-classes:$(cat target/cp.txt)" $(find $t/r -name R.java) "${files[@]}" > $t/log 2>&1 || true
grep -E '^[^ ].*\.java:[0-9]+: error' $t/log | cut -d: -f1 | sort | uniq -c | sort -rn
echo "errors: $(grep -cE '\.java:[0-9]+: error' $t/log)"
[ -z "$KEEP_LOG" ] || cp $t/log "$KEEP_LOG"
