/*
 * Plays the chess MIDlet inside the headless emulator through its own canvas, and checks the
 * results on the board array, in pixels, in alerts and in the emulator log. startGame launches the
 * game once and stores the MIDlet and canvas in static fields, which every test and ExitKeyTest
 * share. Before each test, newGame shows the canvas and presses key 0. Taps turn a row and column
 * into the pixel at the centre of that square. The computer replies on another thread, so the
 * checks poll through waitFor until the board and nextBoard are the same array.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Plays the game in the headless emulator as a user would: taps and keys on the canvas, then reads
 * its board and the alert on the display. Row 0 is the computer's back row, row 7 the player's.
 */
public class ChessGameTest
{
  /**
   * Set once by startGame and never replaced, so every test drives the same running game.
   */
  static chessMain midlet;
  static ChessCanvas canvas;
  /**
   * Holds every emulator log message. Both the appender and the polling test code lock this list
   * before they touch it.
   */
  static final List<String> log = new ArrayList<String>();

  interface Condition
  {
    boolean holds();
  }

  /**
   * Polls every 20 ms and fails the test with the given description after 60 seconds. If the
   * condition already holds, it returns at once without sleeping.
   */
  static void waitFor(String what, Condition condition)
  {
    long end = System.currentTimeMillis() + 60000;
    while (!condition.holds())
    {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      try { Thread.sleep(20); } catch (InterruptedException e) {
      }
    }
  }

  static Displayable current()
  {
    return Display.getDisplay(midlet).getCurrent();
  }

  /** Starts the game the way the emulator does, once per test JVM. */
  @BeforeClass
  public static void startGame()
  {
    // ExitKeyTest calls this method directly as well, so a second call must not launch another
    // emulator.
    if (midlet != null) return;
    System.setProperty("java.awt.headless", "true");
    // The appender is installed before the launch, so messages logged during startup are captured
    // too.
    Logger.addAppender(new LoggerAppender() {
      public void append(LoggingEvent event) {
        synchronized (log) { log.add(event.getMessage()); }
      }
    });
    // The game is loaded through the system class loader, so the MIDlet the bridge returns can be
    // cast to the test's own chessMain and ChessCanvas types.
    Headless.main(new String[] {"--appclassloader", "system", "chessMain"});
    // The MIDlet must be found first, because current() passes midlet to Display.getDisplay.
    waitFor("chessMain", new Condition() {
      public boolean holds() { return MIDletBridge.getCurrentMIDlet() instanceof chessMain; }
    });
    midlet = (chessMain) MIDletBridge.getCurrentMIDlet();
    waitFor("the canvas", new Condition() {
      public boolean holds() { return current() instanceof ChessCanvas; }
    });
    canvas = (ChessCanvas) current();
  }

  static void waitForCanvas()
  {
    waitFor("the canvas", new Condition() {
      public boolean holds() { return current() == canvas; }
    });
  }

  static void showCanvas()
  {
    Display.getDisplay(midlet).setCurrent(canvas);
    waitForCanvas();
  }

  /** Each test starts from a new game with key 0 and the canvas on screen. */
  @Before
  public void newGame()
  {
    showCanvas();
    // Key 0 starts a new game even if the previous test left pieces in other squares or a reply
    // pending.
    canvas.keyPressed(Canvas.KEY_NUM0);
  }

  static int squareSize()
  {
    // The board is eight squares along the shorter screen side. For example, a 240 by 320 screen
    // gives 30-pixel squares.
    return Math.min(canvas.getWidth(), canvas.getHeight()) / 8;
  }

  static void tap(int row, int col)
  {
    int size = squareSize();
    // Aims at the centre of the square. With size 30, row 6 and column 4 give x = 135 and y = 195.
    canvas.pointerPressed(col * size + size / 2, row * size + size / 2);
  }

  static void press(int gameAction, int times)
  {
    // Goes through getKeyCode, so the key sent is whatever code the device maps to that game
    // action.
    for (int i = 0; i < times; i++) canvas.keyPressed(canvas.getKeyCode(gameAction));
  }

