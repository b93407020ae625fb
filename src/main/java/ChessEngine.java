/**
 * Chess AI engine providing minimax game tree search with alpha-beta pruning.
 * Evaluates board positions using material values, positional bonuses, and
 * special rules for pawns and castling. Generates the moves for a given
 * position and returns the best move.
 *
 * @see Move
 */
public final class ChessEngine
{
	/** Maximum search depth in plies. */
	private byte maxDepth = 5;

	/** Piece values indexed by piece type. */
	private int[] pieceValues;

	/** Bonus points for pieces based on column distance from center. */
	private int[] columnBonus;

	/** Bonus points for non-king pieces based on row position. */
	private int[] rowBonus;

	/** Special bonus/penalty for specific board squares. */
	private int[][] squareBonus;

	/** Number of search nodes visited. */
	long nodeCount;

	/** Nonzero if the white king has moved (disables castling). */
	byte whiteKingMoved;

	/** Nonzero if the black king has moved (disables castling). */
	byte blackKingMoved;

	/** Running evaluation score during search. */
	private int materialScore;

	/** When nonzero, search records the boards reached at ply 2 instead of evaluating them. */
	byte recordingActive;

	/** Boards recorded during search. */
	byte[][][] recordedBoards;

	/** Number of boards recorded so far. */
	byte recordedCount;

	/** Board history storage: entry n is the position after n computer replies, entry 0 the start. */
	byte[][][] boardHistory;

	/** Current move number in the game. */
	int moveNumber;

	/** Alpha-beta pruning bounds per search ply. */
	int[] plyBounds;

	/** Receives the best replies found by nested searches. */
	private Move bestResult = new Move();

	/** Legal move list: [ply][move index]. */
	private MoveState[][] moveList;

	/** Number of legal moves found at each ply. */
	private byte[] moveCounts;

	/** When nonzero, castling moves are not generated (used during check detection). */
	private byte attackMode;

	/**
	 * Creates a new chess engine with standard piece values, positional bonuses, and initial square bonuses. Allocates move lists and search data structures.
	 */
	public ChessEngine()
	{
		scratchBoard = new byte[8][8];
		// Index 0 stays unused: kind 0 is an empty square, and addMove treats it as no capture.
		pieceValues = new int[7];
		columnBonus = new int[8];
		rowBonus = new int[8];
		squareBonus = new int[8][8];
		recordedBoards = new byte[100][8][8];
		boardHistory = new byte[200][8][8];

		// 15 plies leave room for maxDepth and for the check probe one ply beyond the current ply.
		plyBounds = new int[15];

		moveList = new MoveState[15][100];
		moveCounts = new byte[15];
		for (int ply = 0; ply < 8; ply++)
			for (int index = 0; index < 8; index++)
				moveList[ply][index] = new MoveState();

		// Set piece values
		pieceValues[1] = 1000; // pawn
		pieceValues[2] = 3000; // knight
		pieceValues[3] = 3000; // bishop
		pieceValues[4] = 5000; // rook
		pieceValues[5] = 9000; // queen
		pieceValues[6] = 200000; // king

		columnBonus[0] = 0;
		columnBonus[1] = 30;
		columnBonus[2] = 60;
		columnBonus[3] = 100;
		columnBonus[4] = 100;
		columnBonus[5] = 60;
		columnBonus[6] = 30;
		columnBonus[7] = 0;

		// Seen from white, pieces gain value as they advance. Black uses the rows mirrored as 7 -
		// row.
		rowBonus[0] = 0;
		rowBonus[1] = 60;
		rowBonus[2] = 100;
		rowBonus[3] = 124;
		rowBonus[4] = 135;
		rowBonus[5] = 135;
		rowBonus[6] = 136;
		rowBonus[7] = 137;

		for (int row = 0; row < 8; row++)
		{
			for (int col = 0; col < 8; col++)
			{
				squareBonus[row][col] = 0;
			}
		}

		squareBonus[0][1] = -300;
		squareBonus[0][2] = -300;
		squareBonus[0][5] = -300;
		squareBonus[0][6] = -300;
		squareBonus[1][3] = -100;
		squareBonus[1][4] = -100;

		// reverse for black pieces
		squareBonus[7][1] = 300;
		squareBonus[7][2] = 300;
		squareBonus[7][5] = 300;
		squareBonus[7][6] = 300;
		squareBonus[6][3] = 100;
		squareBonus[6][4] = 100;

		resetState();
	}

	/** Resets per-game state: move counter and castling flags. */
	public final void resetState()
	{
		moveNumber = 0;
		blackKingMoved = 0;
		whiteKingMoved = 0;
	}

