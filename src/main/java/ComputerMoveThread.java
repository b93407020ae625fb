import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Plays the computer's reply on nextBoard, then makes it the canvas board.
 */
final class ComputerMoveThread extends Thread
{
  private ChessCanvas canvas;
  int flag;

  ComputerMoveThread(ChessCanvas chessCanvas)
  {
    this.canvas = chessCanvas;
    this.flag = 0;
  }

  public final void run()
  {
    yield();

    canvas.moveTimeMs = System.currentTimeMillis();

    ChessEngine chessEngine = canvas.engine;
    byte[][] searchBoard = canvas.nextBoard;

    // A flag of 1 means the player's last move was a king move.
    if (flag == 1) chessEngine.blackKingMoved = 1;

    chessEngine.scratchBoard = searchBoard;

    // Between the two swaps the computer's pieces carry the 1x codes, so castling writes 16 and 14
    // into row 0.
    chessEngine.swapColors(chessEngine.scratchBoard, 1);

    // The search bound and node count are reset before every search.
    chessEngine.plyBounds[0] = -1000000;
    chessEngine.nodeCount = 0L;
    Move move = new Move();
    chessEngine.search(chessEngine.scratchBoard, (byte)0, move);

    // A from-row of 9 marks a castling move; from-col 11 selects the king side
    if (move.fromRow == 9)
    {
      if (move.fromCol == 11)
      {
        chessEngine.scratchBoard[0][4] = 0;
        chessEngine.scratchBoard[0][7] = 0;
        chessEngine.scratchBoard[0][6] = 16;
        chessEngine.scratchBoard[0][5] = 14;
      }
      else
      {
        chessEngine.scratchBoard[0][4] = 0;
        chessEngine.scratchBoard[0][0] = 0;
        chessEngine.scratchBoard[0][2] = 16;
        chessEngine.scratchBoard[0][3] = 14;
      }

      chessEngine.whiteKingMoved = 1;
    }

    else
    {
      chessEngine.scratchBoard[move.toRow][move.toCol] = chessEngine.scratchBoard[move.fromRow][move.fromCol];
      chessEngine.scratchBoard[move.fromRow][move.fromCol] = 0;
    }

    // Pawn reaching the last row becomes a queen
    if ((chessEngine.scratchBoard[move.toRow][move.toCol] % 10 == 1) && (move.toRow == 7)) chessEngine.scratchBoard[move.toRow][move.toCol] += 4;

    chessEngine.swapColors(chessEngine.scratchBoard, 1);
    searchBoard = chessEngine.scratchBoard;

    // boardHistory[n] is the position after n replies. Only the first 200 positions are saved;
    // moveNumber keeps counting past that.
    chessEngine.moveNumber++;

    if (chessEngine.moveNumber < 200) chessEngine.copyBoard(chessEngine.boardHistory[chessEngine.moveNumber], searchBoard);

    canvas.moveTimeMs = (System.currentTimeMillis() - canvas.moveTimeMs);
    // scratchBoard and nextBoard are the same array, so this shows the computer's move.
    canvas.board = canvas.nextBoard;

    ChessCanvas owner = canvas;

    // The game is lost once the white king is gone from the board
    int i = 0;
    for (int j = 0; j < 8; j++)
      for (int k = 0; k < 8; k++)
      {
        if (owner.board[j][k] == 16)
          i = 1;
      }

    if (i == 0)
    {
      Alert alert = new Alert("Oyun Bitti");

      alert.setTimeout(5000);
      alert.setType(AlertType.INFO);
      alert.setString("Kaybettiniz!\n");
      owner.display.setCurrent(alert);
    }

    canvas.repaint();
  }
}
