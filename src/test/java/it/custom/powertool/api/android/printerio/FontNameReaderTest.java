/*
 * Builds a minimal TrueType file in memory, with a 12-byte offset table, one table record and a
 * name table holding a single family record, then writes it to a temporary file and checks that
 * FontNameReader reads that family back as its only FontInfo.
 */
package it.custom.powertool.api.android.printerio;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class FontNameReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void familyStoredAtTheEndOfTheNameTable() throws Exception {
        byte[] family = "Tiny".getBytes(StandardCharsets.UTF_16BE);
        // The name table is its 6-byte header (format, count, string offset), one 12-byte name
        // record and the 8 bytes of "Tiny" in UTF-16BE, so 26 bytes, and the whole buffer is 12 +
        // 16 + 26 = 54 bytes.
        int nameLength = 6 + 12 + family.length;
        ByteBuffer font = ByteBuffer.allocate(12 + 16 + nameLength);
        // sfnt header and one table record: 'name' at 28
        font.putInt(0x00010000).putShort((short) 1).putShort((short) 0).putShort((short) 0).putShort((short) 0);
        font.putInt(0x6E616D65).putInt(0).putInt(28).putInt(nameLength);
        // name table: one Microsoft family record (id 1) whose string ends the table
        font.putShort((short) 0).putShort((short) 1).putShort((short) 18);
        // Platform 3, encoding 1, a language, name id 1, length 8 and offset 0 from the storage
        // start at 18, so the string fills bytes 18 to 25 and ends on the table's last byte.
        font.putShort((short) 3).putShort((short) 1).putShort((short) 0x409).putShort((short) 1)
                .putShort((short) family.length).putShort((short) 0);
        font.put(family);
        File file = tmp.newFile("tiny.ttf");
        Files.write(file.toPath(), font.array());

        List<FontInfo> names = new FontNameReader().readFontNames(file.getPath());
        // A single entry means the string that ends exactly at the table boundary is neither
        // dropped nor read past.
        assertEquals(1, names.size());
        assertEquals("Tiny", names.get(0).name);
    }
}
