/*
 * Replaces the download step: after the base task's receive returns, the first entry of the zip is
 * copied into the target file. The zip is removed whether or not the copy succeeds.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import com.pelveno.converter.reader.filedocumentmanager.webapis.DownLoadGetTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;

/** DownloadActivity for a zipped result: the zip goes into the "zipPath" folder, its file is taken out to "filePath", then the zip is deleted. */
public class DownloadZipActivity extends DownloadActivity {

    @Override
    void download() {
        final File zip = new File(getIntent().getStringExtra("zipPath"), file.getName() + ".zip");
        new DownLoadGetTask(this, downloadFileHandler, zip.toString()) {
            @Override
            protected String receive(InputStream in) throws IOException {
                // Runs the base receive first, so the zip is opened only after that call has
                // returned.
                super.receive(in);
                try (ZipInputStream z = new ZipInputStream(new FileInputStream(zip))) {
                    // A zip with no entries raises an IOException instead of leaving an empty
                    // output file.
                    if (z.getNextEntry() == null) {
                        throw new IOException("empty zip");
                    }
                    try (OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        // Copies only the first entry; any later entries in the zip are ignored.
                        for (int n; (n = z.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                } finally {
                    // In the finally block, so the zip is deleted on failure as well.
                    zip.delete();
                }
                // The task gets back the extracted file's path, not the zip's.
                return file.toString();
            }
        }.execute(finalURL);
    }
}
