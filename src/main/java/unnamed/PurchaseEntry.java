package unnamed;

public final class PurchaseEntry {
	public short type;
	public int amount;
	public String label;
}
