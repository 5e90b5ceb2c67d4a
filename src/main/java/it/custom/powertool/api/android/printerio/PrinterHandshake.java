package it.custom.powertool.api.android.printerio;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.CustomPrinter;

import java.util.ArrayList;
import java.util.List;

/**
 * Verifies a printer by a random challenge/response exchange, caching the outcome per printer name
 * so repeated calls do not always talk to the device.
 */
public class PrinterHandshake {

   private static final int CHALLENGE_LENGTH = 16;

   private static final int RESPONSE_TIMEOUT_MS = 5000;
   private static final int READ_TIMEOUT_MS = 2000;
   private static final int WRITE_TIMEOUT_MS = 2000;

   // A cached successful result is reused until the printer has been unused for this long
   private static final int REVALIDATE_AFTER_MS = 10 * 60 * 1000;
   // Minimum time between two handshakes with the same printer
   private static final int MIN_RECHECK_INTERVAL_MS = 60 * 1000;

   private static List<PrinterEntry> entries = null;
   private static final String ACCESS_LOCK = "lockAccess";

   private static int[] HEADER_BYTES = new int[] { 31, 1, 2 };
   private static int[] TRAILER_BYTES = new int[] { 16, 17, 18 };

   public static boolean verifyPrinter(CustomPrinter printer) throws CustomException
   {
      String printerName = printer.getPrinterName();
      boolean result = false;

      // All cache reads and writes happen under this lock, and the handshake itself runs inside
      // it, so concurrent callers wait up to the full response timeout.
      synchronized (ACCESS_LOCK)
      {
         PrinterEntry entry = findEntry(printerName);

         if (entry == null)
         {
            entry = createEntry(printerName);
         }

         if (entry != null)
         {
            boolean doHandshake = true;

            if (entry.useCount != 0 && entry.lastResult)
            {
               long timeElapsedUnused = System.currentTimeMillis() - entry.lastUsed;
               long timeSinceLastCheck = System.currentTimeMillis() - entry.lastChecked;

               // A cached success is reused unless the printer sat unused for over 10 minutes and
               // the last handshake is over a minute old; a failed or first check always
               // handshakes.
               doHandshake = (timeElapsedUnused > REVALIDATE_AFTER_MS && timeSinceLastCheck > MIN_RECHECK_INTERVAL_MS);
            }

            if (doHandshake)
            {
               result = handshake(printer);

               // Update only when handshaking with the printer
               entry.lastResult = result;
               entry.lastChecked = System.currentTimeMillis();
            }
            else result = entry.lastResult;

            // Use count and last-used time advance on every call, cached or not, so steady use
            // keeps a good result from expiring.
            entry.useCount++;
            entry.lastUsed = System.currentTimeMillis();
         }
      }

      return result;
   }

   private static PrinterEntry findEntry(String printerName)
   {
      int entryIdx = -1;

      if (entries == null) entries = new ArrayList<PrinterEntry>();

      for(int i = 0; i < entries.size(); i++)
      {
         if (entries.get(i).printerName.equals(printerName))
         {
            entryIdx = i;
            break;
         }
      }

      return entryIdx != -1 ? entries.get(entryIdx) : null;
   }

   private static PrinterEntry createEntry(String printerName)
   {
      PrinterEntry entry;

      if (entries == null) entries = new ArrayList<PrinterEntry>();

      entry = new PrinterEntry(printerName);

      entries.add(entry);

      return entry;
   }

   private static boolean handshake(CustomPrinter printer) throws CustomException
   {
      printer.setReadTimeout(READ_TIMEOUT_MS);
      printer.setWriteTimeout(WRITE_TIMEOUT_MS);

      boolean result = false;

      result = performChallenge(printer);

      return result;
   }

   /**
    * Frame layout is header, data, one checksum byte over the data, trailer; a 16-byte challenge
    * gives 3 + 16 + 1 + 3 = 23 ints.
    */
   private static int[] buildFrame(byte[] data) {

      byte b = ByteTransform.checksum(data);

      int[] frame = new int[data.length + 1 + HEADER_BYTES.length + TRAILER_BYTES.length];
      int ofs = 0;

      // Header
      for(int i = 0; i < HEADER_BYTES.length; i++) {
         frame[i + ofs] = HEADER_BYTES[i];
      }

      ofs += HEADER_BYTES.length;
      for(int i = 0; i < data.length; i++) {
         frame[i + ofs] = ByteTransform.toUnsigned(data[i]);
      }

      frame[data.length + ofs] = ByteTransform.toUnsigned(b);
      ofs += (data.length + 1);

      // Trailer
      for(int i = 0; i < TRAILER_BYTES.length; i++) {
         frame[i + ofs] = TRAILER_BYTES[i];
      }

      return frame;
   }

   private static boolean performChallenge(CustomPrinter printer) throws CustomException
   {

      boolean result = false;

      byte[] challenge = ByteTransform.randomBytes(CHALLENGE_LENGTH);

      // Send the challenge
      int[] frame = buildFrame(challenge);
      printer.writeData(frame);

      long startTime = System.currentTimeMillis();

      // Timing starts after the write, so the 5 s response window excludes time spent sending.
      result = awaitResponse(printer, challenge, startTime, RESPONSE_TIMEOUT_MS);

      return result;
   }

