# Builds the JNI stand-ins: every stubs/native/<name>.c becomes <buildDir>/native/lib<name>.so
# (surefire's argLine points java.library.path there). Usage: bash build/natives.sh [buildDir]
set -e
cd "$(dirname "$0")/.."
out="${1:-target}/native"
mkdir -p "$out"
jh=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
for c in stubs/native/*.c; do
  [ -e "$c" ] || continue
  name=$(basename "$c" .c)
  if [ ! -f "$out/lib$name.so" ] || [ "$c" -nt "$out/lib$name.so" ]; then
    gcc -shared -fPIC -O2 -Wall -Wno-unused-variable -Wno-format-truncation -I"$jh/include" -I"$jh/include/linux" -o "$out/lib$name.so" "$c" -lpthread
  fi
done