  /** After an accepted move the computer thread makes its copy the board when it has replied. */
  static void waitForReply()
  {
    waitFor("the computer's reply", new Condition() {
      // This compares references, not contents: the reply counts as done only once board is the
      // very array in nextBoard.
      public boolean holds() { return canvas.board == canvas.nextBoard; }
    });
  }

  /** Taps a piece and its target, then waits for the computer's reply to the accepted move. */
  static void play(int fromRow, int fromCol, int toRow, int toCol)
  {
    tap(fromRow, fromCol);
    tap(toRow, toCol);
    waitForReply();
  }

  static String alertText()
  {
    waitFor("an alert", new Condition() {
      public boolean holds() { return current() instanceof Alert; }
    });
    return ((Alert) current()).getString();
  }

  static byte[][] copy(byte[][] board)
  {
    byte[][] copy = new byte[8][8];
    ChessEngine.copyBoard(copy, board);
    return copy;
  }

  /** Sets up a position on a new game: upper case is the player's, lower case the computer's. */
  static void position(String... rows)
  {
    String kinds = ".pnbrqk";
    for (int r = 0; r < 8; r++)
      for (int c = 0; c < 8; c++)
      {
        char square = rows[r].charAt(c);
        int kind = kinds.indexOf(Character.toLowerCase(square));
        // Player pieces become 10 plus their index in kinds, and computer pieces 20 plus it. So
        // 'K' gives 16, 'r' gives 24, and '.' gives 0. Each of the eight strings needs eight
        // characters.
        canvas.board[r][c] = (byte) (kind == 0 ? 0 : (Character.isUpperCase(square) ? 10 : 20) + kind);
      }
  }

  static int pixel(Image image, int y, int x)
  {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // The mask drops the alpha byte, so a colour can be compared as plain RRGGBB.
    return rgb[0] & 0xFFFFFF;
  }

  static void assertRefused(byte[][] before)
  {
    // A refused move brings up an alert and leaves the board untouched. The canvas is then shown
    // again, since the alert replaced it on the display.
    assertTrue(alertText().startsWith("Geçersiz Hamle"));
    assertArrayEquals(before, canvas.board);
    showCanvas();
  }

  @Test
  public void startsWithBoardAndResumes()
  {
    // These use the codes built in position(): 26 is the computer's king on e8, 21 a computer
    // pawn, 11 a player pawn and 15 the player's queen.
    assertEquals(26, canvas.board[0][4]);
    assertEquals(21, canvas.board[1][0]);
    assertEquals(11, canvas.board[6][7]);
    assertEquals(15, canvas.board[7][3]);
    assertEquals(0, canvas.board[4][4]);
    // The piece images are loaded: the canvas draws the player's pieces grey and the computer's
    // black.
    int size = squareSize();
    Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
    canvas.paint(screen.getGraphics());
    // These sample square centres: a player pawn on row 6, a computer pawn on row 1, and the empty
    // square at row 4, column 4.
    assertEquals(0xC0C0C0, pixel(screen, 6 * size + size / 2, size / 2));
    assertEquals(0x000000, pixel(screen, size + size / 2, size / 2));
    assertEquals(0xFFFFFF, pixel(screen, 4 * size + size / 2, 4 * size + size / 2));
    ChessEngine engine = midlet.engine;
    // Calling startApp again, as the emulator does on resume, must keep the same canvas and engine
    // rather than start over.
    midlet.startApp();
    waitForCanvas();
    assertSame(canvas, midlet.theUI);
    assertSame(engine, midlet.engine);
  }

  @Test
  public void tapsPlayAMoveAndTheComputerReplies()
  {
    byte[][] start = copy(canvas.board);
    tap(6, 4);
    tap(4, 4);
    byte[][] played = canvas.board;
    assertEquals(11, played[4][4]);
    assertEquals(0, played[6][4]);
    waitForReply();
    assertEquals(11, canvas.board[4][4]);
    // The computer's move empties one square and fills another in its own half, so at least two
    // squares in rows 0 to 3 differ.
    int changedTopRows = 0;
    for (int r = 0; r < 4; r++)
      for (int c = 0; c < 8; c++)
        if (canvas.board[r][c] != start[r][c]) changedTopRows++;
    assertTrue(changedTopRows >= 2);
  }

