/*
 * Prepares an Android project for a plain JDK build in one static pass, with all steps sharing
 * static state. opt holds the key=value arguments, fwAttrs the framework's attribute names, macros
 * the macro bodies, placeholderAttrs the android: attrs the framework lacks, and stats the rewrite
 * counts printed at the end. Order in main matters: loadFrameworkAttrs and collectMacros must run
 * before copyRes, because fixValues and expandMacros read their sets. copyRes must finish before
 * the placeholder file is written. runAapt then writes the app R.txt that writeLibraryR reads to
 * give each library package its ids.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Build helper run by exec-maven-plugin (java source launcher, JDK only, no dependencies).
 *
 *  1. unzips every AAR copied by maven-dependency-plugin (target/aar-files/{main,test}/*.aar)
 *     into target/aars/NAME/ (test: target/test-aars/NAME/);
 *  2. extracts classes.jar and libs/*.jar of each AAR into target/classes (test: target/test-classes);
 *  3. copies src/main/res and each AAR's res/ into target/aar-res/{_app,NAME}/res, rewritten so that Debian's aapt 10 accepts what
 *     was written for aapt2 (macros, <id>, % dimens, forward @id, redefined android: attrs, -vNN dirs above maxApi);
 *  4. runs aapt package over src/main/res + those res dirs, writing the app's R.java, R.txt and resources.ap_,
 *     then one small R.java per library package from the library's own R.txt;
 *  5. writes com/android/tools/test_config.properties into target/test-classes for Robolectric;
 *  6. copies the source roots (src/main/java, stubs/android) into target/included-src, less the files
 *     that src/build/excluded-sources.txt names (globs, one a line): the sources that compile so far.
 *
 * Usage: java AndroidPrep.java key=value ...   (see the pom for the keys)
 */
public class AndroidPrep {
  /**
   * Filled by main from the key=value arguments; a key that was not passed reads as null, so
   * Paths.get(opt.get(...)) throws for any required key that is absent.
   */
  static Map<String, String> opt = new HashMap<>();
  static Path target, basedir;
  /**
   * Highest API level kept: copyRes drops res dirs whose trailing vNN qualifier is above it; 29
   * when the key is not given.
   */
  static int maxApi;
  /**
   * Names without the android: prefix; empty until loadFrameworkAttrs runs, and with an empty set
   * unknownAndroidAttr would treat every android: attr as unknown.
   */
  static Set<String> fwAttrs = new HashSet<>();
  /**
   * Macro name to trimmed body; a later put replaces an earlier one, so for a name defined twice
   * the last res dir collected wins.
   */
  static Map<String, String> macros = new HashMap<>();
  /**
   * Local names such as android_lStar gathered by fixValues; the TreeSet keeps the generated attr
   * file sorted and free of duplicates.
   */
  static Set<String> placeholderAttrs = new TreeSet<>();
  static Map<String, Integer> stats = new TreeMap<>();   // what the rewrite had to change, for the log
  static void count(String what) { stats.merge(what, 1, Integer::sum); }
  /**
   * Matches vNN at the start of a dir name or after a dash, at its end: values-v31 gives 31,
   * values-night-v27 gives 27, and layout-sw600dp has no match.
   */
  static final Pattern API_QUAL = Pattern.compile("(^|-)v(\\d+)$");

