/*
 * A MIDlet that gates the game behind a license. startApp goes straight to the game when record
 * "bb" marks it licensed. Otherwise it shows a trial and buy form, starts a tick thread and starts
 * the license client. The tick loop acts on the buy and trial flags set by commandAction, then
 * calls onTick. onTick ends the trial after trialTicks and records the license once the client
 * reports a nonzero status.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

import com.bpi.pa.client.LicenseClient;

public class GameMidlet extends MIDlet implements CommandListener, Runnable {
	public LicenseClient licenseClient;
	Display display;
	int tickCount = 0;
	public static int framePeriodMs = 100;
	public static volatile Thread gameThread = null;
	Ticker ticker = new Ticker("Treasure Hunt Fever");
	Command exitCommand = new Command("結束", Command.EXIT, 1);
	Command buyCommand = new Command("購買", Command.SCREEN, 1);
	Command trialCommand = new Command("試玩", Command.SCREEN, 1);
	Form mainForm = new Form("");
	boolean inTrial;
	GameScreen gameCanvas;
	/**
	 * With framePeriodMs 100 this is 10 ticks per second, so trialTicks is 2400 ticks, the 4
	 * minutes the form text promises.
	 */
	public static final int ticksPerSecond = 1000 / GameMidlet.framePeriodMs;
	public static final int trialTicks = 240 * ticksPerSecond;
	StringItem messageItem = new StringItem("", "");
	boolean trialRequested;
	boolean buyRequested;
	public byte licenseState;

	public GameMidlet() {
		licenseClient = new LicenseClient();

		mainForm.addCommand(buyCommand);
		mainForm.addCommand(trialCommand);
		messageItem.setText("多謝使用Treasure Hunt Fever試用版。試用版只能作4分鐘試玩。如欲體驗遊戲之完全版本，請按 \"購買\" 並按指示進行購買。");
		mainForm.append(messageItem);
		mainForm.setCommandListener(this);
	}

	public void startApp() {
		if (checkLicensed()) {
			this.startGame();
			return;
		}
		display = Display.getDisplay(this);
		display.setCurrent(mainForm);
		gameThread = new Thread(this);
		gameThread.start();
		licenseClient.start(this);
	}

	public void pauseApp() {
		this.notifyPaused();
	}

	public void destroyApp(boolean unconditional) {
		licenseClient.close();
		this.notifyDestroyed();
	}

	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.EXIT) {
			this.destroyApp(true);
		} else if (c.getLabel() == "購買") {
			buyRequested = true;
		} else if (c.getLabel() == "試玩") {
			trialRequested = true;
		}
	}

	public final void showTicker() {
		mainForm.setTicker(ticker);
	}

	public void run() {
		// The speed of the loop is controlled by this method.
		Thread thisThread = Thread.currentThread();

		try {
			// This repeats until gameThread is replaced.
			while (thisThread == GameMidlet.gameThread) {
				long workTime = System.currentTimeMillis();
				if (buyRequested) {
					licenseClient.requestPurchase();
					buyRequested = false;
				}
				if (trialRequested) {
					this.startGame();
					tickCount = 0;
					trialRequested = false;
				}
				onTick();
				workTime = System.currentTimeMillis() - workTime;
				// A pass that overruns the period starts the next one without sleeping.
				if (workTime >= GameMidlet.framePeriodMs) continue;
				Thread.sleep(framePeriodMs - workTime);
			}
		} catch (InterruptedException ie) {
		}
	}

	public final void onTick() {
		this.tickCount++;

		// tickCount is reset each time it passes the limit, trial or not; startGame also zeroes
		// it, so the trial counts from when the game starts.
		if (tickCount > trialTicks) {

			if (inTrial && licenseClient.getStatus() == 0) {
				inTrial = false;
				messageItem.setText("Treasure Hunt Fever試用版之試用期已過。如欲體驗遊戲之完全版本，請按 \"購買\" 並按指示進行購買。");
				mainForm.addCommand(exitCommand);
				mainForm.removeCommand(trialCommand);

				display.setCurrent(mainForm);
			}
			this.tickCount = 0;
		}
		// licenseState is -1 only until storeLicensed sets it to 99, so this block runs once.
		if (licenseClient.getStatus() != 0
				&& licenseState == -1) {
			this.storeLicensed();
			messageItem.setText("完全版已成功啟動! 請關閉程式重新開啟。");
			mainForm.addCommand(exitCommand);
			mainForm.removeCommand(trialCommand);
			mainForm.removeCommand(buyCommand);
			display.setCurrent(mainForm);
		}
		this.showTicker();
	}

	public final void startGame() {
		tickCount = 0;
		if (gameCanvas == null) {
			gameCanvas = new GameScreen(this, (byte) 15, (short) 214,
					(short) 8);
		} else {
			Display.getDisplay(this).setCurrent(gameCanvas);
			gameCanvas.setScene((byte) 0);
		}
		inTrial = true;
		gameCanvas.start2();
	}

	public final boolean checkLicensed() {
		// A missing record is created holding -1, so a first launch counts as unlicensed.
		if (SaveStore.exists("bb")) {
			licenseState = SaveStore.read("bb", 1)[0];
		} else {
			SaveStore.remove("bb");
			SaveStore.write("bb", new byte[] { -1 });
			licenseState = -1;
		}
		// 'c' is 99, the byte storeLicensed writes; any other stored value counts as unlicensed.
		if (licenseState == 'c') return true;
		return false;
	}

	public final void storeLicensed() {
		SaveStore.write("bb", 1, new byte[] { 99 });
		licenseState = 99;
	}
}
