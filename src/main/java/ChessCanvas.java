/*
 * Draws an 8x8 chess board and lets the player pick a piece and then a target square, by touch or
 * by keypad. It checks the move against the positions the shared engine can reach in one move. If
 * the move matches one, it hands a copy of the new position to a ComputerMoveThread, which writes
 * the reply. The canvas and that thread share board, nextBoard, engine and moveTimeMs. tryMove,
 * new game and undo therefore first join the running thread, so only one side writes this state at
 * a time.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ChessCanvas extends Canvas
  implements Runnable
{
  /**
   * Owning MIDlet; it supplies the engine and handles exit and platform requests.
   */
  private chessMain midlet;
  Display display;
  private int width;
  private int height;
  private int squareSize;
  /**
   * Position shown on screen, indexed [row][col], with black's back rank on row 0 and white's on
   * row 7 at the start. It is replaced by nextBoard after each accepted move and after each
   * computer reply.
   */
  byte[][] board;
  private Image[][] whiteImages;
  private Image[][] blackImages;
  /**
   * Cursor square, moved by the direction keys or set by a tap.
   */
  private int selCol;
  private int selRow;
  private boolean selected;
  /**
   * Square of the picked piece while selected is true.
   */
  private int fromCol;
  private int fromRow;
  private boolean humanTurn = true;
  /**
   * Written by ComputerMoveThread: first the start time, then the elapsed milliseconds of the last
   * reply.
   */
  long moveTimeMs;
  ChessEngine engine;
  /**
   * Null until the first accepted move; a join on it before then throws, and the catch blocks
   * swallow the exception.
   */
  private ComputerMoveThread computerThread;
  /**
   * Working copy of the position that the computer thread searches and writes its reply into.
   */
  byte[][] nextBoard;

  ChessCanvas(Display display, chessMain midlet)
  {
    this.setFullScreenMode(true);
    this.display = display;
    this.midlet = midlet;
    this.engine = this.midlet.engine;
    this.board = new byte[8][8];
    this.whiteImages = new Image[7][2];
    this.blackImages = new Image[7][2];
    this.width = getWidth();
    this.height = getHeight();
    // The square side is one eighth of the shorter screen edge, so the whole board fits; for
    // example, 240x320 gives 30 pixels. The rest of the screen keeps the background color.
    if (this.width > this.height) 
      this.squareSize = (this.height / 8);
    else
      this.squareSize = (this.width / 8);

    // Column 0 holds images for white squares, column 1 for dark squares
    // Each image is scaled to one square. A failing load stops here and leaves later entries null.
    try
    {
      this.whiteImages[1][0] = scaleImage(Image.createImage("/wpw.png"), this.squareSize, this.squareSize);
      this.whiteImages[2][0] = scaleImage(Image.createImage("/wnw.png"), this.squareSize, this.squareSize);
      this.whiteImages[3][0] = scaleImage(Image.createImage("/wbw.png"), this.squareSize, this.squareSize);
      this.whiteImages[4][0] = scaleImage(Image.createImage("/wrw.png"), this.squareSize, this.squareSize);
      this.whiteImages[5][0] = scaleImage(Image.createImage("/wqw.png"), this.squareSize, this.squareSize);
      this.whiteImages[6][0] = scaleImage(Image.createImage("/wkw.png"), this.squareSize, this.squareSize);
      this.blackImages[1][0] = scaleImage(Image.createImage("/bpw.png"), this.squareSize, this.squareSize);
      this.blackImages[2][0] = scaleImage(Image.createImage("/bnw.png"), this.squareSize, this.squareSize);
      this.blackImages[3][0] = scaleImage(Image.createImage("/bbw.png"), this.squareSize, this.squareSize);
      this.blackImages[4][0] = scaleImage(Image.createImage("/brw.png"), this.squareSize, this.squareSize);
      this.blackImages[5][0] = scaleImage(Image.createImage("/bqw.png"), this.squareSize, this.squareSize);
      this.blackImages[6][0] = scaleImage(Image.createImage("/bkw.png"), this.squareSize, this.squareSize);
      this.whiteImages[1][1] = scaleImage(Image.createImage("/wpb.PNG"), this.squareSize, this.squareSize);
      this.whiteImages[2][1] = scaleImage(Image.createImage("/wnb.PNG"), this.squareSize, this.squareSize);
      this.whiteImages[3][1] = scaleImage(Image.createImage("/wbb.PNG"), this.squareSize, this.squareSize);
      this.whiteImages[4][1] = scaleImage(Image.createImage("/wrb.PNG"), this.squareSize, this.squareSize);
      this.whiteImages[5][1] = scaleImage(Image.createImage("/wqb.PNG"), this.squareSize, this.squareSize);
      this.whiteImages[6][1] = scaleImage(Image.createImage("/wkb.PNG"), this.squareSize, this.squareSize);
      this.blackImages[1][1] = scaleImage(Image.createImage("/bpb.PNG"), this.squareSize, this.squareSize);
      this.blackImages[2][1] = scaleImage(Image.createImage("/bnb.PNG"), this.squareSize, this.squareSize);
      this.blackImages[3][1] = scaleImage(Image.createImage("/bbb.PNG"), this.squareSize, this.squareSize);
      this.blackImages[4][1] = scaleImage(Image.createImage("/brb.PNG"), this.squareSize, this.squareSize);
      this.blackImages[5][1] = scaleImage(Image.createImage("/bqb.PNG"), this.squareSize, this.squareSize);
      this.blackImages[6][1] = scaleImage(Image.createImage("/bkb.PNG"), this.squareSize, this.squareSize);
    }
    catch (Exception e)
    {
      Alert alert = new Alert("Hata!");

      alert.setTimeout(5000);
      alert.setType(AlertType.ERROR);
      alert.setString("Resimler yüklenirken sorun oluştu.");
      display.setCurrent(alert);
    }

    // resetBoard uses engine, so it must run after engine has been taken from the midlet.
    this.resetBoard();
  }

  // Pieces are encoded as color * 10 + kind (1 white, 2 black; 1 pawn .. 6 king)
  private void resetBoard()
  {
    for (byte i = 0; i < 8; i++) {
      for (byte j = 0; j < 8; j++) {
        board[i][j] = 0;
      }
    }
    // Row 1 gets black pawns (21) and row 6 white pawns (11); rows 0 and 7 then receive the
    // matching back ranks.
    for (byte i = 0; i < 8; i++)
    {
      board[1][i] = 21;
      board[6][i] = 11;
    }

    board[0][0] = 24;
    board[0][1] = 22;
    board[0][2] = 23;
    board[0][3] = 25;
    board[0][4] = 26;
    board[0][5] = 23;
    board[0][6] = 22;
    board[0][7] = 24;
    board[7][0] = 14;
    board[7][1] = 12;
    board[7][2] = 13;
    board[7][3] = 15;
    board[7][4] = 16;
    board[7][5] = 13;
    board[7][6] = 12;
    board[7][7] = 14;
    // Clears the engine state and stores the start position as boardHistory[0], which is what
    // undoing the first reply restores.
    engine.resetState();
    engine.copyBoard(engine.boardHistory[0], board);
  }

  /**
   * Nearest-neighbour resize: each target pixel copies the source pixel at the proportional
   * position, with integer division rounding down. For a 40-pixel source scaled to 30, target
   * column 29 reads source column 29*40/30 = 38, and target row 15 reads source row 20. Alpha is
   * kept in the new image.
   */
  private static Image scaleImage(Image image, int newWidth, int newHeight)
  {
    long startTime = System.currentTimeMillis();
    int scanLength = image.getWidth();
    int sourceWidth = image.getWidth();
    int sourceHeight = image.getHeight();
    int[] sourcePixels = new int[sourceWidth * sourceHeight];
    image.getRGB(sourcePixels, 0, scanLength, 0, 0, sourceWidth, sourceHeight);
    int[] scaledPixels = new int[newWidth * newHeight];

    int sourceOffset = 0;int targetOffset = 0;
    for (int y = 0; y < newHeight; y++)
    {
      targetOffset = y * newWidth;
      // Dividing before multiplying by scanLength makes the offset land on the start of a whole
      // source row.
      sourceOffset = y * sourceHeight / newHeight * scanLength;
      for (int x = 0; x < newWidth; x++)
      {
        scaledPixels[(targetOffset + x)] = sourcePixels[(sourceOffset + x * sourceWidth / newWidth)];
      }
    }
    Image scaledImage = Image.createRGBImage(scaledPixels, newWidth, newHeight, true);
    long endTime = System.currentTimeMillis();
    // Elapsed time is printed in whole seconds, so anything under a second prints 0.
    System.out.println("Scaled " + image.getWidth() + "x" +
      image.getHeight() + " in " + (endTime - startTime) / 1000L + " seconds");

    return scaledImage;
  }

  /**
   * Fills the screen, then draws the checkered squares, the pieces and the frames, so each layer
   * covers the one before.
   */
  protected final void paint(Graphics grp)
  {
    grp.setColor(80, 90, 255);
    grp.fillRect(0, 0, this.width, this.height);
    for (int row = 0; row < 8; row++) {
      for (int col = 0; col < 8; col++) {
        if ((row + col) % 2 == 0) grp.setColor(255, 255, 255); else
          grp.setColor(70, 200, 90);
        grp.fillRect(col * this.squareSize, row * this.squareSize, this.squareSize, this.squareSize);
      }
    }

    for (int row = 0; row < 8; row++) {
      for (int col = 0; col < 8; col++)
      {
        // Example: value 24 gives kind 4 and color 24/10 = 2. On square (0,0), where row+col is
        // even, it draws blackImages[4][0]. Empty squares hold 0 and match neither color.
        int kind = this.board[row][col] % 10;

        if (this.board[row][col] / 10 == 1)
        {
          if ((row + col) % 2 == 0) grp.drawImage(this.whiteImages[kind][0], col * this.squareSize, row * this.squareSize, 0);
          else
            grp.drawImage(this.whiteImages[kind][1], col * this.squareSize, row * this.squareSize, 0);
        } else if (this.board[row][col] / 10 == 2)
        {
          if ((row + col) % 2 == 0) grp.drawImage(this.blackImages[kind][0], col * this.squareSize, row * this.squareSize, 0);
          else {
            grp.drawImage(this.blackImages[kind][1], col * this.squareSize, row * this.squareSize, 0);
          }
        }
      }
    }
    // Two nested rectangles give the cursor a two-pixel border inside its square.
    grp.setColor(70, 50, 200);
    grp.drawRect(this.selCol * this.squareSize, this.selRow * this.squareSize, this.squareSize, this.squareSize);
    grp.drawRect(this.selCol * this.squareSize + 1, this.selRow * this.squareSize + 1, this.squareSize - 2, this.squareSize - 2);

    // The picked origin square keeps a red frame until the move is tried or cancelled.
    if (this.selected)
    {
      grp.setColor(200, 0, 0);
      grp.drawRect(this.fromCol * this.squareSize, this.fromRow * this.squareSize, this.squareSize, this.squareSize);
      grp.drawRect(this.fromCol * this.squareSize + 1, this.fromRow * this.squareSize + 1, this.squareSize - 2, this.squareSize - 2);
    }
  }

  /**
   * Converts a tap to a square. Taps to the right of or below the board give a column or row of 8
   * or more and are ignored. The first tap on a piece selects it; the second tap cancels on the
   * same square or tries the move on another.
   */
  public final void pointerPressed(int x, int y)
  {
    this.selCol = (x / this.squareSize);
    this.selRow = (y / this.squareSize);

    if ((this.selRow < 8) && (this.selCol < 8))
    {
      if (!this.selected)
      {
        this.fromCol = this.selCol;
        this.fromRow = this.selRow;

        // A tap on an empty square still moves the cursor, but it selects nothing and does not
        // repaint.
        if (this.board[this.selRow][this.selCol] == 0) return;

        this.selected = true;
        this.repaint();
      } else {
        this.selected = false;

        if ((this.fromCol != this.selCol) || (this.fromRow != this.selRow))
          tryMove();
        else
          this.repaint();
      }
    }
  }

  public final void keyPressed(int keyCode)
  {
    switch (keyCode) {
    case KEY_NUM0:
      // Wait for a running computer move so it cannot overwrite the new board.
      try { this.computerThread.join(); } catch (Exception e) {
      }
      this.resetBoard();
      break;
    case KEY_NUM3:
      try { this.computerThread.join(); } catch (Exception e) {
      }
      // Undo steps back one computer reply. boardHistory[n] holds the position after n replies, so
      // going from n to n-1 restores the position before the player's last move. Nothing is
      // restored at 0, or once moveNumber has reached 200, since no history is stored from there
      // on.
      if ((this.engine.moveNumber != 0) && (this.engine.moveNumber < 200))
      {
        this.engine.moveNumber -= 1;
        this.engine.copyBoard(this.board, this.engine.boardHistory[this.engine.moveNumber]);
      }
      break;
    // Keypad counterpart of a tap, acting on the cursor square; unlike a tap, it leaves the cursor
    // where it is.
    case KEY_NUM1:
      if (!this.selected)
      {
        if (this.board[this.selRow][this.selCol] != 0)
        {
          this.fromCol = this.selCol;
          this.fromRow = this.selRow;

          this.selected = true;
        }
      } else {
        this.selected = false;

        if ((this.fromCol != this.selCol) || (this.fromRow != this.selRow))
          tryMove();
      }
      break;
    // Ends the MIDlet.
    case KEY_POUND:
      this.midlet.destroyApp(false);
      this.midlet.notifyDestroyed();

      break;
    // Opens an external address through the platform; a missing handler is ignored.
    case KEY_NUM5:
      try { this.midlet.platformRequest("http://games.example");
      }
      catch (ConnectionNotFoundException e)
      {
      }
      break;
    default:
      // The cursor wraps at the edges.
      switch (this.getGameAction(keyCode)) {
      case UP:
        if (this.selRow != 0) this.selRow -= 1;
        else this.selRow = 7;
        break;
      case DOWN:
        if (this.selRow != 7) this.selRow += 1;
        else this.selRow = 0;
        break;
      case LEFT:
        if (this.selCol != 0) this.selCol -= 1;
        else this.selCol = 7;
        break;
      case RIGHT:
        if (this.selCol != 7) this.selCol += 1;
        else this.selCol = 0;
        break;
      default:
        // Any other key shows the key help.
        Alert alert = new Alert("Menu");

        alert.setTimeout(5000);
        alert.setType(AlertType.INFO);
        alert.setString("1-Seç ve Oyna\n0-Yeni Oyun\n3-Geri Al\n5-Daha Fazlasi\n\nSuper Satranc v1.0");
        this.display.setCurrent(alert);
      }

    }

    // Repaints after every key, including cursor moves.
    this.repaint();
  }

  /**
   * Builds the candidate position in nextBoard from the origin and target squares. It then has the
   * engine record the positions reachable in one move and accepts the candidate only if it equals
   * one of them. On acceptance the computer's reply starts on its own thread. On rejection board
   * is left untouched and an alert is shown.
   */
  private void tryMove()
  {
    try
    {
      // Waits for any running reply, since the steps below reuse engine state and nextBoard.
      this.computerThread.join();
    }
    catch (Exception e)
    {
    }

    // Passed to the reply thread, which sets blackKingMoved from it.
    int kingMoved = 0;

    if (this.board[this.fromRow][this.fromCol] % 10 == 6) kingMoved = 1;
    // A fresh array, so board stays as displayed while the candidate is built.
    this.nextBoard = new byte[8][8];
    this.engine.copyBoard(this.nextBoard, this.board);

    // Castling: move the rook along with the king
    if ((this.selRow == 7) && (this.nextBoard[this.fromRow][this.fromCol] % 10 == 6) && (this.selCol == 6) && (this.fromCol == 4))
    {
      this.nextBoard[7][5] = this.nextBoard[7][7];
      this.nextBoard[7][7] = 0;
    }

    // A king from column 4 to column 2 on row 7 brings the rook from column 0 to column 3.
    if ((this.selRow == 7) && (this.nextBoard[this.fromRow][this.fromCol] % 10 == 6) && (this.selCol == 2) && (this.fromCol == 4))
    {
      this.nextBoard[7][3] = this.nextBoard[7][0];
      this.nextBoard[7][0] = 0;
    }

    this.nextBoard[this.selRow][this.selCol] = this.nextBoard[this.fromRow][this.fromCol];

    // Promotion: a pawn (kind 1) reaching row 0 gains 4; for example, 11 becomes 15.
    if ((this.nextBoard[this.selRow][this.selCol] % 10 == 1) && (this.selRow == 0)) this.nextBoard[this.selRow][this.selCol] = (byte)(this.nextBoard[this.selRow][this.selCol] + 4);

    this.nextBoard[this.fromRow][this.fromCol] = 0;

    if (this.humanTurn)
    {
      // board and nextBoard both go through swapColors before the search and again after the
      // comparison. This way the candidate is compared in the same form as the positions the
      // search records.
      this.engine.swapColors(this.board, 1);

      this.engine.swapColors(this.nextBoard, 1);
      Move move = new Move();
      boolean legal = false;

      // Let the engine record every position reachable in one move, then
      // accept the player's move only if it matches one of them
      this.engine.recordingActive = 1;
      this.engine.recordedCount = 0;
      // The same initial bound the reply thread sets before its own search.
      this.engine.plyBounds[0] = -1000000;
      this.engine.search(this.board, (byte)1, move);
      this.engine.recordingActive = 0;

      // Each recorded position is compared cell by cell. The inner breaks stop at the first
      // mismatching cell, and any full match makes the move legal.
      for (byte index = 0; index < this.engine.recordedCount; index++)
      {
        byte[][] recordedBoard = this.engine.recordedBoards[index];

        int matches = 1;
        for (int row = 0; row < 8; row++) {
          for (int col = 0; col < 8; col++)
          {
            if (this.nextBoard[row][col] != recordedBoard[row][col])
            {
              matches = 0;
              break;
            }
          }
          if (matches == 0) {
            break;
          }
        }
        if (matches == 1) legal = true;
      }

      this.engine.swapColors(this.board, 1);

      this.engine.swapColors(this.nextBoard, 1);
      if (legal)
      {
        // The candidate becomes the shown position. nextBoard is then replaced by a separate copy,
        // so the reply thread writes into its own array and board changes only when the thread
        // assigns it.
        this.board = this.nextBoard;

        this.repaint();
        this.nextBoard = new byte[8][8];
        this.engine.copyBoard(this.nextBoard, this.board);
        this.computerThread = new ComputerMoveThread(this);
        this.computerThread.setPriority(Thread.NORM_PRIORITY);
        // Must be set before start, because run reads it.
        this.computerThread.playerKingMoved = kingMoved;
        this.computerThread.start();
      }
      else {
        Alert alert = new Alert("Hata!");

        alert.setTimeout(2000);
        alert.setType(AlertType.INFO);
        alert.setString("Geçersiz Hamle\n");
        this.display.setCurrent(alert);
      }
    }
    else {
      this.board = this.nextBoard;
    }
  }

  /**
   * Has no body; computer replies run in ComputerMoveThread.
   */
  public final void run()
  {
  }
}
