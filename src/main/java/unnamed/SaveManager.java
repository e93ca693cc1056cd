package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

public final class SaveManager {

	static Object[] params;

	static Canvas canvas;
	static SaveManager manager;

	public SaveManager(Canvas display, Object[] params) {
		canvas = display;

		int n = SyncSettings.recordTypes.length;
		int i = 0;
		while (i < n) {
			SaveRecord.getInstance(SyncSettings.recordTypes[i]);
			i++;
		}

		SaveManager.params = params;
		manager = this;
	}

	public static SaveRecord getHandler(int i) {
		if (i < 6) {
			return SaveRecord.getInstance(i);
		} else {
			return null;
		}
	}

	public final void save() {
		byte[] data;
		if (Config.accountId == -1L) {
			data = serialize(new int[] { 0 });
		} else {
			data = serialize(SyncSettings.recordTypes);
		}
		NetworkRequest.request(SyncSettings.saveUrl, data);
	}

	public static void startAll() {
		int i = SyncSettings.recordTypes.length;
		int j = 0;
		while (j < i) {
			int playing = SyncSettings.recordTypes[j];
			SaveRecord instance = null;
			if ((instance = SaveRecord.getInstance(playing)) != null) {
				instance.onLoad();
			}
			++j;
		}

	}

	public static void pauseAll() {
		int count = SyncSettings.recordTypes.length;
		int i = 0;
		while (i < count) {
			int type = SyncSettings.recordTypes[i];
			SaveRecord record = null;
			if ((record = SaveRecord.getInstance(type)) != null) {
				record.onReset();
			}
			++i;
		}

	}

	private byte[] serialize(int[] objects) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		byte[][] array = new byte[objects.length][];
		int length = objects.length;

		for (int i = 0; i < length; i++) {
			int j = objects[i];
			SaveRecord instance = null;
			if ((instance = SaveRecord.getInstance(j)) != null) {
				array[i] = instance.serialize();
			}
		}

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
			int[] serializedInts = new int[count];

			j = 0;
			while (j < count) {
				serializedInts[j] = input.readInt();
				this.recordLengths[j] = serializedInts[j];
				++j;
			}

			j = 0;
			while (j < count) {
				byte[] data = new byte[serializedInts[j]];
				if (serializedInts[j] != 0) {
					input.read(data, 0, serializedInts[j]);

					// first byte of a record is its type
					int type = data[0];
					this.recordTypes[j] = type;
					this.recordLoaded[j] = false;
					SaveRecord instance = null;
					if ((instance = getHandler(type)) != null) {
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
