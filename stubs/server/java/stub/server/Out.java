// Stand-in for the book service's output formats (stub book server): JSON text, the catalogue file bookfile.tar,
// chapter text, the whole-book zip and solid-colour PNG images, each in the form the app's readers expect.
package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Out {
    /** Chapter text charset: FileUtils.saveChapter stores and readChapterText reads GB2312. */
    static final Charset TEXT = Charset.forName("GB2312");
    /** The app's decode key for bookfile.tar as the code holds it (utils/FileUtils keyLength/keyChars). */
    private static final char[] KEY = {'0', '0', '0', '0'};

    private Out() {
    }

    /** JSON text that is put in as it is (a nested object or array). */
    static final class Raw {
        final String json;

        Raw(String json) {
            this.json = json;
        }
    }

    /** {"k1":v1,...}: String values are quoted, Number and Boolean written bare, Raw as given, List as an array. */
    static String obj(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (i > 0) b.append(',');
            b.append(str(String.valueOf(kv[i]))).append(':').append(val(kv[i + 1]));
        }
        return b.append('}').toString();
    }

    static Raw raw(String json) {
        return new Raw(json);
    }

    /** An object to put in a list. */
    static Raw item(Object... kv) {
        return new Raw(obj(kv));
    }

    static String arr(List<?> items) {
        StringBuilder b = new StringBuilder("[");
        for (Object o : items) {
            if (b.length() > 1) b.append(',');
            b.append(val(o));
        }
        return b.append(']').toString();
    }

    private static String val(Object v) {
        if (v instanceof Raw) return ((Raw) v).json;
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof List) return arr((List<?>) v);
        return str(v == null ? "" : v.toString());
    }

    static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c == '\r') b.append("\\r");
            else if (c == '\t') b.append("\\t");
            else if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * bookfile.tar: the catalogue JSON, fully URL-encoded (HttpBookCatalog URL-decodes it), then each byte i rotated
     * left by i % 8 and XORed with KEY[i % KEY.length], the inverse of FileUtils.readBookFile.
     */
    static byte[] catalogFile(Store.Book b) {
        List<Raw> items = new ArrayList<Raw>();
        String source = enc(Store.INFO_PAGE + b.id);
        items.add(item("Id", b.id + "00", "Title", b.volume, "Type", 1, "Source", "", "UpdateTime", b.updated));
        for (Store.Chapter c : b.chapters)
            items.add(item("Id", c.id, "Title", c.title, "Type", 0, "Source", source, "UpdateTime", b.updated));
        String json = obj("info", raw(obj("UpdateTime", String.valueOf(b.updated))),
                "chapters", raw(obj("Chapterlist", items)));
        byte[] p = ascii(enc(json));
        byte[] out = new byte[p.length];
        for (int i = 0; i < p.length; i++) {
            int v = p[i] & 0xff, r = i % 8;
            int rot = ((v << r) | (v >>> (8 - r))) & 0xff;
            out[i] = (byte) (rot ^ KEY[i % KEY.length]);
        }
        return out;
    }

    /** A chapter as served at .../<chapterId>.txt: paragraphs joined by CRLF, in GB2312. */
    static byte[] chapterText(Store.Chapter c) {
        return c.text.getBytes(TEXT);
    }

    /** The whole book: one top-level <chapterId>.txt entry per chapter, plain GB2312 (FileUtils.unzip obfuscates on write). */
    static byte[] bookZip(Store.Book b) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (Store.Chapter c : b.chapters) {
            zip.putNextEntry(new ZipEntry(c.id + ".txt"));
            zip.write(chapterText(c));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    /** A w x h PNG of one colour (0xRRGGBB). */
    static byte[] png(int w, int h, int rgb) throws IOException {
        byte[] rows = new byte[h * (1 + w * 3)];
        for (int y = 0, i = 0; y < h; y++) {
            rows[i++] = 0;
            for (int x = 0; x < w; x++) {
                rows[i++] = (byte) (rgb >> 16);
                rows[i++] = (byte) (rgb >> 8);
                rows[i++] = (byte) rgb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(rows);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        int32(ihdr, w);
        int32(ihdr, h);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int32(out, data.length);
        byte[] t = ascii(type);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(t);
        out.write(data);
        int32(out, (int) crc.getValue());
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    static byte[] ascii(String s) {
        return s.getBytes(Charset.forName("US-ASCII"));
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + html(title) + "</title></head><body><h2>" + html(title) + "</h2>" + body + "</body></html>";
    }

    static String get(Map<String, String> m, String k) {
        String v = m.get(k);
        return v == null ? "" : v;
    }
}
