#!/usr/bin/env bash
# Starts Equinox 3.7.1 with the platform hook on the framework class path and
# the bundle jars named on the command line installed and started.
# Usage: ./start.sh [bundle.jar ...]   (type 'close' on the console to end it)
set -e
here=$(cd "$(dirname "$0")" && pwd)
jar="$here/target/com.obvelin.huawei.platform.osgi-1.0.0.jar"
if [ ! -f "$jar" ] || [ ! -f "$here/target/org.eclipse.osgi-3.7.1.jar" ]; then
  mvn -B -q -f "$here/pom.xml" package -DskipTests
fi
bundles=""
for bundle in "$@"; do
  bundles="$bundles${bundles:+,}reference:file:$(cd "$(dirname "$bundle")" && pwd)/$(basename "$bundle")@start"
done
exec java -Dosgi.java.profile=JavaSE-1.7.profile -Dosgi.bundles="$bundles" \
  -Dosgi.noShutdown=true -Declipse.ignoreApp=true \
  -cp "$here/target/org.eclipse.osgi-3.7.1.jar:$jar" \
  org.eclipse.core.runtime.adaptor.EclipseStarter \
  -configuration "$here/target/configuration" -console
