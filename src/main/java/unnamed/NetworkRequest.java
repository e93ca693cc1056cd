/*
 * Runs one HTTP exchange at a time on a background thread and reports it through static fields
 * that callers poll. request() queues a connecting screen, stores the URL and body, sets state 1
 * and starts a worker. run() then posts the body, reads the reply into payload and sets state 2.
 * Any failure sets state 3 and replaces payload with error text. The worker field marks the latest
 * thread, and results from a thread that is no longer it are dropped.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class NetworkRequest implements Runnable {

	/**
	 * Latest thread started; checks against it discard work from replaced threads.
	 */
	private static volatile Thread worker;
	private static String url;
	private static int mode;

	/**
	 * 0 idle or cancelled, 1 running, 2 done, 3 failed.
	 */
	private static int state;
	/**
	 * Counts steps reached; a full successful post ends at 8.
	 */
	private static int progress;

	private static byte[] payload = null; // request body, then response or error text
	private static Screen screen;

	static {
		state = 0;
	}

	public static int getState() {
		return state;
	}

	public static int getProgress() {
		return progress;
	}

	public static void setScreen(Screen screen) {
		NetworkRequest.screen = screen;
	}

	public static void request(String url, byte[] postBytes) {
		// Calls made while a request runs are ignored.
		if (state != 1) {
			// Unless a connect screen is active, queued screens are discarded before this one is
			// added.
			if (TaskQueue.current != null &&
					!(TaskQueue.current instanceof ConnectScreen)) {
				TaskQueue.clear();
			}

			if (screen == null) {
				screen = new ConnectScreen();
			}

			screen.setTitle("Network");

			TaskQueue.enqueue(screen);
			// State is set before the thread starts so the worker and pollers see a running
			// request.
			state = 1;
			progress = 0;
			NetworkRequest.url = url;
			payload = postBytes;
			mode = 1;
			worker = new Thread(new NetworkRequest());
			worker.start();
		}
	}

	public static byte[] getResponse() {
		return payload;
	}

	public static void cancel() {
		worker.interrupt();
		state = 0;
	}

	@Override
	public final void run() {
		++progress;

		// Mode 0 only reads a reply; request() always selects mode 1, a post.
		if (mode == 0) {
			Connection connection = openConnection(url);
			if (connection != null &&
					connection instanceof HttpConnection) {
				payload = readResponse((HttpConnection) connection);
			}
			close(connection);
		} else if (mode == 1) {
			Connection connection = openConnection(url);
			++progress;
			byte[] body;
			if (connection != null && connection instanceof HttpConnection &&
					(body = postPayload((HttpConnection) connection)) !=
							null && Thread.currentThread() == worker) {
				payload = body;
			}
			close(connection);
		}

		// a cancelled request's worker leaves the state and payload to the next request
		if (state == 1 && Thread.currentThread() == worker) {
			state = 2;
		}
	}

	private Connection openConnection(String url) {
		try {
			return Connector.open(url, Connector.READ_WRITE, true);
		} catch (Exception e) {
			setError(0, e.getMessage());
			return null;
		}
	}

	private static void close(Connection connection) {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (IOException e) {
		}
	}

	private byte[] readResponse(HttpConnection connection) {
		byte[] data = null;
		InputStream inputStream = null;
		try {
			int responseCode = connection.getResponseCode();
			++progress;
			if (responseCode != HttpConnection.HTTP_OK) {
				setError(1, "HTTP error code: " + responseCode);
				return null;
			} else {
				inputStream = connection.openInputStream();
				++progress;
				// getLength gives -1 when the server sends no length, which takes the byte-by-byte
				// branch.
				final int totalLength = (int) connection.getLength();
				if (totalLength > 0) {
					int i = 0;
					data = new byte[totalLength];
					do {
						if (i == totalLength) {
							break;
						}
						// read may return fewer bytes than asked, so the loop advances by what
						// came in; an early end of stream leaves the rest of the array zero.
						final int length = inputStream.read(data, i, totalLength - i);
						if (length == -1) {
							break;
						}
						i += length;
					} while (true);
				} else {
					// length unknown: read until end of stream
					ByteArrayOutputStream byteArrayOutputStream =
							new ByteArrayOutputStream();
					int read = 0;
					while ((read = inputStream.read()) != -1) {
						byteArrayOutputStream.write(read);
					}
					data = byteArrayOutputStream.toByteArray();
				}
				++progress;
			}
		} catch (IOException e) {
			setError(2, e.getMessage());
			data = null;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
			}
		}
		return data;
	}

	private byte[] postPayload(HttpConnection connection) {
		byte[] response = null;
		OutputStream outputStream = null;
		try {
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type",
					"application/octet-stream");
			connection.setRequestProperty("Connection", "close");
			// payload still holds the request body here; it is replaced only after this returns.
			final int length = payload.length;
			connection.setRequestProperty("Content-Length",
					Integer.toString(length));
			connection.setRequestProperty("User-Agent", "");

			outputStream = connection.openOutputStream();

			++progress;

			outputStream.write(payload);

			++progress;

			// flush the output stream buffer
			outputStream.flush();

			++progress;

			response = readResponse(connection);
		} catch (IOException e) {
			setError(3, e.getMessage());
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
			}
		}
		return response;
	}

	private static void setError(int kind, String detail) {
		if (Thread.currentThread() != worker) {
			return;
		}
		// Error text replaces payload, e.g. kind 1 with code 404 gives "HTTP error code: 404".
		state = 3;
		String text;

		switch (kind) {
		case 0:
			text = "Can not open " + url + " ! \n" + detail;
			break;
		case 1:
			text = detail;
			break;
		case 2:
			text = detail;
			break;
		case 3:
			text = "Post fail " + url + " ! |" + detail;
			break;
		default:
			text = "OK";
			break;
		}

		// getBytes uses the platform default encoding.
		payload = text.getBytes();
	}

}
