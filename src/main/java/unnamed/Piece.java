package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 
 * 暗棋中用到的piece 
 *
 */
public final class Piece {
	/** 种类或级别. */
	public int kind;
	/** 行数. */
	private int row;
	/** 列数. */
	private int col;
	/** 初始x. */
	private int originX;
	/** 初始y. */
	private int originY;
	/** 是否背面朝上. */
	public boolean faceDown;
	/** 所使用的图像. */
	public Image image;
	/**
	 * The colour, 0 red. Set and read only outside this class.
	 */
	public int color;

	/**
	 * 构造函数.
	 * @param x 初始x
	 * @param y 初始y
	 */
	public Piece(int x, int y) {
		super();

		originX = x;
		originY = y;
	}

	/**
	 * 设置Piece的位置.
	 * @param x 行
	 * @param y 列
	 */
	public final void setPosition(int x, int y) {
		// x goes to row and y to col; originX and originY keep their constructor values.
		row = x;
		col = y;
	}

	/**
	 * 判断这个Piece是否能移动到目标位置（toRow，toCol）.
	 * @param board 棋盘
	 * @param toRow 目标行
	 * @param toCol 目标列
	 * @return boolean
	 */
	public final boolean canMoveTo(Piece[][] board, int toRow, int toCol) {
		int pieces = 0;
		if (isAdjacent(row, col, toRow, toCol)) {
			// 相邻的位置，移动一步
			if (board[toRow][toCol] == null) {
				// 相邻位置没有棋子，直接移动
				return true;
			}
			// 级别大于等于对方则可以移动
			else if ((kind >= 3) && (kind <= 6) && (kind >= board[toRow][toCol].kind)) {
				return true;
			}

			else if (kind == 7 && board[toRow][toCol].kind != 2) {
				return true;
			}

			else if (kind == 2 && ((board[toRow][toCol].kind == 7) || (board[toRow][toCol].kind == 2))) {
				return true;
			}
		} else {
			// 不相邻的位置，只有种类1的棋子可以移动多步
			if (kind == 1) {
				if (board[toRow][toCol] != null && board[toRow][toCol].kind != 3) {
					pieces = countPiecesBetween(board, row, col,
							toRow, toCol);
					// Cells that share no row or column count 0 pieces between, so such moves
					// fail.
					if (pieces == 1) //之间只有一个棋子
					{
						return true;
					} else {
						return false;
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * 判断两点是否相邻 (r1,c1) 起点 (r2,c2) 终点.
	 * @param r1 			第一个点的行号
	 * @param c1 			第1个点的列号
	 * @param r2 			第2个点的行号
	 * @param c2 			第2个点的列号
	 * @return boolean		true if adjacent false otherwise
	 */
	private final boolean isAdjacent(int r1, int c1, int r2, int c2) {
		// Any negative coordinate means the cells are not adjacent.
		if ((r1 < 0) || (c1 < 0) || (r2 < 0) || (c2 < 0)) {
			return false;
		}

		// Only orthogonal neighbours count: (2,3)-(2,4) is adjacent, (2,3)-(3,4) is not.
		if (((r1 == r2) && (Math.abs(c1 - c2) == 1)) || ((c1 == c2) && (Math.abs(r1 - r2) == 1))) {
			return true;  // 同行或同列且相差1为相邻 
		}

		return false;
	}

	/**
	 * 返回同一行或同一列上两点之间的棋子数目.
	 * @param board 		棋盘
	 * @param r1			第一个点的行号
	 * @param c1			第一个点的列号
	 * @param r2			第二个点的行号
	 * @param c2			第二个点的列号
	 * @return int			两个点之间piece的数目
	 */
	private final int countPiecesBetween(Piece[][] board, int r1, int c1, int r2, int c2) {
		int pieces = 0;
		// 在同一行上
		if (r1 == r2) {
			// Both ends are excluded: for columns 1 and 4, only columns 2 and 3 are checked.
			for (int i = (Math.min(c1, c2) + 1); i < Math.max(c1, c2); i++) {
				if (board[r1][i] != null) {
					pieces++;
				}
			}
		} else if (c1 == c2) {
			for (int j = (Math.min(r1, r2) + 1); j < Math.max(r1, r2); j++) {
				if (board[j][c1] != null) {
					pieces++;
				}
			}
		}
		return pieces;
	}
}