   private static boolean matchesAt(List<Integer> buffer, int offset, int[] pattern)
   {
      if (buffer.size() < (offset + pattern.length))
      {
         return false;
      }
      boolean match = true;
      for (int j = 0; j < pattern.length; j++)
      {
         if (buffer.get(offset + j) != pattern[j])
         {
            match = false;
            break;
         }
      }
      return match;
   }

   private static boolean awaitResponse(CustomPrinter printer, byte[] challenge, long startTime, int responseTimeoutMs) throws CustomException
   {
      boolean result = false;
      boolean receivedAll = false;

      byte[] errorCode = new byte[2];
      errorCode[0] = ByteTransform.toByte(0xAA);
      errorCode[1] = ByteTransform.toByte(0x1F);

      int[] readBytes = null;
      List<Integer> readBuf = new ArrayList<Integer>();
      int i;

      // Loops until a framed response is found or the response timeout passes; each read may
      // itself block up to the read timeout, so the total can exceed 5 s.
      do {
         try
         {
            // Wait for a response, bounded by the read timeout
            readBytes = printer.readData();
         }
         catch(CustomException ex)
         {
            readBytes = null;
         }

         if (readBytes != null && readBytes.length > 0) {
            for(i = 0; i < readBytes.length; i++) readBuf.add(readBytes[i]);
         }

         // A response frame is 16 + 2 + 3 + 3 = 24 ints; nothing is parsed until at least that
         // many are buffered.
         int minRequiredValidSize = CHALLENGE_LENGTH + 2 + HEADER_BYTES.length + TRAILER_BYTES.length;
         if (readBuf.size() >= minRequiredValidSize) {
            // A valid response is composed by (in byte order):
            // - header bytes (HEADER_BYTES)
            // - the transformed challenge (CHALLENGE_LENGTH bytes)
            // - the transformation key (1 byte)
            // - the checksum of the previous CHALLENGE_LENGTH + 1 bytes (1 byte)
            // - trailer bytes (TRAILER_BYTES)
            //
            // We must sync with the structure, so in case we get garbage first we just discard it.

            // Verify frame start
            int firstValidPos = -1;
            int pos = 0;
            int endPos = CHALLENGE_LENGTH + 2 + HEADER_BYTES.length + TRAILER_BYTES.length - 1;
            // Only positions where a whole 24-int frame still fits are tried, so every index used
            // inside stays in range.
            while (pos < (readBuf.size() - endPos)) {
               // A simple "screening" can be obtained by checking for header magic bytes
               if (!matchesAt(readBuf, pos, HEADER_BYTES)) {
                  pos++;
                  continue;
               }

               // Check if we can find the trailer bytes at the right place
               int afterHeaderPos = pos + HEADER_BYTES.length;
               int afterPayloadPos = afterHeaderPos + CHALLENGE_LENGTH + 2;

               if (!matchesAt(readBuf, afterPayloadPos, TRAILER_BYTES)) {
                  pos++;
                  continue;
               }

               firstValidPos = pos;
               break;
            }

            if (firstValidPos != -1) {
               // The message appears to be complete and correctly enclosed between valid header + trailer,
               // remove uninteresting junk before it
               if (firstValidPos > 0) {
                  for(int j = 0; j < firstValidPos; j++) readBuf.remove(0);
               }
               receivedAll = true;
            }
            else {

               // We're still missing data, attempt filtering the data trying to discard as soon as possible unacceptable parts
               // to keep the in-memory buffer small

               // Check at what point a header magic byte sequence may NOT be coming (so we can strip without acquiring anything
               // that can be the beginning of a real message)
               int possiblyStartingPos = readBuf.size() - HEADER_BYTES.length + 1;
               int pos2 = 0;
               while (pos2 < possiblyStartingPos) {
                  if (matchesAt(readBuf, pos2, HEADER_BYTES)) {
                     possiblyStartingPos = pos2;
                     break;
                  }
                  pos2++;
               }

               if (possiblyStartingPos > 0) {
                  for(int j = 0; j < possiblyStartingPos; j++) readBuf.remove(0);
               }
            }
         }
      } while ((System.currentTimeMillis() - startTime < responseTimeoutMs) && !receivedAll);

      if (receivedAll)
      {
         byte[] data = new byte[CHALLENGE_LENGTH + 1];
         // Indices are relative to the buffer start, which now holds the frame: the key at 3 + 16
         // = 19, the received checksum at 20.
         byte request = ByteTransform.toByte(readBuf.get(CHALLENGE_LENGTH + HEADER_BYTES.length + 1));
         byte checksum = ByteTransform.toByte(readBuf.get(CHALLENGE_LENGTH + HEADER_BYTES.length));
         for(i = 0; i < (CHALLENGE_LENGTH + 1); i++) data[i] = ByteTransform.toByte(readBuf.get(i + HEADER_BYTES.length));
         byte computedChecksum;

         // The checksum of challenge-plus-key must equal the checksum byte sent by the printer
         // before the payload is compared.
         if ((computedChecksum = ByteTransform.checksum(data)) == request)
         {
            // Check on the transformed request
            byte[] processedRequest = ByteTransform.transform(challenge, checksum);
            if (processedRequest.length >= CHALLENGE_LENGTH && data.length >= CHALLENGE_LENGTH) {

               boolean seemsNice = true;
               for(i = 0; i < CHALLENGE_LENGTH; i++)
               {
                  if (processedRequest[i] != data[i])
                  {
                     seemsNice = false;
                     break;
                  }
               }
               result = seemsNice;
            }
         }
      }

      return result;
   }
}
