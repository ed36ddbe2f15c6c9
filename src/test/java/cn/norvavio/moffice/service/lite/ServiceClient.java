package cn.norvavio.moffice.service.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * What the service tests share: a client that binds a service by its action as another app
 * would, and the small documents it hands over.
 */
final class ServiceClient {
    private ServiceClient() {
    }

    /**
     * Resolves the action through the manifest, creates that service and binds it; the binder is
     * seen as from another process.
     */
    static IBinder bind(String action) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        assertNotNull("no service for " + action, info);
        Class<? extends Service> cls = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        return remote(Robolectric.buildService(cls, intent).create().get().onBind(intent));
    }

    /**
     * A binder that hides the local object, so that a client takes its proxy and every call goes
     * through the parcels and the service's onTransact.
     */
    static IBinder remote(IBinder local) {
        return local == null ? null : new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    /** The next answer of a callback, running the main thread's work while waiting. */
    static <T> T await(BlockingQueue<T> answers) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            T answer = answers.poll(50, TimeUnit.MILLISECONDS);
            if (answer != null) {
                return answer;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no answer within 60 s");
    }

    /** A writer document of two pages: a page break between its paragraphs. */
    static File docx(File dir) throws IOException {
        return zip(new File(dir, "report.docx"), "word/document.xml", "<w:document><w:body>"
                + "<w:p><w:r><w:t>First page</w:t></w:r></w:p>"
                + "<w:p><w:r><w:br w:type=\"page\"/></w:r></w:p>"
                + "<w:p><w:r><w:t>Second page</w:t></w:r></w:p></w:body></w:document>");
    }

    /** A workbook of two sheets. */
    static File xlsx(File dir) throws IOException {
        String sheet = "<worksheet><sheetData><row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\"><v>%d</v></c>"
                + "</row></sheetData></worksheet>";
        return zip(new File(dir, "budget.xlsx"), "xl/workbook.xml", "<workbook/>",
                "xl/sharedStrings.xml", "<sst><si><t>Total</t></si></sst>",
                "xl/worksheets/sheet1.xml", String.format(sheet, 1), "xl/worksheets/sheet2.xml", String.format(sheet, 2));
    }

    static File pdf(File dir) throws IOException {
        File file = new File(dir, "paper.pdf");
        Files.write(file.toPath(), ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R >> endobj\n"
                + "4 0 obj << /Length 38 >> stream\nBT /F1 12 Tf 50 800 Td (Abstract) Tj ET\nendstream endobj\n"
                + "trailer << /Root 1 0 R >>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    /** The page count of a PDF file, after checking its header. */
    static int pdfPages(File file) throws IOException {
        assertEquals("%PDF-", new String(Files.readAllBytes(file.toPath()), 0, 5, StandardCharsets.ISO_8859_1));
        try (PDDocument pdf = PDDocument.load(file)) {
            return pdf.getNumberOfPages();
        }
    }

    private static File zip(File file, String... entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return file;
    }
}
