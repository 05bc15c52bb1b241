/*
 * Drives the Dimsum2 MIDlet inside a headless MicroEmulator and checks its menus, rounds, scoring
 * and saved state through its canvas. Before each test, start launches the MIDlet and stops the
 * canvas's repaint thread, so frames are painted only when a test calls paint. After each test,
 * end destroys the MIDlet unless exit already did. Keys go straight to keyPressed, and private
 * fields of DimSumCanvas are read or written by reflection through field, hidden and set. restart
 * builds a new canvas over the same record stores to stand for the next start of the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator as the phone would and drives its canvas with the key codes
 * a user sends: -6/-7 soft keys, -1 up, -2 down, -3 left, -4 right, -5 fire, 49/50/53/56 for 1/2/5/8.
 */
public class Dimsum2Test {
	Dimsum2 midlet;
	DimSumCanvas game;
	/**
	 * Graphics of an off-screen 128 by 128 image, so paint can draw frames without the display.
	 */
	Graphics frame;

	@Before
	public void start() throws Exception {
		// The MIDlet is loaded by the system class loader, so the cast below to the test's own
		// Dimsum2 class can succeed.
		Headless.main(new String[] {"--usesystemclassloader", "Dimsum2"});
		midlet = (Dimsum2) MIDletBridge.getCurrentMIDlet();
		game = midlet.game;
		ownFrames();
		// Blocks until the canvas is the current displayable, so later key presses reach a shown
		// game.
		waitFor(game);
		frame = Image.createImage(128, 128).getGraphics();
	}

	// The next start would end this MIDlet, and it would save into that start's new stores.
	@After
	public void end() throws Exception {
		if (MIDletBridge.getCurrentMIDlet() == midlet) MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
	}

	// Ends the repaint loop so that every frame below is painted by the test.
	void ownFrames() throws Exception {
		game.loopThread.interrupt();
		// The join makes sure the loop has really stopped before any test frame is drawn, so it
		// cannot paint frames of its own between the test's steps.
		game.loopThread.join();
		// Flushes a repaint already queued, so it is not served later in the middle of a test.
		game.serviceRepaints();
	}

	// The next start of the game: a new canvas reads the stores, as Dimsum2.startApp makes it; the
	// stores last as long as this host does.
	void restart() throws Exception {
		game = new DimSumCanvas(midlet);
		ownFrames();
	}

	void keys(int... codes) {
		for (int code : codes) game.keyPressed(code);
	}

	void paint(int frames) {
		for (int i = 0; i < frames; i++) game.paint(frame);
	}

	void waitFor(Displayable d) throws Exception {
		// Polls up to 200 times at 10 ms, about two seconds, then asserts, so a screen that never
		// appears fails the test instead of hanging it.
		for (int i = 0; i < 200 && midlet.display.getCurrent() != d; i++) Thread.sleep(10);
		assertSame(d, midlet.display.getCurrent());
		game.serviceRepaints();
	}

	// The seat, dim sum and anger bar are private to the canvas; the user sees them drawn.
	static int hidden(String name) throws Exception {
		// getInt(null) reads a static field, so only static fields of the canvas can be read this
		// way.
		return field(name).getInt(null);
	}

	// Menu, Play, the first period, 5 skips the intro; then frames until the orders are taken.
	void startRound() {
		keys(-6, -6, -6, 53);
		// Up to 300 frames pass while the orders are shown; phase 1 is when seats can be served.
		for (int i = 0; i < 300 && game.phase != 1; i++) paint(1);
		assertEquals(1, game.phase);
	}

	void serve(int seat, int dish) throws Exception {
		while (hidden("selectedSeat") != seat) keys(-1);
		while (hidden("selectedButton") != dish) keys(-4);
		// The loops above rely on seat and dish selection wrapping, which seatsAndDimSumsWrap
		// checks.
		keys(-5);
	}

	int seated() {
		int n = 0;
		for (int i = 0; i < 8; i++) if (game.customers[i].active) n++;
		return n;
	}

	int firstSeated() {
		// Has no bound, so it is only called once a round has seated customers.
		for (int i = 0; ; i++) if (game.customers[i].active) return i;
	}

	void serveAllRight() throws Exception {
		for (int i = 0; i < 8; i++) if (game.customers[i].active) serve(i, game.customers[i].answer);
		// One frame lets the canvas act on the serves just made.
		paint(1);
	}

