#!/usr/bin/env bash
# Builds the processor, runs it with javac on the example app module, compiles what it generates
# and prints the names of the generated sources (left in target/example/generated).
set -eu
cd "$(dirname "$0")/.."
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
rm -rf target/example
mkdir -p target/example/generated target/example/classes
cp="target/classes:$(cat target/classpath.txt)"
javac -processorpath "$cp" -classpath "$cp" -sourcepath stubs -implicit:class \
    -s target/example/generated -d target/example/classes $(find example -name '*.java')
find target/example/generated -name '*.java' | sort
