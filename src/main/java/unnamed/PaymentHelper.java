package unnamed;

public final class PaymentHelper
{

	static
	{
		new PaymentHelper();
	}

	public PaymentHelper()
	{
	}

	public static void finishPurchase()
	{
		int currentItem = PurchaseState.selectedItem;
		int currentQty = PurchaseState.quantity;
		if (currentItem != 0)
		{
			int price = PaymentScreen.PRICE_TABLE[currentItem - 1];
			int cost = price * currentQty;
			GameCanvas.charge(cost);
			GameCanvas.getInstance().saveProgress();
		}
		GameCanvas.getInstance().saveProgress();
		GameCanvas.getInstance().saveSettings();
		SaveManager.startAll();
	}
}