	// Exit on the right soft key: one frame says "Please wait...", the next destroys the MIDlet.
	void exit() {
		keys(-7);
		assertEquals(10, game.screen);
		paint(1);
		// Screen 10 is the exit prompt and 9 the "Please wait..." frame; the frame after that ends
		// the MIDlet.
		assertEquals(9, game.screen);
		paint(1);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void startShowsTheFrontPage() {
		assertEquals(2, game.screen);
		paint(2);
	}

	@Test
	public void mainMenuWrapsSkippingBackAndTogglesSound() {
		keys(-6);
		assertEquals(7, game.screen);
		// The menu opens on index 1. Key 2 (up) from 1 lands on 5, so index 0 is skipped outside a
		// game, and key 8 (down) from 5 wraps back to 1.
		assertEquals(1, game.menuIndex);
		keys(50);
		assertEquals(5, game.menuIndex);
		keys(56);
		assertEquals(1, game.menuIndex);
		// Down moves to index 2, where fire toggles the sound.
		keys(-2, -6);
		assertFalse(game.sound.enabled);
		keys(-6);
		assertTrue(game.sound.enabled);
		paint(1);
	}

	@Test
	public void instructionsAndAboutGoBackToTheGame() throws Exception {
		// From index 1, two downs reach index 3, Instructions; after going back, two more downs
		// reach index 5, About.
		keys(-6, 56, 56, -6);
		waitFor(midlet.instructionsForm);
		midlet.commandAction(midlet.backCommand, midlet.instructionsForm);
		waitFor(game);
		keys(56, 56, -6);
		waitFor(midlet.aboutForm);
		midlet.commandAction(midlet.backCommand, midlet.aboutForm);
		waitFor(game);
		assertEquals(7, game.screen);
	}

	@Test
	public void highScoresShowFiveRowsAndBackReturnsToTheMenu() throws Exception {
		// Two ups from index 1 reach index 4, High scores.
		keys(-6, 50, 50, -6);
		waitFor(midlet.highScoreForm);
		// Twenty items for five rows means four items per row.
		assertEquals(20, midlet.highScoreForm.size());
		assertEquals("No 1: AAA", ((StringItem) midlet.highScoreForm.get(0)).getText());
		midlet.commandAction(midlet.backCommand, midlet.highScoreForm);
		waitFor(game);
		assertEquals(7, game.screen);
	}

	@Test
	public void eachPeriodSetsItsSpeedAndCustomers() {
		// Each row is the order interval, then the number of customers seated at the start of that
		// period.
		int[][] periods = {{13, 3}, {10, 4}, {8, 5}};
		for (int level = 0; level < 3; level++) {
			keys(-6, -6);
			assertEquals(11, game.screen);
			// One down is enough for every later period, so the chosen period is kept between
			// visits to this screen.
			if (level > 0) keys(56);
			paint(1);
			keys(-6);
			assertEquals(12, game.screen);
			assertEquals(periods[level][0], game.orderInterval);
			assertEquals(periods[level][1], seated());
			// The right soft key leaves the intro, screen 12, for the front page.
			keys(-7);
			assertEquals(2, game.screen);
		}
		keys(-6, -6, -7);
		assertEquals(2, game.screen);
	}

	@Test
	public void introSkipsOn5AndMovesOnByItself() {
		keys(-6, -6, -6);
		// The intro lasts 42 frames: after 41 it is still showing, and the next frame starts the
		// game on screen 3 in phase 5.
		paint(41);
		assertEquals(12, game.screen);
		paint(1);
		assertEquals(3, game.screen);
		assertEquals(5, game.phase);
		keys(-7, -6, -6, -6, 53);
		assertEquals(3, game.screen);
	}

	@Test
	public void aRoundShowsOrdersScoresAndGrows() throws Exception {
		keys(-6, -6, -6, 53);
		boolean[] shown = new boolean[3];
		for (int i = 0; i < 300 && game.phase != 1; i++) {
			paint(1);
			// Records which of the three orders were shown while phase 0 lasted.
			if (game.phase == 0 && game.servingIndex < 3) shown[game.servingIndex] = true;
		}
		assertTrue(Arrays.equals(new boolean[] {true, true, true}, shown));

		int seat = firstSeated();
		int answer = game.customers[seat].answer;
		// (answer + 1) % 5 is always a wrong dish out of five; it scores nothing, adds 5 to
		// progress and shows the hint.
		serve(seat, (answer + 1) % 5);
		paint(1);
		assertEquals(0, game.score);
		assertEquals(5, hidden("progress"));
		assertTrue(game.hintShowing);
		// The right dish scores 10 and resets progress to 0.
		serve(seat, answer);
		assertEquals(10, game.score);
		assertEquals(0, hidden("progress"));

		keys(49);
		assertEquals(1, game.hintMode);
		// Hint mode 1 lasts 25 frames; a second press of key 1 gives mode 2.
		paint(25);
		assertEquals(0, game.hintMode);
		keys(49);
		assertEquals(2, game.hintMode);
		paint(9);

		serveAllRight();
		assertEquals(3, game.phase);
		// Serving the whole table ends the round in phase 3 with one more customer: three become
		// four.
		assertEquals(4, seated());
		assertFalse(game.hintUsed);
		// Customers grow by one each round up to eight, and only then does the interval drop from
		// 13 to 12.
		for (int round = 0; round < 6 && game.orderInterval == 13; round++) {
			for (int i = 0; i < 300 && game.phase != 1; i++) paint(1);
			serveAllRight();
		}
		assertEquals(8, seated());
		assertEquals(12, game.orderInterval);
	}

	@Test
	public void seatsAndDimSumsWrap() throws Exception {
		startRound();
		keys(-2);
		// Selection starts at seat 0; down wraps to 7 and up from 7 wraps back to 0.
		assertEquals(7, hidden("selectedSeat"));
		keys(-1);
		assertEquals(0, hidden("selectedSeat"));
		while (hidden("selectedButton") != 0) keys(-4);
		keys(-3);
		// There are five dishes, 0 to 4, and left and right wrap between them.
		assertEquals(4, hidden("selectedButton"));
		keys(-4);
		assertEquals(0, hidden("selectedButton"));
	}

	@Test
	public void inGameMenuPausesAndBackResumes() throws Exception {
		keys(-6, -6, -6, 53);
		for (int i = 0; i < 300 && game.phase != 0; i++) paint(1);
		// The order timer is read during phase 0 so the check below can show that 20 paused frames
		// leave it unchanged.
		int taken = game.orderTimer;
		keys(-6);
		assertEquals(7, game.screen);
		assertTrue(game.inGameMenu);
		paint(20);
		keys(-6);
		assertEquals(3, game.screen);
		assertEquals(taken, game.orderTimer);

		Form other = new Form("Call");
		midlet.display.setCurrent(other);
		waitFor(other);
		// When another displayable takes the screen, the game opens its in-game menu at index 0,
		// Back, so the fire-less left soft key resumes it.
		assertEquals(7, game.screen);
		assertEquals(0, game.menuIndex);
		midlet.display.setCurrent(game);
		waitFor(game);
		keys(-6);
		assertEquals(3, game.screen);
	}

	@Test
	public void gameOverAsksANameOnlyForAHighScore() throws Exception {
		startRound();
		int seat = firstSeated();
		int answer = game.customers[seat].answer;
		serve(seat, answer);
		paint(1);
		seat = firstSeated();
		answer = game.customers[seat].answer;
		// Nine wrong serves after one right serve do not end the game; the tenth does.
		for (int i = 0; i < 9; i++) serve(seat, (answer + 1) % 5);
		assertFalse(game.gameOver);
		serve(seat, (answer + 1) % 5);
		assertTrue(game.gameOver);
		// Eleven frames after game over, a score of 10 asks for a name, because it beats the
		// default table, whose top name is AAA.
		paint(11);
		waitFor(midlet.nameBox);
		midlet.nameBox.setString("BOB");
		midlet.commandAction(midlet.submitCommand, midlet.nameBox);
		waitFor(midlet.highScoreForm);
		assertEquals("BOB", DimSumCanvas.highNames[0]);
		assertEquals(10, DimSumCanvas.highScores[0]);
		assertEquals("AAA", DimSumCanvas.highNames[1]);
		midlet.commandAction(midlet.backCommand, midlet.highScoreForm);
		waitFor(game);
		assertEquals(2, game.screen);

		startRound();
		seat = firstSeated();
		// With a score of 0 the game ends without asking a name and returns to the front page.
		for (int i = 0; i < 10; i++) serve(seat, (game.customers[seat].answer + 1) % 5);
		paint(11);
		assertEquals(2, game.screen);
		assertSame(game, midlet.display.getCurrent());
	}

	@Test
	public void scoresInsertInOrder() {
		int[] table = {50, 40, 30, 20, 10};
		for (int i = 0; i < 5; i++) {
			DimSumCanvas.highNames[i] = "N" + table[i];
			DimSumCanvas.highScores[i] = table[i];
		}
		game.score = 30;
		// Trace: 30 goes below the existing 30, giving 50 40 30 30 20; 60 goes on top and pushes
		// out 20; 5 is below every row and is not inserted.
		game.submitScore("EQ");
		game.score = 60;
		game.submitScore("TOP");
		game.score = 5;
		game.submitScore("LOW");
		assertEquals("[TOP, N50, N40, N30, EQ]", Arrays.toString(DimSumCanvas.highNames));
		assertEquals("[60, 50, 40, 30, 30]", Arrays.toString(DimSumCanvas.highScores));
	}

	@Test
	public void exitSavesTheGameAndTheNextStartReadsScoresAndSound() throws Exception {
		// Index 1 moved down once is the sound toggle, so fire turns the sound off before exit
		// saves it.
		keys(-6, 56, -6);
		assertFalse(game.sound.enabled);
		DimSumCanvas.highNames[0] = "EVE";
		DimSumCanvas.highScores[0] = 90;
		exit();
		// Exiting in the middle of play saves the game into this record store.
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("playDimSum4"));

		// Cleared so that the check below can only pass if restart reads the name back from the
		// store.
		DimSumCanvas.highNames[0] = "";
		restart();
		assertFalse(game.sound.enabled);
		assertEquals("EVE", DimSumCanvas.highNames[0]);
		assertEquals(90, DimSumCanvas.highScores[0]);
	}