	/**
	 * Copies a board by value.
	 *
	 * @param dest
	 *            The board to copy to.
	 * @param source
	 *            The board to copy from.
	 */
	static void copyBoard(byte[][] dest, byte[][] source)
	{
		for (short i = 0; i < 8; i++)
			for (short j = 0; j < 8; j++)
				dest[i][j] = source[i][j];
	}

	/**
	 * Checks whether a row and column pair refers to a valid board position.
	 *
	 * @param row
	 *            The row index to check.
	 * @param col
	 *            The column index to check.
	 * @return {@code true} if the position is within the 8x8 board bounds.
	 */
	private static boolean isOnBoard(int row, int col)
	{
		if (row < 0)
			return false;
		if (row > 7)
			return false;
		if (col < 0)
			return false;
		if (col > 7)
			return false;
		return true;
	}

	/**
	 * Scores a move and appends it to the move list of the given ply.
	 *
	 * @param fromRow
	 *            The originating row of a piece; 9 for castling.
	 * @param fromCol
	 *            The originating column of a piece; for a castle, 11/21 = king side, 12/22 = queen side.
	 * @param toRow
	 *            Destination row
	 * @param toCol
	 *            Destination column
	 * @param board
	 *            The current state of the board.
	 * @param ply
	 *            The current depth of search, 0 for the starting player.
	 * @param color
	 *            The moving side: 0 = white, 1 = black.
	 */
	private void addMove(byte fromRow, byte fromCol, byte toRow,
			byte toCol, byte[][] board, byte ply, byte color)
	{
		byte currPiece, currKind, capturedKind;
		// Scores are always from white's side: white's gains are added and black's are subtracted.
		// The move starts from the running score of the line so far.
		int workingScore = materialScore;

		// A castle has no from-square on the board. It is scored as a king move with no capture,
		// plus 300 for the side castling.
		if (fromRow == 9) // castle
		{
			currKind = 6;
			capturedKind = 0;

			if (color == 1)
				workingScore -= 300;
			else
				workingScore += 300;
		} else
		{
			currPiece = board[fromRow][fromCol];
			currKind = (byte) (currPiece % 10);
			capturedKind = (byte) (board[toRow][toCol] % 10);

			if (currKind == 1) // check for pawn promotion
			{
				if (toRow == 0) // black's promotion row
					workingScore -= 8000;
				if (toRow == 7) // white's promotion row
					workingScore += 8000;
			}

			// factor in starting square, but only early in the game
			if (moveNumber + ply < 40)
				workingScore -= squareBonus[fromRow][fromCol];

			if (color == 1) // black
			{
				// gain in positional value, mirrored for black
				if (currKind != 6) // king is not a part of positioning
					workingScore -= rowBonus[7 - toRow] + columnBonus[toCol]
							- rowBonus[7 - fromRow] - columnBonus[fromCol];

				if (capturedKind != 0) // gain the captured piece's value
					workingScore -=
							rowBonus[toRow] + columnBonus[toCol]
									+ pieceValues[capturedKind];
			} else // otherwise invert
			{
				if (currKind != 6) // king is not a part of positioning
					workingScore +=
							rowBonus[toRow] + columnBonus[toCol]
									- rowBonus[fromRow] - columnBonus[fromCol];

				if (capturedKind != 0) // gain the captured piece's value
					workingScore +=
							rowBonus[7 - toRow] + columnBonus[toCol]
									+ pieceValues[capturedKind];
			}
		}

		// moveCounts is a byte and each ply has 100 slots, so a ply can hold at most 100 moves.
		moveList[ply][moveCounts[ply]] = new MoveState();
		moveList[ply][moveCounts[ply]].fromRow = fromRow;
		moveList[ply][moveCounts[ply]].fromCol = fromCol;
		moveList[ply][moveCounts[ply]].toCol = toCol;
		moveList[ply][moveCounts[ply]].toRow = toRow;
		moveList[ply][moveCounts[ply]].pieceKind = currKind;
		moveList[ply][moveCounts[ply]].capturedKind = capturedKind;
		moveList[ply][moveCounts[ply]].score = workingScore;

		moveCounts[ply]++;
	}

	/**
	 * Determines whether the side moving at the given ply can capture the opposing king.
	 *
	 * @param board
	 *            The current state of the board.
	 * @param ply
	 *            The ply whose side is checked for king captures.
	 *
	 * @return 1 if a king capture is available in the current position, 0 otherwise.
	 */
	private byte isInCheck(byte[][] board, byte ply)
	{
		byte color = (byte) (ply % 2);

		// attackMode stops generateMoves from trying castling. Castling generation itself calls
		// isInCheck, so without it the two would recurse into each other. The moves generated here
		// overwrite moveList[ply], which search regenerates before it uses that ply.
		attackMode = 1;
		generateMoves(board, ply, color);
		attackMode = 0;

		for (byte r = 0; r < moveCounts[ply]; r++)
			if (Math.abs(moveList[ply][r].score) > 100000)
				return 1;

		return 0;
	}

