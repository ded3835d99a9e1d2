#!/bin/sh
# Builds the plug-in and starts an Eclipse workbench with it installed;
# "./run.sh test" starts it with the in-workbench tests instead, which end it.
set -e
cd "$(dirname "$0")"
mvn -q -B package
t=$PWD/target
d=$t/dependency
w=$t/workspace
# Batik's plain jars, joined into the bundle that the CSS engine requires
b=$t/org.apache.batik.css
rm -rf $b
mkdir -p $b/META-INF
mv $d/batik-*.jar $d/xml-apis-ext-*.jar $d/xmlgraphics-commons-*.jar $b
cd $b
v=$(ls batik-css-*.jar | sed 's/batik-css-\(.*\)\.jar/\1/')
p=$(for j in *.jar; do unzip -Z1 $j; done | grep 'class$' | sed 's|/[^/]*$||' | sort -u | tr / . | sed "s/\$/;version=$v/" | paste -sd, -)
printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\nBundle-Version: %s\nBundle-ClassPath: %s\nExport-Package: %s\n' \
	$v "$(ls *.jar | paste -sd, -)" "$p" > META-INF/MANIFEST.MF
l=reference:file:$b
for j in $d/*.jar $t/mrubydebugger*.jar; do
	case $j in
	*/org.eclipse.osgi-*) continue;;
	*/org.eclipse.equinox.common-*|*/org.apache.felix.scr-*|*/org.eclipse.equinox.event-*) j=$j@2:start;;
	*/org.eclipse.core.runtime-*) j=$j@start;;
	esac
	l=$l,reference:file:$j
done
if [ "$1" = test ]; then
	l=$l,reference:file:$t/test-classes
	w=$t/test-workspace
	rm -rf $w
fi
mkdir -p $t/configuration
echo "osgi.bundles=$l" > $t/configuration/config.ini
exec java -jar $d/org.eclipse.osgi-*.jar -clean -configuration $t/configuration -data $w \
	-application org.eclipse.ui.ide.workbench -consoleLog
