# Finds the largest set of sources that compiles together and writes the rest into the pom's exclude list.
set -e
cd "$(dirname "$0")/.."
t=$(mktemp -d); trap 'rm -rf $t' EXIT
find src/main/java stubs/java -name '*.java' | sort > $t/all; cp $t/all $t/set
while :; do
  KEEP_LOG=$t/log bash build/compile-all.sh $(cat $t/set) > /dev/null
  grep -E '^[^ ].*\.java:[0-9]+: error' $t/log | cut -d: -f1 | sort -u > $t/bad
  [ -s $t/bad ] || break
  comm -23 $t/set $t/bad > $t/set2; mv $t/set2 $t/set
done
comm -23 $t/all $t/set | grep '^src/main/java/' | sed 's#^src/main/java/#<exclude>#; s#$#</exclude>#' > $t/ex
awk -v f=$t/ex '/<excludes>/{print; while((getline l < f)>0) print l; skip=1; next} /<\/excludes>/{skip=0} !skip' pom.xml > $t/pom && cp $t/pom pom.xml
echo "in the build: $(wc -l < $t/set) of $(wc -l < $t/all); excluded: $(wc -l < $t/ex)"
