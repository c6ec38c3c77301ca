/*
 * Runs as one pass in which later steps read what earlier steps left under target. The unpacked
 * AAR res directories and the package names collected from their manifests feed the aapt command,
 * and the layouts the data binding step strips become aapt's first resource directory. The R
 * sources that aapt writes are then compiled into target/classes with the in-process Java
 * compiler. The static helpers only unzip, copy or rewrite files, and any failing step throws, so
 * no later step runs.
 */
import android.databinding.tool.BaseDataBinder;
import android.databinding.tool.DataBindingBuilder;
import android.databinding.tool.LayoutXmlProcessor;
import android.databinding.tool.store.LayoutInfoInput;
import android.databinding.tool.writer.JavaFileWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.tools.ToolProvider;

/**
 * The part of the Android build that Maven has no plugin for, run before compilation:
 * unpacks the AARs (classes onto the class paths, res and assets for aapt), generates the data
 * binding base classes with the data binding compiler, makes R with Debian's aapt, and writes
 * the test_config.properties through which Robolectric loads the app's resources.
 * Arguments: project base dir, app package, framework-res.apk.
 */
public class AndroidPrep {
    /**
     * Matches the first package attribute of a manifest: for package="a.b", group 1 is a.b.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath();
        String pkg = args[1];
        String frameworkRes = args[2];
        Path target = base.resolve("target");
        Path aarDir = target.resolve("aars");
        Path assets = target.resolve("android/assets");
        Path dbDir = target.resolve("android/databinding");
        // Created up front so that aapt's -A always names an existing directory, even when no AAR
        // has assets.
        Files.createDirectories(assets);

        List<Path> resDirs = new ArrayList<>();
        // LinkedHashSet keeps insertion order and drops duplicates, so --extra-packages names each
        // package once, with the fixed one first.
        Set<String> packages = new LinkedHashSet<>();
        packages.add("com.pritalia.hoefeambruehl");
        // Pairs each list file with the class directory its AARs' jars go to; a list file that
        // does not exist is skipped.
        for (String[] set : new String[][]{{"aars.txt", "classes"}, {"test-aars.txt", "test-classes"}}) {
            Path list = target.resolve(set[0]);
            if (!Files.exists(list)) continue;
            // The list is split on the platform path separator, so on Unix "x.aar:y.jar" gives two
            // entries and y.jar is skipped; an empty file gives one empty entry, which is skipped
            // too.
            for (String aar : Files.readString(list).trim().split(File.pathSeparator)) {
                if (!aar.endsWith(".aar")) continue;
                Path aarPath = Path.of(aar);
                // The unpack directory is the file name with ".aar" removed, so lib-1.0.aar
                // unpacks to aars/lib-1.0.
                Path out = aarDir.resolve(aarPath.getFileName().toString().replace(".aar", ""));
                unzip(aarPath, out);
                Path classes = target.resolve(set[1]);
                // Jar entries are unzipped straight into the class directory, so a later jar
                // overwrites a class of the same name from an earlier one.
                for (Path jar : jarsOf(out)) unzip(jar, classes);
                Path res = out.resolve("res");
                // Only AARs from aars.txt give aapt resources and packages; resources of AARs from
                // test-aars.txt are not passed on.
                if (Files.isDirectory(res) && set[1].equals("classes")) {
                    fixRes(res);
                    resDirs.add(res);
                    // An AAR with res must also hold AndroidManifest.xml, because reading a
                    // missing file throws; only the first package attribute is taken.
                    Matcher m = PACKAGE.matcher(Files.readString(out.resolve("AndroidManifest.xml")));
                    if (m.find()) packages.add(m.group(1));
                }
                // Runs for main and test AARs alike; copyTree ignores a missing directory, and a
                // later AAR's file replaces an earlier one at the same path.
                copyTree(out.resolve("assets"), assets);
                copyTree(out.resolve("data-binding"), dbDir.resolve("deps"));
            }
        }

        // Data binding: strip the <layout> files for aapt and write the base binding classes.
        Path layoutInfo = dbDir.resolve("layout-info");
        Path classLog = dbDir.resolve("class-log");
        Path stripped = target.resolve("android/res");
        Path generated = target.resolve("generated-sources/databinding");
        for (Path p : List.of(layoutInfo, classLog, stripped, generated, dbDir.resolve("log"), dbDir.resolve("v1"))) {
            Files.createDirectories(p);
        }
        LayoutXmlProcessor processor = new LayoutXmlProcessor(pkg,
                new DataBindingBuilder().createJavaFileWriter(layoutInfo.toFile()), f -> f, true);
        // processResources reads src/main/res and writes the layouts without their data binding
        // markup into stripped; writeLayoutInfoFiles has to follow it so that the layout info
        // exists before the binder reads it.
        processor.processResources(new LayoutXmlProcessor.ResourceInput(false,
                base.resolve("src/main/res").toFile(), stripped.toFile()), false, true);
        processor.writeLayoutInfoFiles(layoutInfo.toFile());
        // Reads the layout-info files written just above and writes the base binding classes into
        // generated-sources/databinding.
        new BaseDataBinder(new LayoutInfoInput(new LayoutInfoInput.Args(List.of(), List.of(),
                layoutInfo.toFile(), List.of(), classLog.toFile(), dbDir.resolve("log").toFile(), pkg, false,
                dbDir.resolve("v1").toFile(), true, false, true)), (type, name) -> pkg)
                .generateAll(new DataBindingBuilder().createJavaFileWriter(generated.toFile()));
        // Makes the data binding processor run even when no layout declares a variable.
        writeFile(generated.resolve(pkg.replace('.', '/') + "/DataBindingInfo.java"),
                "package " + pkg + ";\n\n@androidx.databinding.BindingBuildInfo\npublic class DataBindingInfo {}\n");

        // aapt: the app's (stripped) res first, then the AARs' res in class path order.
        Path rSources = target.resolve("generated-sources/r");
        Files.createDirectories(rSources);
        // With -m, aapt writes R.java into package directories under the -J directory, and
        // --extra-packages adds an R for each listed package. With several -S directories, the
        // leftmost match wins, so the app's stripped res overrides AAR resources of the same name.
        // --auto-add-overlay accepts resources that only later directories define, and -F writes
        // the resources.ap_ that the properties file points to.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-crunch", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes, "-A", assets.toString(), "-J", rSources.toString(),
                "--extra-packages", String.join(":", packages),
                "-F", target.resolve("android/resources.ap_").toString(), "-S", stripped.toString()));
        // Added in class path order, so for a name defined twice the earlier AAR's resource wins.
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Compiles only the generated R sources, into the same target/classes that holds the
        // unzipped AAR classes.
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", target.resolve("classes").toString()));
        try (Stream<Path> files = Files.walk(rSources)) {
            javac.addAll(files.filter(p -> p.toString().endsWith(".java")).map(Path::toString)
                    .collect(Collectors.toList()));
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac of R failed");
        }

        // base is absolute, so the paths written here resolve whatever directory the tests run
        // from.
        writeFile(target.resolve("test-classes/com/android/tools/test_config.properties"),
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                        + "android_resource_apk=" + target.resolve("android/resources.ap_") + "\n"
                        + "android_custom_package=" + pkg + "\n");
    }

    /**
     * Puts classes.jar first, then the jars in libs in the order Files.list returns them, which is
     * unsorted; returns an empty list when an AAR has neither.
     */
    static List<Path> jarsOf(Path aar) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aar.resolve("classes.jar"))) jars.add(aar.resolve("classes.jar"));
        if (Files.isDirectory(aar.resolve("libs"))) {
            try (Stream<Path> libs = Files.list(aar.resolve("libs"))) {
                libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        return jars;
    }

    /** Rewrites the three constructs of AAR resources that aapt 1 rejects. */
    static void fixRes(Path res) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : files.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String text = Files.readString(f, StandardCharsets.UTF_8);
                String fixed;
                if (f.getParent().getFileName().toString().startsWith("values")) {
                    // Only directories whose name starts with values, such as values-de, get these
                    // rewrites. <id name="x" /> becomes <item type="id" name="x"/>, and <attr
                    // format="color" name="android:textColor" loses its format. The second pattern
                    // handles the two attributes in the other order, and only attrs named
                    // android:... are changed.
                    fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"")
                            .replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
                } else {
                    // In any other directory, such as layout, "@id/title" becomes "@+id/title", so
                    // the id is declared where it is referenced.
                    fixed = text.replace("\"@id/", "\"@+id/");
                }
                if (!fixed.equals(text)) Files.writeString(f, fixed, StandardCharsets.UTF_8);
            }
        }
    }

    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // normalize followed by startsWith skips entries such as "../x" that would land
                // outside out. Each MANIFEST.MF is skipped, so the jars unzipped into a shared
                // class directory write no manifest into it.
                Path dest = out.resolve(e.getName()).normalize();
                if (!dest.startsWith(out) || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(dest);
                } else {
                    Files.createDirectories(dest.getParent());
                    Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        // A missing source directory does nothing; this is how AARs without assets or data-binding
        // pass through.
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // For example, from=aars/lib/assets and f=aars/lib/assets/fonts/a.ttf give
                // to/fonts/a.ttf.
                Path dest = to.resolve(from.relativize(f).toString());
                Files.createDirectories(dest.getParent());
                try (InputStream in = Files.newInputStream(f)) {
                    Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void writeFile(Path path, String text) throws IOException {
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }
}
