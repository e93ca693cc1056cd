/*
 * Pays a lottery win as cash and then persists state. A nonzero DailyState.selectedItem pays
 * PRIZE_CASH[item - 1] times the quantity, and progress, settings and all records are saved
 * afterward.
 */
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

	public static void payLotteryPrize()
	{
		int currentItem = DailyState.selectedItem;
		int currentQty = DailyState.quantity;
		if (currentItem != 0)
		{
			// Item ids start at 1, so item 1 reads index 0.
			int cashPerItem = GameLotteryScreen.PRIZE_CASH[currentItem - 1];
			int prize = cashPerItem * currentQty;
			GameEngine.addCash(prize);
			GameEngine.getInstance().saveProgress();
		}
		GameEngine.getInstance().saveProgress();
		GameEngine.getInstance().saveSettings();
		SaveManager.storeAll();
	}
}