  public static void main(String[] args) throws Exception {
    // Splits each argument at its first '=', so a value may itself contain '='; an argument
    // without '=' makes indexOf return -1, and substring(0, -1) throws.
    for (String a : args) { int i = a.indexOf('='); opt.put(a.substring(0, i), a.substring(i + 1)); }
    basedir = Paths.get(opt.get("basedir"));
    target = Paths.get(opt.get("buildDir"));
    maxApi = Integer.parseInt(opt.getOrDefault("maxApi", "29"));
    long t0 = System.currentTimeMillis();
    // Source copying depends on nothing below and runs only when srcOut is given.
    if (opt.containsKey("srcOut")) copySources();

    // Main AARs are unpacked with nothing skipped, and their names are then passed to the test
    // pass, so an AAR present in both is unpacked and extracted only for main.
    List<Path> mainAars = unpackAll(target.resolve("aar-files/main"), target.resolve("aars"), Set.of());
    Set<String> mainNames = mainAars.stream().map(d -> d.getFileName().toString()).collect(Collectors.toSet());
    List<Path> testAars = unpackAll(target.resolve("aar-files/test"), target.resolve("test-aars"), mainNames);
    // Unlike unpacking, which a stamp guards, extraction unzips the jars into the classes dirs on
    // every run, overwriting existing entries.
    for (Path d : mainAars) extractClasses(d, target.resolve("classes"));
    for (Path d : testAars) extractClasses(d, target.resolve("test-classes"));

    // Throws when aapt yields no attrs, so the build stops before any res is rewritten against an
    // empty set.
    loadFrameworkAttrs();
    // Macros come only from main AARs and the app; test AARs are not scanned.
    for (Path d : mainAars) collectMacros(d.resolve("res"));
    collectMacros(Paths.get(opt.get("res")));             // the app's own macros, collected last so they win
    Path resOut = target.resolve("aar-res");
    // The output tree is rebuilt on each run, so files from an earlier run that no longer have a
    // source never reach aapt.
    deleteTree(resOut);
    List<String> resDirs = new ArrayList<>();
    Map<String, Path> packages = new LinkedHashMap<>();   // library package -> its R.txt
    String appPackage = opt.get("package");
    Path appRes = Paths.get(opt.get("res"));            // the app's own res gets the same rewrite, and comes first
    // copyRes returns false when it wrote nothing, for example when there are only empty dirs or
    // only dirs above maxApi, and such a dir is not passed to aapt.
    if (Files.isDirectory(appRes) && copyRes(appRes, resOut.resolve("_app/res"))) resDirs.add(resOut.resolve("_app/res").toString());
    for (Path d : mainAars) {
      String pkg = manifestPackage(d.resolve("AndroidManifest.xml"));
      // AARs without a manifest package or an R.txt, and the app's own package, get no library R.
      // putIfAbsent keeps the first AAR, in sorted file-name order, for a package named twice.
      if (pkg != null && !pkg.equals(appPackage) && Files.exists(d.resolve("R.txt"))) packages.putIfAbsent(pkg, d.resolve("R.txt"));
      Path res = d.resolve("res");
      if (!Files.isDirectory(res)) continue;
      // Each AAR gets its own output dir named after its unpacked dir, so equal file names from
      // two AARs never collide.
      Path out = resOut.resolve(d.getFileName()).resolve("res");
      if (copyRes(res, out)) resDirs.add(out.toString());
    }
    if (!placeholderAttrs.isEmpty()) {                    // define the stand-ins for unknown android: attrs
      Path f = resOut.resolve("_placeholders/res/values/placeholder_attrs.xml");
      Files.createDirectories(f.getParent());
      StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
      for (String a : placeholderAttrs)
        sb.append("  <attr name=\"").append(a).append("\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n");
      Files.write(f, sb.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));
      // Added after every other res dir, as a res root containing values/placeholder_attrs.xml.
      resDirs.add(f.getParent().getParent().toString());
    }
    runAapt(resDirs, packages);
    writeTestConfig();
    System.out.printf("[AndroidPrep] %d main AARs, %d test AARs, %d res dirs, %d R packages in %d ms; rewrites: %s%n",
        mainAars.size(), testAars.size(), resDirs.size(), packages.size() + 1, System.currentTimeMillis() - t0, stats);
  }

  // ---------------------------------------------------------------- unpacking
  /** Unzips from/NAME.aar to to/NAME/ (skipping names in skip), re-unzipping only when the AAR is newer. */
  static List<Path> unpackAll(Path from, Path to, Set<String> skip) throws IOException {
    List<Path> out = new ArrayList<>();
    // A missing source dir gives an empty list, so a build with no test AARs carries on.
    if (!Files.isDirectory(from)) return out;
    List<Path> aars;
    // Sorted, so the returned list, and every first-wins choice made from it later, follows
    // file-name order.
    try (Stream<Path> s = Files.list(from)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    for (Path aar : aars) {
      String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      if (skip.contains(name)) continue;
      Path dir = to.resolve(name);
      Path stamp = dir.resolve(".unpacked");
      // Re-unpacks when there is no stamp or the stamp is older than the AAR; an AAR rewritten in
      // place after the last unpack therefore gets a fresh directory.
      if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) < 0) {
        deleteTree(dir);
        unzip(aar, dir, n -> true);
        // Needed even after unzip, because unzip creates dirs only for file entries and an AAR
        // with none would leave nowhere to write the stamp.
        Files.createDirectories(dir);
        Files.write(stamp, new byte[0]);
      }
      out.add(dir);
    }
    return out;
  }

  /**
   * Receives the entry name as stored in the zip, with forward slashes.
   */
  interface NameFilter { boolean accept(String name); }

  static void unzip(Path zip, Path dest, NameFilter f) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      ZipEntry e;
      while ((e = in.getNextEntry()) != null) {
        // Directory entries are skipped; each file's parent dirs are created as it is written.
        if (e.isDirectory() || !f.accept(e.getName())) continue;
        Path p = dest.resolve(e.getName()).normalize();
        // Entries whose normalized path leaves dest, such as ../x, are skipped.
        if (!p.startsWith(dest)) continue;
        Files.createDirectories(p.getParent());
        // An entry whose name already exists overwrites it, so when extractClasses writes several
        // jars into one dir, the jar written last wins on a clash.
        Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void extractClasses(Path aarDir, Path dest) throws IOException {
    List<Path> jars = new ArrayList<>();
    if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
    Path libs = aarDir.resolve("libs");
    // The libs jars follow classes.jar in unsorted listing order, so they overwrite it on a clash.
    if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
    // The filter leaves out each jar's manifest, module-info.class and the multi-release overlays
    // under META-INF/versions, so only base classes land in dest.
    for (Path j : jars)
      unzip(j, dest, n -> !n.equals("META-INF/MANIFEST.MF") && !n.endsWith("module-info.class") && !n.startsWith("META-INF/versions/"));
  }

  // ---------------------------------------------------------------- resources
  static void loadFrameworkAttrs() throws Exception {
    // Merging stderr into stdout lets one reader drain everything aapt prints, so the process
    // cannot stall on a full error pipe.
    Process p = new ProcessBuilder(opt.get("aapt"), "dump", "resources", opt.get("framework")).redirectErrorStream(true).start();
    // Keeps the text between android:attr/ and the colon; a line naming android:attr/textColor:
    // adds textColor.
    Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/(\\S+):");
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      String l;
      while ((l = r.readLine()) != null) { Matcher m = spec.matcher(l); if (m.find()) fwAttrs.add(m.group(1)); }
    }
    // The exit code is not read; the empty check below is what stops the build when the dump
    // printed no attrs.
    p.waitFor();
    if (fwAttrs.isEmpty()) throw new IllegalStateException("no framework attrs read from " + opt.get("framework"));
  }

  static DocumentBuilder db() throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // Without namespaces, names such as android:name stay literal strings, which is what
    // unknownAndroidAttr and the android: prefix checks compare against.
    f.setNamespaceAware(false);
    return f.newDocumentBuilder();
  }

  static void collectMacros(Path res) throws Exception {
    if (!Files.isDirectory(res)) return;
    try (Stream<Path> s = Files.walk(res)) {
      // Only files directly inside a values* dir are read, and the raw-text test skips parsing any
      // file without a macro tag.
      for (Path p : s.filter(x -> x.getParent().getFileName().toString().startsWith("values") && x.toString().endsWith(".xml")).collect(Collectors.toList())) {
        if (!new String(Files.readAllBytes(p), StandardCharsets.UTF_8).contains("<macro")) continue;
        NodeList nl = db().parse(p.toFile()).getElementsByTagName("macro");
        for (int i = 0; i < nl.getLength(); i++) {
          Element e = (Element) nl.item(i);
          // The body is trimmed; a name defined twice keeps the last definition read.
          macros.put(e.getAttribute("name"), e.getTextContent().trim());
        }
      }
    }
  }

  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

  static String expandMacros(String s) {
    // Each pass replaces every ref once, and a body that names another macro is resolved on the
    // next pass. If a maps to @macro/b and b to 8dp, pass 1 gives @macro/b and pass 2 gives 8dp. A
    // cycle stops after 10 passes with @macro/ text left.
    for (int depth = 0; depth < 10 && s.contains("@macro/"); depth++) {
      Matcher m = MACRO_REF.matcher(s);
      StringBuilder sb = new StringBuilder();
      while (m.find()) {
        String v = macros.get(m.group(1));
        // An unknown macro aborts the build rather than leaving a ref aapt 10 cannot read.
        if (v == null) throw new IllegalStateException("unknown macro " + m.group(1));
        // quoteReplacement keeps any $ or \ in a macro body literal.
        m.appendReplacement(sb, Matcher.quoteReplacement(v));
      }
      m.appendTail(sb);
      s = sb.toString();
    }
    return s;
  }

  /** Returns true if anything was copied. */
  static boolean copyRes(Path res, Path out) throws Exception {
    boolean any = false;
    List<Path> dirs;
    // Only direct subdirs of res are visited; loose files at the res top level are not copied.
    try (Stream<Path> s = Files.list(res)) { dirs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
    for (Path dir : dirs) {
      String name = dir.getFileName().toString();
      Matcher m = API_QUAL.matcher(name);
      if (m.find() && Integer.parseInt(m.group(2)) > maxApi) { count("dropped-dir>v" + maxApi); continue; }  // e.g. values-v31
      List<Path> files;
      try (Stream<Path> s = Files.list(dir)) { files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
      for (Path f : files) {
        Path dst = out.resolve(name).resolve(f.getFileName().toString());
        Files.createDirectories(dst.getParent());
        // Values XML is parsed and rewritten through the DOM; other XML is edited as plain text,
        // so its layout and comments are written back unchanged.
        if (name.startsWith("values") && f.toString().endsWith(".xml")) {
          fixValues(f, dst);
        } else if (f.toString().endsWith(".xml")) {
          String x = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
          if (x.contains("@macro/")) { count("macro-refs-expanded-in-files"); x = expandMacros(x); }
          if (x.contains("\"@id/")) { count("files-@id-to-@+id"); x = x.replace("\"@id/", "\"@+id/"); }  // aapt 10 rejects forward @id refs
          Files.write(dst, x.getBytes(StandardCharsets.UTF_8));
        } else {
          // Images and other non-XML files are copied byte for byte.
          Files.copy(f, dst, StandardCopyOption.REPLACE_EXISTING);
        }
        any = true;
      }
    }
    return any;
  }

  static boolean unknownAndroidAttr(String name) {
    // True only for android:-prefixed names absent from the framework set. android:lStar counts
    // when the framework has no lStar; a plain name like colorPrimary never does.
    return name.startsWith("android:") && !fwAttrs.contains(name.substring("android:".length()));
  }

  static void fixValues(Path in, Path out) throws Exception {
    Document doc = db().parse(in.toFile());
    Element root = doc.getDocumentElement();
    // Children are copied to a list first because the loop removes and replaces them, which would
    // break a walk along live sibling links.
    List<Node> kids = children(root);
    for (Node n : kids) {
      if (!(n instanceof Element)) continue;
      Element e = (Element) n;
      switch (e.getTagName()) {
        case "macro":                           // aapt2-only; references are expanded in place
          root.removeChild(e);
          count("macro-removed");
          break;
        case "id": {                            // <id name="x"/> -> <item type="id" name="x"/>
          Element item = doc.createElement("item");
          item.setAttribute("type", "id");
          item.setAttribute("name", e.getAttribute("name"));
          root.replaceChild(item, e);
          count("id-to-item");
          break;
        }
        case "dimen": {                         // <dimen>30%</dimen> is a fraction: aapt 10 wants it spelled out
          // Only a trailing % triggers the change: 30% becomes an item of type dimen with format
          // fraction, while 16dp stays a dimen.
          if (e.getTextContent().trim().endsWith("%")) {
            Element item = doc.createElement("item");
            item.setAttribute("name", e.getAttribute("name"));
            item.setAttribute("type", "dimen");
            item.setAttribute("format", "fraction");
            item.setTextContent(e.getTextContent().trim());
            root.replaceChild(item, e);
            count("percent-dimen-to-fraction");
          }
          break;
        }
        case "declare-styleable": {             // duplicates, android: attrs unknown to / redefined against the framework
          // seen is per styleable, so one attr listed in two styleables is kept in both.
          Set<String> seen = new HashSet<>();
          for (Node c : children(e)) {
            if (!(c instanceof Element) || !((Element) c).getTagName().equals("attr")) continue;
            String an = ((Element) c).getAttribute("name");
            // The second and later attrs of one name are removed; the first stays.
            if (!seen.add(an)) { e.removeChild(c); count("styleable-duplicate-attr"); continue; }
            if (unknownAndroidAttr(an)) {               // e.g. android:lStar (API 31): keep the styleable index
              String local = "android_" + an.substring("android:".length());   // same R symbol: Foo_android_lStar
              placeholderAttrs.add(local);
              Element ph = doc.createElement("attr");
              ph.setAttribute("name", local);
              e.replaceChild(ph, c);
              count("styleable-unknown-android-attr");
              continue;
            }
            if (an.startsWith("android:")) {            // a framework attr may be referenced, not redefined
              if (((Element) c).hasAttribute("format")) count("styleable-android-attr-format");
              ((Element) c).removeAttribute("format");
              // Child enum or flag values are removed along with format, leaving a bare reference
              // to the framework attr.
              for (Node cc : children(c)) c.removeChild(cc);
            }
          }
          break;
        }
        case "style": {                          // drop items for android: attrs newer than the framework
          for (Node c : children(e)) {
            if (c instanceof Element && ((Element) c).getTagName().equals("item") && unknownAndroidAttr(((Element) c).getAttribute("name"))) {
              e.removeChild(c);
              count("style-item-unknown-android-attr");
            }
          }
          break;
        }
        default:
      }
    }
    // Runs after the element rewrites and covers every text node, CDATA node and attribute left in
    // the tree.
    expandMacroText(root);
    // An identity Transformer serialises the edited DOM as UTF-8 to out.
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    try (OutputStream os = Files.newOutputStream(out)) { t.transform(new DOMSource(doc), new StreamResult(os)); }
  }

  static void expandMacroText(Node n) {
    if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
      String v = n.getNodeValue();
      if (v != null && v.contains("@macro/")) n.setNodeValue(expandMacros(v));
    }
    if (n instanceof Element) {
      NamedNodeMap at = n.getAttributes();
      for (int i = 0; i < at.getLength(); i++) {
        Node a = at.item(i);
        if (a.getNodeValue().contains("@macro/")) a.setNodeValue(expandMacros(a.getNodeValue()));
      }
    }
    for (Node c : children(n)) expandMacroText(c);
  }

  /**
   * Returns a snapshot of the children, so callers may remove or replace nodes while looping over
   * it.
   */
  static List<Node> children(Node n) {
    List<Node> l = new ArrayList<>();
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) l.add(c);
    return l;
  }

  static String manifestPackage(Path manifest) throws Exception {
    if (!Files.exists(manifest)) return null;
    String p = db().parse(manifest.toFile()).getDocumentElement().getAttribute("package");
    // getAttribute returns an empty string for a missing attribute, and that is mapped to null so
    // callers test one case.
    return p.isEmpty() ? null : p;
  }

  // ---------------------------------------------------------------- aapt
  static void runAapt(List<String> resDirs, Map<String, Path> packages) throws Exception {
    Path gen = Paths.get(opt.get("genDir"));
    // gen is cleared first, so R files for packages that are no longer present do not survive into
    // the compile.
    deleteTree(gen);
    Files.createDirectories(gen);
    Path apk = Paths.get(opt.get("apk"));
    Files.createDirectories(apk.getParent());
    // -m writes R.java under package dirs in gen, and the app R path read at the end of this
    // method relies on that layout.
    List<String> cmd = new ArrayList<>(List.of(opt.get("aapt"), "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
        "-M", opt.get("manifest"), "-I", opt.get("framework"), "-J", gen.toString(), "-F", apk.toString()));
    // resDirs order is kept: the app's res, then the AARs in name order, then the placeholders.
    for (String d : resDirs) { cmd.add("-S"); cmd.add(d); }
    // When the key is absent the path is "-", which is not expected to be a directory, so -A is
    // left off.
    Path assets = Paths.get(opt.getOrDefault("assets", "-"));
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    Path symbols = target.resolve("r-txt");
    Files.createDirectories(symbols);
    cmd.add("--output-text-symbols"); cmd.add(symbols.toString());
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // All output is read before waitFor, so aapt cannot block on a full pipe; on failure it is
    // printed together with the full command.
    String outText = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    if (rc != 0) {
      System.err.println(outText);
      throw new IllegalStateException("aapt failed (" + rc + "): " + String.join(" ", cmd));
    }
    if (!outText.isBlank()) System.out.println(outText.trim());
    writeLibraryR(gen, symbols.resolve("R.txt"), packages);
    // the help SDK reads the app's resources as com.melvinia.beacon.ui.R, with the same ids
    String appR = new String(Files.readAllBytes(gen.resolve(opt.get("package").replace('.', '/')).resolve("R.java")), StandardCharsets.UTF_8)
        .replace("package " + opt.get("package") + ";", "package com.melvinia.beacon.ui;");
    // Only the package line changes, so both R classes hold identical ids; the replace assumes
    // aapt writes the declaration exactly as "package X;".
    Path sdkR = Files.createDirectories(gen.resolve("com/melvinia/beacon/ui"));
    Files.write(sdkR.resolve("R.java"), appR.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * aapt's --extra-packages would write the full 2.5 MB R.java once per library package (63 here: 150 MB of source).
   * Instead, as the Android Gradle plugin does, each library gets an R class holding only the symbols named in its
   * own R.txt, with the ids aapt gave them in the app's R.txt.
   */
  static void writeLibraryR(Path gen, Path appRTxt, Map<String, Path> packages) throws IOException {
    Map<String, String> ids = new HashMap<>();     // "attr colorPrimary" -> "0x7f..." or "{ ... }"
    for (String l : Files.readAllLines(appRTxt)) {
      // A limit of 4 keeps the value whole, including a styleable array written as "{ a, b }" with
      // spaces.
      String[] p = l.split(" ", 4);
      if (p.length == 4) ids.put(p[1] + " " + p[2], p[3]);
    }
    Set<String> missing = new TreeSet<>();
    for (Map.Entry<String, Path> e : packages.entrySet()) {
      // The TreeMap orders the nested classes by type name, so the generated source is stable from
      // run to run.
      Map<String, StringBuilder> byType = new TreeMap<>();
      // Skips a type/name pair repeated within one R.txt, since a second field of the same name
      // would not compile.
      Set<String> done = new HashSet<>();
      for (String l : Files.readAllLines(e.getValue())) {
        String[] p = l.split(" ", 4);
        // Lines with fewer than three parts carry no type and name and are skipped.
        if (p.length < 3) continue;
        if (!done.add(p[1] + " " + p[2])) continue;
        String v = ids.get(p[1] + " " + p[2]);
        if (v == null) {            // dropped (v31-only, aapt2-only) or gone from a newer dependency
          missing.add(p[1] + "/" + p[2]);
          // A missing styleable has no array to give, so it is left out rather than set to 0.
          if (p[1].equals("styleable")) continue;
          v = "0";                  // id 0 = "no resource": a lookup fails with NotFoundException, not NoSuchFieldError
        }
        // The field type comes from the library's line and the value from the app's. An "int[]
        // styleable Foo" line whose app value is "{ a, b }" becomes "public static final int[] Foo
        // = { a, b};".
        byType.computeIfAbsent(p[1], k -> new StringBuilder())
            .append("    public static final ").append(p[0]).append(' ').append(p[2]).append(" = ")
            .append(v.replace(" }", "}")).append(";\n");
      }
      // A library whose R.txt yields no fields gets no R class.
      if (byType.isEmpty()) continue;
      StringBuilder src = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n  private R() {}\n");
      byType.forEach((type, body) -> src.append("  public static final class ").append(type).append(" {\n    private ")
          .append(type).append("() {}\n").append(body).append("  }\n"));
      src.append("}\n");
      Path f = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
      Files.createDirectories(f.getParent());
      Files.write(f, src.toString().getBytes(StandardCharsets.UTF_8));
    }
    // missing spans all libraries, sorted and de-duplicated, and is written only when non-empty.
    if (!missing.isEmpty()) {
      Path f = target.resolve("r-txt/missing-symbols.txt");
      Files.write(f, missing);
      System.out.println("[AndroidPrep] " + missing.size() + " library R symbols have no resource (id 0; styleables left out): " + f);
    }
  }

  static void writeTestConfig() throws IOException {
    // Written under test-classes, so the file sits on the test class path.
    Path f = target.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(f.getParent());
    // Absolute paths keep the values independent of the working directory the tests run in.
    String s = "android_merged_manifest=" + Paths.get(opt.get("manifest")).toAbsolutePath() + "\n"
        + "android_resource_apk=" + Paths.get(opt.get("apk")).toAbsolutePath() + "\n"
        + "android_custom_package=" + opt.get("package") + "\n";
    Files.write(f, s.getBytes(StandardCharsets.UTF_8));
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // Reverse order puts children before their parents, so each dir is already empty when it is
      // deleted: a/b/c.txt, then a/b, then a.
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
  }

  static void copySources() throws IOException {
    Path out = Paths.get(opt.get("srcOut"));
    deleteTree(out);
    List<PathMatcher> ex = new ArrayList<>();
    Path list = Paths.get(opt.get("excludes"));
    // A missing excludes file means nothing is left out; blank lines and lines starting with # are
    // ignored.
    if (Files.exists(list)) for (String l : Files.readAllLines(list)) {
      l = l.trim();
      if (!l.isEmpty() && !l.startsWith("#")) ex.add(FileSystems.getDefault().getPathMatcher("glob:" + l));
    }
    int n = 0, skipped = 0;
    // srcRoots is comma-separated, and roots that do not exist are skipped.
    for (String root : opt.get("srcRoots").split(",")) {
      Path r = Paths.get(root);
      if (!Files.isDirectory(r)) continue;
      List<Path> files;
      try (Stream<Path> s = Files.walk(r)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
      for (Path f : files) {
        Path rel = r.relativize(f);
        if (ex.stream().anyMatch(m -> m.matches(rel))) { skipped++; continue; }
        // Two roots holding the same relative path write to one destination, and the root listed
        // later wins.
        Path dst = out.resolve(rel.toString());
        Files.createDirectories(dst.getParent());
        Files.copy(f, dst, StandardCopyOption.REPLACE_EXISTING);
        n++;
      }
    }
    System.out.println("[AndroidPrep] sources: " + n + " copied, " + skipped + " left out (" + list.getFileName() + ")");
  }
}
