/*
 * Builds Android resources for tests by running aapt and using the JDK's zip, XML and reflection
 * APIs, in one fixed sequence driven by main. First main links the source tree into src-built. It
 * then unpacks each listed archive and its jars into the class output directories, and copies and
 * rewrites the library res dirs. Next it builds an extra package from android-all's R fields and
 * merges the manifests. Finally it calls aapt package once with every -S and -I input and writes a
 * properties file naming the results. Each generated directory is deleted before it is rebuilt,
 * and any failing step ends the JVM through fail.
 */
import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Links the app's Android resources with Debian's aapt (v1, Android 10 era, framework-res API 29)
 * and writes what Robolectric reads. Run with the JDK's source launcher:
 *
 *   java scripts/AndroidRes.java BASEDIR BUILDDIR APP_PACKAGE MIN_SDK TARGET_SDK ANDROID_ALL_JAR
 *
 * Inputs (written by maven-dependency-plugin:build-classpath, includeTypes=aar):
 *   BUILDDIR/aar-main.txt   the main-scope AAR files, BUILDDIR/aar-all.txt  all AAR files (class-path order)
 * Outputs:
 *   BUILDDIR/aars/NNN-ARTIFACT-VERSION/         each AAR unpacked
 *   BUILDDIR/classes, BUILDDIR/test-classes     the AARs' classes.jar and libs/*.jar unpacked (main / test-only AARs)
 *   BUILDDIR/generated-sources/r/.../R.java     R of the app package and of every library package with resources
 *   BUILDDIR/resources.ap_                      the resource apk Robolectric loads (binary resources mode)
 *   BUILDDIR/test-classes/com/android/tools/test_config.properties
 *
 * Two things newer AARs need that aapt v1 lacks are handled here:
 *   1. <macro> resources (aapt2 only; material >= 1.7): expanded in a copy of each AAR's res dir.
 *   2. framework symbols newer than API 29 (android:lStar, @android:color/system_*, ...): a tiny
 *      "android" package (aapt -x) declares every public android.R symbol of android-all that
 *      framework-res.apk lacks, with its real id; it is passed as the first -I.
 */
public class AndroidRes {
    /**
     * An environment variable overrides the path. The file is checked for existence before any
     * archive work, and it is passed as the last -I when linking.
     */
    static final String FRAMEWORK = System.getenv().getOrDefault("ANDROID_FRAMEWORK_RES",
            "/usr/share/android-framework-res/framework-res.apk");
    /**
     * Without the variable, the bare name is resolved by ProcessBuilder through the PATH.
     */
    static final String AAPT = System.getenv().getOrDefault("AAPT", "aapt");

    /**
     * The first six arguments are required and are read by position. A seventh argument is
     * optional and carries the not-yet-built source list given to stageSources.
     */
    public static void main(String[] a) throws Exception {
        Path base = Paths.get(a[0]).toAbsolutePath(), build = Paths.get(a[1]).toAbsolutePath();
        String pkg = a[2], minSdk = a[3], targetSdk = a[4];
        Path androidAll = Paths.get(a[5]);
        // Sources are staged before the framework check, so src-built is refreshed even when that
        // check then fails.
        stageSources(base.resolve("src/main/java"), build.resolve("src-built"), a.length > 6 ? a[6] : "");
        if (!Files.isRegularFile(Paths.get(FRAMEWORK)))
            fail("missing " + FRAMEWORK + ": apt-get install -y aapt android-framework-res");

        // --- unpack the AARs (class-path order: dependents before their dependencies, so the first -S wins) ---
        // main AARs' classes go to target/classes, test-only AARs' classes to target/test-classes
        List<String> mainAars = readPathList(build.resolve("aar-main.txt"));
        // The order of this list fixes both the numbering of the unpacked dirs and the order of
        // the -S arguments, so earlier AARs win resource conflicts.
        List<String> allAars = readPathList(build.resolve("aar-all.txt"));
        Path aarRoot = build.resolve("aars");
        // Clearing first removes dirs left by an earlier run whose AAR list was different.
        deleteTree(aarRoot);
        List<Path> aarDirs = new ArrayList<>();
        for (String aar : allAars) {
            Path f = Paths.get(aar);
            // .../GROUP/PATH/ARTIFACT/VERSION/ARTIFACT-VERSION.aar -> aars/ARTIFACT-VERSION-<n>
            Path d = aarRoot.resolve(String.format("%03d-%s", aarDirs.size(), f.getFileName().toString().replaceFirst("\\.aar$", "")));
            unzip(f, d, null);
            // This is an exact string match, so each path must be spelled the same way in both
            // list files.
            boolean main = mainAars.contains(aar);
            Path classesOut = build.resolve(main ? "classes" : "test-classes");
            Path cj = d.resolve("classes.jar");
            // Jars are unpacked over one shared tree with REPLACE_EXISTING, so when two jars hold
            // the same class the one unpacked later stays.
            if (Files.exists(cj)) unzip(cj, classesOut, AndroidRes::keepClassEntry);
            Path libs = d.resolve("libs");
            if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
                for (Path j : s.filter(x -> x.toString().endsWith(".jar")).collect(Collectors.toList()))
                    unzip(j, classesOut, AndroidRes::keepClassEntry);
            }
            // aarDirs grows in step with allAars, so an index in one names the same AAR in the
            // other, and the later manifest step relies on this.
            aarDirs.add(d);
        }

