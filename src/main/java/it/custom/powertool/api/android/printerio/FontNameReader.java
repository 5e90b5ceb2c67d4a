/*
 * Extracts font family and subfamily names from a single font file or a font collection.
 * readFontNames opens the file into the shared file field, checks the first 32-bit tag, and either
 * reads a list of table-directory offsets or uses offset 0, then calls readNameRecord for each
 * directory. readNameRecord walks the table directory, loads the name table into memory and keeps
 * the first usable Mac or Microsoft record for name IDs 1 and 2. Every multi-byte value is read
 * big-endian through the small helpers at the bottom, and any I/O failure in readFontNames yields
 * null.
 */
package it.custom.powertool.api.android.printerio;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the font name records from a font file directly using <code>java.io.RandomAccessFile</code>.
 */
class FontNameReader {

  /**
   * Set by readFontNames and used by every helper, so the helpers only work during that call, and
   * concurrent calls on one instance would share this handle.
   */
  private RandomAccessFile file = null;

  public List<FontInfo> readFontNames(String fileName) {
    List<FontInfo> result = null;
    try {
      file = new RandomAccessFile(fileName, "r");
      int tag = readInt32();
      if (tag == 0x74746366) {
        // 'ttcf' (TrueType collection)
        readInt32(); // version, skipped
        int numFonts = readInt32();
        // Each offset takes 4 bytes, so the count cannot exceed the remaining bytes divided by 4;
        // for example, a 100-byte file with the pointer at 12 allows at most 22 fonts, which keeps
        // a bogus count from allocating a huge array.
        if (numFonts > 0 && numFonts <= (file.length() - file.getFilePointer()) / 4) {
          result = new ArrayList<FontInfo>();
          int[] ulTableDirectoryOffsets = new int[numFonts];
          for (int i=0; i<numFonts; i++) {
            ulTableDirectoryOffsets[i] = readInt32();
          }
          for (int i=0; i<numFonts; i++) {
            FontInfo info = readNameRecord(ulTableDirectoryOffsets[i]);
            // Fonts without a usable family name are dropped, so the list can be shorter than
            // numFonts or even empty.
            if (info != null)
              result.add(info);
          }
        }
      } else {
        FontInfo info = readNameRecord(0);
        if (info != null) {
          result = new ArrayList<FontInfo>();
          result.add(info);
        }
      }
    } catch (FileNotFoundException e) {
      // On failure the whole list is discarded rather than returning the fonts read so far.
      result = null;
    } catch (IOException e) {
      result = null;
    }

    // Reached on both the success and the error paths; a failure while closing does not change the
    // result.
    try {
      if (file != null)
        file.close();
    } catch (IOException ioe) {
      // ignored
    }

    return result;
  }

  /**
   * Returns null unless a family name is found; the subfamily stays "" when no matching record
   * exists.
   */
  private FontInfo readNameRecord(int startPos) {
    String fontFamily = null;
    String fontSubFamily = "";
    boolean foundFontFamily = false;
    boolean foundFontSubFamily = false;

    try {
      file.seek(startPos);
      int tag;
      tag = readInt32();
      // Only two version tags are accepted; anything else returns null before the directory is
      // read.
      if (tag != 0x74727565 && tag != 0x00010000) {
        // not a TTF file
        return null;
      }

      // These four reads must happen in order so that the pointer reaches the first 16-byte
      // directory entry at startPos + 12.
      int numTables = readUInt16();
      int searchRange = readUInt16(); // skipped
      int entrySelector = readUInt16(); // skipped
      int rangeShift = readUInt16(); // skipped

      for (int i=0; i<numTables; i++) {
        int tableTag = readInt32();
        int tableCheckSum = readInt32(); // skipped
        int tableOffset = readInt32();
        int tableLength = readInt32();

        if (tableTag != 0x6E616D65) {
          // does not contain name information
          continue;
        }

        // Rejects negative offsets and tables running past the end of the file; the minimum of 6
        // bytes guarantees that the header fields read at offsets 2 and 4 exist.
        if (!isTableInFile(tableOffset, tableLength)) {
          continue;
        }

        byte[] data = new byte[tableLength];
        file.seek(tableOffset);
        readFully(data);
        // The name table header holds the record count at byte 2 and the string storage offset at
        // byte 4; records start at byte 6.
        int nRecords = readUInt16At(data, 2);
        int stringOffset = readUInt16At(data, 4);
        for (int j=0; j<nRecords; j++) {
          // Each record is 12 bytes: platform at +0, name ID at +6, length at +8, string offset at
          // +10; for example, record j=2 starts at byte 30.
          int recordOffset = 6 + j*12;
          // Stops when the declared count claims more records than the table holds.
          if (recordOffset + 12 > data.length) {
            break;
          }
          int nameId = readUInt16At(data, recordOffset+6);
          int platform = readUInt16At(data, recordOffset);
          if(
              !foundFontFamily &&
              ((nameId == 1 && platform == 0x0001) || // Mac
              (nameId == 1 && platform == 0x0003) // Microsoft
                  ))
          {
            int length = readUInt16At(data, recordOffset+8);
            int offset = readUInt16At(data, recordOffset+10);
            int start = offset + stringOffset;
            // A string reaching outside the table only skips this record, so a later record for
            // the same name can still match.
            if (start < 0 || start+length > data.length) {
              continue;
            }
            byte[] chars = new byte[length];
            for (int k=0; k<length; k++) chars[k] = data[start + k];
            // Microsoft strings are decoded as UTF-16 (big-endian without a BOM); Mac strings use
            // the platform default charset.
            if (platform == 0x0003)
              fontFamily = new String(chars, "UTF-16");
            else
              fontFamily = new String(chars);
            foundFontFamily = true;
            if (foundFontSubFamily) {
              break;
            }
          }
          if(
              !foundFontSubFamily &&
              ((nameId == 2 && platform == 0x0001) || // Mac
               (nameId == 2 && platform == 0x0003) // Microsoft
                   ))
          {
            int length = readUInt16At(data, recordOffset+8);
            int offset = readUInt16At(data, recordOffset+10);
            int start = offset + stringOffset;
            if (start < 0 || start+length > data.length) {
              continue;
            }
            byte[] chars = new byte[length];
            for (int k=0; k<length; k++) chars[k] = data[start + k];
            if (platform == 0x0003)
              fontSubFamily = new String(chars, "UTF-16");
            else
              fontSubFamily = new String(chars);
            foundFontSubFamily = true;
            if (foundFontFamily) {
              break;
            }
          }
        }

        if(foundFontFamily && foundFontSubFamily) {
          break;
        }
      }
    } catch (IOException e) {
      // keep whatever was found before the error
    }

    return (!foundFontFamily || fontFamily == null) ? null : new FontInfo(fontFamily, fontSubFamily);
  }

