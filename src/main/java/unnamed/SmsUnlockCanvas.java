/*
 * Shows a full-screen offer to unlock a tier by sending SMS messages, sends them on a background
 * thread, and keeps per-tier counters in a record store. openUnlockScreen records the calling
 * screen and enters STATE_READY. setState builds and wraps the text for each state, paint draws it
 * page by page, and keyPressed moves between states. run sends one message, counts it, saves, and
 * moves on to STATE_INVALID, STATE_READY or STATE_LOCKED. Most state is static and shared by every
 * instance. setTexts must have supplied the texts before the first STATE_READY.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// 短信计费解锁页面类
public final class SmsUnlockCanvas extends Canvas implements Runnable {

	/**
	 * One text per tier, filled by setTexts from the labels that follow the nine fixed texts.
	 */
	private static String[] payloads = null;
	/**
	 * Volatile because the sending thread reads it in a loop while the UI thread changes it
	 * through setState.
	 */
	private volatile int screenState = 0;
	// 状态：
	// 初次打开界面;
	private static final int STATE_READY = 1;
	// 确认发送短信；
	private static final int STATE_SEND = 2;
	// 无效提示；
	private static final int STATE_INVALID = 3;
	// 锁定；
	private static final int STATE_LOCKED = 4;
	// 屏幕宽高像素值；
	private static int width;
	private static int height;
	// 左右软键的键值；
	private static int softKeyLeft = -6;
	private static int softKeyRight = -7;
	// 文字边距宽度；
	private static int padding = 5;
	// 文本行数组；
	private static String[] lines = null;
	// 滚动页码；
	private static int pages = 1;
	/**
	 * pages is the current 1-based page and mPages the page count; paint computes mPages.
	 */
	private static int mPages = 1;
	// 字号信息；
	private static Font font;
	private Displayable lastCanvas;
	private MIDlet midlet;
	private boolean ready;
	private boolean showing;
	/**
	 * Index of the tier currently shown, 0 to 5; it selects entries in SMSNAMES, payloads, SENDS
	 * and the counter arrays.
	 */
	public static int unlockNo;

	// 短信计费信息；
	private static ProductInfo productInfo;
	private static String unlockNumber;
	private static String unlockMessage;
	private static String messageCode;
	private static String messageContent;
    /**解锁总条数*/
	private static int unLocks;
	private static int smsPrice;
	private static String[] buttonNames;
	/**
	 * For each tier, [0] is the destination number passed to sendSms and [1] is the message body.
	 */
	private static String[][] SENDS;
	private static String textTitle = null;
	private static String textUnLock = null;
	private static String textRightKey = null;
	private static String textLeftKey = null;
	private static String textCancelKey = null;
	private static String textWarning = null;
	private static String textLock = null;
	private static String textComplete = null;
	private static String textUnLockMessage = null;
	/**
	 * Set to 1 once a routing code was found; later STATE_READY screens then add
	 * textUnLockMessage.
	 */
	private static int unlockTimes = 0;

	/**
	 * The amount strings, one per tier; their length fixes the size of every per-tier array.
	 */
	private static final String[] SMSNAMES = { "4", "2", "2", "2", "2", "2" };
	/**
	 * mUnlockNo counts messages sent for each tier; unlockSMS holds the count each tier needs, 0
	 * until STATE_READY computes it.
	 */
	private static int[] mUnlockNo = { 0, 0, 0, 0, 0, 0 };
	private static int[] unlockSMS = { 0, 0, 0, 0, 0, 0 };
	private static final int UNLOCK_SMS = 0;
	private static final int NET_USERBALANCE = 1;
	private static final int NET_UNLOCK_PORSCHE = 2;
	private static final int NET_UNLOCK_DRIFT = 3;
	private static final int NET_UNLOCK_TANK = 4;
	private static final int NET_UNLOCK_BLITZ = 5;

	public static boolean firstUnlock;

	/**
	 * Record id 1 is the id the first record added to an empty store receives, which saveState
	 * relies on.
	 */
	private static final int RMS_COUNTERS = 1;

	private static final String RMS_NAME = "DCN_SMS";

	private static final int LOG_UNLOCK = 7;
	private static final int LOG_UNLOCK_DONE = 8;
	private static final int LOG_BACK_TO_MENU = 9;
	private static final int LOG_NET_USERBALANCE = 10;
	private static final int LOG_SMS_AVAI_START = 71;
	private static final int LOG_SMS_RESULT = 72;

	/**
	 * Time of the send confirmation, used for the delay that run logs.
	 */
	private static long start = 0;

	public SmsUnlockCanvas(MIDlet midlet) {
		super();
		setFullScreenMode(true);

		width = this.getWidth();
		height = this.getHeight();
		font = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);

		firstUnlock = true;
		showing = false;
		ready = true;

		// 初始化
		buttonNames = new String[SMSNAMES.length];
		SENDS = new String[SMSNAMES.length][2];

		SmsUnlockCanvas.loadState();

		this.midlet = midlet;
		// 设置屏幕状态为初始化
		this.screenState = STATE_READY;
	}


	/**
	 * Expects at least 15 labels in this fixed order: nine screen texts, then one payload per
	 * tier. Fewer labels throw ArrayIndexOutOfBoundsException.
	 */
	public static void setTexts(String[] labels) {
		int index = 0;
		textTitle = labels[index++];
		textUnLock = labels[index++];
		textRightKey = labels[index++];
		textCancelKey = labels[index++];
		textLeftKey = labels[index++];
		textWarning = labels[index++];
		textLock = labels[index++];
		textComplete = labels[index++];
		textUnLockMessage = labels[index++];
		payloads = new String[SMSNAMES.length];
		for (int i = 0; i < payloads.length; i++)
			payloads[i] = labels[index++];

	}

	// 确认是否解锁；
	public static boolean isTierUnlocked(int id) {
		// A tier whose requirement is still 0 is never unlocked; otherwise it is unlocked once
		// sent >= required, for example 3 >= 3.
		if (unlockSMS[id] <= 0) {
			return false;
		}
		return mUnlockNo[id] >= unlockSMS[id];
	}

	public final void openUnlockScreen(Displayable callback, int id) {
		((GameEngine) callback).getSoundPlayer().pause();
		SmsUnlockCanvas.unlockNo = id;
		// Only tier 1 is reset, and only when its count equals the requirement exactly, so its
		// messages can be sent again.
		if (id == 1 && mUnlockNo[id] == unlockSMS[id]) {
			mUnlockNo[id] = 0;
		}
		lastCanvas = callback;
		setFullScreenMode(true);
		ready = false;
		showing = true;

		switch (id) {
		case UNLOCK_SMS:
			Log.addEvent(LOG_UNLOCK, "Unlock");
			break;
		case NET_USERBALANCE:
			Log.addEvent(LOG_UNLOCK, "No money");
			break;
		}

		// The text is built before the canvas becomes current, so the first paint has lines to
		// draw.
		setState(STATE_READY);

		Display.getDisplay(midlet).setCurrent(this);
	}

	// 解锁界面结束，回到上一界面；
	private void onUnlockDone() {
		((GameEngine) lastCanvas).getSoundPlayer().resume();

		showing = false;
		ready = false;
		// The success event is logged only when the tier reached its count, while the return to
		// the menu is logged every time.
		if (isTierUnlocked(unlockNo)) {
			switch (unlockNo) {
			case UNLOCK_SMS:
				Log.addEvent(LOG_UNLOCK_DONE, "Got unlock");
				break;
			case NET_USERBALANCE:
				Log.addEvent(LOG_UNLOCK_DONE, "Got virtual currency");
				break;
			case NET_UNLOCK_PORSCHE:
				Log.addEvent(LOG_UNLOCK_DONE, "Got Porsche 911 turbo");
				break;
			case NET_UNLOCK_DRIFT:
				Log.addEvent(LOG_UNLOCK_DONE, "Got perfect drift");
				break;
			case NET_UNLOCK_TANK:
				Log.addEvent(LOG_UNLOCK_DONE, "Got rapid nitro");
				break;
			case NET_UNLOCK_BLITZ:
				Log.addEvent(LOG_UNLOCK_DONE, "Got road rage");
				break;
			}
		}
		Log.addEvent(LOG_BACK_TO_MENU);

		Display.getDisplay(midlet).setCurrent(lastCanvas);
	}

	// 字符串文本自动换行；
	private static String[] wrapText(String str, int width) {
		// Breaks a line when the width is reached and at every '$'.
		Vector vector = new Vector();
		int x = 0;
		// Four paddings are taken off the usable width; for example, 176 px minus 20 leaves 156
		// px.
		width -= padding * 4;

		int start = 0;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			x += font.charWidth(c);

			// 判断字符串是否在本行边界之内；
			if (x >= width) {
				x = 0;
				vector.addElement(str.substring(start, i));
				// The character that overflowed starts the next line, so it is not dropped.
				start = i;
			}

			// 若遇到$符号，则换行；
			if (c == '$') {
				x = 0;
				vector.addElement(str.substring(start, i));
				// start skips past the '$', so the marker itself never appears in the output.
				start = i + 1;
			}
		}

		// The remaining text is added only when x is positive, so a text ending in '$' gives no
		// empty last line.
		if (x > 0) {
			vector.addElement(str.substring(start, str.length()));
		}

		String[] lines = new String[vector.size()];
		for (int i = 0; i < vector.size(); i++)
			lines[i] = (String) vector.elementAt(i);

		return lines;
	}

	// 字符替换；
	private static String replaceChar(final String str, String arg, char prev) {
		// Lowercases the whole template, then replaces every occurrence of prev with only the
		// first character of arg.
		return str.toLowerCase().replace(prev, arg.charAt(0));
	}

	// 绘图方法；
	protected final void paint(Graphics g) {
		g.setColor(0x000);
		g.fillRect(0, 0, width, height);// 背景；

		int LineH = font.getHeight();
		int iLineNum = lines.length;
		// One row is kept free for the soft keys and arrows; for height 208 and a line height of
		// 16, that gives 13 - 1 = 12 rows.
		int iMaxLine = (height / LineH) - 1;
		if (iLineNum > iMaxLine) {
			// With 30 lines and 12 rows per page this gives 30 / 12 + 1 = 3 pages; when the text
			// fits, mPages keeps its previous value.
			mPages = iLineNum / iMaxLine + 1;
		}

		g.setColor(0xFFFFFF);
		g.setFont(font);

		// 规则：
		// 若行数大于最大显示行数，则建立多页，并提供页码；
		// 否则直接显示；
		if (iLineNum > iMaxLine) {
			// 判断页码；
			if (pages == 1) {
				// 第一页，无最上一行；
				for (int i = 0; i < iMaxLine; i++) {
					g.drawString(lines[i], padding, LineH * i, Graphics.TOP
							| Graphics.LEFT);
				}
				// 箭头向下；
				g.fillTriangle(width >> 1, height - LineH, width >> 1, height,
						(width >> 1) + LineH, height - (LineH >> 1));
			} else if (pages == mPages) {
				// 最后一页，无最下一行；
				for (int i = (pages - 1) * iMaxLine; i < iLineNum; i++) {
					g.drawString(lines[i], padding, LineH
							* (i - (pages - 1) * iMaxLine), Graphics.TOP
							| Graphics.LEFT);
				}
				// 箭头向上；
				g.fillTriangle(width >> 1, height - LineH, width >> 1, height,
						(width >> 1) - LineH, height - (LineH >> 1));
			} else {
				// 中间页，既有最上一行，又有最下一行；
				for (int i = (pages - 1) * iMaxLine; i < pages * iMaxLine; i++) {
					g.drawString(lines[i], padding, LineH
							* (i - (pages - 1) * iMaxLine), Graphics.TOP
							| Graphics.LEFT);
				}
				// 箭头上下；
				g.fillTriangle(width >> 1, height - LineH, width >> 1, height,
						(width >> 1) + LineH, height - (LineH >> 1));
				g.fillTriangle(width >> 1, height - LineH, width >> 1, height,
						(width >> 1) - LineH, height - (LineH >> 1));
			}
		} else {
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], padding, LineH * i, Graphics.TOP
						| Graphics.LEFT);
			}
		}

		// 在底部绘制软键信息；
		switch (screenState) {
		case STATE_READY:
			g.drawString(textLeftKey, 0, height, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(textRightKey, width, height, Graphics.BOTTOM
					| Graphics.RIGHT);
			break;
		case STATE_SEND:
			break;
		case STATE_INVALID:
		case STATE_LOCKED:
			g.drawString(textCancelKey, 0, height, Graphics.BOTTOM
					| Graphics.LEFT);
			break;
		}
	}

	// 按键事件方法；
	protected final void keyPressed(int code) {

		// 解锁方法中，使用与设定对应的左右软键；
		switch (screenState) {
		case STATE_READY:
			// 点击左键，确认发送短信；
			if (code == softKeyLeft) {
				Log.addEvent(LOG_UNLOCK_DONE, "Confirm yes");
				setState(STATE_SEND);

			} else if (code == softKeyRight) {
				// 点击右键，回到游戏；
				onUnlockDone();
			} else if (code == -3) {
				// 上一页；
				if (pages > 1 && pages <= mPages) {
					pages--;
				} else {
					pages = 1;
				}
			} else if (code == -4) {
				// 下一页；
				if (pages >= 1 && pages < mPages) {
					pages++;
				} else {
					pages = mPages;
				}
			}
			break;

		// STATE_SEND has no case, so keys are ignored while a message is being sent.
		case STATE_INVALID:
			// 点击左键，回到游戏；
			if (code == softKeyLeft) {
				onUnlockDone();
			}
			break;

		case STATE_LOCKED:
			// 点击左键，回到解锁；
			if (code == softKeyLeft) {
				setState(STATE_READY);
			}
			break;
		}

		// Every key, handled or not, forces a synchronous repaint.
		repaint();
		serviceRepaints();
	}

	// 状态设置方法；
	private void setState(int state) {
		// 状态集合：
		// 初始状态；
		// 确定发送；
		// 解锁完成；
		// 锁定状态；
		switch (state) {
		case STATE_READY:
			String SMSName = SMSNAMES[unlockNo];
			String payload = payloads[unlockNo];// 文字内容
			String weichatMoney = SMSName;
			try {
				StringBuffer smsDes = new StringBuffer();

				// A tier with nothing sent yet computes its price and message count here; a tier
				// already started reuses the stored button text and counters.
				if (mUnlockNo[unlockNo] <= 0) {
				// 未解锁，需发短信；
				String vendorId1 = "132";
				String gameId1 = "002";
				String amount1 = weichatMoney;
				if (vendorId1.length() != 3 || gameId1.length() != 3
						|| !PayCodeUtil.isNumeric(vendorId1)
						|| !PayCodeUtil.isNumeric(gameId1)) {
					// Any exception here is caught below, which leaves the previous lines on
					// screen while the state still becomes STATE_READY.
					throw new IllegalArgumentException("无效厂商、游戏ID！");
				}
				if (amount1 == null || amount1.length() > 2
						|| !PayCodeUtil.isNumeric(amount1)) {
					throw new IllegalArgumentException("无效计费金额！");
				}
				int ithrowPrice = Integer.parseInt(amount1);
				// The amount must be even, so "4" and "2" pass.
				if (ithrowPrice % 2 != 0) {
					throw new IllegalArgumentException("无效计费金额！");
				}
				ProductInfo ProductInfo = new ProductInfo();

				String IDResult2 = "000";
				String CodeResult2 = "00";
				ithrowPrice = Integer.parseInt(amount1);
				String[] smsCodeParams = PayCodeUtil
						.getSmsCode(vendorId1, gameId1, CodeResult2, IDResult2);
				// Index [2] is the price of one message; the message count is the amount divided
				// by it, so amount 4 with price 2 gives 2 messages.
				int maxLength = Integer.parseInt(smsCodeParams[2]);
				ProductInfo.content = smsCodeParams[0];
				ProductInfo.description = smsCodeParams[1];
				ProductInfo.priority = maxLength;
				ProductInfo.shortCode = smsCodeParams[3];
				
				ProductInfo.maxLength = ithrowPrice / maxLength;
				// 判断是否有路由接口编码
				boolean isHaveFreeCode = smsCodeParams[4].equals("true");
				if (isHaveFreeCode) {
					String[] d_smsCodeParams = PayCodeUtil
							.getFreeCode(vendorId1, gameId1, CodeResult2,
									IDResult2, amount1);
					ProductInfo.code = d_smsCodeParams[0];
					ProductInfo.destination = d_smsCodeParams[1];
				}
				productInfo = ProductInfo;
				unlockNumber = productInfo.code;
				unlockMessage = productInfo.destination;
				messageCode = productInfo.content;
				messageContent = productInfo.description;
				unLocks = productInfo.maxLength;
				// 有路由接口编码时，条数增加；
				if (unlockNumber != null && "" != unlockNumber
						&& unlockMessage != null) {
					// With a routing number and message present, one more message is counted, so 2
					// becomes 3, and unlockTimes is set to 1.
					unLocks += 1;
					unlockTimes = 1;
				}
				unlockSMS[unlockNo] = unLocks;
				smsPrice = productInfo.priority;
				buttonNames[unlockNo] = productInfo.shortCode;
				SENDS[unlockNo][0] = messageCode;
				SENDS[unlockNo][1] = messageContent;

				// 替换内容字符；
				String xml_title = SmsUnlockCanvas.replaceChar(
						SmsUnlockCanvas.replaceChar(
								SmsUnlockCanvas.replaceChar(textTitle,
										String.valueOf(smsPrice), 'a'),
								String.valueOf(unLocks), 'b'), weichatMoney,
						'c');

				// 'd' becomes the number sent and 'e' the number left; with 3 needed and 0 sent,
				// that is 0 and 3.
				String xml_unlock = SmsUnlockCanvas
						.replaceChar(
								SmsUnlockCanvas.replaceChar(textUnLock,
										String.valueOf(mUnlockNo[unlockNo]),
										'd'),
								String.valueOf(unLocks - mUnlockNo[unlockNo]),
								'e');
				// 标题；
				smsDes.append(payload);
				smsDes.append(xml_title + '$');
				smsDes.append(buttonNames[unlockNo] + '$');
				smsDes.append(xml_unlock);
				// 有路由接口编码时，附加提示；
				if (unlockNumber != null && "" != unlockNumber
						&& unlockMessage != null) {
					smsDes.append(textUnLockMessage);
				}
				} else {
				// 替换内容字符；
				String xml_unlock = SmsUnlockCanvas
				.replaceChar(
						SmsUnlockCanvas.replaceChar(textUnLock,
								String.valueOf(mUnlockNo[unlockNo]),
								'd'),
						String.valueOf(unlockSMS[unlockNo] - mUnlockNo[unlockNo]),
						'e');
				// 次数；
				smsDes.append(xml_unlock + '$');
				// 有路由接口编码时，附加提示；
				if(unlockTimes==1){
				smsDes.append(textUnLockMessage + '$');
				}
				smsDes.append(buttonNames[unlockNo]);
				}
				lines = SmsUnlockCanvas.wrapText(smsDes.toString(), width);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// 重设解锁文本效果；
			pages = 1;
			break;

		case STATE_SEND:
			// 短信发送；
			lines = SmsUnlockCanvas.wrapText(textComplete, width);
			start = System.currentTimeMillis();
			Log.addEvent(LOG_UNLOCK_DONE, "SMS confirm yes");
			// The thread is started before screenState changes below; its loop keeps polling until
			// it sees STATE_SEND.
			new Thread(this).start();
			break;

		case STATE_INVALID:
			// 解锁完成提示；
			lines = SmsUnlockCanvas.wrapText(textWarning, width);
			// Logs the amount string of the tier that reached its count.
			Log.addEvent(LOG_NET_USERBALANCE, SMSNAMES[unlockNo]);
			break;

		case STATE_LOCKED:
			// 发送失败提示；
			lines = SmsUnlockCanvas.wrapText(textLock, width);
			break;
		}

		this.screenState = state;

		repaint();
		serviceRepaints();
	}

	protected final void keyReleased(int code) {
	}

	// 给定手机号码与短信内容，即可发送；
	public final void run() {
		try {
			boolean active = true;
			while (active) {
				switch (this.screenState) {
				case STATE_SEND:
					// 此处根据效果获取，设定号码内容；
					String host = SENDS[SmsUnlockCanvas.unlockNo][0];
					String str = SENDS[SmsUnlockCanvas.unlockNo][1];
					// The first message of a tier with a routing code goes to unlockNumber with
					// unlockMessage; later ones use SENDS.
					if (unlockNumber != null && "" != unlockNumber
							&& unlockMessage != null && mUnlockNo[SmsUnlockCanvas.unlockNo] <= 0) {
						host = unlockNumber;
						str = unlockMessage;
					}
					if (SmsUnlockCanvas.sendSms(host, str)) {
						// 发送成功；
						mUnlockNo[SmsUnlockCanvas.unlockNo]++;
						if (SmsUnlockCanvas.unlockNo == UNLOCK_SMS
								&& SmsUnlockCanvas.isTierUnlocked(UNLOCK_SMS)) {
							// 解锁成功；
							firstUnlock = false;
						}
						saveState();
						// 判断解锁限制条数；
						if (mUnlockNo[SmsUnlockCanvas.unlockNo]>= unLocks) {
							setState(STATE_INVALID);
							active = false;
						} else {
							setState(STATE_READY);
							active = false;
						}
					} else {
						// 发送失败；
						active = false;
						setState(STATE_LOCKED);
					}
	
					// The delay since confirmation is logged after each attempt, whether it
					// succeeded or failed.
					long delay = (System.currentTimeMillis() - start);
					Log.addEvent(LOG_SMS_AVAI_START, delay + "");
						
					break;
				}
			}
		} catch (Exception ex) {
			// On an unexpected exception the counters are saved and the failure screen is shown.
			saveState();
			setState(STATE_LOCKED);
			ex.printStackTrace();
		}
	}

	// 发送短信方法；
	private static boolean sendSms(String mobile, String sms) {
		Connection c = null;
		boolean ok = true;

		// Logs the destination and the message body before sending.
		Log.addEvent(LOG_SMS_RESULT,  mobile + " : " + sms);
		
		try {
			// Opens a WMA message connection to the number and sends one text message. Any
			// exception returns false, and the connection is closed in finally with close errors
			// ignored.
			MessageConnection mc = (MessageConnection) Connector
					.open("sms://" + mobile);
			c = mc;
			TextMessage txtmsg = (TextMessage) mc.newMessage("text");
			txtmsg.setAddress("sms://" + mobile);
			txtmsg.setPayloadText(sms);
			mc.send(txtmsg);
		} catch (Exception ex) {
			ex.printStackTrace();
			ok = false;
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Exception ex) {
				}
			}
		}

		return ok;
	}

	// 存档方法；
	private static void saveState() {
		RecordStore rs = null;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);

		try {
			// Record layout: firstUnlock, unLocks, six UTF button names, twelve UTF SENDS entries,
			// then sent and required ints for each tier, then unlockTimes. loadState reads in this
			// order.
			d.writeBoolean(firstUnlock);
			d.writeInt(unLocks);
			for (int i = 0; i < buttonNames.length; i++) {
				// Nulls are stored back as "" because writeUTF throws on null.
				if (buttonNames[i] == null) {
					buttonNames[i] = "";
				}
				d.writeUTF(buttonNames[i]);
			}

			for (int i = 0; i < SENDS.length; i++) {
				for (int j = 0; j < 2; j++) {
					if (SENDS[i][j] == null) {
						SENDS[i][j] = "";
					}
					d.writeUTF(SENDS[i][j]);
				}
			}

			for (int i = 0; i < mUnlockNo.length; i++) {
				d.writeInt(mUnlockNo[i]);
				d.writeInt(unlockSMS[i]);
			}

			d.writeInt(unlockTimes);

			byte[] data = b.toByteArray();

			rs = RecordStore.openRecordStore(RMS_NAME, true);
			// The first save adds the record, which gets id 1; later saves overwrite record 1.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(RMS_COUNTERS, data, 0, data.length);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			d.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			b.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	// 读档方法；
	private static void loadState() {
		RecordStore rs = null;
		ByteArrayInputStream b = null;
		DataInputStream d = null;

		try {
			// Creates the store when it is missing; an empty store leaves every field at its
			// default.
			rs = RecordStore.openRecordStore(RMS_NAME, true);
			if (rs.getNumRecords() == 0) {
				try {
					rs.closeRecordStore();
				} catch (Exception ex) {
				}
				return;
			}

			byte[] data = rs.getRecord(RMS_COUNTERS);
			b = new ByteArrayInputStream(data);
			d = new DataInputStream(b);

			firstUnlock = d.readBoolean();
			unLocks = d.readInt();
			for (int i = 0; i < buttonNames.length; i++) {
				buttonNames[i] = d.readUTF();
			}

			for (int i = 0; i < SENDS.length; i++) {
				for (int j = 0; j < 2; j++) {
					SENDS[i][j] = d.readUTF();
				}
			}

			for (int i = 0; i < mUnlockNo.length; i++) {
				mUnlockNo[i] = d.readInt();
				unlockSMS[i] = d.readInt();
			}
			unlockTimes = d.readInt();
		} catch (Exception ex) {
			// A short or unreadable record keeps the fields read before the error and leaves the
			// rest unchanged.
			ex.printStackTrace();
		}

		try {
			d.close();
		} catch (Exception ex) {
		}

		try {
			b.close();
		} catch (Exception ex) {
		}

		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * ready is false while the screen is open and becomes true only through setReady. showing
	 * stays true from openUnlockScreen until onUnlockDone.
	 */
	public final boolean getReady() {
		return ready;
	}

	public final void setReady() {
		ready = true;

	}

	public final boolean getShowing() {
		return showing;
	}
}