	/** Fills the move list of the given ply with the moves of the pieces of the given color. */
	private void generateMoves(byte[][] board, byte ply, byte color)
	{
		moveCounts[ply] = 0;

		byte piece;

		for (byte r = 0; r < 8; r++)
			for (byte c = 0; c < 8; c++)
			{
				piece = board[r][c];

				// The tens digit holds colour + 1 and the units digit the piece kind. For example,
				// 14 is a white rook and 26 a black king. An empty 0 gives tens 0, so it never
				// matches.
				if (piece / 10 != color + 1) // wrong color or 0
					continue;

				switch (piece % 10)
				{
					case 1: // pawn
						byte sideColor = (byte) (ply % 2); // 1 = black
						if (sideColor == 0) // white
						{
							// check left
							if (isOnBoard(r + 1, c - 1))
								if (board[r + 1][c - 1] >= 20) // to top left
									addMove(r, c, (byte) (r + 1), (byte) (c - 1), board, ply, sideColor);

							// right
							if (isOnBoard(r + 1, c + 1))
								if (board[r + 1][c + 1] >= 20) // to top right
									addMove(r, c, (byte) (r + 1), (byte) (c + 1), board, ply, sideColor);

							// then check two forward
							if (r == 1) // starting row
								if (board[2][c] == 0) // one forward empty
									if (board[3][c] == 0) // two forward empty
										addMove(r, c, (byte) (r + 2), c, board, ply, sideColor);

							// then check forward
							if (isOnBoard(r + 1, c))
								if (board[r + 1][c] == 0) // forward empty
									addMove(r, c, (byte) (r + 1), c, board, ply, sideColor);
						}
						else // black
						{
							if (isOnBoard(r - 1, c - 1))
								if (board[r - 1][c - 1] >= 10)
									if (board[r - 1][c - 1] < 20) // to bottom left
										addMove(r, c, (byte) (r - 1), (byte) (c - 1), board, ply, sideColor);

							if (isOnBoard(r - 1, c + 1))
								if (board[r - 1][c + 1] >= 10)
									if (board[r - 1][c + 1] < 20) // to bottom right
										addMove(r, c, (byte) (r - 1), (byte) (c + 1), board, ply, sideColor);

							if (r == 6) // starting row
								if (board[5][c] == 0) // one forward empty
									if (board[4][c] == 0) // two forward empty
										addMove(r, c, (byte) (r - 2), c, board, ply, sideColor);

							if (isOnBoard(r - 1, c))
								if (board[r - 1][c] == 0) // forward empty
									addMove(r, c, (byte) (r - 1), c, board, ply, sideColor);
						}
						break;

					case 2: // knight
						byte knightSideColor = (byte) (ply % 2);

						int knightRow = r + 1;
						if (isOnBoard(knightRow, c + 2))
							if (board[knightRow][c + 2] / 10 - 1 != knightSideColor)
								addMove(r, c, (byte) knightRow, (byte) (c + 2), board, ply, knightSideColor);

						knightRow = r + 2;
						if (isOnBoard(knightRow, c + 1))
							if (board[knightRow][c + 1] / 10 - 1 != knightSideColor)
								addMove(r, c, (byte) knightRow, (byte) (c + 1), board, ply, knightSideColor);

						knightRow = r + 1;
						if (isOnBoard(knightRow, c - 2))
							if (board[knightRow][c - 2] / 10 - 1 != knightSideColor)
								addMove(r, c, (byte) knightRow, (byte) (c - 2), board, ply, knightSideColor);

						knightRow = r + 2;
						if (isOnBoard(knightRow, c - 1))
							if (board[knightRow][c - 1] / 10 - 1 != knightSideColor)
								addMove(r, c, (byte) knightRow, (byte) (c - 1), board, ply, knightSideColor);

						knightRow = r - 1;
						if (isOnBoard(knightRow, c + 2))
							if (board[knightRow][c + 2] / 10 - 1 != knightSideColor)
								addMove(r, c,
										(byte) knightRow, (byte) (c + 2), board, ply, knightSideColor);

						knightRow = r - 2;
						if (isOnBoard(knightRow, c + 1))
							if (board[knightRow][c + 1] / 10 - 1 != knightSideColor)
								addMove(r, c,
										(byte) knightRow, (byte) (c + 1), board, ply, knightSideColor);


						knightRow = r - 1;
						if (isOnBoard(knightRow, c - 2))
							if (board[knightRow][c - 2] / 10 - 1 != knightSideColor)
								addMove(r, c,
										(byte) knightRow, (byte) (c - 2), board, ply, knightSideColor);

						knightRow = r - 2;
						if (isOnBoard(knightRow, c - 1))
							if (board[knightRow][c - 1] / 10 - 1 != knightSideColor)
								addMove(r, c,
										(byte) knightRow, (byte) (c - 1), board, ply, knightSideColor);
						break;

					case 3: // bishop
						byte bishopSideColor = (byte) (ply % 2);

						// check each direction iteratively
						int bishopCheckR = r + 1, bishopCheckC = c + 1;
						while (isOnBoard(bishopCheckR, bishopCheckC))
						{
							if (board[bishopCheckR][bishopCheckC] == 0) // empty square
								addMove(r, c,
										(byte) bishopCheckR, (byte) bishopCheckC, board, ply, bishopSideColor);
							else
							{
								if (board[bishopCheckR][bishopCheckC] / 10 - 1 != bishopSideColor) // in not own piece
								{
									addMove(r, c,
											(byte) bishopCheckR, (byte) bishopCheckC, board, ply, bishopSideColor);
									break;
								} else
									break;
							}
							bishopCheckR++;
							bishopCheckC++;
						}

						bishopCheckR = r - 1;
						bishopCheckC = c + 1;
						while (isOnBoard(bishopCheckR, bishopCheckC))
						{
							if (board[bishopCheckR][bishopCheckC] == 0)
								addMove(r, c,
										(byte) bishopCheckR, (byte) bishopCheckC, board, ply, bishopSideColor);
							else
							{
								if (board[bishopCheckR][bishopCheckC] / 10 - 1 != bishopSideColor)
								{
									addMove(r, c,
											(byte) bishopCheckR, (byte) bishopCheckC, board, ply, bishopSideColor);
									break;
								} else
									break;
							}
							bishopCheckR--;
							bishopCheckC++;
						}

						bishopCheckR = r + 1;
						bishopCheckC = c - 1;
						while (isOnBoard(bishopCheckR, bishopCheckC))
						{
							if (board[bishopCheckR][bishopCheckC] == 0)
								addMove(r, c,
										(byte) bishopCheckR, (byte) bishopCheckC, board, ply, bishopSideColor);
							else
							{
								if (board[bishopCheckR][bishopCheckC] / 10 - 1 != bishopSideColor)
								{
									addMove(r, c,
											(byte) bishopCheckR, (byte) bishopCheckC, board, ply, bishopSideColor);
									break;
								} else
									break;
							}
							bishopCheckR++;
							bishopCheckC--;
						}

						bishopCheckR = r - 1;
						bishopCheckC = c - 1;
						while (isOnBoard(bishopCheckR, bishopCheckC))
						{
							if (board[bishopCheckR][bishopCheckC] == 0)
								addMove(r, c,
										(byte) bishopCheckR, (byte) bishopCheckC, board, ply, bishopSideColor);
							else
							{
								if (board[bishopCheckR][bishopCheckC] / 10 - 1 != bishopSideColor)
								{
									addMove(r, c,
											(byte) bishopCheckR, (byte) bishopCheckC, board, ply, bishopSideColor);
									break;
								} else
									break;
							}
							bishopCheckR--;
							bishopCheckC--;
						}
						break;
					case 4: // rook
						byte rookSideColor = (byte) (ply % 2);

						// check each direction iteratively
						int rookCheckR = r + 1;
						while (rookCheckR < 8)
						{
							if (board[rookCheckR][c] == 0) // empty square
								addMove(r, c,
										(byte) rookCheckR, c, board, ply, rookSideColor);
							else
							{
								if (board[rookCheckR][c] / 10 - 1 != rookSideColor) // in not own piece
								{
									addMove(r, c,
											(byte) rookCheckR, c, board, ply, rookSideColor);
									break;
								} else
									break;
							}
							rookCheckR++;
						}

						rookCheckR = r - 1;
						while (rookCheckR >= 0)
						{
							if (board[rookCheckR][c] == 0)
								addMove(r, c,
										(byte) rookCheckR, c, board, ply, rookSideColor);
							else
							{
								if (board[rookCheckR][c] / 10 - 1 != rookSideColor)
								{
									addMove(r, c,
											(byte) rookCheckR, c, board, ply, rookSideColor);
									break;
								} else
									break;
							}
							rookCheckR--;
						}

						// rookCheckR is reused here as the column index for the horizontal
						// directions.
						rookCheckR = c - 1;
						while (rookCheckR >= 0)
						{
							if (board[r][rookCheckR] == 0)
								addMove(r, c, r, (byte) rookCheckR, board, ply, rookSideColor);

							else
							{
								if (board[r][rookCheckR] / 10 - 1 != rookSideColor)
								{
									addMove(r, c, r, (byte) rookCheckR, board, ply, rookSideColor);
									break;
								} else
									break;
							}
							rookCheckR--;
						}

						rookCheckR = c + 1;
						while (rookCheckR < 8)
						{
							if (board[r][rookCheckR] == 0)
								addMove(r, c, r, (byte) rookCheckR, board, ply, rookSideColor);
							else
							{
								if (board[r][rookCheckR] / 10 - 1 != rookSideColor)
								{
									addMove(r, c, r, (byte) rookCheckR, board, ply, rookSideColor);
									break;
								} else
									break;
							}
							rookCheckR++;
						}
						break;

					case 5: // queen
						// pretty much a combination of rook and bishop
						byte queenSideColor = (byte) (ply % 2);

						// check each direction iteratively
						int queenCheckR = r + 1, queenCheckC = c + 1;
						while (isOnBoard(queenCheckR, queenCheckC))
						{
							if (board[queenCheckR][queenCheckC] == 0) // empty square
								addMove(r, c,
										(byte) queenCheckR, (byte) queenCheckC, board, ply, queenSideColor);
							else
							{
								if (board[queenCheckR][queenCheckC] / 10 - 1 != queenSideColor) // in not own piece
								{
									addMove(r, c,
											(byte) queenCheckR, (byte) queenCheckC, board, ply, queenSideColor);
									break;
								} else
									break;
							}
							queenCheckR++;
							queenCheckC++;
						}

						queenCheckR = r - 1;
						queenCheckC = c + 1;
						while (isOnBoard(queenCheckR, queenCheckC))
						{
							if (board[queenCheckR][queenCheckC] == 0)
								addMove(r, c,
										(byte) queenCheckR, (byte) queenCheckC, board, ply, queenSideColor);
							else
							{
								if (board[queenCheckR][queenCheckC] / 10 - 1 != queenSideColor)
								{
									addMove(r, c,
											(byte) queenCheckR, (byte) queenCheckC, board, ply, queenSideColor);
									break;
								} else
									break;
							}
							queenCheckR--;
							queenCheckC++;
						}

						queenCheckR = r + 1;
						queenCheckC = c - 1;
						while (isOnBoard(queenCheckR, queenCheckC))
						{
							if (board[queenCheckR][queenCheckC] == 0)
								addMove(r, c,
										(byte) queenCheckR, (byte) queenCheckC, board, ply, queenSideColor);
							else
							{
								if (board[queenCheckR][queenCheckC] / 10 - 1 != queenSideColor)
								{
									addMove(r, c,
											(byte) queenCheckR, (byte) queenCheckC, board, ply, queenSideColor);
									break;
								} else
									break;
							}
							queenCheckR++;
							queenCheckC--;
						}

						queenCheckR = r - 1;
						queenCheckC = c - 1;
						while (isOnBoard(queenCheckR, queenCheckC))
						{
							if (board[queenCheckR][queenCheckC] == 0)
								addMove(r, c,
										(byte) queenCheckR, (byte) queenCheckC, board, ply, queenSideColor);
							else
							{
								if (board[queenCheckR][queenCheckC] / 10 - 1 != queenSideColor)
								{
									addMove(r, c,
											(byte) queenCheckR, (byte) queenCheckC, board, ply, queenSideColor);
									break;
								} else
									break;
							}
							queenCheckR--;
							queenCheckC--;
						}

						queenCheckR = r + 1;
						while (queenCheckR < 8)
						{
							if (board[queenCheckR][c] == 0) // empty square
								addMove(r, c,
										(byte) queenCheckR, c, board, ply, queenSideColor);
							else
							{
								if (board[queenCheckR][c] / 10 - 1 != queenSideColor) // in not own piece
								{
									addMove(r, c,
											(byte) queenCheckR, c, board, ply, queenSideColor);
									break;
								} else
									break;
							}
							queenCheckR++;
						}

						queenCheckR = r - 1;
						while (queenCheckR >= 0)
						{
							if (board[queenCheckR][c] == 0)
								addMove(r, c,
										(byte) queenCheckR, c, board, ply, queenSideColor);
							else
							{
								if (board[queenCheckR][c] / 10 - 1 != queenSideColor)
								{
									addMove(r, c,
											(byte) queenCheckR, c, board, ply, queenSideColor);
									break;
								} else
									break;
							}
							queenCheckR--;
						}

						queenCheckR = c - 1;
						while (queenCheckR >= 0)
						{
							if (board[r][queenCheckR] == 0)
								addMove(r, c, r, (byte) queenCheckR, board, ply, queenSideColor);
							else
							{
								if (board[r][queenCheckR] / 10 - 1 != queenSideColor)
								{
									addMove(r, c, r, (byte) queenCheckR, board, ply, queenSideColor);
									break;
								} else
									break;
							}
							queenCheckR--;
						}

						queenCheckR = c + 1;
						while (queenCheckR < 8)
						{
							if (board[r][queenCheckR] == 0)
								addMove(r, c, r, (byte) queenCheckR, board, ply, queenSideColor);
							else
							{
								if (board[r][queenCheckR] / 10 - 1 != queenSideColor)
								{
									addMove(r, c, r, (byte) queenCheckR, board, ply, queenSideColor);
									break;
								} else
									break;
							}
							queenCheckR++;
						}
						break;

					case 6: // king
						byte kingSideColor = (byte) (ply % 2);
						byte kingCheckR, kingCheckC;

						kingCheckR = (byte) (r + 1);
						kingCheckC = (byte) (c + 1);
						if (isOnBoard(kingCheckR, kingCheckC))
							if (board[kingCheckR][kingCheckC] / 10 - 1 != kingSideColor) // in not own piece
								addMove(r, c,
										kingCheckR, kingCheckC, board, ply, kingSideColor);

						kingCheckR = (byte) (r + 1);
						kingCheckC = (byte) (c - 1);
						if (isOnBoard(kingCheckR, kingCheckC))
							if (board[kingCheckR][kingCheckC] / 10 - 1 != kingSideColor)
								addMove(r, c,
										kingCheckR, kingCheckC, board, ply, kingSideColor);

						kingCheckR = (byte) (r - 1);
						kingCheckC = (byte) (c - 1);
						if (isOnBoard(kingCheckR, kingCheckC))
							if (board[kingCheckR][kingCheckC] / 10 - 1 != kingSideColor)
								addMove(r, c,
										kingCheckR, kingCheckC, board, ply, kingSideColor);

						kingCheckR = (byte) (r - 1);
						kingCheckC = (byte) (c + 1);
						if (isOnBoard(kingCheckR, kingCheckC))
							if (board[kingCheckR][kingCheckC] / 10 - 1 != kingSideColor)
								addMove(r, c,
										kingCheckR, kingCheckC, board, ply, kingSideColor);

						kingCheckR = (byte) (r + 1);
						if (isOnBoard(kingCheckR, c))
							if (board[kingCheckR][c] / 10 - 1 != kingSideColor)
								addMove(r, c,
										kingCheckR, c, board, ply, kingSideColor);

						kingCheckR = (byte) (r - 1);
						if (isOnBoard(kingCheckR, c))
							if (board[kingCheckR][c] / 10 - 1 != kingSideColor)
								addMove(r, c,
										kingCheckR, c, board, ply, kingSideColor);

						kingCheckC = (byte) (c + 1);
						if (isOnBoard(r, kingCheckC))
							if (board[r][kingCheckC] / 10 - 1 != kingSideColor)
								addMove(r, c,
										r, kingCheckC, board, ply, kingSideColor);

						kingCheckC = (byte) (c - 1);
						if (isOnBoard(r, kingCheckC))
							if (board[r][kingCheckC] / 10 - 1 != kingSideColor)
								addMove(r, c, r, kingCheckC, board, ply, kingSideColor);

						// castle
						if (whiteKingMoved == 0)
						{
							if (kingSideColor == 0)
							{
								if (board[0][4] == 16)
									if (board[0][7] == 14)
										if (board[0][5] == 0)
											if (board[0][6] == 0)
												if (attackMode == 0)
													if (isInCheck(board, (byte) (ply + 1)) == 0)
														addMove((byte) 9, (byte) 11, (byte) 0, (byte) 0, board, ply, kingSideColor);
							}
							if (kingSideColor == 0)
							{
								if (board[0][4] == 16)
									if (board[0][0] == 14)
										if (board[0][1] == 0)
											if (board[0][2] == 0)
												if (board[0][3] == 0)
													if (attackMode == 0)
														if (isInCheck(board, (byte) (ply + 1)) == 0)
															addMove((byte) 9, (byte) 12, (byte) 0, (byte) 0, board, ply, kingSideColor);
							}
						}

						if (blackKingMoved == 0)
						{
							if (kingSideColor == 1)
							{
								if (board[7][4] == 26)
									if (board[7][7] == 24)
										if (board[7][5] == 0)
											if (board[7][6] == 0)
												if (attackMode == 0)
													if (isInCheck(board, (byte) (ply + 1)) == 0)
														addMove((byte) 9, (byte) 21, (byte) 0, (byte) 0, board, ply, kingSideColor);
							}
							if (kingSideColor == 1)
							{
								if (board[7][4] == 26)
									if (board[7][0] == 24)
										if (board[7][1] == 0)
											if (board[7][2] == 0)
												if (board[7][3] == 0)
													if (attackMode == 0)
														if (isInCheck(board, (byte) (ply + 1)) == 0)
															addMove((byte) 9, (byte) 22, (byte) 0, (byte) 0, board, ply, kingSideColor);
							}
						}
				}
			}
	}

