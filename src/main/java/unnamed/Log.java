/*
 * Keeps a shared in-memory list of timestamped events, capped at 200, and persists it through the
 * inherited SaveRecord helpers. serializeEvents encodes each event on its own as a short type, an
 * int time and a short-length-prefixed label. store writes an int count followed by those
 * per-event byte arrays, and load reads the same layout back into the list. serialize wraps the
 * arrays in a tagged block with a short count instead, and deserialize passes incoming bytes to
 * the inherited tagged readers.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Log extends SaveRecord
{

	/**
	 * Shared by every instance and by the static addEvent methods; the oldest event sits at index
	 * 0.
	 */
	public static Vector events = new Vector();

	public final String getStoreName()
	{
		return "TELEM_TELEM";
	}

	/**
	 * dest needs at least events.size() slots; the return value is the sum of slot lengths.
	 * Example: type 3, time 1000 and label "ab" encode as 2+4+2+2 = 10 bytes.
	 */
	private static int serializeEvents(byte[][] dest)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		int totalBytes = 0;
		try
		{
			for (int i = 0; i < events.size(); i++)
			{
				LogEvent entry = (LogEvent)events.elementAt(i);
				dos.writeShort(entry.type);
				dos.writeInt(entry.time);

				// Write length-prefixed string (0 = no string)
				if (entry.label == null || entry.label.length() == 0)
				{
					dos.writeShort(0);
				}
				else
				{
					byte[] sb = entry.label.getBytes();
					dos.writeShort(sb.length);
					dos.write(sb);
				}
				dest[i] = baos.toByteArray();
				totalBytes += dest[i].length;
				// Clearing after each snapshot keeps every slot to exactly one event's bytes.
				baos.reset();
			}
		}
		catch (IOException ignored)
		{
		}
		try
		{
			dos.close();
			baos.close();
		}
		catch (IOException _ex)
		{
		}
		return totalBytes;
	}

	public final void load()
	{
		// Cleared up front, so an absent record leaves an empty list rather than stale events.
		events.removeAllElements();
		if (loadFromStore() != null)
		{
			try
			{
				DataInputStream stream = openReader();
				int count = stream.readInt();
				for (int i = 0; i < count; i++)
				{
					LogEvent entry = new LogEvent();
					entry.type = stream.readShort();
					entry.time = stream.readInt();
					// A stored length of 0 reloads as an empty string, not null.
					int length = stream.readShort();
					byte[] sb = new byte[length];
					length = 0;
					stream.read(sb);
					entry.label = new String(sb);
					events.addElement(entry);
					System.out
							.println(new StringBuffer().append("Load Event").append(entry.type).append(" : ").append(entry.label).toString());
				}
			}
			catch (IOException e)
			{
			}
			closeReader();
		}
	}

	final void store()
	{
		// The array length must equal events.size(), because serializeEvents writes one slot per
		// event.
		byte[][] serialized = new byte[events.size()][];
		serializeEvents(serialized);
		DataOutputStream stream = openWriter();
		try
		{
			stream.writeInt(serialized.length);
			for (int i = 0; i < serialized.length; i++)
			{
				stream.write(serialized[i]);
			}
		}
		catch (IOException e)
		{
		}
		saveToStore();
		closeWriter();
	}

	final byte[] serialize()
	{
		byte[][] eventData = new byte[events.size()][];
		int dataSize = serializeEvents(eventData);
		// The extra 2 bytes cover the short count written below. Example: two 10-byte events give
		// 22.
		dataSize += 2;
		try
		{
			DataOutputStream stream = openWriter();
			writeTagged(stream, 1, dataSize);
			// Count prefix + entries
			if (dataSize > 0)
			{
				stream.writeShort(eventData.length);
				for (int i = 0; i < eventData.length; i++)
				{
					stream.write(eventData[i]);
				}
			}
			writeEnd(stream);
		}
		catch (IOException _ex)
		{
		}
		// The bytes are taken before closeWriter runs.
		byte[] result = writeBuffer.toByteArray();
		closeWriter();
		return result;
	}

	final boolean deserialize(byte[] data)
	{
		// False only when reading throws an IOException.
		boolean success = true;
		setReadBuffer(data);
		DataInputStream stream = openReader();
		try
		{
			readTagged(stream);
			readActions(stream);
		}
		catch (IOException ex)
		{
			success = false;
		}
		return success;
	}

	public static void addEvent(int type)
	{
		addEvent(type, null);
	}

	public static void addEvent(int type, String label)
	{
		LogEvent entry = new LogEvent();
		entry.type = (short)type;
		// Milliseconds since Config.startTime, truncated to int.
		entry.time = (int)(System.currentTimeMillis() - Config.startTime);
		entry.label = label;
		events.addElement(entry);
		// Adding the 201st event drops the oldest.
		if (events.size() > 200)
		{
			events.removeElementAt(0);
		}
		System.out.println((new StringBuffer()).append("Add event id:").append(type).append(" param:").append(label).toString());
	}

	public static void clearEvents()
	{
		events.removeAllElements();
	}

	public Log()
	{
		setHandler(new ContinueHandler());
	}
}
