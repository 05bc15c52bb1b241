/*
 * Keeps the game's strings in a record store named DimsumRMS, one writeUTF string per record. When
 * the store has no records, the constructor adds five names, five scores and one more value.
 * Records are then read and overwritten by id. This relies on ids starting at 1 in a new store, so
 * names sit at 1–5, scores at 6–10 and the last value at 11. Every method swallows its exceptions,
 * so a failure leaves data unchanged or slots null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// RMS store
public class ScoreStore {
	private RecordStore rs = null;
	RecordEnumeration re = null;
	
	// Open the store and seed it with default records when empty
	public ScoreStore() {
		try {
			rs = RecordStore.openRecordStore("DimsumRMS", true);
			re = rs.enumerateRecords(null, null, true);
			// Seeding happens only when the store has no records, so existing scores are never
			// overwritten here.
			if (!re.hasNextElement()) {
				appendRecord("AAA");
				appendRecord("AAA");
				appendRecord("AAA");
				appendRecord("AAA");
				appendRecord("AAA");
				appendRecord("0000");
				appendRecord("0000");
				appendRecord("0000");
				appendRecord("0000");
				appendRecord("0000");
				appendRecord("0");
			}
		} catch (Exception ex) {	
		}	
	}
	
	// Load the recordstore
	public String[] loadScores() {
		int numRead = 0;
		String[] val = new String[11];

		try {
			RecordEnumeration records = rs.enumerateRecords(null, null, true);

			while (records.hasNextElement()) {
				records.nextRecord();

				// The enumeration only counts records; data is fetched by id numRead + 1. Eleven
				// records fill val[0] to val[10], and any slot that is not read stays null.
				ByteArrayInputStream bSrc = new ByteArrayInputStream(rs.getRecord(numRead + 1));
				DataInputStream iStr = new DataInputStream(bSrc);

				val[numRead]=iStr.readUTF();
				numRead++;
				
			}
			records.destroy();
		} catch (Exception e) { }
		return val;
	}

	// Update a record
	public void updateRecord(String val, int lnum) {
		try {
			ByteArrayOutputStream bStr = new ByteArrayOutputStream();
			DataOutputStream dStr = new DataOutputStream(bStr);

			dStr.writeUTF(val);
			byte[] b = bStr.toByteArray();

			// lnum is a record id starting at 1, so updating the first name uses lnum 1 and the
			// first score uses lnum 6.
			rs.setRecord(lnum, b, 0, b.length);

			bStr.close();
			dStr.flush();
		} catch (Exception e) { }
	}
	
	public void appendRecord(String val) {
		try {
			ByteArrayOutputStream bStr = new ByteArrayOutputStream();
			DataOutputStream dStr = new DataOutputStream(bStr);

			dStr.writeUTF(val);
			byte[] b = bStr.toByteArray();

			rs.addRecord(b, 0, b.length);

			bStr.close();
			dStr.flush();
		} catch (Exception ex) { }
	}
	
	public void close() {
		try {
			rs.closeRecordStore();
		} catch (Exception e) { }
	}
	
}
