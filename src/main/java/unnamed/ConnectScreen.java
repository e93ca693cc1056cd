/*
 * Runs the networking progress screen for a request that NetworkRequest performs elsewhere: reset
 * prepares it, tick polls the request state on each frame and turns it into an exit code, and
 * handleKey answers the retry prompt. Exit code 0 means waiting, 1 means failed with a Yes/No
 * prompt, and 2 means finished. tick returns -1 only once the code is 2, and 0 otherwise.
 */
package unnamed;

public class ConnectScreen extends Screen {
	private boolean registering;
	private long startTime;
	private int lastProgress = -1;
	private StringBuffer buffer = new StringBuffer();
	
	public void reset() {
		exitCode = 0;
		setTitle("Networking");
		setSoftKeys(null, null);
		// An accountId of -1 marks registration, so a successful restore is followed by a save.
		registering = Config.accountId == -1;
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
				buffer.delete(0, buffer.length());
				buffer.append("Connecting");
				// The dot count cycles 0 to 5, one step per second; for time 7500, 7 % 6 gives one
				// dot.
				int stage = (int) (time / 1000 % 6);
				for (int i = 0; i < stage; i++) {
					buffer.append('.');
				}
				setMessage(buffer.toString());

				if (time - startTime > SyncSettings.requestTimeout) {
					NetworkRequest.cancel();
					setExitCode(1);
				}
				// Any change in progress restarts the timeout clock, so requestTimeout measures a
				// stall, not the total request time.
				int progress = NetworkRequest.getProgress();
				if (lastProgress != progress) {
					startTime = System.currentTimeMillis();
					lastProgress = progress;
				}
				break;
			case 2:
				 if (SaveManager.manager.restore(NetworkRequest.getResponse()))
				 {
					 setExitCode(2);
					 if (registering)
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
