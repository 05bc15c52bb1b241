import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// ============================================================
// DimSum Canvas - Main game renderer and logic
// This is a FullCanvas with no status bar (com.nokia.mid.ui)
// Handles all game state, drawing, and input
// ============================================================
public class DimSumCanvas
    extends FullCanvas {

  // Game state flags
  boolean firstRun = true;
  boolean facePlayed = false;

  // Sound and threading
  SoundPlayer sound = new SoundPlayer();
  Repainter repainter;
  Thread loopThread;
  MIDlet midlet;
  Random random;

  // 8 customer selection objects for the 8 seats
  Selection[] customers = new Selection[8];

  // Screen state management
  int screen = 1;  // current screen ID
  int previousScreen = 2;  // remembered screen for back nav
  int phase = 5;  // 0=taking orders, 1=playing, 2=round start, 3=between rounds, 4=serve dialog, 5=remember dialog
  int phaseTimer = 0;
  int patience = 6;
  int frameCounter = 0;
  int customerCount = 0;  // number of seated customers this round
  int orderTimer = 0;  // counts up while getting orders
  boolean gameOver = false;
  int orderInterval = 0;  // frames between each shown customer order
  boolean hintUsed = false;  // hint ability for current round
  int hintTimer = 0;
  boolean hintShowing = false;
  int hintMode = 0;  // 0=off, 1=hint display, 2=already used
  int hintStep = 0;

  // === Image arrays (loaded from resources) ===
  private static Image chairImage;  // chair.png
  private static Image tableImage;  // table.png
  private static Image portraitImage;  // com01.png
  private static Image dimSumImage;  // alldimsum.png
  private static Image orderCloudImage;  // ordercloud.png
  private static Image selectBoxImage;  // selectbox.png
  private static Image bgImage;  // bg01.png
  private static Image floorImage;  // floor.png
  private static Image simImage;  // sim.png
  private static Image scoreImage;  // score.png
  private static Image signImage;  // sign01.png
  private static Image managerImage;  // manager.png
  private static Image angryCloudImage;  // angrycloud.png
  private static Image bounceImage;  // mbounce.png
  private static Image numberImage;  // nos.png - digits 0-9
  private static Image buttonImage;  // button.png
  private static Image frontPageImage;  // frontpage.png
  private static Image patternImage;  // bgpattern.png - background tile
  private static Image menuWordsImage;  // menuwords.png
  private static Image otherImage;  // other01.png
  private static Image angryBarImage;  // angrybar.png
  private static Image dayImage;  // day.png - period select images
  private static Image maskImage;  // mask.png - overlay mask
  private static Image gameOverImage;  // gameover.png
  private static Image gameLevelImage;  // gamelevel.png
  private static Image simHeadImage;  // simhead.png
  private static Image[] faceImages = new Image[2];  // faceA.png, faceB.png

  int levelIndex = 0;  // period currently selected in the period select menu

  // === Cached visual state for repainting ===
  private static int selectedSeat = 0;
  private static int selectedButton = 0;
  private static int progress = 0;  // angry meter 0-50
  private static int spareState = 0;

  // Seat positions (x,y) around the circular table - 8 seats
  private static final int[][] seatPositions = {
      {48, 29}, {76, 34}, {92, 54}, {76, 70},
      {48, 75}, {20, 70}, {4, 54}, {20, 34}
  };

  // Order cloud positions (above each seat)
  private static final int[][] orderCloudPositions = {
      {52, 19}, {79, 25}, {96, 44}, {79, 62},
      {52, 66}, {25, 62}, {17, 44}, {25, 25}
  };

  // Chair positions (slightly offset from seat positions)
  private static final int[][] chairPositions = {
      {57, 42}, {85, 48}, {102, 67}, {85, 86},
      {57, 91}, {29, 86}, {10, 67}, {29, 48}
  };

  // Sim (waiter) standing positions for each seat
  private static final int[][] simPositions = {
      {33, 24}, {63, 24}, {93, 37}, {93, 63},
      {63, 76}, {33, 76}, {7, 63}, {7, 37}
  };

  // Player score
  int score = 0;

  // Order serial number, increasing within a round
  static int orderSerial = -1;

  // Serial of the order currently shown while taking orders
  int servingIndex = 0;

  // Animation tick
  int tick = 0;

  // Menu navigation
  int menuIndex = 0;
  boolean inGameMenu = false;  // true = in-game pause menu, false = main menu

  static boolean highScoresFromMenu = false;

  // Score storage
  ScoreStore scoreStore = new ScoreStore();
  static String[] highNames = {"", "", "", "", ""};
  static int[] highScores = {0, 0, 0, 0, 0};

  // RMS game state storage
  String recordStoreName = "playDimSum4";


  // ============================================================
  // Load all image resources from JAR
  // ============================================================
  private void loadImages() {
    try {
      faceImages[0] = Image.createImage("/image/faceA.png");
      faceImages[1] = Image.createImage("/image/faceB.png");
      gameLevelImage = Image.createImage("/image/gamelevel.png");
      simHeadImage = Image.createImage("/image/simhead.png");
      maskImage = Image.createImage("/image/mask.png");
      gameOverImage = Image.createImage("/image/gameover.png");
      angryBarImage = Image.createImage("/image/angrybar.png");
      otherImage = Image.createImage("/image/other01.png");
      menuWordsImage = Image.createImage("/image/menuwords.png");
      chairImage = Image.createImage("/image/chair.png");
      tableImage = Image.createImage("/image/table.png");
      portraitImage = Image.createImage("/image/com01.png");
      dimSumImage = Image.createImage("/image/alldimsum.png");
      orderCloudImage = Image.createImage("/image/ordercloud.png");
      selectBoxImage = Image.createImage("/image/selectbox.png");
      bgImage = Image.createImage("/image/bg01.png");
      floorImage = Image.createImage("/image/floor.png");
      simImage = Image.createImage("/image/sim.png");
      scoreImage = Image.createImage("/image/score.png");
      numberImage = Image.createImage("/image/nos.png");
      signImage = Image.createImage("/image/sign01.png");
      managerImage = Image.createImage("/image/manager.png");
      angryCloudImage = Image.createImage("/image/angrycloud.png");
      buttonImage = Image.createImage("/image/button.png");
      frontPageImage = Image.createImage("/image/frontpage.png");
      patternImage = Image.createImage("/image/bgpattern.png");
      dayImage = Image.createImage("/image/day.png");
    }
    catch (Exception e) {
      // Image load failure - non-fatal
    }
  }


  // ============================================================
  // Constructor - initialize game
  // ============================================================
  public DimSumCanvas(MIDlet app) {
    midlet = app;
    loadHighScores();
    repainter = new Repainter(this);
    loopThread = new Thread(repainter);
    // DeviceControl.setLights(0, 100) sets the main backlight to full brightness.
    DeviceControl.setLights(0, 100);  // set backlight to full
    loopThread.start();
    random = new Random();
    try {
      bounceImage = Image.createImage("/image/mbounce.png");
    }
    catch (Exception e) {
      // Non-fatal
    }
    initCustomers();
    loadImages();
    screen = 2;  // start on the front page
    // The constructor sets screen to 2, overriding the field default of 1, so the front page is
    // shown first.
    sound.play(0);
  }


  // ============================================================
  // Initialize 8 customer selection objects
  // ============================================================
  private void initCustomers() {
    for (int i = 0; i < 8; i++) {
      customers[i] = new Selection();
      customers[i].reset();
    }
  }


  // ============================================================
  // Game state updates
  // ============================================================
  private void increaseProgress() {
    // Progress moves in steps of 5 from 0 to 50, so it takes 10 wrong serves to reach 50.
    if (progress < 50) {
      progress += 5;
      sound.play(2);
    }
    // Not an else branch, so the wrong serve that brings progress to 50 also ends the game in the
    // same call.
    if (progress >= 50) {
      gameOver = true;
      frameCounter = 0;
      sound.play(3);
    }
  }

  private void decreaseProgress() {
    // Progress never goes below 0. A correct serve always adds 10 points, even when progress is
    // already 0.
    if (progress >= 5) {
      progress -= 5;
    }
    score += 10;
    sound.play(1);
  }

  /**
   * Assign a random dim sum order to a random unoccupied seat.
   * Uses orderSerial to tag the order with its position in the sequence.
   */
  private void seatCustomer() {
    int candidate = -1;
    boolean found = false;

    // Loops until it hits a free seat. If all 8 seats are active this never ends, so callers must
    // seat at most 8 customers; customerCount is capped at 8 in paint.
    while (found == false) {
      candidate = randomInt(8);
      if (customers[candidate].active == false) {
        found = true;
        // Only incremented once a free seat is found, so serials run 0, 1, 2 ... in seating order.
        // They match the servingIndex steps made while taking orders.
        orderSerial++;
      }
    }

    // After the loop, candidate is always a free seat, so this check always passes.
    if (candidate != -1) {
      customers[candidate].start(randomInt(5), candidate, 0);
      customers[candidate].serial = orderSerial;
    }
  }


  // ============================================================
  // Reset all customer orders for next round
  // ============================================================
  void resetOrders() {
    for (int i = 0; i < 8; i++) {
      customers[i].reset();
    }
    // Resetting to -1 makes the first seatCustomer call give serial 0, which matches servingIndex
    // reset to 0 on the next line.
    orderSerial = -1;
    servingIndex = 0;
    selectedSeat = 0;
    // Seats exactly customerCount customers. This must run after every seat has been reset, or
    // seatCustomer could spin on a full table.
    for (int i = 0; i < customerCount; i++) {
      seatCustomer();
    }
    orderTimer = 0;
  }


  // ============================================================
  // Draw a customer's order cloud and portrait at their seat
  // (used while taking orders to show who is ordering)
  // ============================================================
  private void drawCustomer(Graphics g, int seatIndex) {
    if (customers[seatIndex].active) {
      // Show order cloud for the customer currently being asked
      if (servingIndex == customers[seatIndex].serial) {
        g.drawImage(orderCloudImage, orderCloudPositions[seatIndex][0],
                    orderCloudPositions[seatIndex][1], Graphics.LEFT | Graphics.TOP);
        drawDimSum(g, orderCloudPositions[seatIndex][0] + 2, orderCloudPositions[seatIndex][1] + 3,
                   customers[seatIndex].answer);
      }
      // Draw portrait at seat position
      drawPortrait(g, seatPositions[seatIndex][0], seatPositions[seatIndex][1],
                   customers[seatIndex].seat, 0);
    }
  }


  // ============================================================
  // Check if all customers have been served
  // ============================================================
  boolean allServed() {
    for (int i = 0; i < 8; i++) {
      if (customers[i].active) {
        return false;
      }
    }
    return true;
  }


  // ============================================================
  // Update and draw a customer's order state
  // ============================================================
  private void drawSeat(Graphics g, int seatIndex) {
    // Hint display countdown
    if (hintShowing) {
      hintTimer++;
    }

    if (customers[seatIndex].active) {
      // Draw customer portrait (shifted up 3px if selected)
      if (seatIndex == selectedSeat) {
        drawPortrait(g, seatPositions[seatIndex][0], seatPositions[seatIndex][1] - 3,
                     customers[seatIndex].seat, 1);  // expression 1 = selected
      }
      else {
        drawPortrait(g, seatPositions[seatIndex][0], seatPositions[seatIndex][1],
                     customers[seatIndex].seat, 0);  // expression 0 = normal
      }

      // Handle order status display
      if (customers[seatIndex].status != 0) {
        // Show the order cloud bubble
        g.drawImage(orderCloudImage, orderCloudPositions[seatIndex][0],
                    orderCloudPositions[seatIndex][1], Graphics.LEFT | Graphics.TOP);
        // Show the status sign inside the bubble
        drawSign(g, orderCloudPositions[seatIndex][0] + 5,
                 orderCloudPositions[seatIndex][1] + 3,
                 customers[seatIndex].status - 1);

        // Status 2 -> clear it and show hint prompt
        if (customers[seatIndex].status == 2) {
          customers[seatIndex].status = 0;
          if (hintUsed == false) {
            hintShowing = true;
            hintTimer = 0;
          }
        }
      }

      // Update the customer's state for this frame
      customers[seatIndex].finish();
    }

    // Draw hint label at top if hint is active
    if (hintShowing && hintTimer > 2) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, 128, 14);
      g.setColor(255, 255, 255);
      g.drawString("Press 1 to get hint", 64, 2, Graphics.TOP | Graphics.HCENTER);
      if (hintTimer > 25) {
        hintShowing = false;
        hintTimer = 0;
      }
    }
  }


  // ============================================================
  // Draw the dining scene:
  // Chairs, tables, customers, and sim (waiter)
  // Seats 7,0,1 are at the "top" (behind table)
  // Seats 2,3,4,5,6 are drawn after the table
  // ============================================================
  private void drawScene(Graphics g) {
    // Draw sim at selected seat
    if (selectedSeat == 7 || selectedSeat == 0 || selectedSeat == 1 || selectedSeat == 2) {
      drawSim(g, simPositions[selectedSeat][0], simPositions[selectedSeat][1], selectedSeat);
    }

    // Draw top-back chairs (seats 7, 0, 1)
    drawChair(g, chairPositions[7][0], chairPositions[7][1], 0);
    drawChair(g, chairPositions[0][0], chairPositions[0][1], 0);
    drawChair(g, chairPositions[1][0], chairPositions[1][1], 0);

    // Draw customers at top seats (7, 0, 1) or show order clouds while taking orders
    if (phase == 0) {
      drawCustomer(g, 7);
      drawCustomer(g, 0);
      drawCustomer(g, 1);
    }
    else {
      drawSeat(g, 7);
      if (selectedSeat == 7) {
        drawSim(g, simPositions[selectedSeat][0], simPositions[selectedSeat][1], selectedSeat);
      }
      drawSeat(g, 0);
      drawSeat(g, 1);
    }

    // Draw right chair (seat 2)
    drawChair(g, chairPositions[2][0], chairPositions[2][1], 3);
    // Draw left chair (seat 6)
    drawChair(g, chairPositions[6][0], chairPositions[6][1], 2);

    // Draw the table
    g.drawImage(tableImage, 20, 53, Graphics.LEFT | Graphics.TOP);

    // Draw front customers (seats 2,3,4,5,6)
    for (int i = 2; i < 7; i++) {
      if (phase == 0) {
        drawCustomer(g, i);
      }
      else {
        drawSeat(g, i);
      }
    }
    // Draw front chairs (seats 3, 4, 5)
    drawChair(g, chairPositions[3][0], chairPositions[3][1], 1);
    drawChair(g, chairPositions[4][0], chairPositions[4][1], 1);
    drawChair(g, chairPositions[5][0], chairPositions[5][1], 1);

    // Sim overlapping customer at front (seat 3-6)
    if (selectedSeat > 2 && selectedSeat < 7) {
      drawSim(g, simPositions[selectedSeat][0], simPositions[selectedSeat][1], selectedSeat);
    }
  }


  // ============================================================
  // Random number helper
  // ============================================================
  private int randomInt(int max) {
    // Math.abs of the remainder gives a value from 0 to max-1. Taking the remainder first keeps
    // Integer.MIN_VALUE from staying negative under abs. max must not be zero.
    return Math.abs(random.nextInt() % max);
  }


  // ============================================================
  // Draw tiled background pattern (8x8 grid of 20px tiles)
  // ============================================================
  void drawBackground(Graphics g) {
    for (int tx = 0; tx < 8; tx++) {
      for (int ty = 0; ty < 8; ty++) {
        // The tile offset cycles over 4 steps of 5 pixels, so the pattern scrolls diagonally. 8
        // tiles of 20 pixels still cover the 128-pixel screen at the -15 offset.
        if (tick % 4 == 0) {
          g.drawImage(patternImage, -15 + tx * 20, -15 + ty * 20, Graphics.LEFT | Graphics.TOP);
        }
        else if (tick % 4 == 1) {
          g.drawImage(patternImage, -10 + tx * 20, -10 + ty * 20, Graphics.LEFT | Graphics.TOP);
        }
        else if (tick % 4 == 2) {
          g.drawImage(patternImage, -5 + tx * 20, -5 + ty * 20, Graphics.LEFT | Graphics.TOP);
        }
        else {
          g.drawImage(patternImage, tx * 20, ty * 20, Graphics.LEFT | Graphics.TOP);
        }
      }
    }
    tick++;
  }


  // ============================================================
  // Main paint method - renders the current screen
  // ============================================================
  public void paint(Graphics g) {
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

    switch (screen) {

      // ---- Screen 2: Front page ----
      case 2:
        drawBackground(g);
        g.drawImage(frontPageImage, 64, 7, Graphics.TOP | Graphics.HCENTER);
        drawMenuButton(g, 0, 121, 0, true);
        drawMenuButton(g, 108, 121, 2, false);
        break;

      // ---- Screen 3: Main gameplay ----
      case 3:
        // Clear screen
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 128, 128);

        // Draw floor/background
        drawFloor(g);

        // Draw manager (mood changes based on progress)
        if (progress == 0) {
          drawManager(g, 99, 22, 0);
        }
        else {
          // Maps progress 1..50 to mood frames 0..4. For example, 45 gives (44)/10 = 4, and 10
          // gives 0.
          drawManager(g, 99, 22, (progress - 1) / 10);
        }

        // Draw angry meter bar
        g.setColor(0, 0, 0);
        g.fillRect(92, 2, 33, 6);
        g.setColor(0, 255, 12);
        // Bar width scales progress 0..50 onto 0..33 pixels. For example, 25 gives 16 pixels.
        g.fillRect(92, 2, progress * 33 / 50, 6);
        g.drawImage(angryBarImage, 90, 0, Graphics.LEFT | Graphics.TOP);

        // Angry cloud appears when progress > 40
        if (progress > 40) {
          g.drawImage(angryCloudImage, 99 + randomInt(10) - 5, 12, Graphics.LEFT | Graphics.TOP);
        }

        // Draw the table scene
        drawScene(g);

        // Handle game phases
        if (gameOver == false) {

          // ---- Phase 2: Round start banner ----
          if (phase == 2) {
            phaseTimer++;
            if (phaseTimer > 4) {
              g.setColor(0, 0, 0);
              g.fillRect(0, 0, 128, 14);
              g.setColor(255, 255, 255);
              g.drawString("Taking dim sum orders...", 64, 1, Graphics.TOP | Graphics.HCENTER);
            }
            else {
              drawDialog(g, 0);
              drawClipped(g, gameOverImage, 34, 18, 102, 15, 204);
            }

            if (phaseTimer > 4) {
              phase = 0;
              phaseTimer = 0;
              orderTimer = 0;
            }
          }

          // ---- Phase 4: Now serve the customers dialog ----
          else if (phase == 4) {
            phaseTimer++;
            drawDialog(g, 1);
            g.setColor(255, 255, 255);
            g.drawString("Go serve the", 26, 9, Graphics.TOP | Graphics.LEFT);
            g.drawString("customers", 26, 21, Graphics.TOP | Graphics.LEFT);
            g.drawString("now!", 26, 33, Graphics.TOP | Graphics.LEFT);

            if (phaseTimer > 6) {
              phase = 1;
            }
          }

          // ---- Phase 3: Between rounds banner ----
          else if (phase == 3) {
            phaseTimer++;
            drawClipped(g, gameOverImage, 26, 42, 102, 15, 0);

            if (phaseTimer > 6) {
              phase = 2;
              phaseTimer = 0;
            }
          }

          // ---- Phase 5: Remember orders dialog ----
          else if (phase == 5) {
            phaseTimer++;
            drawDialog(g, 1);
            g.setColor(255, 255, 255);
            g.drawString("Ah-Sim,", 25, 9, Graphics.TOP | Graphics.LEFT);
            g.drawString("remember", 25, 21, Graphics.TOP | Graphics.LEFT);
            g.drawString("all the orders!", 25, 33, Graphics.TOP | Graphics.LEFT);

            if (phaseTimer > 8) {
              phase = 2;
              phaseTimer = 0;
            }
          }

          // ---- Phase 0: Taking orders (shown one by one) ----
          else if (phase == 0) {
            orderTimer++;

            // Show status bar
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 128, 14);
            g.setColor(255, 255, 255);
            g.drawString("Taking dim sum orders...", 64, 1, Graphics.TOP | Graphics.HCENTER);

            // Check if all orders have been shown
            if (orderTimer >= customerCount * orderInterval) {
              phase = 4;
              phaseTimer = 0;
              sound.play(4);
            }
            // Show the next order at each interval
            else if (orderTimer % orderInterval == orderInterval - 1) {
              servingIndex++;
            }
          }

          // ---- Phase 1: Active play phase ----
          else if (phase == 1) {
            // Hint system
            if (hintMode == 1) {
              // hintStep counts frames: 0 to 6 show the intro dialog, 7 to 17 show the orders, and
              // 18 to 24 show the serve prompt. At 25 the hint ends.
              if (hintStep < 7) {
                drawDialog(g, 1);
                g.setColor(255, 255, 255);
                g.drawString("This is your", 26, 9, Graphics.TOP | Graphics.LEFT);
                g.drawString("only hint!", 26, 21, Graphics.TOP | Graphics.LEFT);
                g.drawString("Look closely!", 26, 33, Graphics.TOP | Graphics.LEFT);
              }
              else if (hintStep <= 17) {
                // drawHintBubbles already draws every seat, so this loop repeats the same drawing
                // 8 times per frame.
                for (int i = 0; i < 8; i++) {
                  drawHintBubbles(g);
                }
              }
              else {
                drawDialog(g, 1);
                g.setColor(255, 255, 255);
                g.drawString("Go serve the", 26, 9, Graphics.TOP | Graphics.LEFT);
                g.drawString("customers", 26, 21, Graphics.TOP | Graphics.LEFT);
                g.drawString("now!", 26, 33, Graphics.TOP | Graphics.LEFT);
              }
              hintStep++;
              if (hintStep > 24) {
                hintMode = 0;
              }
            }
            else if (hintMode == 2) {
              drawDialog(g, 0);
              g.setColor(255, 255, 255);
              g.drawString("Running out", 26, 9, Graphics.TOP | Graphics.LEFT);
              g.drawString("of hint for", 26, 21, Graphics.TOP | Graphics.LEFT);
              g.drawString("this round!", 26, 33, Graphics.TOP | Graphics.LEFT);
              hintStep++;
              if (hintStep > 8) {
                hintMode = 0;
              }
            }

            // Check if all customers have been served -> new round
            if (allServed() == true) {
              phase = 3;
              phaseTimer = 0;
              // Once the table is full, each round shortens the interval by one frame, down to a
              // floor of 5.
              if (customerCount == 8 && orderInterval > 5) {
                orderInterval--;  // increase difficulty
              }
              if (customerCount < 8) {
                customerCount++;
              }
              // customerCount is raised before resetOrders, so the next round seats one more
              // customer, up to 8.
              resetOrders();
              orderTimer = 0;
              hintUsed = false;
              hintTimer = 0;
              hintMode = 0;
            }
          }
        }

        // Draw bottom control bar (dim sum selector)
        drawBottomBar(g);

        // Game over overlay
        if (gameOver == true) {
          frameCounter++;

          // Draw mask grid (covers screen with pattern)
          for (int j = 0; j < 7; j++) {
            for (int i = 0; i < 7; i++) {
              g.drawImage(maskImage, j * 20, i * 20, Graphics.LEFT | Graphics.TOP);
            }
          }

          // Draw sim heads
          drawClipped(g, simHeadImage, 34, 15, 42, 31, 0);
          drawClipped(g, simHeadImage, 76, 20, 42, 31, 42);

          // Draw the game over banner
          g.setColor(100, 253, 255);
          g.fillRect(5, 46, 119, 37);
          g.setColor(14, 11, 134);
          g.fillRect(7, 48, 115, 33);
          drawClipped(g, gameOverImage, 14, 51, 102, 15, 102);

          // After a delay, check if high score
          if (frameCounter > 10) {
            // Runs about 10 frames after game over. After the name box it relies on the MIDlet to
            // move off this screen, and frameCounter is reset so the check repeats every 11 frames
            // until then.
            if (isHighScore() == true) {
              ((Dimsum2) midlet).showNameBox();
            }
            else {
              screen = 2;
              sound.play(0);
            }
            frameCounter = 0;
          }
        }

        // Menu button
        drawMenuButton(g, 0, 121, 0, true);
        drawMenuButton(g, 108, 121, 2, false);

        // Score display
        if (gameOver == true) {
          drawScoreBox(g, 38, 70, score);
        }
        else {
          drawScoreBox(g, 44, 121, score);
        }
        break;

      // ---- Screen 7: Main menu ----
      case 7:
        // Background pattern
        for (int j = 0; j < 7; j++) {
          for (int i = 0; i < 7; i++) {
            g.drawImage(patternImage, j * 20, i * 20, Graphics.LEFT | Graphics.TOP);
          }
        }

        // Title bar
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 128, 15);
        g.setColor(255, 255, 255);
        g.drawString("DIM SUM 2 MENU", 64, 2, Graphics.TOP | Graphics.HCENTER);

        // Title bar decorations
        drawClipped(g, otherImage, 1, 3, 10, 7, 0);
        drawClipped(g, otherImage, 116, 3, 10, 7, 10);

        // Selection highlight bar
        g.setColor(255, 0, 216);
        g.fillRect(33, 23 + 17 * menuIndex, 59, 8);

        // Dim sum icon next to selected option
        drawClipped(g, dimSumImage, 21, 22 + 17 * menuIndex, 17, 12, 51);

        // Menu items: back, play, sound, instructions, high scores, about
        if (inGameMenu) {
          drawMenuWord(g, 38, 24, 5);
        }
        else {
          drawMenuWord(g, 38, 24, 7);
        }
        drawMenuWord(g, 38, 41, 0);
        if (sound.enabled) {
          drawMenuWord(g, 38, 58, 3);
        }
        else {
          drawMenuWord(g, 38, 58, 2);
        }
        drawMenuWord(g, 38, 75, 1);
        drawMenuWord(g, 38, 92, 4);
        drawMenuWord(g, 38, 109, 6);

        // Softkeys
        drawMenuButton(g, 0, 121, 1, true);
        drawMenuButton(g, 108, 121, 2, false);
        break;

      // ---- Screen 9: Exit (destroy app) ----
      case 9:
        ((Dimsum2) midlet).destroyApp(true);
        break;

      // ---- Screen 10: Wait message, then exit ----
      case 10:
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0, 0, 0);
        g.drawString("Please wait...", 64, 60, Graphics.TOP | Graphics.HCENTER);
        // The wait message is painted once, and the next paint on screen 9 calls destroyApp.
        screen = 9;
        break;

      // ---- Screen 11: Period select (choose game level) ----
      case 11:
        drawBackground(g);

        // Title
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 128, 15);
        g.setColor(255, 255, 255);
        g.drawString("PERIOD SELECTION", 64, 2, Graphics.TOP | Graphics.HCENTER);

        // Title bar decorations
        drawClipped(g, otherImage, 1, 3, 10, 7, 0);
        drawClipped(g, otherImage, 116, 3, 10, 7, 10);

        // Period images
        for (int i = 0; i < 3; i++) {
          drawClipped(g, dayImage, 40, 20 + 24 * i, 51, 16, i * 51);
        }

        // Selection indicator
        drawClipped(g, dimSumImage, 23, 25 + 24 * levelIndex, 17, 12, 51);

        // Game level box
        g.setColor(100, 255, 107);
        g.fillRect(28, 92, 93, 26);
        g.setColor(14, 11, 134);
        g.fillRect(30, 94, 89, 22);

        // "GAME LEVEL" label
        g.setColor(0, 0, 0);
        g.drawString("GAME LEVEL", 83, 96, Graphics.TOP | Graphics.HCENTER);
        g.fillRect(62, 107, 52, 7);
        g.setColor(100, 255, 107);
        g.drawRect(62, 107, 52, 7);
        g.setColor(255, 192, 0);
        g.drawString("GAME LEVEL", 83, 95, Graphics.TOP | Graphics.HCENTER);

        // Draw level icons (increase with difficulty)
        for (int i = 0; i < levelIndex + 3; i++) {
          g.drawImage(gameLevelImage, 66 + i * 9, 108, Graphics.LEFT | Graphics.TOP);
        }

        // Draw Ah Sim's head
        drawClipped(g, simHeadImage, 6, 87, 42, 31, 0);

        // Random face expression
        if (randomInt(7) == 1 && facePlayed == false) {
          g.drawImage(faceImages[0], 19, 103, Graphics.LEFT | Graphics.TOP);
          facePlayed = true;
        }
        else {
          facePlayed = false;
        }

        // Softkeys
        drawMenuButton(g, 0, 121, 1, true);
        drawMenuButton(g, 108, 121, 2, false);
        break;

      // ---- Screen 12: Intro/story screen ----
      case 12:
        frameCounter++;

        drawBackground(g);

        // Story illustration area
        g.setClip(23, 14, 84, 55);
        g.drawImage(bgImage, 0, 10, Graphics.LEFT | Graphics.TOP);

        // Draw floor
        for (int x = 0; x < 128; x += 4) {
          g.drawImage(floorImage, x, 54, Graphics.LEFT | Graphics.TOP);
        }

        // Draw sim and manager walking (or standing still when done)
        if (frameCounter > 10) {
          drawSim(g, 45, 40, 0);
          drawManager(g, 68, 45, 0);
        }
        else {
          // Over frames 0 to 10 the sim walks right and the manager walks left, 2 pixels each per
          // frame, until they meet at x 45 and x 68.
          drawSim(g, 25 + frameCounter * 2, 40, 0);
          drawManager(g, 88 - frameCounter * 2, 45, 0);
        }

        // Story box border
        g.setColor(231, 223, 19);
        g.drawRect(23, 14, 84, 55);

        // Text box
        g.setColor(100, 255, 107);
        g.fillRect(21, 77, 100, 42);
        g.setColor(14, 13, 134);
        g.fillRect(23, 79, 96, 38);
        g.setColor(255, 255, 255);

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 128, 14);
        g.setColor(255, 255, 255);
        g.drawString("Press 5 to skip", 64, 1, Graphics.TOP | Graphics.HCENTER);

        // Scrolling story text
        if (frameCounter <= 4) {
          g.setClip(23, 79, 96, 38);
          g.drawString("Welcome...", 45, 80, Graphics.TOP | Graphics.LEFT);
          g.drawString("Ah-Sim will", 45, 92, Graphics.TOP | Graphics.LEFT);
          g.drawString("serve you your", 45, 104, Graphics.TOP | Graphics.LEFT);
          g.drawString("favorite dim", 45, 116, Graphics.TOP | Graphics.LEFT);
          g.drawString("sums today,", 45, 128, Graphics.TOP | Graphics.LEFT);
          g.drawString("enjoy!", 45, 140, Graphics.TOP | Graphics.LEFT);
          g.setClip(0, 0, 128, 128);
        }
        else {
          g.setClip(23, 79, 96, 38);
          g.drawString("Welcome...", 45, 80 - frameCounter + 4, Graphics.TOP | Graphics.LEFT);
          g.drawString("Ah-Sim will", 45, 92 - frameCounter + 4, Graphics.TOP | Graphics.LEFT);
          g.drawString("serve you your", 45, 104 - frameCounter + 4, Graphics.TOP | Graphics.LEFT);
          g.drawString("favorite dim", 45, 116 - frameCounter + 4, Graphics.TOP | Graphics.LEFT);
          g.drawString("sums today,", 45, 128 - frameCounter + 4, Graphics.TOP | Graphics.LEFT);
          g.drawString("enjoy!", 45, 140 - frameCounter + 4, Graphics.TOP | Graphics.LEFT);
          g.setClip(0, 0, 128, 128);
        }

        // Ah-Sim's head
        drawClipped(g, simHeadImage, 2 - 2 * (frameCounter % 2), 88, 42, 31, 0);

        // Softkeys
        drawMenuButton(g, 0, 121, 0, true);
        drawMenuButton(g, 108, 121, 2, false);

        // Auto-advance to game after intro animation
        if (frameCounter >= 42) {
          screen = 3;
          phase = 5;
          phaseTimer = 0;
          frameCounter = 0;
        }
        break;

      default:
        break;
    }
  }


  // ============================================================
  // Draw a dialog box with Ah Sim's head
  // opt: 1 = also draw the face overlay
  // ============================================================
  private void drawDialog(Graphics g, int opt) {
    // Draw mask grid
    for (int j = 0; j < 7; j++) {
      for (int i = 0; i < 2; i++) {
        g.drawImage(maskImage, j * 20, i * 20, Graphics.LEFT | Graphics.TOP);
      }
    }

    // Dialog border and fill
    g.setColor(100, 255, 107);
    g.fillRect(20, 6, 89, 41);
    g.setColor(14, 11, 134);
    g.fillRect(22, 8, 85, 37);

    // Ah Sim's head
    drawClipped(g, simHeadImage, 95, 20, 42, 31, 42);

    // Optional face expression
    if (opt == 1) {
      g.drawImage(faceImages[1], 91, 31, Graphics.LEFT | Graphics.TOP);
    }
  }


  // ============================================================
  // Key handler - routes input based on current screen
  // ============================================================
  public void keyPressed(int keyCode) {
    int action = getGameAction(keyCode);
    switch (screen) {

      // ---- Screen 2: Front page ----
      case 2:
        if (keyCode == -7) {
          // Exit
          screen = 10;
          previousScreen = 2;
          inGameMenu = false;
        }
        else if (keyCode == -6) {
          // Menu
          previousScreen = screen;
          inGameMenu = false;
          menuIndex = 1;  // "PLAY" option

          if (firstRun == true) {
            firstRun = false;
            // Try to restore saved game
            loadGame();
          }
          screen = 7;
        }
        break;

      // ---- Screen 3: Gameplay ----
      case 3:
        if (keyCode == -7) {
          // Back to front page
          screen = 2;
          sound.play(0);
        }
        else if (keyCode == -6) {
          // In-game menu
          previousScreen = screen;
          screen = 7;
          inGameMenu = true;
          menuIndex = 0;
        }

        if (phase == 1) {
          if (keyCode == KEY_NUM1) {
            // Use hint
            if (hintUsed == false) {
              hintUsed = true;
              hintMode = 1;
              hintStep = 0;
            }
            else {
              hintMode = 2;
              hintStep = 0;
            }
          }
          else if (hintMode == 0) {
            switch (action) {
              case UP:
                // UP and DOWN step through the seat ring 0 to 7 and wrap at both ends.
                if (selectedSeat < 7) {
                  selectedSeat++;
                }
                else {
                  selectedSeat = 0;
                }
                break;
              case LEFT:
                // The dim sum cursor covers the 5 types, 0 to 4, and wraps at both ends.
                if (selectedButton > 0) {
                  selectedButton--;
                }
                else {
                  selectedButton = 4;
                }
                break;
              case RIGHT:
                if (selectedButton < 4) {
                  selectedButton++;
                }
                else {
                  selectedButton = 0;
                }
                break;
              case DOWN:
                if (selectedSeat > 0) {
                  selectedSeat--;
                }
                else {
                  selectedSeat = 7;
                }
                break;
              case FIRE:
                // Serving an empty seat does nothing, so there is no score change and no progress
                // change.
                if (customers[selectedSeat].active == true) {
                  if (customers[selectedSeat].check(selectedButton) == true) {
                    decreaseProgress();
                  }
                  else {
                    increaseProgress();
                  }
                }
                break;
            }
          }
        }
        break;

      // ---- Screen 7: Menu navigation ----
      case 7:
        if (keyCode == -6) {
          // Indexes match the menu rows drawn in paint from top to bottom: back, play, sound,
          // instructions, high scores and about.
          switch (menuIndex) {
            case 0:
              screen = previousScreen;
              break;
            case 1:
              screen = 11;  // period select
              score = 0;
              break;
            case 2:
              if (sound.enabled) {
                disableSound();
              }
              else {
                enableSound();
              }
              break;
            case 3:
              ((Dimsum2) midlet).showInstructions();
              break;
            case 4:
              highScoresFromMenu = true;
              ((Dimsum2) midlet).showHighScores();
              break;
            case 5:
              ((Dimsum2) midlet).showAbout();
              break;
          }
        }
        else if (keyCode == -7) {
          screen = 10;
        }
        else if (keyCode == KEY_NUM2 || action == UP) {
          // UP
          if (inGameMenu) {
            if (menuIndex > 0) {
              menuIndex--;
            }
            else {
              menuIndex = 5;
            }
          }
          else {
            // In the main menu index 0, Back, is skipped, so navigation wraps within 1 to 5. The
            // in-game menu uses 0 to 5.
            if (menuIndex > 1) {
              menuIndex--;
            }
            else {
              menuIndex = 5;
            }
          }
        }
        else if (keyCode == KEY_NUM8 || action == DOWN) {
          // DOWN
          if (menuIndex < 5) {
            menuIndex++;
          }
          else {
            if (inGameMenu) {
              menuIndex = 0;
            }
            else {
              menuIndex = 1;
            }
          }
        }
        frameCounter = 0;
        break;

      // ---- Screen 11: Period selection ----
      case 11:
        if (keyCode == -6) {
          // Select this period and start game
          switch (levelIndex) {
            case 0:
              orderInterval = 13;
              patience = 6;
              customerCount = 3;
              progress = 0;
              gameOver = false;
              score = 0;
              break;
            case 1:
              orderInterval = 10;
              patience = 4;
              customerCount = 4;
              progress = 0;
              gameOver = false;
              score = 0;
              break;
            case 2:
              orderInterval = 8;
              patience = 2;
              customerCount = 5;
              progress = 0;
              gameOver = false;
              score = 0;
              break;
          }

          hintUsed = false;
          hintTimer = 0;
          hintMode = 0;
          // Must come after customerCount is set above, because it seats that many customers.
          resetOrders();

          screen = 12;
          sound.play(5);
        }
        else if (keyCode == -7) {
          // Back to front page
          screen = 2;
          sound.play(0);
        }
        else if (keyCode == KEY_NUM2 || action == UP) {
          // UP
          if (levelIndex > 0) {
            levelIndex--;
          }
          else {
            levelIndex = 2;
          }
        }
        else if (keyCode == KEY_NUM8 || action == DOWN) {
          // DOWN
          if (levelIndex < 2) {
            levelIndex++;
          }
          else {
            levelIndex = 0;
          }
        }
        break;

      // ---- Screen 12: Intro screen ----
      case 12:
        if (keyCode == -7) {
          screen = 2;
          sound.play(0);
        }
        else if (keyCode == -6) {
          previousScreen = screen;
          screen = 7;
          inGameMenu = true;
          menuIndex = 0;
        }
        else if (keyCode == KEY_NUM5) {
          // Skip intro
          screen = 3;
          phase = 5;
          phaseTimer = 0;
          frameCounter = 0;
        }
        break;
    }
  }


  public void keyReleased(int keyCode) {
  }


  // ============================================================
  // Load high scores from storage
  // ============================================================
  private void loadHighScores() {
    String[] data = scoreStore.loadScores();

    for (int i = 0; i < 5; i++) {
      highNames[i] = data[i];
      // data must hold at least 11 entries: names at 0..4, scores at 5..9, and the sound flag at
      // 10.
      highScores[i] = Integer.parseInt(data[i + 5]);
    }

    // Restore sound preference
    if (Integer.parseInt(data[10]) == 0) {
      enableSound();
    }
    else {
      disableSound();
    }
  }


  // ============================================================
  // Save high scores to storage
  // ============================================================
  void saveHighScores() {
    for (int i = 0; i < 5; i++) {
      // Record ids start at 1: names go to 1..5, scores to 6..10, and the sound flag to 11.
      scoreStore.updateRecord(highNames[i], i + 1);
      scoreStore.updateRecord(highScores[i] + "", i + 6);
    }

    if (sound.enabled) {
      scoreStore.updateRecord("0", 11);
    }
    else {
      scoreStore.updateRecord("1", 11);
    }
    scoreStore.close();
  }


  // ============================================================
  // Submit a new score (by entered name)
  // ============================================================
  public void submitScore(String name) {
    for (int i = 0; i < 5; i++) {
      // Scores are kept in descending order, so the first slot beaten is the insert position.
      // Equal scores do not count as a beat.
      if (score > highScores[i]) {
        insertScore(score, name, i);
        // Leaving the loop here inserts the score at most once.
        break;
      }
    }
  }


  // ============================================================
  // Insert a score into the high score table at position i
  // ============================================================
  private void insertScore(int newScore, String name, int position) {
    // Shift scores down
    for (int i = 4; i > position; i--) {
      highNames[i] = highNames[i - 1];
      highScores[i] = highScores[i - 1];
    }
    // Insert new score
    highNames[position] = name;
    highScores[position] = newScore;
  }


  // ============================================================
  // Sound control
  // ============================================================
  void disableSound() {
    sound.enabled = false;
  }

  void enableSound() {
    sound.enabled = true;
  }


  // ============================================================
  // Check if current score qualifies as high score
  // ============================================================
  private boolean isHighScore() {
    for (int i = 0; i < 5; i++) {
      if (score > highScores[i]) {
        return true;
      }
    }
    return false;
  }


  // ============================================================
  // App is hidden - during gameplay switch to the in-game menu
  // ============================================================
  public void hideNotify() {
    // Leaving during play moves to the in-game menu with Back selected, so play is held until the
    // player chooses to resume.
    switch (screen) {
      case 3:  // gameplay
        menuIndex = 0;
        inGameMenu = true;
        previousScreen = screen;
        screen = 7;
        break;
    }
  }


  public void showNotify() {
    // App brought back to foreground - nothing to do
  }


  // ============================================================
  // Drawing utility functions for sprite sheets
  // These draw a sub-region of a sprite sheet by clipping
  // to the destination rect and drawing at an offset
  // ============================================================

  /**
   * Draw a clipped region from an image (sprite sheet).
   * @param g Graphics context
   * @param img Image to draw from
   * @param dx Destination X
   * @param dy Destination Y
   * @param w Clip width
   * @param h Clip height
   * @param sx Source X offset within image
   */
  private static void drawClipped(Graphics g, Image img, int dx, int dy, int w, int h, int sx) {
    // Limits drawing to one w by h frame of the sheet, then restores the full 128x128 clip so
    // later drawing is not cut off.
    g.setClip(dx, dy, w, h);
    // The image is shifted left by sx so the wanted frame lands at dx.
    g.drawImage(img, dx - sx, dy, Graphics.LEFT | Graphics.TOP);
    g.setClip(0, 0, 128, 128);
  }

  /**
   * Draw a softkey button, optionally with the black bar at the bottom of the screen.
   * Each button frame is 40px wide.
   */
  void drawMenuButton(Graphics g, int x, int y, int frame, boolean drawBar) {
    if (drawBar == true) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 120, 128, 8);
    }
    drawClipped(g, buttonImage, x, y, 40, 7, frame * 40);
  }

  /**
   * Draw a menu word from the menu word sprite sheet.
   * Frame width = 52px.
   */
  void drawMenuWord(Graphics g, int x, int y, int frame) {
    drawClipped(g, menuWordsImage, x, y, 52, 6, frame * 52);
  }

  /** Draw a chair sprite (13x17 frames) */
  private void drawChair(Graphics g, int x, int y, int frame) {
    g.setClip(x, y, 13, 17);
    g.drawImage(chairImage, x - frame * 13, y, Graphics.LEFT | Graphics.TOP);
    g.setClip(0, 0, 128, 128);
  }

  /** Draw a customer portrait (30x30 frames, one row per expression) */
  private void drawPortrait(Graphics g, int x, int y, int frame, int expression) {
    g.setClip(x, y, 30, 30);
    g.drawImage(portraitImage, x - frame * 30, y - expression * 30,
                Graphics.LEFT | Graphics.TOP);
    g.setClip(0, 0, 128, 128);
  }

  /** Draw the bottom control bar with dim sum selector */
  private void drawBottomBar(Graphics g) {
    g.setColor(0, 15, 105);
    g.fillRect(0, 105, 128, 15);
    g.setColor(255, 0, 0);
    g.drawRect(0, 105, 127, 14);

    // Selection cursor
    g.drawImage(selectBoxImage, 2 + selectedButton * 25, 104,
                Graphics.LEFT | Graphics.TOP);

    // 5 dim sum type icons
    for (int i = 0; i < 5; i++) {
      drawDimSum(g, 6 + i * 25, 107, i);
    }
  }

  /** Draw the background and floor tiles */
  private void drawFloor(Graphics g) {
    g.drawImage(bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    for (int x = 0; x < 128; x += 4) {
      g.drawImage(floorImage, x, 44, Graphics.LEFT | Graphics.TOP);
    }
  }

  /** Draw the manager character (26x25 frames) */
  private void drawManager(Graphics g, int x, int y, int frame) {
    g.setClip(x, y, 26, 25);
    // Frames 0 to 2 are fixed. Frame 3 flickers between sprites 2 and 3, and frame 4 flickers
    // between 3 and 4, because randomInt gives 0 or 1.
    if (frame < 3) {
      g.drawImage(managerImage, x - frame * 26, y, Graphics.LEFT | Graphics.TOP);
    }
    else if (frame == 3) {
      g.drawImage(managerImage, x - (2 + randomInt(2)) * 26, y, Graphics.LEFT | Graphics.TOP);
    }
    else {
      g.drawImage(managerImage, x - (3 + randomInt(2)) * 26, y, Graphics.LEFT | Graphics.TOP);
    }
    g.setClip(0, 0, 128, 128);
  }

  /** Draw a sign (9x9 frames) */
  private void drawSign(Graphics g, int x, int y, int frame) {
    g.setClip(x, y, 9, 9);
    g.drawImage(signImage, x - frame * 9, y, Graphics.LEFT | Graphics.TOP);
    g.setClip(0, 0, 128, 128);
  }

  /** Draw the score box with background and number */
  private void drawScoreBox(Graphics g, int x, int y, int value) {
    g.drawImage(scoreImage, x, y, Graphics.LEFT | Graphics.TOP);
    drawNumber(g, value, x + 23, y);
  }

  /**
   * Draw a number at position x,y.
   * Extracts 4 digits from value and draws each as a 0-9 sprite.
   */
  private void drawNumber(Graphics g, int value, int x, int y) {
    int[] digits = new int[4];
    // Shows only the last four digits. For example, 12345 displays as 2345. A negative value gives
    // negative digits, which select frames outside the sheet.
    digits[0] = (value / 1000) % 10;
    digits[1] = (value / 100) % 10;
    digits[2] = (value / 10) % 10;
    digits[3] = value % 10;

    for (int i = 0; i < 4; i++) {
      // The clip is not restored afterward, so later drawing depends on callers setting their own
      // clip.
      g.setClip(x + i * 6, y, 6, 7);
      g.drawImage(numberImage, x + i * 6 - digits[i] * 6, y, Graphics.LEFT | Graphics.TOP);
    }
  }

  /** Draw a sim (waiter) sprite (30x30 frames) */
  private void drawSim(Graphics g, int x, int y, int seat) {
    g.setClip(x, y, 30, 30);
    // Integer division pairs seats into sprite frames: seats 0 to 2 give frame 0, 3 and 4 give
    // frame 1, 5 and 6 give frame 2, and 7 gives frame 3.
    int frame = (seat - 1) / 2;
    g.drawImage(simImage, x - frame * 30, y, Graphics.LEFT | Graphics.TOP);
    g.setClip(0, 0, 128, 128);
  }

  /** Draw a dim sum type icon (17x12 each) */
  private void drawDimSum(Graphics g, int x, int y, int frame) {
    g.setClip(x, y, 17, 12);
    g.drawImage(dimSumImage, x - frame * 17, y, Graphics.LEFT | Graphics.TOP);
    g.setClip(0, 0, 128, 128);
  }

  /**
   * Draw hint bubbles above all customer seats.
   * Only seats with active orders get a bubble.
   */
  private void drawHintBubbles(Graphics g) {
    // Seat 7
    if (customers[7].active) {
      g.drawImage(orderCloudImage, orderCloudPositions[7][0],
                  orderCloudPositions[7][1], Graphics.LEFT | Graphics.TOP);
      drawDimSum(g, orderCloudPositions[7][0] + 2, orderCloudPositions[7][1] + 3,
                 customers[7].answer);
    }
    // Seat 0
    if (customers[0].active) {
      g.drawImage(orderCloudImage, orderCloudPositions[0][0],
                  orderCloudPositions[0][1], Graphics.LEFT | Graphics.TOP);
      drawDimSum(g, orderCloudPositions[0][0] + 2, orderCloudPositions[0][1] + 3,
                 customers[0].answer);
    }
    // Seat 1
    if (customers[1].active) {
      g.drawImage(orderCloudImage, orderCloudPositions[1][0],
                  orderCloudPositions[1][1], Graphics.LEFT | Graphics.TOP);
      drawDimSum(g, orderCloudPositions[1][0] + 2, orderCloudPositions[1][1] + 3,
                 customers[1].answer);
    }
    // Front seats (2-6)
    for (int i = 2; i < 7; i++) {
      if (customers[i].active) {
        g.drawImage(orderCloudImage, orderCloudPositions[i][0],
                    orderCloudPositions[i][1], Graphics.LEFT | Graphics.TOP);
        drawDimSum(g, orderCloudPositions[i][0] + 2, orderCloudPositions[i][1] + 3,
                   customers[i].answer);
      }
    }
  }


  // ============================================================
  // RMS persistence: Save and restore game state
  // ============================================================

  /**
   * Save the entire game state to a RecordStore.
   * All state is serialized as a colon-delimited string.
   */
  void saveGame() {
    try {
      RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);

      // Build state string
      String data = "";
      data += screen;
      data += ":" + previousScreen;
      data += ":" + phase;
      data += ":" + phaseTimer;
      data += ":" + patience;
      data += ":" + frameCounter;
      data += ":" + customerCount;
      data += ":" + orderTimer;

      // Booleans are written as 1 or 0 because loadGame parses every field with Integer.parseInt.
      if (gameOver == true) {
        data += ":1";
      }
      else {
        data += ":0";
      }

      data += ":" + orderInterval;

      if (hintUsed == true) {
        data += ":1";
      }
      else {
        data += ":0";
      }

      data += ":" + hintTimer;
      data += ":" + hintMode;
      data += ":" + hintStep;
      data += ":" + levelIndex;
      data += ":" + selectedSeat;
      data += ":" + selectedButton;
      data += ":" + progress;
      data += ":" + spareState;
      data += ":" + score;

      if (hintShowing == true) {
        data += ":1";
      }
      else {
        data += ":0";
      }

      // Save each customer's state
      for (int i = 0; i < 8; i++) {
        if (customers[i].active == true) {
          data += ":1";
        }
        else {
          data += ":0";
        }
        data += ":" + customers[i].serial;
        data += ":" + customers[i].status;
        data += ":" + customers[i].answer;
        data += ":" + customers[i].seat;
      }

      System.out.println("save-----" + data);

      // writeUTF prefixes the bytes with a 2-byte length, so the encoded string must stay under
      // 65536 bytes. loadGame reads it back with readUTF.
      dos.writeUTF(data);
      byte[] record = bos.toByteArray();

      // addRecord always appends; it never replaces an earlier saved record.
      recordStore.addRecord(record, 0, record.length);
      bos.close();
      dos.flush();
      recordStore.closeRecordStore();
    }
    catch (Exception e) {
      System.out.println(e);
    }
  }


  /**
   * Split a colon-delimited string into an array of field strings.
   */
  String[] splitFields(String line) {
    // The field count is the number of colons plus one. An input with no colon gives one field,
    // and an empty string gives a single empty field.
    int fieldCount = 0;

    // Count fields
    for (int i = 0; i < line.length(); i++) {
      if (line.charAt(i) == ':') {
        fieldCount++;
      }
    }

    // Allocate array
    String[] fields = new String[fieldCount + 1];
    for (int i = 0; i < fieldCount + 1; i++) {
      fields[i] = "";
    }

    // Split
    int fieldIndex = 0;
    for (int i = 0; i < line.length(); i++) {
      if (line.charAt(i) == ':') {
        fieldIndex++;
      }
      else {
        // Empty fields stay "" instead of being dropped, so field positions keep matching the
        // colon positions.
        fields[fieldIndex] += line.charAt(i);
      }
    }
    return fields;
  }


  /**
   * Restore game state from a RecordStore.
   * Reads the colon-delimited string and restores all game variables.
   */
  void loadGame() {
    try {
      RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
      RecordEnumeration records = recordStore.enumerateRecords(null, null, true);
      // With zero records nothing is restored, but the store is still closed and deleted below.
      int recordCount = recordStore.getNumRecords();

      if (recordCount > 0) {
        inGameMenu = true;
        menuIndex = 0;

        String data = "";
        String[] fields;
        int[] values;

        if (records.hasNextElement()) {
          records.nextRecord();
          // Always reads record id 1, not the record the enumeration just returned. saveGame adds
          // a new record on every call, so later saves get higher ids and this still reads the
          // first one.
          ByteArrayInputStream bis = new ByteArrayInputStream(recordStore.getRecord(1));
          DataInputStream dis = new DataInputStream(bis);
          data = dis.readUTF();
        }

        System.out.println("get-----" + data);

        // Parse all fields
        fields = splitFields(data);
        values = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
          // Any field that is not a plain integer, including an empty field from a doubled or
          // trailing colon, throws here. The catch below then skips the delete, so the stored
          // record stays.
          values[i] = Integer.parseInt(fields[i]);
        }

        // Restore scalar state
        screen = values[0];
        previousScreen = values[1];
        // A game saved from the front page returns to the main menu with PLAY selected rather than
        // the in-game menu with Back selected.
        if (previousScreen == 2) {
          inGameMenu = false;
          menuIndex = 1;
        }

        phase = values[2];
        phaseTimer = values[3];
        patience = values[4];
        frameCounter = values[5];
        customerCount = values[6];
        orderTimer = values[7];

        if (values[8] == 1) {
          gameOver = true;
        }
        else {
          gameOver = false;
        }

        orderInterval = values[9];

        if (values[10] == 1) {
          hintUsed = true;
        }
        else {
          hintUsed = false;
        }

        hintTimer = values[11];
        hintMode = values[12];
        hintStep = values[13];
        levelIndex = values[14];
        selectedSeat = values[15];
        selectedButton = values[16];
        progress = values[17];
        spareState = values[18];
        score = values[19];

        if (values[20] == 1) {
          hintShowing = true;
        }
        else {
          hintShowing = false;
        }

        // Restore each customer's state
        int idx = 20;
        for (int i = 0; i < 8; i++) {
          idx++;
          if (values[idx] == 1) {
            customers[i].active = true;
          }
          else {
            customers[i].active = false;
          }
          idx++;
          customers[i].serial = values[idx];
          idx++;
          customers[i].status = values[idx];
          idx++;
          customers[i].answer = values[idx];
          idx++;
          customers[i].seat = values[idx];
        }
      }

      recordStore.closeRecordStore();
      // The store is deleted after every successful load, so a saved game can be resumed only
      // once. This line is skipped when an exception is thrown above.
      RecordStore.deleteRecordStore(recordStoreName);
    }
    catch (Exception e) {
      System.out.println(e);
    }
  }



}