        // --- copy library res dirs, expanding <macro> ---
        Path resCopies = build.resolve("aar-res");
        deleteTree(resCopies);
        // DOTALL lets a macro body span lines. The lazy body stops at the first closing tag; group
        // 1 is the name and group 2 is the body.
        Pattern macroDef = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>\\s*", Pattern.DOTALL);
        // The map is shared by all AARs, so a later definition with the same name replaces an
        // earlier one.
        Map<String, String> macros = new HashMap<>();
        List<Path> libRes = new ArrayList<>();
        // Sorted and without duplicates, this set becomes the colon-joined --extra-packages value.
        Set<String> extraPackages = new TreeSet<>();
        int i = 0;
        for (Path d : aarDirs) {
            Path res = d.resolve("res");
            // A res tree holding only empty directories counts as having no resources.
            boolean hasRes = Files.isDirectory(res) && hasFiles(res);
            String libPkg = manifestPackage(d.resolve("AndroidManifest.xml"));
            Path rtxt = d.resolve("R.txt");
            // A library gets its own R class when its manifest names a package other than the
            // app's and it has resources or a non-empty R.txt. An AAR with no res but a non-empty
            // R.txt still qualifies.
            if (libPkg != null && !libPkg.equals(pkg) && (hasRes || (Files.exists(rtxt) && Files.size(rtxt) > 0)))
                extraPackages.add(libPkg);
            // AARs without resources get no copy and no -S argument, and i advances only for
            // copied ones, so copy prefixes have no gaps.
            if (!hasRes) continue;
            Path copy = resCopies.resolve(String.format("%03d-%s", i++, d.getFileName()));
            copyTree(res, copy);
            libRes.add(copy);
            for (Path f : xmlFiles(copy)) {
                // Every macro is gathered from every copy before any expansion, so a use may refer
                // to a macro defined in another AAR.
                Matcher m = macroDef.matcher(Files.readString(f, StandardCharsets.UTF_8));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
        // aapt2-only syntax rewritten for aapt v1: <macro> expanded, <id name=".."/> shorthand,
        // format="" on references to android: attributes inside <declare-styleable>, forward "@id/" references,
        // <dimen>30%</dimen> (fraction) -> <item type="dimen">
        Pattern use = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        // This matches both the self-closing form and an empty open/close pair.
        Pattern idTag = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
        // The format attribute may come before or after the name; the replacement keeps only the
        // name. For example, <attr format="color" name="android:textColor"/> becomes <attr
        // name="android:textColor"/>, because the tag's tail lies outside the match.
        Pattern androidAttrFormat = Pattern.compile("<attr(\\s+format=\"[^\"]*\")?\\s+name=\"(android:[^\"]+)\"(\\s+format=\"[^\"]*\")?");
        // This captures values such as 30% or -5%p; the p suffix is kept.
        Pattern fractionDimen = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>");
        for (Path dir : libRes) for (Path f : xmlFiles(dir)) {
            // s keeps the original so that only changed files are written back.
            String s = Files.readString(f, StandardCharsets.UTF_8), t = s;
            // Files that never mention the word skip both regex passes.
            if (t.contains("macro")) {
                // Definitions are dropped from the copy first, so aapt never sees the <macro> tag
                // itself.
                t = macroDef.matcher(t).replaceAll("");
                // Up to five passes let a macro body that uses another macro resolve as well. An
                // unknown name is replaced by its own text, so such a file keeps @macro/ and
                // simply runs all five passes.
                for (int n = 0; n < 5 && t.contains("@macro/"); n++) {
                    // quoteReplacement makes $ and \ inside macro bodies literal rather than group
                    // references.
                    t = use.matcher(t).replaceAll(mr -> Matcher.quoteReplacement(
                            macros.getOrDefault(mr.group(1), mr.group())));
                }
            }
            // The prefix test also covers qualified folders such as values-v21 or values-night.
            if (f.getParent().getFileName().toString().startsWith("values")) {
                t = idTag.matcher(t).replaceAll("<item type=\"id\" name=\"$1\"/>");
                t = androidAttrFormat.matcher(t).replaceAll("<attr name=\"$2\"");
                t = fractionDimen.matcher(t).replaceAll("<item name=\"$1\" type=\"dimen\">$2</item>");
            }
            else {
                // aapt v1 does not see ids declared further down a file: "@id/x" -> "@+id/x" (same meaning)
                t = t.replace("=\"@id/", "=\"@+id/");
            }
            if (!t.equals(s)) Files.writeString(f, t, StandardCharsets.UTF_8);
        }

        // --- framework extension: public android.R symbols of android-all that framework-res lacks ---
        Path ext = build.resolve("framework-ext");
        deleteTree(ext);
        Files.createDirectories(ext.resolve("res/values"));
        Set<String> have = new HashSet<>();
        Map<String, Integer> typeIds = new HashMap<>();
        // Only package 0x01 lines match. For example, "spec resource 0x01020010 android:id/foo:"
        // yields type byte 02 and the key id/foo.
        Pattern spec = Pattern.compile("spec resource 0x01([0-9a-f]{2})[0-9a-f]{4} android:([a-z]+)/([^:]+):");
        // The dump is captured rather than printed; it is shown only if aapt fails.
        for (String line : run(List.of(AAPT, "dump", "resources", FRAMEWORK), null, true).split("\n")) {
            Matcher m = spec.matcher(line);
            if (!m.find()) continue;
            have.add(m.group(2) + "/" + m.group(3));
            // putIfAbsent keeps the first type byte seen for each type name; later entries of that
            // type are expected to share it.
            typeIds.putIfAbsent(m.group(2), Integer.parseInt(m.group(1), 16));
        }
        int skipped = 0;
        StringBuilder values = new StringBuilder("<resources>\n");
        int added = 0;
        // With a null parent, classes are found only in the android-all jar and the bootstrap
        // classes, not on this script's class path.
        try (URLClassLoader cl = new URLClassLoader(new URL[] {androidAll.toUri().toURL()}, null)) {
            // Each of these types has a matching case in define, which throws for any other type.
            for (String type : new String[] {"attr", "color", "dimen", "string", "integer", "bool", "id", "drawable"}) {
                Class<?> r;
                // A type absent from android-all is skipped rather than treated as an error.
                try { r = Class.forName("android.R$" + type, false, cl); } catch (ClassNotFoundException e) { continue; }
                for (Field f : r.getFields()) {
                    // Only static int fields are taken as resource ids.
                    if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
                    String name = f.getName();
                    // Symbols framework-res already has are left out, so the extension only adds
                    // what is missing.
                    if (have.contains(type + "/" + name)) continue;
                    int id = f.getInt(null);
                    // newer platforms give some ids in "staged" type ids (e.g. 0x01b7....): aapt v1 cannot declare those
                    if (!typeIds.containsKey(type) || ((id >> 16) & 0xff) != typeIds.get(type)) { skipped++; continue; }
                    // define gives a placeholder value; the next line's public tag pins the id to
                    // the real one.
                    values.append("  ").append(define(type, name)).append('\n');
                    // %08x zero-pads the id to eight hex digits, as aapt expects in the id
                    // attribute.
                    values.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
                    added++;
                }
            }
        }
        values.append("</resources>\n");
        // The file is written even when nothing was added, giving an empty resources element.
        Files.writeString(ext.resolve("res/values/public.xml"), values);
        Files.writeString(ext.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Path extApk = build.resolve("framework-ext.apk");
        // With -x, aapt keeps the 0x01 package byte of the public ids. No -I is given here because
        // the extension needs nothing from the framework.
        run(List.of(AAPT, "package", "-x", "-f", "-M", ext.resolve("AndroidManifest.xml").toString(),
                "-S", ext.resolve("res").toString(), "-F", extApk.toString()), null, false);

        // --- manifest: the app's, plus the <application> components, meta-data and permissions of the main-scope AARs ---
        Path merged = build.resolve("AndroidManifest.xml");
        List<Path> libManifests = new ArrayList<>();
        for (Path d : aarDirs) {
            // indexOf finds the right position only because the numbered prefixes make every dir
            // distinct.
            String aar = allAars.get(aarDirs.indexOf(d));
            // Only main-scope AARs contribute, so components of test-only libraries stay out of
            // the merged manifest.
            if (mainAars.contains(aar) && Files.exists(d.resolve("AndroidManifest.xml"))) libManifests.add(d.resolve("AndroidManifest.xml"));
        }
        // The count covers both new elements and meta-data merged into existing components.
        int mergedCount = mergeManifests(base.resolve("src/main/AndroidManifest.xml"), libManifests, pkg, merged);

        // --- link ---
        Path gen = build.resolve("generated-sources/r");
        // Old R sources are removed so that packages no longer linked leave no stale R.java
        // behind.
        deleteTree(gen);
        Files.createDirectories(gen);
        Path apk = build.resolve("resources.ap_");
        // -m writes R.java under package dirs inside -J. --auto-add-overlay lets later -S dirs add
        // new resources rather than only override ones already seen.
        List<String> cmd = new ArrayList<>(List.of(AAPT, "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "--min-sdk-version", minSdk, "--target-sdk-version", targetSdk,
                "-M", merged.toString()));
        Path appRes = base.resolve("src/main/res");
        // The app's res comes first, so it overrides any library resource with the same name.
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Path p : libRes) { cmd.add("-S"); cmd.add(p.toString()); }
        Path appAssets = base.resolve("src/main/assets");
        if (Files.isDirectory(appAssets)) { cmd.add("-A"); cmd.add(appAssets.toString()); }
        // Both -I packages are included, so a framework symbol resolves whether it comes from
        // framework-res or from the extension.
        cmd.addAll(List.of("-I", extApk.toString(), "-I", FRAMEWORK));
        // Each listed package gets an R class carrying the same ids as the app's R.
        if (!extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extraPackages)); }
        cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));
        run(cmd, null, false);

        // This is placed under test-classes, so the file is readable from the test class path as
        // com/android/tools/test_config.properties.
        Path cfg = build.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Properties p = new Properties();
        p.setProperty("android_merged_manifest", merged.toString());
        p.setProperty("android_resource_apk", apk.toString());
        p.setProperty("android_custom_package", pkg);
        try (Writer w = Files.newBufferedWriter(cfg)) { p.store(w, "written by scripts/AndroidRes.java"); }
        System.out.printf("AndroidRes: %d library manifest entries merged%n", mergedCount);
        System.out.printf("AndroidRes: %d AARs, %d with resources, %d macros expanded, %d framework symbols added (%d in staged type ids skipped), R for %s + %d library packages%n",
                aarDirs.size(), libRes.size(), macros.size(), added, skipped, pkg, extraPackages.size());
    }

    /**
     * Attributes are read by namespace URI, so android:name and tools:node are found whatever
     * prefix a manifest binds.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";

    /** A small manifest merger: adds what libraries declare (components, meta-data, permissions) unless the app has it. */
    /** The sources that the compilers see: every file under src/main/java but those that the pom lists as not yet built
     *  (property notBuilt, one path a line, relative to src/main/java), linked into target/src-built. */
    static void stageSources(Path src, Path out, String notBuiltText) throws IOException {
        // Entries are split on any whitespace, so newlines and spaces both separate paths; blank
        // pieces are dropped.
        Set<String> notBuilt = new HashSet<>();
        for (String l : notBuiltText.split("\\s+")) if (!l.isBlank()) notBuilt.add(l.trim());
        deleteTree(out);
        int n = 0;
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Backslashes become slashes so that names compare equal to the slash-separated
                // list.
                String rel = src.relativize(f).toString().replace('\\', '/');
                // remove runs first and consumes a listed entry, even a non-source one, so it is
                // not reported as missing. Anything other than .java or .kt is not staged.
                if (notBuilt.remove(rel) || !(rel.endsWith(".java") || rel.endsWith(".kt"))) continue;
                Path link = out.resolve(rel);
                Files.createDirectories(link.getParent());
                // Links point at absolute paths, so they still work whatever the current
                // directory.
                Files.createSymbolicLink(link, f.toAbsolutePath());
                n++;
            }
        }
        // Names left in the set matched no file, for example through a typo, and stop the build.
        if (!notBuilt.isEmpty()) fail("notBuilt names files that are not there: " + notBuilt);
        System.out.printf("AndroidRes: %d source files staged in %s%n", n, out);
    }

    /**
     * Reads the app manifest into a DOM, copies the chosen library elements in through
     * addIfAbsent, writes the result indented to out, and returns the number of additions.
     */
    static int mergeManifests(Path app, List<Path> libs, String pkg, Path out) throws Exception {
        javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getAttributeNS to find android:name and tools:node.
        f.setNamespaceAware(true);
        org.w3c.dom.Document doc = f.newDocumentBuilder().parse(app.toFile());
        org.w3c.dom.Element root = doc.getDocumentElement();
        org.w3c.dom.Element application = firstChild(root, "application");
        // A missing application element is created, so library components always have a parent.
        if (application == null) { application = doc.createElement("application"); root.appendChild(application); }
        Set<String> have = new HashSet<>();
        // Keys from the app's own declarations are seeded first, so an app entry always wins over
        // a library one with the same tag and name.
        collectNames(root, have);
        int added = 0;
        for (Path lib : libs) {
            org.w3c.dom.Element lroot = f.newDocumentBuilder().parse(lib.toFile()).getDocumentElement();
            String libPkg = lroot.getAttribute("package");
            for (org.w3c.dom.Element e : children(lroot)) {
                String tag = e.getTagName();
                // Only these four top-level tags are copied; any other top-level library element
                // is ignored.
                if (tag.equals("uses-permission") || tag.equals("uses-permission-sdk-23") || tag.equals("permission") || tag.equals("uses-feature")) {
                    added += addIfAbsent(doc, root, e, have, pkg, libPkg);
                } else if (tag.equals("application")) {
                    for (org.w3c.dom.Element c : children(e)) added += addIfAbsent(doc, application, c, have, pkg, libPkg);
                }
            }
        }
        javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
        // An untouched identity transformer writes the DOM as it stands; INDENT only adds
        // whitespace.
        t.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
        t.transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(out.toFile()));
        return added;
    }

    /**
     * Returns 1 for a new element, the count of merged meta-data for a repeated component, or 0
     * when it skips the element.
     */
    static int addIfAbsent(org.w3c.dom.Document doc, org.w3c.dom.Element parent, org.w3c.dom.Element e, Set<String> have, String pkg, String libPkg) {
        // Elements marked tools:node="remove" or "removeAll" are never copied.
        if ("remove".equals(e.getAttributeNS(TOOLS_NS, "node")) || "removeAll".equals(e.getAttributeNS(TOOLS_NS, "node"))) return 0;
        String name = e.getAttributeNS(ANDROID_NS, "name");
        // A relative name takes the library's package. For example, ".Foo" in com.example.lib
        // becomes com.example.lib.Foo.
        if (name.startsWith(".")) name = libPkg + name;
        String key = e.getTagName() + ":" + name;
        // Nameless elements are skipped, because their key cannot be told apart from another
        // nameless element with the same tag.
        if (name.isEmpty()) return 0;
        // A false return from add means this tag and name is already present.
        if (!have.add(key)) {
            // same component declared again (e.g. Firebase's ComponentDiscoveryService in every firebase AAR): merge its <meta-data>
            org.w3c.dom.Element existing = null;
            for (org.w3c.dom.Element c : children(parent))
                if (c.getTagName().equals(e.getTagName()) && name.equals(c.getAttributeNS(ANDROID_NS, "name"))) existing = c;
            if (existing == null) return 0;
            Set<String> inner = new HashSet<>();
            // Keys of every child already present, so only new meta-data is added.
            for (org.w3c.dom.Element c : children(existing)) inner.add(c.getTagName() + ":" + c.getAttributeNS(ANDROID_NS, "name"));
            int n = 0;
            for (org.w3c.dom.Element c : children(e)) {
                // Only meta-data children with a name not yet present are merged; other child
                // elements of the repeat are dropped.
                if (!c.getTagName().equals("meta-data") || !inner.add("meta-data:" + c.getAttributeNS(ANDROID_NS, "name"))) continue;
                // importNode makes a deep copy owned by the app document, which appendChild
                // requires.
                org.w3c.dom.Element copy = (org.w3c.dom.Element) doc.importNode(c, true);
                fixAttributes(copy, pkg, libPkg);
                existing.appendChild(copy);
                n++;
            }
            return n;
        }
        org.w3c.dom.Element copy = (org.w3c.dom.Element) doc.importNode(e, true);
        fixAttributes(copy, pkg, libPkg);
        parent.appendChild(copy);
        return 1;
    }

    static void fixAttributes(org.w3c.dom.Element e, String pkg, String libPkg) {
        org.w3c.dom.NamedNodeMap attrs = e.getAttributes();
        // Walking backwards keeps the remaining indexes valid when a tools attribute is removed
        // from the map.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            org.w3c.dom.Attr a = (org.w3c.dom.Attr) attrs.item(i);
            if (TOOLS_NS.equals(a.getNamespaceURI())) { e.removeAttributeNode(a); continue; }
            // ${applicationId} is replaced by the app package in every attribute, not only in
            // names.
            String v = a.getValue().replace("${applicationId}", pkg);
            // Only android:name values get the package prefix, for example ".Receiver" on a nested
            // element.
            if (ANDROID_NS.equals(a.getNamespaceURI()) && a.getLocalName().equals("name") && v.startsWith(".")) v = libPkg + v;
            a.setValue(v);
        }
        for (org.w3c.dom.Element c : children(e)) fixAttributes(c, pkg, libPkg);
    }

    /**
     * Descends only into application, so names nested inside components are not collected.
     */
    static void collectNames(org.w3c.dom.Element root, Set<String> have) {
        for (org.w3c.dom.Element e : children(root)) {
            if (!e.getAttributeNS(ANDROID_NS, "name").isEmpty()) have.add(e.getTagName() + ":" + e.getAttributeNS(ANDROID_NS, "name"));
            if (e.getTagName().equals("application")) collectNames(e, have);
        }
    }

    /**
     * Returns null when no child element has that tag.
     */
    static org.w3c.dom.Element firstChild(org.w3c.dom.Element e, String tag) {
        for (org.w3c.dom.Element c : children(e)) if (c.getTagName().equals(tag)) return c;
        return null;
    }

    /**
     * Text and comment nodes are skipped. The result is a separate list, so callers can append to
     * the parent while iterating over it.
     */
    static List<org.w3c.dom.Element> children(org.w3c.dom.Element e) {
        List<org.w3c.dom.Element> out = new ArrayList<>();
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof org.w3c.dom.Element) out.add((org.w3c.dom.Element) n);
        return out;
    }

    static List<String> readPathList(Path file) throws IOException {
        // A missing file gives an empty list; entries are split on the platform path separator,
        // which is a colon on Unix.
        String s = Files.exists(file) ? Files.readString(file).trim() : "";
        List<String> out = new ArrayList<>();
        for (String e : s.split(File.pathSeparator)) if (!e.isBlank()) out.add(e.trim());
        return out;
    }

    static boolean keepClassEntry(String name) {
        // Module descriptors and top-level META-INF signature files (.SF, .RSA, .DSA, .EC) are
        // left out of the merged class tree.
        return !(name.endsWith("module-info.class") || name.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)"));
    }

    static void unzip(Path zip, Path dest, java.util.function.Predicate<String> keep) throws IOException {
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(Files.newInputStream(zip))) {
            for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // A null predicate keeps every entry.
                if (keep != null && !keep.test(e.getName())) continue;
                Path out = dest.resolve(e.getName()).normalize();
                // An entry whose normalised path leaves dest, for example through ../, raises
                // IOException. dest is absolute here, so the prefix test works.
                if (!out.startsWith(dest)) throw new IOException("bad zip entry " + e.getName());
                // Directory entries only create folders, and parent folders are also created for
                // file entries whose directory entry is missing.
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Returns a placeholder definition for one symbol: a neutral value for each type, with strings
     * using their own name as text.
     */
    static String define(String type, String name) {
        switch (type) {
            case "attr": return "<attr name=\"" + name + "\" format=\"reference|color|float|dimension|integer|boolean|string|fraction\"/>";
            case "color": return "<color name=\"" + name + "\">#ff808080</color>";
            case "dimen": return "<dimen name=\"" + name + "\">0dp</dimen>";
            case "string": return "<string name=\"" + name + "\">" + name + "</string>";
            case "integer": return "<integer name=\"" + name + "\">0</integer>";
            case "bool": return "<bool name=\"" + name + "\">false</bool>";
            case "id": return "<item type=\"id\" name=\"" + name + "\"/>";
            case "drawable": return "<drawable name=\"" + name + "\">#00000000</drawable>";
            default: throw new IllegalArgumentException(type);
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // A regex is used instead of an XML parser. The required whitespace before package keeps
        // it from matching a longer attribute name, and DOTALL lets the tag span lines.
        Matcher m = Pattern.compile("<manifest\\b[^>]*?\\spackage=\"([^\"]+)\"", Pattern.DOTALL)
                .matcher(Files.readString(manifest, StandardCharsets.UTF_8));
        // Returns null both when the manifest has no package attribute and when the file is
        // missing.
        return m.find() ? m.group(1) : null;
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static List<Path> xmlFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            // The list is collected inside the try, so the walk is closed before callers rewrite
            // the files.
            return s.filter(f -> f.toString().endsWith(".xml") && Files.isRegularFile(f)).collect(Collectors.toList());
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            // A walk visits a directory before its contents, so each target folder exists before
            // its files are copied.
            for (Path src : (Iterable<Path>) s::iterator) {
                Path dst = to.resolve(from.relativize(src).toString());
                if (Files.isDirectory(src)) Files.createDirectories(dst);
                else Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts children before their parents, so each directory is empty when it
            // is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }

    static String run(List<String> cmd, Path dir, boolean capture) throws Exception {
        // stderr is merged into stdout, so a single stream holds all of the tool's messages.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (dir != null) pb.directory(dir.toFile());
        Process pr;
        try { pr = pb.start(); } catch (IOException e) {
            fail("cannot run " + cmd.get(0) + " (apt-get install -y aapt android-framework-res): " + e.getMessage());
            return null;
        }
        // All output is read before waitFor, so a tool that fills its pipe cannot block while the
        // script waits.
        String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = pr.waitFor();
        if (!capture && !out.isBlank()) System.out.print(out);
        if (rc != 0) {
            // For captured runs the output is shown only on failure, cut to its first 20000
            // characters.
            if (capture) System.out.print(out.length() > 20000 ? out.substring(0, 20000) : out);
            // The message names at most the first three words of the command.
            fail(String.join(" ", cmd.subList(0, Math.min(cmd.size(), 3))) + " ... exited " + rc);
        }
        return out;
    }

    static void fail(String msg) {
        System.err.println("AndroidRes: " + msg);
        // The JVM exits here with status 1, so callers never see this method return.
        System.exit(1);
    }
}
