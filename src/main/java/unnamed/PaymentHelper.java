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
		int currentItem = DailyState.selectedItem;
		int currentQty = DailyState.quantity;
		if (currentItem != 0)
		{
			int price = GameLotteryScreen.PRICE_TABLE[currentItem - 1];
			int cost = price * currentQty;
			GameEngine.addCash(cost);
			GameEngine.getInstance().saveProgress();
		}
		GameEngine.getInstance().saveProgress();
		GameEngine.getInstance().saveSettings();
		SaveManager.startAll();
	}
}
