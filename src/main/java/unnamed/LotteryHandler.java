/*
 * Event type 0 with a first parameter of 2 queues the lottery screen with the daily soft-key
 * labels, type 2 pays the lottery prize, and other types are ignored.
 */
package unnamed;

public final class LotteryHandler implements EventListener {

	@Override
	public final void onEvent(int type, String[] params) {
		switch (type) {
		case 0:
			switch (SaveRecord.parseInt(params[0])) {
			case 2:
				SaveRecord record = SaveManager.getRecord(2);
				// Reuses the screen held by save record 2, or makes a new one when it holds none.
				LotteryScreen screen = (LotteryScreen) record.getScreen();
				if (screen == null) {
					screen = new LotteryScreen();
				}
				screen.setSoftKeys(DailyState.leftLabel, DailyState.rightLabel);
				TaskQueue.enqueue(screen);
				break;
			}
			break;
		case 2:
			PaymentHelper.payLotteryPrize();
			break;
		default:
			break;
		}
	}

}
