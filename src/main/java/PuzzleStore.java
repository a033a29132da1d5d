/*
 * Keeps strings in a MIDP record store. openStore must run first, since it sets the recordStore
 * field that readAll, addRecord and closeStore use; each method prints and swallows any
 * RecordStoreException.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The save file: one record store at a time, each record a String.
public class PuzzleStore {
   private RecordStore recordStore;

   public void openStore(String name) {
      try {
         // Passing true creates the store when none has that name.
         this.recordStore = RecordStore.openRecordStore(name, true);
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

   }

   public Vector readAll() {
      Vector records = new Vector();

      try {
         // Record IDs start at 1, so if getNextRecordID returns 4, the loop reads IDs 1, 2 and 3,
         // in the order they were added.
         for(int id = 1; id < this.recordStore.getNextRecordID(); ++id) {
            records.addElement(new String(this.recordStore.getRecord(id)));
         }
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

      return records;
   }

   public void addRecord(String record) {
      // Uses the platform default charset, which new String in readAll also decodes with.
      byte[] data = record.getBytes();

      try {
         this.recordStore.addRecord(data, 0, data.length);
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

   }

   public void closeStore() {
      try {
         this.recordStore.closeRecordStore();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

   }

   public static void deleteStore(String name) {
      try {
         RecordStore.deleteRecordStore(name);
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

   }
}
