/*
 * Robolectric test of the FileProvider registered under the authority below. It writes a file into
 * the app's files directory, gets a content URI for it and reads it back through the
 * ContentResolver. It then checks the MIME type and the OpenableColumns name and size. Last, it
 * checks that a file in the data directory outside the shared files is refused. The write helper
 * makes both files.
 */
package galnono.launcher.component.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenericFileProviderTest {

    /**
     * getUriForFile finds the provider by this authority.
     */
    private static final String AUTHORITY = "galnono.launcher.provider";

    /**
     * Creates or overwrites the file, and closes the stream before returning so the bytes are on
     * disk when the provider reads them.
     */
    private static File write(File dir, String name, byte[] bytes) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    // FileProvider keeps its paths for the process, and Robolectric gives each test its own files
    // directory: so one test reads the paths once.
    @Test
    public void sharesTheAppsFilesAndRefusesOthers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] bytes = "shared".getBytes(StandardCharsets.UTF_8);
        Uri uri = FileProvider.getUriForFile(context, AUTHORITY, write(context.getFilesDir(), "note.txt", bytes));
        ContentResolver resolver = context.getContentResolver();

        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // The type comes from the ".txt" extension of the shared file.
        assertEquals("text/plain", resolver.getType(uri));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("note.txt", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // SIZE is the file's length: "shared" is 6 bytes in UTF-8.
            assertEquals(bytes.length, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }

        // The data directory holds the files directory, but a file placed directly in it lies
        // under no path the provider shares, so getUriForFile throws.
        File outside = write(context.getDataDir(), "secret.txt", new byte[] {1});
        assertThrows(IllegalArgumentException.class, () -> FileProvider.getUriForFile(context, AUTHORITY, outside));
    }
}
