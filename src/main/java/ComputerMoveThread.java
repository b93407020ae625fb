import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Plays the computer's reply on nextBoard, then makes it the canvas board.
 */
final class ComputerMoveThread extends Thread
{
  private ChessCanvas canvas;
  int playerKingMoved;

  ComputerMoveThread(ChessCanvas chessCanvas)
  {
    this.canvas = chessCanvas;
    this.playerKingMoved = 0;
  }

  public final void run()
  {
    yield();

    canvas.moveTimeMs = System.currentTimeMillis();

    ChessEngine chessEngine = canvas.engine;
    byte[][] searchBoard = canvas.nextBoard;

    // 1 means the player's last move was a king move.
    if (playerKingMoved == 1) chessEngine.blackKingMoved = 1;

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

      if (chessEngine.scratchBoard[move.toRow][move.toCol] % 10 == 6) chessEngine.whiteKingMoved = 1;
    }

    // Pawn reaching the last row becomes a queen
    if ((chessEngine.scratchBoard[move.toRow][move.toCol] % 10 == 1) && (move.toRow == 7)) chessEngine.scratchBoard[move.toRow][move.toCol] += 4;

    chessEngine.swapColors(chessEngine.scratchBoard, 1);

    // boardHistory[n] is the position after n replies. Only the first 200 positions are saved;
    // moveNumber keeps counting past that.
    chessEngine.moveNumber++;

    if (chessEngine.moveNumber < 200) chessEngine.copyBoard(chessEngine.boardHistory[chessEngine.moveNumber], searchBoard);

    canvas.moveTimeMs = (System.currentTimeMillis() - canvas.moveTimeMs);
    // scratchBoard and nextBoard are the same array, so this shows the computer's move.
    canvas.board = canvas.nextBoard;

    // The game is lost once the white king is gone from the board
    int kingFound = 0;
    for (int row = 0; row < 8; row++)
      for (int col = 0; col < 8; col++)
      {
        if (canvas.board[row][col] == 16)
          kingFound = 1;
      }

    if (kingFound == 0)
    {
      Alert alert = new Alert("Oyun Bitti");

      alert.setTimeout(5000);
      alert.setType(AlertType.INFO);
      alert.setString("Kaybettiniz!\n");
      canvas.display.setCurrent(alert);
    }

    canvas.repaint();
  }
}
