/**
 * One generated move: its squares, the kinds of the moving and the captured piece, and its score.
 */
final class MoveState
{
  public byte fromRow;
  public byte fromCol;
  public byte toRow;
  public byte toCol;
  public int  score;
  byte  pieceKind;
  byte capturedKind;
}