	/** Spare 8x8 board. */
	byte[][] scratchBoard;

	/**
	 * Searches for the best move, applying alpha-beta pruning.
	 *
	 * @param board
	 *            The current state of the board.
	 * @param ply
	 *            The current level of search, 0 for the top level.
	 * @param mostValuableMove
	 *            Output: receives the most valuable move found for the current board.
	 * @return The evaluation of the board from the perspective of the starting player.
	 */
	final int search(byte[][] board, byte ply, Move mostValuableMove)
	{
		nodeCount++;

		// color of current moving side: white = 0; black = 1
		byte sideColor = (byte) (ply % 2);

		// stop digging and return
		if (ply == maxDepth)
			return materialScore;

		// In recording mode each ply-2 board is stored and scored 0. recordedBoards holds 100
		// boards, so at most 100 can be recorded before recordedCount is reset.
		if (recordingActive != 0 && ply == 2)
		{
			copyBoard(recordedBoards[recordedCount], board);
			recordedCount++;
			return 0;
		}

		generateMoves(board, ply, sideColor);

		// moves are sorted by score, except at the deepest ply

		if (ply < maxDepth - 1)
		{
			boolean changed = true;
			if (sideColor == 1) // black looking for biggest negative number
				while (changed)
				{
					changed = false;
					for (int j = 0; j < moveCounts[ply] - 1; j++)
						if (moveList[ply][j + 1].score < moveList[ply][j].score)
						{
							MoveState tempmove = moveList[ply][j + 1];
							moveList[ply][j + 1] = moveList[ply][j];
							moveList[ply][j] = tempmove;
							changed = true;
						}
				}
			else
				while (changed)
				{
					changed = false;
					for (int j = 0; j < moveCounts[ply] - 1; j++)
						if (moveList[ply][j + 1].score > moveList[ply][j].score)
						{
							MoveState tmp = moveList[ply][j + 1];
							moveList[ply][j + 1] = moveList[ply][j];
							moveList[ply][j] = tmp;
							changed = true;
						}
				}
		}

		// find max/min score for the given ply
		byte bestIndex = 0; // index of most valuable move
		int bestScore = 0, materialScoreBackup;

		// If no move is found, this sentinel of +/-1000000 is returned unchanged.
		if (sideColor != 0) // current player is black
			bestScore = 1000000; // start by believing black will cause a
		// big drop in score
		else
			// white
			bestScore = -1000000;

		byte startRow, startCol, endRow, endCol, startPiece, endPiece;

		// All nested searches write their best reply into the one shared bestResult. Only the move
		// written to mostValuableMove at this level is the result of this call.
		for (byte moveIndex = 0; moveIndex < moveCounts[ply]; moveIndex++)
		{
			materialScoreBackup = materialScore;

			startRow = moveList[ply][moveIndex].fromRow;
			startCol = moveList[ply][moveIndex].fromCol;
			endRow = moveList[ply][moveIndex].toRow;
			endCol = moveList[ply][moveIndex].toCol;
			int workingScore = 0;

			// The child search starts from this move's precomputed score. It is restored from the
			// backup after the move is undone, so siblings see the same starting score.
			materialScore = moveList[ply][moveIndex].score;

			if (startRow == 9) // castling
			{
				startPiece = 6;
				endPiece = 0;
			}
			else
			{
				startPiece = board[startRow][startCol];
				endPiece = board[endRow][endCol];
			}

			byte endKind = moveList[ply][moveIndex].capturedKind;
			byte startPieceKind = moveList[ply][moveIndex].pieceKind;

			// The child ply's bound starts from this node's parent bound, so a cutoff two plies
			// down compares against the same side's best. At ply 0 there is no parent, and 1000000
			// is used instead.
			if (sideColor != 0) // current player is black
				plyBounds[ply + 1] = plyBounds[ply - 1];
			else if (ply == 0)
				plyBounds[ply + 1] = 1000000;
			else
				plyBounds[ply + 1] = plyBounds[ply - 1];

			if (startRow == 9) // castling
			{
				switch (startCol)
				{
					// The castle moves king and rook directly, searches, and then puts both back
					// exactly.
					case 11: // white kingside castle
						board[0][4] = 0;
						board[0][7] = 0;
						board[0][6] = 16;
						board[0][5] = 14;

						workingScore = search(board, (byte) (ply + 1), bestResult);

						board[0][4] = 16;
						board[0][7] = 14;
						board[0][6] = 0;
						board[0][5] = 0;
						break;
					case 12: // white queenside castle
						board[0][0] = 0;
						board[0][4] = 0;
						board[0][2] = 16;
						board[0][3] = 14;

						workingScore = search(board, (byte) (ply + 1), bestResult);

						board[0][4] = 16;
						board[0][0] = 14;
						board[0][2] = 0;
						board[0][3] = 0;
						break;
					case 21: // black kingside castle
						board[7][4] = 0;
						board[7][7] = 0;
						board[7][6] = 26;
						board[7][5] = 24;

						workingScore = search(board, (byte) (ply + 1), bestResult);

						board[7][4] = 26;
						board[7][7] = 24;
						board[7][6] = 0;
						board[7][5] = 0;
						break;
					case 22: // black queenside castle
						board[7][4] = 0;
						board[7][0] = 0;
						board[7][2] = 26;
						board[7][3] = 24;

						workingScore = search(board, (byte) (ply + 1), bestResult);

						board[7][4] = 26;
						board[7][0] = 24;
						board[7][2] = 0;
						board[7][3] = 0;
						break;
				}
			} else
			{
				if (startPieceKind == 1) // pawn promotion
				{
					if (endRow == 0)
						board[startRow][startCol] = 25; // black pawn crowns a black queen
					if (endRow == 7)
						board[startRow][startCol] = 15; // white pawn crowns a white queen
				}

				// The pawn is replaced by a queen on its start square before the move, so the
				// queen lands on the end square. The restore below uses startPiece, which was
				// read earlier and still holds the pawn.
				board[endRow][endCol] = board[startRow][startCol];
				board[startRow][startCol] = 0;

				// check if move would kill enemy king, if so return without
				// searching deeper
				if (endKind == 6) // attacking enemy king
				{
					// A king capture ends this line without searching deeper. Scaling by the
					// remaining depth makes an earlier capture count for more. For example, with
					// maxDepth 5 at ply 1 the bonus is 200000 * 4 = 800000, against 200000 at ply
					// 4.
					if (sideColor == 1) // black
						workingScore = materialScore - 200000 * (maxDepth - ply);
					else
						workingScore = materialScore + 200000 * (maxDepth - ply);
				} else
					workingScore = search(board, (byte) (ply + 1), bestResult);

				board[startRow][startCol] = startPiece;
				board[endRow][endCol] = endPiece;
			}

			materialScore = materialScoreBackup;

			// now check if time to stop with this move, and start next
			// one.

			if (sideColor == 1) // black looking for smallest number
			{
				if (workingScore < bestScore)
				{
					bestScore = workingScore;
					bestIndex = moveIndex;
				}
				if (workingScore < plyBounds[ply])
					plyBounds[ply] = workingScore;

				// Black stops trying moves once it can already hold the score at or below what
				// white has secured one ply up. White cuts the same way with >=, except at ply 0,
				// where every move is tried.
				if (workingScore <= plyBounds[ply - 1])
					break;
				else
					continue;
			} else
			{
				if (workingScore > bestScore)
				{
					bestScore = workingScore;
					bestIndex = moveIndex;
				}
				if (workingScore > plyBounds[ply])
					plyBounds[ply] = workingScore;
				if (ply != 0)
					if (workingScore >= plyBounds[ply - 1])
						break;
				continue;
			}
		}

		mostValuableMove.fromRow = moveList[ply][bestIndex].fromRow;
		mostValuableMove.toRow = moveList[ply][bestIndex].toRow;
		mostValuableMove.fromCol = moveList[ply][bestIndex].fromCol;
		mostValuableMove.toCol = moveList[ply][bestIndex].toCol;
		return bestScore;
	}

	/**
	 * Swaps white and black by moving tens digit 1 to 2 and 2 to 1, so 14 becomes 24 and 26
	 * becomes 16. Empty squares stay 0.
	 */
	static void swapColors(byte[][] board, int color)
	{
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++)
				if (board[r][c] >= 20)
					board[r][c] -= 10;
				else if (board[r][c] >= 10)
					board[r][c] += 10;
	}
}
