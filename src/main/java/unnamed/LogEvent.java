/*
 * Holds one logged event: a numeric type, a time and a text label.
 */
package unnamed;

public final class LogEvent {
	public short type;
	public int time;
	public String label;
}