  @Test
  public void arrowKeysWrapAndKeyOnePlaysTheMove()
  {
    tap(5, 0);
    // The cursor starts at (5,0). LEFT wraps it to column 7, RIGHT brings it back to 0, two LEFTs
    // reach column 6, and two DOWNs reach row 7. Key 1 there chooses the knight. DOWN then wraps
    // to row 0, three UPs reach row 5 and LEFT reaches column 5, so the knight lands on (5,5).
    press(Canvas.LEFT, 1);
    press(Canvas.RIGHT, 1);
    press(Canvas.LEFT, 2);
    press(Canvas.DOWN, 2);
    canvas.keyPressed(Canvas.KEY_NUM1);
    press(Canvas.DOWN, 1);
    press(Canvas.UP, 3);
    press(Canvas.LEFT, 1);
    canvas.keyPressed(Canvas.KEY_NUM1);
    assertEquals(12, canvas.board[5][5]);
    assertEquals(0, canvas.board[7][6]);
    waitForReply();
  }

  @Test
  public void illegalMovesAreRefused()
  {
    byte[][] start = copy(canvas.board);
    // A pawn moving three squares is refused, and so is a rook sliding through its own pawn.
    tap(6, 4);
    tap(3, 4);
    assertRefused(start);
    tap(7, 0);
    tap(5, 0);
    assertRefused(start);
    // A first tap on an empty square chooses nothing, so the next tap chooses the pawn.
    tap(4, 4);
    tap(6, 4);
    tap(5, 4);
    assertEquals(11, canvas.board[5][4]);
    waitForReply();
  }

  @Test
  public void computerTakesTheOpenKingAndTheGameIsLost()
  {
    // The computer's rook faces the player's king on the open e-file. A pawn move that ignores it
    // lets the rook take the king, which loses the game.
    position("k...r...", "........", "........", "........", "........", "........", ".......P", "....K...");
    tap(6, 7);
    tap(5, 7);
    assertTrue(alertText().startsWith("Kaybettiniz!"));
    assertEquals(24, canvas.board[7][4]);
  }