	@Test
	public void theFirstMenuAfterAStartResumesTheSavedGameOnce() throws Exception {
		startRound();
		int seat = firstSeated();
		serve(seat, game.customers[seat].answer);
		paint(1);
		keys(-6);
		exit();

		restart();
		assertEquals(0, game.score);
		keys(-6);
		assertEquals(7, game.screen);
		assertTrue(game.inGameMenu);
		assertEquals(10, game.score);
		// The saved round comes back with the 10 points and the two customers left unserved out of
		// three.
		assertEquals(2, seated());
		// Loading the saved game deletes its store.
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("playDimSum4"));
		keys(-6);
		assertEquals(3, game.screen);
		// After that, opening the menu from the front page gives the plain menu again, so the
		// saved game resumes only once.
		keys(-7, -6);
		assertFalse(game.inGameMenu);
	}

	@Test
	public void savedGameFieldsReadBack() throws Exception {
		String[] names = {"screen", "previousScreen", "phase", "phaseTimer", "patience", "frameCounter",
				"customerCount", "orderTimer", "gameOver", "orderInterval", "hintUsed", "hintTimer", "hintMode",
				"hintStep", "levelIndex", "selectedSeat", "selectedButton", "progress", "spareState", "score",
				"hintShowing"};
		// Each field gets a distinct value i + 3, and each boolean becomes true, so a field read
		// back into the wrong slot shows up.
		for (int i = 0; i < names.length; i++) set(names[i], i + 3);
		for (int i = 0; i < 8; i++) {
			// The expected string below shows that start sets the answer from its first argument
			// and the seat from its second.
			game.customers[i].start(i % 5, 7 - i, 0);
			game.customers[i].active = i % 2 == 0;
			game.customers[i].serial = i + 20;
			game.customers[i].status = i % 3;
		}
		game.saveGame();

		restart();
		// Zeroing first means each value that matches after loadGame can only have come from the
		// store.
		for (int i = 0; i < names.length; i++) set(names[i], 0);
		game.loadGame();
		for (int i = 0; i < names.length; i++) {
			Field f = field(names[i]);
			assertEquals(names[i], f.getType() == boolean.class ? "true" : "" + (i + 3), "" + f.get(game));
		}
		for (int i = 0; i < 8; i++) {
			Selection c = game.customers[i];
			assertEquals("seat " + i, "" + (i % 2 == 0) + (i + 20) + (i % 3) + (i % 5) + (7 - i),
					"" + c.active + c.serial + c.status + c.answer + c.seat);
		}
	}

	static Field field(String name) throws Exception {
		Field f = DimSumCanvas.class.getDeclaredField(name);
		// Needed because the fields are private to the canvas.
		f.setAccessible(true);
		return f;
	}

	void set(String name, int value) throws Exception {
		Field f = field(name);
		if (f.getType() == boolean.class) f.setBoolean(game, value != 0);
		else f.setInt(game, value);
	}
}
