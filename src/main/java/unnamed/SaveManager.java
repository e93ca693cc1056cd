/*
 * Owns the save records and packs them into one blob for sending, or unpacks a received one. The
 * constructor touches every record type listed in sync settings, and storeAll and loadAll call
 * store or load on each one present. The blob holds a zero byte, a record count byte, one int
 * length per record, then the records back to back. restore() reads that layout and routes each
 * record by its first byte.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

public final class SaveManager {

	static Object[] textStyles;

	static Canvas canvas;
	static SaveManager manager;

	public SaveManager(Canvas display, Object[] textStyles) {
		canvas = display;

		// getInstance is called for each listed type up front; the results are not kept here.
		int n = SyncSettings.recordTypes.length;
		int i = 0;
		while (i < n) {
			SaveRecord.getInstance(SyncSettings.recordTypes[i]);
			i++;
		}

		SaveManager.textStyles = textStyles;
		manager = this;
	}

	public static SaveRecord getRecord(int i) {
		// Types from 6 up give null and are skipped by restore.
		if (i < 6) {
			return SaveRecord.getInstance(i);
		} else {
			return null;
		}
	}

	public final void save() {
		byte[] data;
		// Without an account only record type 0 is sent.
		if (Config.accountId == -1L) {
			data = serialize(new int[] { 0 });
		} else {
			data = serialize(SyncSettings.recordTypes);
		}
		NetworkRequest.request(SyncSettings.saveUrl, data);
	}

	public static void storeAll() {
		int i = SyncSettings.recordTypes.length;
		int j = 0;
		while (j < i) {
			int type = SyncSettings.recordTypes[j];
			SaveRecord instance = SaveRecord.getInstance(type);
			if (instance != null) {
				instance.store();
			}
			++j;
		}

	}

	public static void loadAll() {
		int count = SyncSettings.recordTypes.length;
		int i = 0;
		while (i < count) {
			int type = SyncSettings.recordTypes[i];
			SaveRecord record = SaveRecord.getInstance(type);
			if (record != null) {
				record.load();
			}
			++i;
		}

	}

	private byte[] serialize(int[] types) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		// Slots follow the order of types; a missing record stays null and is written with length
		// 0.
		byte[][] array = new byte[types.length][];
		int length = types.length;

		for (int i = 0; i < length; i++) {
			SaveRecord instance = SaveRecord.getInstance(types[i]);
			if (instance != null) {
				array[i] = instance.serialize();
			}
		}

		// Example: records of 5 and 3 bytes give a 10-byte header and an 18-byte blob.
		writeHeader(stream, array);

		for (int j = 0; j < length; j++) {
			if (array[j] != null) {
				stream.write(array[j], 0, array[j].length);
			}
		}

		byte[] byteArray = stream.toByteArray();
		try {
			stream.close();
		} catch (IOException e) {
		}
		return byteArray;
	}

	private int[] recordLengths;
	private int[] recordTypes;
	private boolean[] recordLoaded;

	final boolean restore(byte[] array) {

		boolean retval = true;
		ByteArrayInputStream inputStream = new ByteArrayInputStream(array);
		DataInputStream input = new DataInputStream(inputStream);
		int j = 0;

		try {
			input.readByte(); // header byte
			byte count = input.readByte();
			this.recordLengths = new int[count];
			this.recordTypes = new int[count];
			this.recordLoaded = new boolean[count];
			int[] lengths = new int[count];

			j = 0;
			while (j < count) {
				lengths[j] = input.readInt();
				this.recordLengths[j] = lengths[j];
				++j;
			}

			j = 0;
			while (j < count) {
				byte[] data = new byte[lengths[j]];
				// Zero-length slots keep type 0 and count as not loaded.
				if (lengths[j] != 0) {
					input.read(data, 0, lengths[j]);

					// first byte of a record is its type
					int type = data[0];
					this.recordTypes[j] = type;
					this.recordLoaded[j] = false;
					// An unknown type is skipped without failing; only a failed deserialize or a
					// read error returns false.
					SaveRecord instance = getRecord(type);
					if (instance != null) {
						if (!instance.deserialize(data)) {
							retval = false;
						} else {
							this.recordLoaded[j] = true;
						}
					}
				}
				++j;
			}
		} catch (IOException e) {
			retval = false;
		}
		return retval;
	}

	private static void writeHeader(ByteArrayOutputStream stream, byte[][] array) {
		DataOutputStream output = new DataOutputStream(stream);
		try {
			output.writeByte(0); // header byte
			output.writeByte(array.length);

			for (int i = 0; i < array.length; i++) {
				if (array[i] == null) {
					output.writeInt(0);
				} else {
					output.writeInt(array[i].length);
				}
			}
		} catch (IOException e) {
		}
	}
}
