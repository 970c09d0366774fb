/*
 * Build step run by Maven (exec-maven-plugin, generate-sources): what the Android Gradle plugin would do
 * for this app, with the JDK, Debian's aapt and the served jetifier only.
 *  1. jetifies the pre-AndroidX AARs (jetify=path parts of their files) with jetifier-processor;
 *  2. copies each AAR's classes.jar and libs/*.jar into target/classes (test AARs: target/test-classes);
 *  3. unpacks each AAR's res/ and manifest, with the rewrites aapt 1 needs, under target/aar/;
 *  4. runs aapt over src/main/res and the AARs' res/, writing R for the app, for extraPackages and for
 *     each library package, and the resources apk Robolectric loads;
 *  5. writes com/android/tools/test_config.properties for Robolectric.
 * Arguments are key=value: base, target, frameworkRes, jetify, extraPackages.
 */
import java.io.*;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class AndroidPrep {

    static Path base, target;
    static Map<String, String> args = new HashMap<>();

    public static void main(String[] a) throws Exception {
        for (String s : a) {
            int i = s.indexOf('=');
            args.put(s.substring(0, i), s.substring(i + 1));
        }
        base = Paths.get(args.get("base"));
        target = Paths.get(args.get("target"));
        Path aarDir = target.resolve("aar");
        deleteTree(aarDir);
        Files.createDirectories(aarDir);

        List<Path> mainAars = readList(target.resolve("aar-main.txt"));
        List<Path> testAars = readList(target.resolve("aar-test.txt"));
        mainAars = jetify(mainAars, aarDir.resolve("jetified"));

        List<Path> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        unpack(mainAars, aarDir.resolve("main"), target.resolve("classes"), resDirs, packages);
        unpack(testAars, aarDir.resolve("test"), target.resolve("test-classes"), new ArrayList<>(), new LinkedHashSet<>());

        for (String p : args.getOrDefault("extraPackages", "").split(",")) if (!p.isEmpty()) packages.add(p);
        aapt(resDirs, packages);
        writeTestConfig();
    }

    static List<Path> readList(Path f) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.exists(f)) return out;
        for (String p : Files.readString(f).trim().split(File.pathSeparator)) if (!p.isBlank()) out.add(Paths.get(p));
        return out;
    }

    /** Runs the jetifier over the AARs named by the jetify argument; the others pass unchanged. */
    static List<Path> jetify(List<Path> aars, Path outDir) throws Exception {
        List<String> wanted = Arrays.asList(args.getOrDefault("jetify", "").split(","));
        List<Path> out = new ArrayList<>();
        Object processor = null;
        for (Path aar : aars) {
            String path = aar.toString().replace('\\', '/');
            if (wanted.stream().noneMatch(w -> !w.isEmpty() && path.contains(w))) {
                out.add(aar);
                continue;
            }
            if (processor == null) processor = jetifier();
            Files.createDirectories(outDir);
            Path to = outDir.resolve(aar.getFileName());
            Class<?> mapping = Class.forName("com.android.tools.build.jetifier.processor.FileMapping");
            Object fm = mapping.getConstructor(File.class, File.class).newInstance(aar.toFile(), to.toFile());
            Method transform = processor.getClass().getMethod("transform2", Set.class, boolean.class, boolean.class);
            transform.invoke(processor, Collections.singleton(fm), true, false);
            System.out.println("AndroidPrep: jetified " + aar.getFileName());
            out.add(to);
        }
        return out;
    }

    static Object jetifier() throws Exception {
        Class<?> parser = Class.forName("com.android.tools.build.jetifier.core.config.ConfigParser");
        Object config = parser.getMethod("loadDefaultConfig").invoke(parser.getField("INSTANCE").get(null));
        Class<?> proc = Class.forName("com.android.tools.build.jetifier.processor.Processor");
        Object companion = proc.getField("Companion").get(null);
        Class<?> cfg = Class.forName("com.android.tools.build.jetifier.core.config.Config");
        Method create = companion.getClass().getMethod("createProcessor3", cfg, boolean.class, boolean.class,
                boolean.class, boolean.class, boolean.class, String.class);
        // reversed, rewritingSupportLib, useFallbackIfTypeIsMissing, allowAmbiguousPackages, stripSignatures, dataBinding
        return create.invoke(companion, config, false, false, true, false, false, null);
    }

    static void unpack(List<Path> aars, Path outDir, Path classesDir, List<Path> resDirs, Set<String> packages)
            throws IOException {
        Files.createDirectories(classesDir);
        int n = 0;
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = outDir.resolve(String.format("%02d-%s", n++, name));
            Files.createDirectories(dir);
            int rewritten = 0;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String en = e.getName();
                    if (e.isDirectory()) continue;
                    if (en.equals("classes.jar") || (en.startsWith("libs/") && en.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) {
                            copyJar(in, classesDir);
                        }
                    } else if (en.startsWith("res/") || en.equals("AndroidManifest.xml") || en.equals("R.txt")) {
                        Path to = dir.resolve(en);
                        Files.createDirectories(to.getParent());
                        byte[] data;
                        try (InputStream in = zip.getInputStream(e)) {
                            data = in.readAllBytes();
                        }
                        if (en.startsWith("res/") && en.endsWith(".xml")) {
                            String s = new String(data, StandardCharsets.UTF_8);
                            String r = rewrite(s, en.startsWith("res/values"));
                            if (!r.equals(s)) rewritten++;
                            data = r.getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(to, data);
                    }
                }
            }
            if (rewritten > 0) System.out.println("AndroidPrep: rewrote AAPT2-only syntax in " + rewritten + " res file(s) of " + name);
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) resDirs.add(res);
            Path rtxt = dir.resolve("R.txt");
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(rtxt) && Files.size(rtxt) > 0 && Files.exists(manifest)) {
                Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find()) packages.add(m.group(1));
            }
        }
    }

    /** The constructs of newer AARs that aapt 1 rejects, rewritten in the unpacked copies. */
    static String rewrite(String s, boolean values) {
        if (values) {
            // <id name="x"/> -> <item type="id" name="x"/>
            s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            // redeclared framework attributes inside declare-styleable may not carry a format
            s = s.replaceAll("(<attr\\s+)format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "$1$2");
            s = s.replaceAll("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
        } else {
            // forward references: every "@id/ becomes "@+id/
            s = s.replace("\"@id/", "\"@+id/");
        }
        return s;
    }

    static void copyJar(InputStream in, Path classesDir) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        ZipEntry e;
        while ((e = zin.getNextEntry()) != null) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
                    || n.startsWith("META-INF/versions/")) continue;
            Path to = classesDir.resolve(n);
            Files.createDirectories(to.getParent());
            Files.write(to, zin.readAllBytes());
        }
    }

    static void aapt(List<Path> resDirs, Set<String> packages) throws Exception {
        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", args.get("frameworkRes")));
        Path appRes = base.resolve("src/main/res");
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        cmd.addAll(List.of("-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) {
            System.err.println("AndroidPrep: aapt failed: " + String.join(" ", cmd));
            System.exit(rc);
        }
    }

    static void writeTestConfig() throws IOException {
        Path f = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(f.getParent());
        Properties p = new Properties();
        p.setProperty("android_merged_manifest", base.resolve("src/main/AndroidManifest.xml").toAbsolutePath().toString());
        p.setProperty("android_resource_apk", target.resolve("resources.ap_").toAbsolutePath().toString());
        try (OutputStream out = Files.newOutputStream(f)) {
            p.store(out, "written by build-support/AndroidPrep.java");
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) {
            s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
        }
    }
}
