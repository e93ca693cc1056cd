package unnamed;

public final class ScreenHandler implements EventListener {

	@Override
	public final void onEvent(int type, String[] params) {
		switch (type) {
		case 0:
			switch (SaveRecord.parseInt(params[0])) {
			case 2:
				SaveRecord record = (DailyState)SaveManager.getHandler(2);
				Screen2 screen2;
				if ((screen2 = (Screen2)record.getScreen()) == null) {
					screen2 = new Screen2();
				}
				screen2.setSoftKeys(DailyState.leftLabel, DailyState.rightLabel);
				TaskQueue.enqueue(screen2);
				break;
			}
			break;
		case 2:
			PaymentHelper.finishPurchase();
			break;
		default:
			break;
		}
	}

}
