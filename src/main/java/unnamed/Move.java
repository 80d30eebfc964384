package unnamed;

/**
 * 
 * 移动结构  
 *
 */
public final class Move {

	/**
	 * 构造函数.
	 * @param piece				正在移的piece
	 * @param startX			移动的开始列
	 * @param startY			移动的开始行
	 * @param destinationX		移动的结束列
	 * @param destinationY		移动的结束行
	 */
	public Move(Piece piece, int startX, int startY, int destinationX, int destinationY) {
		this.piece = piece;
		this.fromX = startX;
		this.fromY = startY;
		this.toX = destinationX;
		this.toY = destinationY;
	}
	
	/**
	 * Return true if this Move is "unset" otherwise false.
	 * @return					true if unset false otherwise.
	 */
	private final boolean isUnset() {
		// Only toX marks a move as unset; the other fields are not checked.
		if (toX == -1)
			return true;
		else
			return false;
	}

	/**
	 * Checks to see if one Move matches the Move that is passed in.
	 * @param move				the Move to compare with
	 * @return boolean			true if both are set and equal
	 */
	public final boolean matches(Move move) {
		// An unset move never matches, not even itself. A null argument throws.
		if ((isUnset()) || (move.isUnset())) {
			return false;
		}

		// Pieces are compared by reference, not by kind or position.
		if (piece != move.piece) {
			return false;
		}

		if (fromX != move.fromX) {
			return false;
		}

		if (fromY != move.fromY) {
			return false;
		}

		if (toX != move.toX) {
			return false;
		}

		if (toY != move.toY) {
			return false;
		}
		
		return true;
	}

	/**
	 * The piece that is moved.
	 */
	private final Piece piece;
	/**
	 * The original x position of that piece.
	 */
	private final int fromX;
	/**
	 * The original y position of that piece.
	 */
	private final int fromY;
	/**
	 * The new x position of that piece.
	 */
	private final int toX;
	/**
	 * The new y position of that piece.
	 */
	private final int toY;
}
