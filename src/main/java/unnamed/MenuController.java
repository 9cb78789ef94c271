/*
 * Opens or creates a named record store. For kind 1, the constructor reads record 1 into
 * Gfx.levelCleared, GameCanvas.mana and GameCanvas.totalScore in the same order save() writes
 * them: one boolean per level (3 themes by 10), then two ints. Kind 2 appends a stage per commit
 * and lists them with records(). close releases the store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * A record store. Kind 1 holds the progress (the cleared levels, the mana and the total score):
 * the constructor loads it and save() writes it. Kind 2 holds saved stages, one record each.
 */
public class MenuController {

    private RecordStore store;

    public MenuController(String name, int kind) {
        try {
            store = RecordStore.openRecordStore(name, true);
            // An empty store leaves the default progress in place; the first save then adds the
            // record.
            if (kind == 1 && store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int s = 0; s < Gfx.levelCleared.length; s++) {
                    for (int l = 0; l < Gfx.levelCleared[s].length; l++) {
                        Gfx.levelCleared[s][l] = in.readBoolean();
                    }
                }
                GameCanvas.mana = in.readInt();
                GameCanvas.totalScore = in.readInt();
            }
        } catch (Exception e) {
            // A read that fails partway keeps the values already read and prints the error.
            e.printStackTrace();
        }
    }

    /** Writes the progress. */
    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int s = 0; s < Gfx.levelCleared.length; s++) {
                for (int l = 0; l < Gfx.levelCleared[s].length; l++) {
                    out.writeBoolean(Gfx.levelCleared[s][l]);
                }
            }
            out.writeInt(GameCanvas.mana);
            out.writeInt(GameCanvas.totalScore);
            byte[] data = bytes.toByteArray();
            // In a fresh store the first record added gets id 1, which both setRecord(1, ...) here
            // and getRecord(1) in the constructor rely on.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Adds a record. */
    public void commit(byte[] data) {
        try {
            store.addRecord(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The records, in the order they were added. */
    public byte[][] records() {
        Vector found = new Vector();
        try {
            // Ids run from 1 to one below the next id to be assigned. A deleted id throws
            // InvalidRecordIDException and is skipped, so the result has no gaps.
            for (int id = 1; id < store.getNextRecordID(); id++) {
                try {
                    found.addElement(store.getRecord(id));
                } catch (InvalidRecordIDException e) {
                    // a deleted record
                }
            }
        } catch (Exception e) {
            // Any other failure stops the scan, and the records found so far are returned.
            e.printStackTrace();
        }
        byte[][] out = new byte[found.size()][];
        found.copyInto(out);
        return out;
    }

    public void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