  /**
   * Same directory walk as readNameRecord but looks only for name ID 1; unlike readNameRecord, an
   * I/O error returns null instead of keeping a name found earlier.
   */
  private String readFontFamily(int startPos) {
    String fontFamily = null;
    boolean foundFontFamily = false;

    try {
      file.seek(startPos);
      int tag;
      tag = readInt32();
      if (tag != 0x74727565 && tag != 0x00010000) {
        // not a TTF file
        return null;
      }

      int numTables = readUInt16();
      int searchRange = readUInt16(); // skipped
      int entrySelector = readUInt16(); // skipped
      int rangeShift = readUInt16(); // skipped

      for (int i=0; i<numTables; i++) {
        int tableTag = readInt32();
        int tableCheckSum = readInt32(); // skipped
        int tableOffset = readInt32();
        int tableLength = readInt32();

        if (tableTag != 0x6E616D65) {
          // does not contain name information
          continue;
        }

        if (!isTableInFile(tableOffset, tableLength)) {
          continue;
        }

        byte[] data = new byte[tableLength];
        file.seek(tableOffset);
        readFully(data);
        int nRecords = readUInt16At(data, 2);
        int stringOffset = readUInt16At(data, 4);
        for (int j=0; j<nRecords; j++) {
          int recordOffset = 6 + j*12;
          if (recordOffset + 12 > data.length) {
            break;
          }
          int nameId = readUInt16At(data, recordOffset+6);
          int platform = readUInt16At(data, recordOffset);
          if(
              (nameId == 1 && platform == 0x0001) || // Mac
              (nameId == 1 && platform == 0x0003) // Microsoft
            )
          {
            int length = readUInt16At(data, recordOffset+8);
            int offset = readUInt16At(data, recordOffset+10);
            int start = offset + stringOffset;
            if (start < 0 || start+length > data.length) {
              continue;
            }
            byte[] chars = new byte[length];
            for (int k=0; k<length; k++) chars[k] = data[start + k];
            if (platform == 0x0003)
              fontFamily = new String(chars, "UTF-16");
            else
              fontFamily = new String(chars);
            foundFontFamily = true;
            break;
          }
        }
        if (foundFontFamily) {
          break;
        }
      }
    } catch (IOException e) {
      return null;
    }

    return fontFamily;
  }

  private boolean isTableInFile(int tableOffset, int tableLength) throws IOException {
    // The long cast keeps the sum from wrapping; in int arithmetic, 0x7FFFFFF0 + 0x20 would become
    // negative and pass the length check.
    return tableOffset >= 0 && tableLength >= 6 && (long) tableOffset + tableLength <= file.length();
  }

  private int readUnsignedByte() throws IOException {
    return file.read() & 0xFF;
  }

  private int readUInt16() throws IOException {
    // Big-endian: the bytes 0x01, 0x02 give 258.
    return (readUnsignedByte() << 8) | readUnsignedByte();
  }

  /**
   * The result is a signed int, so a value of 0x80000000 or more comes out negative, which is why
   * offsets are checked for >= 0.
   */
  private int readInt32() throws IOException {
    return (readUnsignedByte() << 24) |
           (readUnsignedByte() << 16) |
           (readUnsignedByte() << 8) |
            readUnsignedByte();
  }

  private void readFully(byte[] data) throws IOException {
    // A single read must fill the whole buffer; a short read is reported as an IOException.
    if (file.read(data) != data.length)
      throw new IOException();
  }

  private int readUInt16At(byte[] data, int pos) {
    // The caller must keep pos + 1 inside data, which the record bounds check above ensures.
    return ((data[pos] & 0xFF)<<8) | (data[pos+1] & 0xFF);
  }

}
