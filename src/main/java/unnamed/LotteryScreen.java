/*
 * Lottery screen that records the drawn item and count and shows a message; item 0 produces the
 * no-prize text, and any other item shows its id and count.
 */
package unnamed;

public class LotteryScreen extends Screen
{

	public int itemId;

	public int count;

	public LotteryScreen()
	{
	}

	public void reset()
	{
		super.reset();
		setTitle("Lottery");
	}

	public void showResult(int itemId, int count)
	{
		this.itemId = itemId;
		this.count = count;
		if (itemId == 0)
		{
			setMessage("Unfortunately!|You got nothing.");
		}
		else
		{
			setMessage(new StringBuffer().append("Congratulations!|You got ITEM [").append(itemId).append("] x ")
					.append(count).append("!").toString());
		}
	}
}
