/**
 * Byte fields and a count; the constructor sets nothing.
 */
final class MoveState
{
  public byte pieceA;
  public byte pieceB;
  public byte pieceC;
  public byte pieceD;
  public int  count;
  byte  kindE;
  byte kindF;

  MoveState( ChessEngine chessEngine )
  {
  }
}