  @Test
  public void keysForNewGameHelpAndMore()
  {
    byte[][] start = copy(canvas.board);
    play(6, 4, 4, 4);
    // Key 0 after a finished reply restores the start position. The second key 0 comes while the
    // reply is still being computed, and that late reply must not overwrite the new game.
    canvas.keyPressed(Canvas.KEY_NUM0);
    assertArrayEquals(start, canvas.board);
    tap(6, 4);
    tap(4, 4);
    canvas.keyPressed(Canvas.KEY_NUM0);
    waitForReply();
    assertArrayEquals("a new game during the reply stays new", start, canvas.board);

    canvas.keyPressed(Canvas.KEY_STAR);
    String help = alertText();
    // Each help entry must end its own line.
    String[] keys = {"1-Seç ve Oyna", "0-Yeni Oyun", "3-Geri Al", "5-Daha Fazlasi"};
    for (int i = 0; i < keys.length; i++) assertTrue(help, help.contains(keys[i] + "\n"));
    showCanvas();

    // Key 5 leads to a request for a web page, which shows up only in the log. The canvas and the
    // MIDlet must both stay current afterwards.
    canvas.keyPressed(Canvas.KEY_NUM5);
    waitFor("the device to be asked for the web address", new Condition() {
      public boolean holds() { synchronized (log) { return log.toString().contains("http://games.example"); } }
    });
    assertSame(canvas, current());
    assertSame(midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void undoTakesBackMovePairsToTheStart()
  {
    byte[][] start = copy(canvas.board);
    // Undo at the start changes nothing. Each later press takes back one player move together with
    // the computer's reply to it.
    canvas.keyPressed(Canvas.KEY_NUM3);
    assertArrayEquals(start, canvas.board);
    play(6, 4, 4, 4);
    byte[][] firstPair = copy(canvas.board);
    play(7, 6, 5, 5);
    canvas.keyPressed(Canvas.KEY_NUM3);
    assertArrayEquals(firstPair, canvas.board);
    canvas.keyPressed(Canvas.KEY_NUM3);
    assertArrayEquals(start, canvas.board);
    play(6, 3, 4, 3);
    assertEquals(11, canvas.board[4][3]);
  }

  /** On a new game the player's king goes from e1 to kingTo, bringing the rook along. */
  static void assertPlayerCastles(int kingTo, int rookFrom, int rookTo)
  {
    canvas.keyPressed(Canvas.KEY_NUM0);
    // Only the rooks and king stand on row 7. The computer keeps a pawn so it still has a reply.
    position("....k...", ".......p", "........", "........", "........", "........", "PPPPPPPP", "R...K..R");
    tap(7, 4);
    tap(7, kingTo);
    assertEquals(16, canvas.board[7][kingTo]);
    assertEquals(14, canvas.board[7][rookTo]);
    assertEquals(0, canvas.board[7][rookFrom]);
    waitForReply();
  }

  @Test
  public void playerCastlesOnBothSides()
  {
    // On the king side the king goes to column 6 and the rook from 7 to 5. On the queen side the
    // king goes to column 2 and the rook from 0 to 3.
    assertPlayerCastles(6, 7, 5);
    assertPlayerCastles(2, 0, 3);
  }

  @Test
  public void castlingIsRefusedAfterAKingMoveThroughAPieceAndOutOfCheck()
  {
    // The knight on b1 blocks the queen side. King moves e1 to f1 and back to e1 still forbid
    // castling afterwards. The third position refuses castling out of check from the rook on e8.
    position("....k...", ".......p", "........", "........", "........", "........", "PPPPPPPP", "RN..K..R");
    byte[][] before = copy(canvas.board);
    tap(7, 4);
    tap(7, 2);
    assertRefused(before);
    play(7, 4, 7, 5);
    play(7, 5, 7, 4);
    before = copy(canvas.board);
    tap(7, 4);
    tap(7, 6);
    assertRefused(before);

    canvas.keyPressed(Canvas.KEY_NUM0);
    position("k...r...", "........", "........", "........", "........", "........", "PPPP.PPP", "R...K..R");
    before = copy(canvas.board);
    tap(7, 4);
    tap(7, 6);
    assertRefused(before);
  }

  @Test
  public void computerCastlesOnTheKingSide()
  {
    position("....k..r", ".....ppp", "........", "........", "........", "........", "PP......", "....K...");
    play(6, 0, 5, 0);
    assertEquals(26, canvas.board[0][6]);
    assertEquals(24, canvas.board[0][5]);
    assertEquals(0, canvas.board[0][4]);
    assertEquals(0, canvas.board[0][7]);

    canvas.keyPressed(Canvas.KEY_NUM0);
    // The king takes the knight on d7 instead of castling. position() then resets the pieces
    // without key 0, so the game still counts the king as having moved.
    position("....k..r", "...N.ppp", "........", "........", "........", "........", "PP......", "....K...");
    play(6, 0, 5, 0);
    assertEquals(26, canvas.board[1][3]);
    position("....k..r", ".....ppp", "........", "........", "........", "........", "PP......", "....K...");
    play(6, 0, 5, 0);
    assertTrue("no castling after a king move", canvas.board[0][6] != 26);
  }

  @Test
  public void pawnsOnTheLastRowBecomeQueensForBothSides()
  {
    // The player's pawn reaching row 0 becomes queen 15, and the computer's pawn reaching row 7
    // becomes queen 25.
    position("........", "P.......", "........", ".......k", "........", "........", ".p......", "....K...");
    tap(1, 0);
    tap(0, 0);
    assertEquals(15, canvas.board[0][0]);
    waitForReply();
    assertEquals(25, canvas.board[7][1]);
  }
}
