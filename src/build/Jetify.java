import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

/**
 * Build helper run by exec-maven-plugin before AndroidPrep, with jetifier-processor on the class path:
 * rewrites, in place, every library archive (*.aar, *.jar) in the given directories whose classes or XML still
 * name android.support.* types, to the androidx names (Jetifier's default config), as the Android Gradle plugin's
 * android.enableJetifier does. androidx.* archives are left alone: they keep a few AIDL classes in android.support.*.
 * A rewritten archive is newer than its copy in ~/.m2, so maven-dependency-plugin keeps it, and it is scanned
 * (no longer matching) but not rewritten again on the next build.
 *
 * Usage: java -cp JETIFIER_CLASSPATH Jetify.java DIR...
 */
public class Jetify {
  @SuppressWarnings("deprecation")
  public static void main(String[] args) throws Exception {
    List<Path> todo = new ArrayList<>();
    for (String d : args) {
      Path dir = Paths.get(d);
      if (!Files.isDirectory(dir)) continue;
      try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.{aar,jar}")) {
        for (Path p : ds) {
          String n = p.getFileName().toString();
          if (n.startsWith("androidx.") || n.startsWith("com.android.support.")) continue;
          try (InputStream in = new BufferedInputStream(Files.newInputStream(p))) { if (namesSupport(in)) todo.add(p); }
        }
      }
    }
    if (todo.isEmpty()) return;
    Processor proc = Processor.Companion.createProcessor(ConfigParser.INSTANCE.loadDefaultConfig(),
        false /* reversedMode */, false /* rewritingSupportLib */, true /* useFallbackIfTypeIsMissing */, null, null);
    for (Path p : todo) {
      Path tmp = p.resolveSibling(p.getFileName() + ".jetified.tmp");
      Files.deleteIfExists(tmp);
      proc.transform2(Set.of(new FileMapping(p.toFile(), tmp.toFile())), true, false);
      Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
      try (InputStream in = Files.newInputStream(p)) {
        System.out.println("[Jetify] " + p.getFileName() + (namesSupport(in) ? " (android.support names left)" : ""));
      }
    }
  }

  /** Whether a zip (or a jar nested in it) has a class naming android/support/ or an XML file naming android.support. */
  static boolean namesSupport(InputStream in) throws IOException {
    try (ZipInputStream z = new ZipInputStream(in)) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        String n = e.getName();
        if (n.endsWith(".jar") && namesSupport(new ByteArrayInputStream(z.readAllBytes()))) return true;
        if (!n.endsWith(".class") && !n.endsWith(".xml")) continue;
        String s = new String(z.readAllBytes(), "ISO-8859-1");
        if (s.contains("android/support/") || n.endsWith(".xml") && s.contains("android.support.")) return true;
      }
    }
    return false;
  }
}
