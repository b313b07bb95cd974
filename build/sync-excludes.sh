# Finds the largest set of sources that compiles together and writes the rest into the pom's exclude list;
# then the same for the tests (testExcludes), compiled against that set.
set -e
cd "$(dirname "$0")/.."
t=$(mktemp -d); trap 'rm -rf $t' EXIT
fix() { # $1 = list of files; compiles with javac $2..., keeps the largest set that compiles in $t/set
  cp $1 $t/set
  while :; do
    javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -proc:none "${@:2}" $(cat $t/set) > $t/log 2>&1 || true
    grep -E '^[^ ].*\.java:[0-9]+: error' $t/log | cut -d: -f1 | sort -u > $t/bad
    [ -s $t/bad ] || break
    comm -23 $t/set $t/bad > $t/set2; mv $t/set2 $t/set
  done
}
write() { # $1 = tag, $2 = file of excluded paths, $3 = root to strip
  sed "s#^$3/#<exclude>#; s#\$#</exclude>#" $2 > $t/ex
  awk -v f=$t/ex -v tag="<$1>" -v end="</$1>" 'index($0,tag){print; while((getline l < f)>0) print l; skip=1; next} index($0,end){skip=0} !skip' pom.xml > $t/pom && cp $t/pom pom.xml
}
[ -f target/cp-test.txt ] || mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp-test.txt >/dev/null
mkdir -p $t/r $t/out $t/tout
aapt package -f -m --auto-add-overlay -J $t/r -M src/main/AndroidManifest.xml -S src/main/res $(for d in target/aar/*/res; do [ -n "$(ls -A $d 2>/dev/null)" ] && echo "-S $d"; done) \
  -I /usr/share/android-framework-res/framework-res.apk --non-constant-id >/dev/null
find src/main/java stubs/java -name '*.java' | sort > $t/all
fix $t/all -d $t/out -cp "target/aar-classes:$(cat target/cp-test.txt)" $(find $t/r -name R.java)
comm -23 $t/all $t/set | grep '^src/main/java/' > $t/mex || true
write excludes $t/mex src/main/java
echo "in the build: $(wc -l < $t/set) of $(wc -l < $t/all); excluded: $(wc -l < $t/mex)"
find src/test/java -name '*.java' | sort > $t/tall
fix $t/tall -d $t/tout -cp "$t/out:target/aar-classes:target/test-classes:$(cat target/cp-test.txt)"
comm -23 $t/tall $t/set > $t/tex || true
write testExcludes $t/tex src/test/java
echo "tests in the build: $(wc -l < $t/set) of $(wc -l < $t/tall)"
