// Part of the stand-in for the document engine (used by the snapshot and PDF export stand-ins):
// reads the text of a document page by page. A page is a part of a writer document up to an
// explicit page break, a worksheet (rows on lines, cells split by tabs), a slide, a text stream
// of a PDF, or the whole of a text file (form feeds start pages).
package cn.norvavio.io.file.parser;

import cn.norvavio.io.file.FileFormatEnum;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class DocumentText {
    private static final Pattern DOCX = Pattern.compile(
            "<w:t(?:\\s[^>]*)?>([^<]*)</w:t>|(</w:p>)|(<w:br\\s[^>]*w:type=\"page\"[^>]*/>)|(<w:tab/>)");
    private static final Pattern PPTX = Pattern.compile("<a:t>([^<]*)</a:t>|(</a:p>)");
    private static final Pattern CELL = Pattern.compile(
            "<c\\s([^>]*?)(?:/>|>(.*?)</c>)|(</row>)", Pattern.DOTALL);
    private static final Pattern TEXT = Pattern.compile("<t(?:\\s[^>]*)?>([^<]*)</t>");
    private static final Pattern VALUE = Pattern.compile("<v>([^<]*)</v>");
    private static final Pattern NUMBERED = Pattern.compile("(\\d+)\\.xml$");
    private static final Pattern STREAM = Pattern.compile(
            "<<((?:(?!<<|>>).|<<[^<>]*>>)*)>>\\s*stream\\r?\\n", Pattern.DOTALL);
    private static final Pattern PDF_TEXT = Pattern.compile("\\((.*?)(?<!\\\\)\\)\\s*Tj|(T\\*|Td|TD)");

    private DocumentText() {
    }

    /**
     * The text of each page of the file, at least one (maybe empty) page.
     */
    public static List<String> pages(File file) throws IOException {
        FileFormatEnum format = new FileParser(file).parse();
        List<String> pages;
        switch (format) {
            case DOCX:
                pages = docx(file);
                break;
            case XLSX:
                pages = xlsx(file);
                break;
            case PPTX:
                pages = pptx(file);
                break;
            case PDF:
                pages = pdf(file);
                break;
            case TXT:
            case CSV:
            case RTF:
                pages = Arrays.asList(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\f"));
                break;
            default:
                pages = new ArrayList<>(List.of(printable(Files.readAllBytes(file.toPath()))));
                break;
        }
        return pages.isEmpty() ? List.of("") : pages;
    }

    private static List<String> docx(File file) throws IOException {
        List<String> pages = new ArrayList<>();
        StringBuilder page = new StringBuilder();
        Matcher m = DOCX.matcher(entry(file, "word/document.xml"));
        while (m.find()) {
            if (m.group(1) != null) {
                page.append(unescape(m.group(1)));
            } else if (m.group(2) != null) {
                page.append('\n');
            } else if (m.group(3) != null) {
                pages.add(page.toString());
                page.setLength(0);
            } else {
                page.append('\t');
            }
        }
        pages.add(page.toString());
        return pages;
    }

    private static List<String> xlsx(File file) throws IOException {
        List<String> shared = new ArrayList<>();
        String sst = entry(file, "xl/sharedStrings.xml");
        for (String si : sst.split("</si>")) {
            Matcher t = TEXT.matcher(si);
            StringBuilder s = new StringBuilder();
            while (t.find()) {
                s.append(unescape(t.group(1)));
            }
            shared.add(s.toString());
        }
        List<String> pages = new ArrayList<>();
        for (String sheet : numbered(file, "xl/worksheets/sheet")) {
            StringBuilder page = new StringBuilder();
            Matcher m = CELL.matcher(sheet);
            boolean rowStart = true;
            while (m.find()) {
                if (m.group(3) != null) {
                    page.append('\n');
                    rowStart = true;
                    continue;
                }
                String body = m.group(2) == null ? "" : m.group(2);
                String value;
                if (m.group(1).contains("t=\"s\"")) {
                    Matcher v = VALUE.matcher(body);
                    value = v.find() ? shared.get(Integer.parseInt(v.group(1).trim())) : "";
                } else {
                    Matcher t = TEXT.matcher(body);
                    Matcher v = VALUE.matcher(body);
                    value = t.find() ? unescape(t.group(1)) : v.find() ? unescape(v.group(1)) : "";
                }
                page.append(rowStart ? "" : "\t").append(value);
                rowStart = false;
            }
            pages.add(page.toString());
        }
        return pages;
    }

    private static List<String> pptx(File file) throws IOException {
        List<String> pages = new ArrayList<>();
        for (String slide : numbered(file, "ppt/slides/slide")) {
            StringBuilder page = new StringBuilder();
            Matcher m = PPTX.matcher(slide);
            while (m.find()) {
                page.append(m.group(1) != null ? unescape(m.group(1)) : "\n");
            }
            pages.add(page.toString());
        }
        return pages;
    }

    private static List<String> pdf(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        String all = new String(bytes, StandardCharsets.ISO_8859_1);
        List<String> pages = new ArrayList<>();
        Matcher s = STREAM.matcher(all);
        while (s.find()) {
            int end = all.indexOf("endstream", s.end());
            if (end < 0) {
                break;
            }
            byte[] data = Arrays.copyOfRange(bytes, s.end(), end);
            if (s.group(1).contains("/FlateDecode")) {
                data = inflate(data);
            }
            String content = new String(data, StandardCharsets.ISO_8859_1);
            if (!content.contains("BT")) {
                continue;
            }
            StringBuilder page = new StringBuilder();
            Matcher t = PDF_TEXT.matcher(content);
            while (t.find()) {
                if (t.group(1) != null) {
                    page.append(t.group(1).replaceAll("\\\\(.)", "$1"));
                } else if (page.length() > 0) {
                    page.append('\n');
                }
            }
            pages.add(page.toString());
        }
        return pages;
    }

    private static byte[] inflate(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            // a broken stream gives what was inflated so far
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    /**
     * Runs of at least four printable characters, as in a binary file whose layout is not read.
     */
    private static String printable(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        StringBuilder run = new StringBuilder();
        for (byte b : bytes) {
            if (b >= 32 && b < 127) {
                run.append((char) b);
                continue;
            }
            if (run.length() >= 4) {
                text.append(run).append('\n');
            }
            run.setLength(0);
        }
        return text.append(run.length() >= 4 ? run : "").toString();
    }

    /**
     * The zip entries prefix + N + ".xml" in the order of N.
     */
    private static List<String> numbered(File file, String prefix) throws IOException {
        TreeMap<Integer, String> parts = new TreeMap<>();
        try (ZipFile zip = new ZipFile(file)) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                Matcher m = NUMBERED.matcher(e.getName());
                if (e.getName().startsWith(prefix) && m.find()
                        && e.getName().length() == prefix.length() + m.group().length()) {
                    try (InputStream in = zip.getInputStream(e)) {
                        parts.put(Integer.parseInt(m.group(1)), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            }
        }
        return new ArrayList<>(parts.values());
    }

    private static String entry(File file, String name) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry e = zip.getEntry(name);
            if (e == null) {
                return "";
            }
            try (InputStream in = zip.getInputStream(e)) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    private static String unescape(String xml) {
        Matcher m = Pattern.compile("&(#x?[0-9a-fA-F]+|amp|lt|gt|quot|apos);").matcher(xml);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String r;
            switch (e) {
                case "amp": r = "&"; break;
                case "lt": r = "<"; break;
                case "gt": r = ">"; break;
                case "quot": r = "\""; break;
                case "apos": r = "'"; break;
                default:
                    r = new String(Character.toChars(e.startsWith("#x")
                            ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
            }
            m.appendReplacement(out, Matcher.quoteReplacement(r));
        }
        return m.appendTail(out).toString();
    }
}
