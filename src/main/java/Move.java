/**
 * Source and target squares of one engine move, as row and column bytes.
 */
final class Move
{
  public byte fromRow;
  public byte fromCol;
  public byte toRow;
  public byte toCol;
}
