// Build step, run by Maven before compiling (java tools/Prep.java, JDK only). Maven puts no AAR on
// a class path, so this unpacks the libraries that the pom copied to target/libs, makes the
// resources with Debian's aapt, pins the app's resources to the ids of the committed R.java, and
// writes each library's R class from its R.txt with the ids that aapt gave.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class Prep {
    static final Path T = Path.of("target"), RES = T.resolve("res"), GEN = T.resolve("gen");
    static final Path MANIFEST = Path.of("src/main/AndroidManifest.xml"), APP_RES = Path.of("src/main/res");
    static final Path COMMITTED_R = Path.of("src/main/java/com/jalnoto/smartstorage/R.java");

    public static void main(String[] args) throws Exception {
        Path apk = T.resolve("resources.ap_");
        if (Files.exists(apk) && newest(Path.of("tools"), APP_RES, MANIFEST, COMMITTED_R, T.resolve("libs"))
                < Files.getLastModifiedTime(apk).toMillis()) return;
        Map<String, List<String>> libR = new LinkedHashMap<>(); // package -> lines of its R.txt
        List<String> resDirs = new ArrayList<>();
        Map<String, String> macros = new HashMap<>();
        List<Path> aars = new ArrayList<>();
        for (String scope : List.of("main", "test"))
            for (Path lib : list(T.resolve("libs/" + scope))) {
                Path out = T.resolve(scope.equals("main") ? "classes" : "test-classes");
                if (lib.toString().endsWith(".jar")) { unjar(Files.newInputStream(lib), out); continue; }
                aars.add(lib);
                try (ZipFile z = new ZipFile(lib.toFile())) {
                    for (ZipEntry e : Collections.list(z.entries()))
                        if (e.getName().equals("classes.jar") || e.getName().matches("libs/.*\\.jar"))
                            unjar(z.getInputStream(e), out);
                        else if (e.getName().matches("res/values[^/]*/.*\\.xml"))
                            collectMacros(new String(z.getInputStream(e).readAllBytes()), macros);
                }
            }
        for (Path lib : aars) {
            String name = lib.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = RES.resolve(name);
            String pkg = null;
            List<String> r = null;
            try (ZipFile z = new ZipFile(lib.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName(), text = e.isDirectory() ? "" : new String(z.getInputStream(e).readAllBytes());
                    if (n.equals("AndroidManifest.xml")) pkg = match(text, "package=\"([^\"]+)\"");
                    else if (n.equals("R.txt")) r = text.lines().toList();
                    else if (n.startsWith("res/") && !e.isDirectory() && !tooNew(n)) {
                        Path f = dir.resolve(n.substring(4));
                        Files.createDirectories(f.getParent());
                        if (n.endsWith(".xml")) Files.writeString(f, fixRes(n, text, macros));
                        else Files.write(f, z.getInputStream(e).readAllBytes());
                    }
                }
            }
            if (pkg != null && r != null && !r.isEmpty()) libR.put(pkg, r);
            if (Files.isDirectory(dir)) resDirs.add(dir.toString());
        }

        // The app's own resources, with values/public.xml pinning each one to its committed id.
        Path app = RES.resolve("0app");
        copyTree(APP_RES, app);
        List<String[]> pinned = pinned(app);
        StringBuilder pub = new StringBuilder("<resources>\n");
        for (String[] p : pinned) {
            if (p[0].equals("id")) pub.append("  <item type=\"id\" name=\"").append(p[1]).append("\"/>\n");
            pub.append("  <public type=\"").append(p[0]).append("\" name=\"").append(p[1])
                .append("\" id=\"").append(p[2]).append("\"/>\n");
        }
        Files.writeString(app.resolve("values/public.xml"), pub.append("</resources>\n"));

        Files.createDirectories(GEN);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "--no-version-vectors", "-M", MANIFEST.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-S", app.toString()));
        for (String d : resDirs) { cmd.add("-S"); cmd.add(d); }
        cmd.addAll(List.of("-J", GEN.toString(), "--output-text-symbols", T.toString(), "-F", T.resolve("ap.tmp").toString()));
        Process proc = new ProcessBuilder(cmd).inheritIO().start();
        if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // aapt's ids, "type name" -> value; a styleable array's value is "{ a, b, … }".
        Map<String, String> ids = new HashMap<>();
        for (String l : Files.readAllLines(T.resolve("R.txt"))) {
            String[] f = l.split(" ", 4);
            ids.put(f[1] + " " + f[2], f[3]);
        }
        for (String[] p : pinned) {
            String got = ids.get(p[0] + " " + p[1].replace('.', '_'));
            if (!p[2].equals(got)) throw new IllegalStateException(p[0] + "/" + p[1] + " is " + got + ", R.java says " + p[2]);
        }
        Files.delete(GEN.resolve("com/jalnoto/smartstorage/R.java"));
        putBackLStar(ids);

        for (Map.Entry<String, List<String>> lib : libR.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String l : lib.getValue()) {
                String[] f = l.split(" ", 4);
                String v = f.length == 4 ? ids.get(f[1] + " " + f[2]) : null;
                if (v == null) continue; // not in what aapt made
                types.computeIfAbsent(f[1], k -> new StringBuilder())
                    .append("    public static ").append(f[0]).append(' ').append(f[2]).append(" = ").append(v).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            types.forEach((t, body) -> src.append("  public static final class ").append(t).append(" {\n").append(body).append("  }\n"));
            Path f = GEN.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, src.append("}\n"));
        }

        // Robolectric's binary resources.
        Path cfg = T.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.createDirectories(T.resolve("assets"));
        Files.writeString(cfg, "android_resource_apk=" + apk.toAbsolutePath() + "\nandroid_merged_manifest="
            + MANIFEST.toAbsolutePath() + "\nandroid_merged_assets=" + T.resolve("assets").toAbsolutePath() + "\n");
        Files.move(T.resolve("ap.tmp"), apk, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Each resource of the committed R.java that the app defines: {type, name, id}. */
    static List<String[]> pinned(Path app) throws IOException {
        String values = "", layouts = "";
        Set<String> files = new HashSet<>();
        for (Path f : walk(app)) {
            String dir = f.getParent().getFileName().toString(), text = Files.readString(f);
            if (dir.startsWith("values")) values += text;
            else files.add(dir.replaceAll("-.*", "") + "/" + f.getFileName().toString().replaceAll("\\..*", ""));
            if (dir.startsWith("layout")) layouts += text;
        }
        List<String[]> out = new ArrayList<>();
        String type = null;
        for (String l : Files.readAllLines(COMMITTED_R)) {
            String t = match(l, "class (\\w+) \\{"), n = match(l, "int (\\w+) = (0x\\w+)");
            if (t != null) type = t;
            if (n == null) continue;
            String name = type.equals("style") ? n.replace('_', '.') : n, id = match(l, "= (0x\\w+)");
            boolean defined = type.equals("id") ? layouts.contains("\"@+id/" + name + "\"")
                : files.contains(type + "/" + name) || values.contains("<" + type + " name=\"" + name + "\"");
            if (defined) out.add(new String[] {type, name, id});
        }
        return out;
    }

    /**
     * android:lStar (API 31) is unknown to aapt, so it was taken out of core's ColorStateListItem;
     * core's colour-state-list inflater still reads it, so it goes back into the array in id order.
     */
    static void putBackLStar(Map<String, String> ids) {
        String key = "styleable ColorStateListItem";
        if (!ids.containsKey(key)) return;
        List<Integer> old = Arrays.stream(ids.get(key).replaceAll("[{} ]", "").split(","))
            .map(s -> Integer.decode(s)).collect(Collectors.toList());
        List<Integer> now = new ArrayList<>(old);
        now.add(0x01010647);
        Collections.sort(now);
        for (Map.Entry<String, String> e : new ArrayList<>(ids.entrySet()))
            if (e.getKey().startsWith(key + "_"))
                e.setValue(String.valueOf(now.indexOf(old.get(Integer.parseInt(e.getValue())))));
        ids.put(key + "_android_lStar", String.valueOf(now.indexOf(0x01010647)));
        ids.put(key, now.stream().map(i -> String.format("0x%08x", i)).collect(Collectors.joining(", ", "{ ", " }")));
    }

    /** What aapt1 rejects in the libraries' resources, rewritten as it accepts. */
    static String fixRes(String name, String s, Map<String, String> macros) {
        s = s.replaceAll("(?s)<macro name=.*?</macro>", "");
        Matcher m = Pattern.compile("@macro/(\\w+)").matcher(s);
        s = m.replaceAll(r -> Matcher.quoteReplacement(macros.get(r.group(1))));
        s = s.replaceAll("<attr name=\"android:lStar\"\\s*/>", "").replaceAll("android:lStar=\"[^\"]*\"", "");
        s = s.replaceAll("<id name=", "<item type=\"id\" name=").replace("</id>", "</item>");
        s = s.replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
            .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
        s = s.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
        if (!name.startsWith("res/values")) s = s.replace("\"@id/", "\"@+id/");
        return s;
    }

    static void collectMacros(String s, Map<String, String> macros) {
        Matcher m = Pattern.compile("<macro name=\"(\\w+)\">(.*?)</macro>").matcher(s);
        while (m.find()) macros.put(m.group(1), m.group(2));
    }

    /** Folders qualified -v30 and up use API 31+ attributes and colours that aapt does not know. */
    static boolean tooNew(String n) {
        String v = match(n, "^res/[^/]*-v(\\d+)/");
        return v != null && Integer.parseInt(v) >= 30;
    }

    static void unjar(InputStream in, Path out) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().endsWith("module-info.class") || e.getName().startsWith("META-INF/versions")) continue;
            Path f = out.resolve(e.getName());
            Files.createDirectories(f.getParent());
            Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        for (Path f : walk(from)) {
            Path d = to.resolve(from.relativize(f).toString());
            Files.createDirectories(d.getParent());
            Files.copy(f, d, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static long newest(Path... paths) throws IOException {
        long t = 0;
        for (Path p : paths) for (Path f : walk(p)) t = Math.max(t, Files.getLastModifiedTime(f).toMillis());
        return t;
    }

    static List<Path> walk(Path p) throws IOException {
        if (!Files.exists(p)) return List.of();
        try (Stream<Path> s = Files.walk(p)) { return s.filter(Files::isRegularFile).sorted().toList(); }
    }

    static List<Path> list(Path p) throws IOException {
        if (!Files.exists(p)) return List.of();
        try (Stream<Path> s = Files.list(p)) { return s.sorted().toList(); }
    }

    static String match(String s, String re) {
        Matcher m = Pattern.compile(re).matcher(s);
        return m.find() ? m.group(1) : null;
    }
}
