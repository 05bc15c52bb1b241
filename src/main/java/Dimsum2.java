/*
 * A MIDlet that builds the instructions, about and name-entry screens once, shows the game canvas
 * and switches between these screens as commands arrive. startApp sets everything up on its first
 * call and shows the canvas on every call. Submit hands the typed name to the canvas's submitScore
 * and then shows a high-score form rebuilt from DimSumCanvas's static arrays. Back always returns
 * to the canvas. destroyApp saves state through the canvas before notifying the platform.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class Dimsum2 extends MIDlet implements CommandListener {
	Display display;
	Command backCommand, submitCommand;
	DimSumCanvas game;
	/**
	 * startApp can run again after a pause, so this flag stops a second call from replacing the
	 * canvas and its game state with new objects.
	 */
	boolean initialized = false;
	Form instructionsForm, aboutForm, highScoreForm;
	TextBox nameBox;

	public void startApp() {
		if (!initialized) {
			display = Display.getDisplay(this);
			game = new DimSumCanvas(this);

			backCommand = new Command("Back", Command.BACK, 1);
			submitCommand = new Command("Submit", Command.SCREEN, 1);

			// Instructions
			instructionsForm = new Form("Instructions");
			instructionsForm.append("The game begins with customers taking turns to order dim sum.  You need to remember all their orders before proceeding to serve them the correct dim sums.  Press UP(2) and DOWN(8) to get to each customers.  Press LEFT(4) and RIGHT(6) for dim sum selections.  Once you have selected the right dim sum, press (5) to serve it to the customers you are next to.  If you serve the wrong dim sum, the restaurant manager will get angry, but he will calm down once you get the order correct.  Press (1) anytime during the game play to get hint and you have one hint for each round.  A level bar is located at the upper right corner of the game screen to indicate the manager's anger level and you lose when the bar is filled.");
			instructionsForm.addCommand(backCommand);
			instructionsForm.setCommandListener(this);
			
			// The about form
			aboutForm = new Form("About");
			aboutForm.append("Name:\nDim Sum 2\n\nDeveloper:\nSample Studio Co.\n\nVersion:\n1.0\n\nCopyright:\nSample Studio Co. 2003");
			aboutForm.addCommand(backCommand);
			aboutForm.setCommandListener(this);
			
			// The name box
            nameBox = new TextBox("Enter your name", "", 6, javax.microedition.lcdui.TextField.ANY);
            // The box above starts empty and holds at most 6 characters, so a submitted name is 0
            // to 6 characters long.
            nameBox.addCommand(submitCommand);
            nameBox.setCommandListener(this);

			initialized = true;
		}

		// This runs on every start, including a resume, so the canvas is shown again even though
		// nothing is rebuilt.
		display.setCurrent(game);		
	}
	
	public void showNameBox() {
		display.setCurrent(nameBox);
	}
	
	// Show the high scores
	public void showHighScores() {
       	// The form is rebuilt on each call, so scores added by submitScore appear. highScoreForm
       	// then names the form now on screen, which commandAction checks.
       	buildHighScores();
		display.setCurrent(highScoreForm);
	}
	
	// Build the high score form
	private void buildHighScores() {
		highScoreForm = new Form("High scores");
		highScoreForm.addCommand(backCommand);
		highScoreForm.setCommandListener(this);
	
		// Only the first five slots of highNames and highScores are read, so both arrays need at
		// least five entries.
		for (int i = 0; i < 5; i++) {
			highScoreForm.append("No " + (i + 1) + ": " + DimSumCanvas.highNames[i]);
			highScoreForm.append("\n");
			highScoreForm.append("Score: " + DimSumCanvas.highScores[i] + "\n");
			highScoreForm.append("----------------------\n");
		}
	}
	
	void showInstructions() {
		display.setCurrent(instructionsForm);
	}
	void showAbout() {
		display.setCurrent(aboutForm);
	}

	// Handle commands
	public void commandAction(Command c, Displayable s) {
		// Commands are matched by reference. backCommand is shared by three forms, so the source
		// screen s tells them apart.
		if (c == submitCommand) {
			// The score is submitted before the form is built, so the new entry is already in the
			// list.
			game.submitScore(nameBox.getString());
			showHighScores();
		} else if (c == backCommand) {
			// High scores opened from the menu go back to the menu; after a name entry the game
			// goes to screen 2.
			if (s == highScoreForm) {
				// The flag is used once: it is cleared on this return, so a later return from this
				// form after a name entry sets screen 2.
				if (DimSumCanvas.highScoresFromMenu)	DimSumCanvas.highScoresFromMenu = false;
				else game.screen = 2;
			}
			display.setCurrent(game);
		}
	}

	protected void destroyApp(boolean unconditional) {
		// Save state
		if (game.screen == 9) game.saveHighScores();
		else if (game.screen==3 || game.screen==6 || game.screen==11 || game.screen==12) { 
			// For these four screens, inGameMenu and previousScreen are set before both saves run.
			// Screen 9 saves only the high scores, and every screen reaches saveGame.
			game.inGameMenu = true; game.previousScreen = game.screen; game.saveHighScores();
		}
		game.saveGame();
		
		// Destroy
		display.setCurrent(null);
		notifyDestroyed();
	}

	/**
	 * Nothing is released on pause; a later startApp just shows the canvas again.
	 */
	protected void pauseApp() {
	}

}
