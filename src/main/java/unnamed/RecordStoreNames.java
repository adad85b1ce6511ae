/*
 * Persists one MailInfo record in an RMS record store whose name is built from a prefix, a user
 * store name, a file name and a page count. loadSave and saveSave each open or create the store,
 * read or write record 1, and close it in finally. The charge fields are written only when page <
 * pageCount and read back under the same test, so both calls must pass the same pageCount.
 * Failures are printed and turn into a null result or a skipped write.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreNames {
   /**
    * Opens the store, creating it if missing, with AUTHMODE_ANY and writable set; any exception
    * yields null.
    */
   private static RecordStore openStore(String prefix, String userStoreName, String fileUName, String fileSuffix, int pageCount) {
      RecordStore store = null;

      try {
         String storeName = RecordStoreNames.buildStoreName(prefix, userStoreName, fileUName, fileSuffix, pageCount);
         store = RecordStore.openRecordStore(storeName, true, RecordStore.AUTHMODE_ANY, true);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return store;
   }

   /**
    * The name uses prefix, userStoreName, fileUName (defaulting to "00") and pageCount only; for
    * example "a", "b", null and 3 give "dcnab003".
    */
   public static String buildStoreName(String prefix, String userStoreName, String fileUName, String fileSuffix, int pageCount) {
      if (fileUName == null || fileUName.length() == 0) {
         fileUName = "00";
      }

      boolean suffixEmpty = fileSuffix == null || fileSuffix.length() == 0;
      StringBuffer sb = new StringBuffer();
      sb.append("dcn").append(prefix).append(userStoreName).append(fileUName).append(pageCount);
      return sb.toString();
   }

   public static MailInfo loadSave(String prefix, String userStoreName, String fileUName, String fileSuffix, int pageCount) {
      RecordStore store;
      if ((store = openStore(prefix, userStoreName, fileUName, fileSuffix, pageCount)) == null) {
         return null;
      }
      try {
         // An empty store gives null; the finally block still closes it.
         if (store.getNumRecords() == 0) {
            return null;
         }
         // Only record 1 is used; RMS numbers the first added record 1.
         int recId = 1;
         byte[] data = new byte[store.getRecordSize(recId)];

         int actualLen = store.getRecord(recId, data, 0);
         ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, actualLen);
         DataInputStream dis = new DataInputStream(bais);
         MailInfo mail = new MailInfo();
         int page = dis.readInt();
         mail.setPage(page);
         // More than 4 bytes means data follows the page int; for example, page 2 with pageCount 3
         // reads the remaining fields.
         if (page < pageCount && data.length > 4) {
            mail.setChargeUnitPrice(dis.readInt());
            mail.setChargeNumber(dis.readUTF());
            mail.setChargeContent(dis.readUTF());
            mail.setChargeTip(dis.readUTF());
            mail.setChargeCount(dis.readInt());
            mail.setFreeNumber(dis.readUTF());
            mail.setFreeContent(dis.readUTF());
            mail.setCharged(dis.readBoolean());
            mail.setIndex(dis.readInt());
            mail.setTimestamp(dis.readLong());
         }

         bais.close();
         dis.close();
         return mail;
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            e.printStackTrace();
         }

      }

      return null;
   }

   public static void saveSave(MailInfo mail, String prefix, String userStoreName, String fileUName, String fileSuffix, int pageCount) {
      RecordStore store;
      if ((store = openStore(prefix, userStoreName, fileUName, fileSuffix, pageCount)) == null) {
         return;
      }
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         // The write order must match the read order in loadSave field for field.
         dos.writeInt(mail.getPage());
         if (mail.getPage() < pageCount) {
            dos.writeInt(mail.getChargeUnitPrice());
            dos.writeUTF(mail.getChargeNumber());
            dos.writeUTF(mail.getChargeContent());
            dos.writeUTF(mail.getChargeTip());
            dos.writeInt(mail.getChargeCount());
            dos.writeUTF(mail.getFreeNumber());
            dos.writeUTF(mail.getFreeContent());
            dos.writeBoolean(mail.isCharged());
            dos.writeInt(mail.getIndex());
            dos.writeLong(mail.getTimestamp());
         }

         byte[] data = baos.toByteArray();
         // The first save adds the record, and later saves overwrite record 1.
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            int recId = 1;
            store.setRecord(recId, data, 0, data.length);
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            store.closeRecordStore();
         } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
         } catch (RecordStoreException e) {
            e.printStackTrace();
         }

      }

   }
}
