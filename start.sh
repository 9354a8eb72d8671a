#!/bin/sh
# Builds the plug-in and starts it in Equinox with an OSGi console; extra arguments go to Equinox.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests dependency:copy@console
bundles=
for jar in target/bundles/*.jar target/console/*.jar target/*.jar; do
    case "$jar" in
        */org.eclipse.osgi-*) ;;
        *) bundles="$bundles,reference:file:$PWD/$jar@start" ;;
    esac
done
exec java -Dosgi.bundles="${bundles#,}" -Declipse.ignoreApp=true \
    -jar target/bundles/org.eclipse.osgi-*.jar -clean -console -consoleLog "$@"
