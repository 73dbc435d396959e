/*
 * Reads and writes whole byte records of one named record store, opening the store (creating it
 * when absent) and closing it again on every call, so no handle is held between calls. Any failure
 * is printed and swallowed: a failed read returns null and a failed write just returns.
 */
import javax.microedition.rms.RecordStore;

// One record store of the game; a slot is a record id (1, 2, ...).
public class SaveSlot {
    private String storeName;

    public SaveSlot(String storeName) {
        this.storeName = storeName;
    }

    // the bytes written to the slot, or null when it holds none
    public byte[] readSlot(int slot) {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(this.storeName, true);
            try {
                // Record ids run from 1 up to getNextRecordID minus one, so a slot at or past the
                // next id has never been added and the read returns null without reaching
                // getRecord.
                if (slot < store.getNextRecordID()) {
                    data = store.getRecord(slot);
                }
            } finally {
                // Runs even when getRecord throws, so the store is closed before the exception
                // reaches the outer catch.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("readSlot " + this.storeName + " " + slot + ": " + e);
        }
        return data;
    }

    public void writeSlot(int slot, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(this.storeName, true);
            try {
                // setRecord needs an existing id, so empty records are added until the slot
                // exists; writing slot 3 into a new store adds ids 1, 2 and 3, then sets 3.
                while (store.getNextRecordID() <= slot) {
                    store.addRecord(null, 0, 0);
                }
                store.setRecord(slot, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("writeSlot " + this.storeName + " " + slot + ": " + e);
        }
    }
}
