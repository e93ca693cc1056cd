package unnamed;

public class ConnectScreen extends Screen {
	private boolean skipCheck;
	private long startTime;
	private int lastProgress = -1;
	private StringBuffer buffer = new StringBuffer();
	
	public void reset() {
		exitCode = 0;
		setTitle("Networking");
		setSoftKeys(null, null);
		skipCheck = Config.accountId == -1;
		startTime = System.currentTimeMillis();
	}
	public int tick(long time) {
		int ret = 0;
		if (exitCode == 0) {
			switch (NetworkRequest.getState()) {
			case 0:
				setExitCode(2);
				break;
			case 1:
				long t = time;
				ConnectScreen s = this;
				s.buffer.delete(0, s.buffer.length());
				s.buffer.append("Connecting");
				int stage = (int) (t / 1000 % 6);
				for (int i = 0; i < stage; i++) {
					s.buffer.append('.');
				}
				s.setMessage(s.buffer.toString());

				t = time;
				s = this;
				if (t - s.startTime > SyncSettings.requestTimeout) {
					NetworkRequest.cancel();
					s.setExitCode(1);
				}
				int progress = NetworkRequest.getProgress();
				if (s.lastProgress != progress) {
					s.startTime = System.currentTimeMillis();
					s.lastProgress = progress;
				}
				break;
			case 2:
				 if (SaveManager.manager.restore(NetworkRequest.getResponse()))
				 {
					 setExitCode(2);
					 if (skipCheck)
						 SaveManager.manager.save();
				 } else
					 setExitCode(1);
				break;
			case 3:
				setExitCode(1);
				break;
			}
		} else if (exitCode == 2) {
			ret = -1;
		}
		return ret;
	}
	
	public final void setExitCode(int exitCode) {
		super.setExitCode(exitCode);
		if (exitCode == 1) {
			System.out.println(new String(NetworkRequest.getResponse()));
			setMessage("Action fail!|Do you want try again?");
			setSoftKeys("Yes", "No");
		}
	}
	
	public final void handleKey(int keys) {
		if (exitCode == 1) {
			if (keys == 131072 || keys == 32) {
				// retry connection
				setExitCode(2);
				SaveManager.manager.save();
			} else if (keys == 262144) {
				// decline retry
				setExitCode(2);
			}
		} else if (exitCode == 0 && keys == 262144) {
			// cancel connecting
			NetworkRequest.cancel();
		}
	}
}
