/*
 * Build step: packages src/main/AndroidManifest.xml and src/main/res with Debian's aapt into
 * target/nova.ap_, the resource apk that Robolectric reads.
 *
 * Two things Debian's aapt (Android 10) can't do are made up for here:
 * - it knows no foregroundServiceType "microphone", so it gets a copy of the manifest without
 *   that attribute (Robolectric reads the manifest itself from the source file);
 * - it wants attr as resource type 1, where R.java has color (0x7f01....). public.xml gives color
 *   type 6, and this swaps the two type ids in resources.arsc, so the ids in R.java hold.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class PackRes {
  static final int ATTR = 1, COLOR = 6;

  public static void main(String[] a) throws Exception {
    Path dir = Files.createDirectories(Path.of("target/aapt"));
    Path manifest = dir.resolve("AndroidManifest.xml"), raw = dir.resolve("raw.ap_");
    Files.writeString(manifest, Files.readString(Path.of("src/main/AndroidManifest.xml"))
        .replaceAll("\\s*android:foregroundServiceType=\"[^\"]*\"", ""));
    Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(), "-S", "src/main/res",
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", raw.toString()).inheritIO().start();
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    try (ZipFile in = new ZipFile(raw.toFile());
         ZipOutputStream out = new ZipOutputStream(new FileOutputStream("target/nova.ap_"))) {
      for (ZipEntry e : java.util.Collections.list(in.entries())) {
        byte[] b = in.getInputStream(e).readAllBytes();
        ZipEntry o = new ZipEntry(e.getName());
        if (e.getName().equals("resources.arsc")) {
          swapTypes(ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN));
          CRC32 crc = new CRC32(); crc.update(b);
          o.setMethod(ZipEntry.STORED); o.setSize(b.length); o.setCrc(crc.getValue());
        }
        out.putNextEntry(o); out.write(b); out.closeEntry();
      }
    }
  }

  /** Swaps types ATTR and COLOR: their names in the type string pool and the ids of their chunks. */
  static void swapTypes(ByteBuffer t) {
    int pkg = t.getShort(2);                               // after the table header
    while (t.getShort(pkg) != 0x0200) pkg += t.getInt(pkg + 4);
    int pool = pkg + t.getInt(pkg + 8 + 4 + 256);          // ResTable_package.typeStrings
    int o1 = pool + t.getShort(pool + 2) + 4 * (ATTR - 1), o2 = pool + t.getShort(pool + 2) + 4 * (COLOR - 1);
    int s = t.getInt(o1); t.putInt(o1, t.getInt(o2)); t.putInt(o2, s);
    int end = pkg + t.getInt(pkg + 4);
    for (int c = pkg + t.getShort(pkg + 2); c < end; c += t.getInt(c + 4)) {
      int type = t.getShort(c);
      if (type != 0x0201 && type != 0x0202) continue;      // RES_TABLE_TYPE_TYPE, RES_TABLE_TYPE_SPEC_TYPE
      int id = t.get(c + 8);
      if (id == ATTR) t.put(c + 8, (byte) COLOR); else if (id == COLOR) t.put(c + 8, (byte) ATTR);
    }
  }
}
