package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds 8 columns by 4 rows of pieces indexed as pieces[col][row]. A null cell is empty, and a
 * piece with faceDown set is face down. The drawn area is 9 cell rows tall: 4 playing
 * rows, the river at row 4 and 4 rows for captured pieces.
 */
final public class Board {
    private final int originX;
    private final int originY;

    public final int boardX;        // Absolute X, where the board starts
    public final int boardY;        // Absolute Y, where the board starts

    private Player[] cursors = null;

    public Piece[][] pieces = new Piece[8][4];          // Game cells in a 2D array

    public Vector moves = new Vector();         // Moves issued

    public Vector capturedPiecesLeft = new Vector();   // Captured pieces of colour 0, drawn on the left
    public Vector capturedPiecesRight = new Vector();  // Other captured pieces, drawn on the right

    public int hoverCol;                                // Column of the last touched cell
    public int hoverRow;                                // Row of the last touched cell

    private final int cellSize;

    /**
     * These are static, so each new Board overwrites the size used by every instance.
     */
    public static int boardWidth;
    public static int boardHeight;

    private ChessCanvas canvas;

    //////////

    public Board(Canvas uiCanvas, int originX, int originY, Player[] c) {
        this.canvas = (ChessCanvas) uiCanvas;
        this.originX = originX;
        this.originY = originY;
        this.cursors = c;
        boardX = this.originX + ChessGameConfig.boardMargin;
        boardY = this.originY + ChessGameConfig.boardMargin;
        cellSize = ChessGameConfig.cellSize;

        // The board is 8 cells wide and 9 cell rows tall, plus boardMargin on both sides.
        boardWidth = cellSize * 8 + (2 * ChessGameConfig.boardMargin);

        boardHeight = cellSize * 9 + (2 * ChessGameConfig.boardMargin);
    }

    //////////

    public final void reset() {
        int i;
        int j;

        // Every cell gets a face-down piece. loadPieces only writes fields of these existing
        // objects, so it must run after reset.
        for (i = 0; i < 8; i++) {
            for (j = 0; j < 4; j++) {
                pieces[i][j] = new Piece(boardX, boardY);
                pieces[i][j].image = canvas.gridImage;
                pieces[i][j].faceDown = true;
                pieces[i][j].setPosition(i, j);
            }
        }
        capturedPiecesLeft.removeAllElements();
        capturedPiecesRight.removeAllElements();
    }

    //////////

    public final void movePiece(int fromCol, int fromRow, int toCol, int toRow) {
        // Choosing the same cell as source and target reveals the piece in place, with no capture.
        if ((fromCol == toCol) && (fromRow == toRow)) {
            pieces[fromCol][fromRow].faceDown = false;
        } else {
            if (pieces[toCol][toRow] != null) {
                if (pieces[toCol][toRow].color == 0)
                    capturedPiecesLeft.addElement(pieces[toCol][toRow]);
                else
                    capturedPiecesRight.addElement(pieces[toCol][toRow]);
            }
            pieces[toCol][toRow] = pieces[fromCol][fromRow];
            pieces[toCol][toRow].setPosition(toCol, toRow);
            pieces[fromCol][fromRow] = null;
        }
        invalidateCells(fromCol, fromRow, toCol, toRow);
    }

    //////////

    public final int columnToX(int col) {
        return boardX + col * cellSize;
    }

    //////////

    public final int rowToY(int row) {
        return boardY + row * cellSize;
    }

    //////////

    public final boolean handlePointer(int x, int y) {
        // Only the 8x4 playing area takes touches, and touches on the captured-piece rows return
        // false.
        if ((x < boardX) || (x >= boardX + cellSize * 8) ||
                (y < boardY) || (y >= boardY + cellSize * 4)) {
            return false;
        }

        // Returning true still reports the touch as handled by the board, although nothing
        // changes.
        if (!cursors[0].selectable) {
            return true;
        }

        if (canvas.touchLocked) {
            return true;
        }

        // Integer division gives the cell, for example x = boardX + 2 * cellSize + 5 gives column
        // 2.
        hoverCol = (x - boardX) / cellSize;
        hoverRow = (y - boardY) / cellSize;

        if (pieces[hoverCol][hoverRow] == null) {
            // If there's no selected cursor piece, do nothing
            if ((cursors[0].selectedCol >= 0) && (cursors[0].selectedRow >= 0)) {
                // There's already a selected piece, so let's see if we can move there
                if (pieces[cursors[0].selectedCol][cursors[0].selectedRow].canMoveTo(pieces, hoverCol, hoverRow)) {// Try the move and calculate its result
                    // Only moves to empty cells are checked for repetition. Captures further down
                    // skip this check.
                    switch (evaluateMove(new Move(pieces[cursors[0].selectedCol][cursors[0].selectedRow], cursors[0].selectedCol, cursors[0].selectedRow, hoverCol, hoverRow))) {
                        case 0 :// Evaluate the case when everything goes ok without repetitions

                            // We finish the human turn
                            cursors[0].selectable = false;
                            // Highlight the move done and leave it for repaint

                            cursors[0].highlightMove(cursors[0].selectedCol, cursors[0].selectedRow, hoverCol, hoverRow);

                            // Set up the information about the move in the cursor
                            cursors[0].lastFromCol = hoverCol;
                            cursors[0].lastFromRow = hoverRow;
                            cursors[0].hasMoved = true;
                            cursors[0].animate = true;
                            cursors[0].lastToCol = hoverCol;
                            cursors[0].lastToRow = hoverRow;
                            break;

                        // On a draw or a loss the turn is not ended here, and the cursor stays
                        // enabled.
                        case 1 :   // Evaluate the case when a draw is reached
                            canvas.confirmRepeatMove();
                            break;

                        case 2 :   // Evaluate the case when a loss is reached
                            canvas.confirmDrawMove();
                            break;
                    }
                }
            }
        } else if (pieces[hoverCol][hoverRow].faceDown) {
            // Discover the piece
            pieces[hoverCol][hoverRow].faceDown = false;

            // We finish the human turn
            cursors[0].selectable = false;

            // Keep it in last move to be able to highlight it after repaint
            cursors[0].lastToCol = hoverCol;
            cursors[0].lastToRow = hoverRow;

            // The source and target are the same cell, so the highlight marks the revealed piece
            // alone.
            cursors[0].highlightMove(hoverCol, hoverRow, hoverCol, hoverRow);
        } else if (cursors[0].isOwnPiece(pieces[hoverCol][hoverRow])) {
            // Come here when clicking on a piece that is not hidden

            // If there's not a piece currently selected, select this one
            if ((cursors[0].selectedCol < 0) || (cursors[0].selectedRow < 0)) {
                // Select the hovered piece
                cursors[0].selectedCol = hoverCol;
                // Tapping one of your own face-up pieces selects it. If a piece was already
                // selected, it switches the selection and clears hasMoved.
                cursors[0].selectedRow = hoverRow;
                cursors[0].hasSelection = true;
            } else {
                // There's already a selected piece
                if ((cursors[0].selectedCol >= 0) && (cursors[0].selectedRow >= 0)) {
                    // Remember the previous selection and select the new one
                    cursors[0].lastFromCol = cursors[0].selectedCol;
                    cursors[0].lastFromRow = cursors[0].selectedRow;
                    cursors[0].selectedCol = hoverCol;
                    cursors[0].selectedRow = hoverRow;
                    cursors[0].hasSelection = true;
                    cursors[0].hasMoved = false;
                }
            }
        } else {// Come here when over an adversary unremoved piece
            // An opponent's face-up piece is captured only if the selected piece's canMoveTo
            // allows it.
            if ((cursors[0].selectedCol >= 0) && (cursors[0].selectedRow >= 0)) // Is there a piece selected?
            {
                // If there's a piece previously selected, try to eat the piece
                if (pieces[cursors[0].selectedCol][cursors[0].selectedRow].canMoveTo(pieces, hoverCol, hoverRow)) {
                    // We finish the human turn
                    cursors[0].selectable = false;

                    // Keep track of the movement done
                    cursors[0].highlightMove(cursors[0].selectedCol, cursors[0].selectedRow, hoverCol, hoverRow);

                    // Set up the information about last move in the cursor
                    cursors[0].lastFromCol = hoverCol;
                    cursors[0].lastFromRow = hoverRow;
                    cursors[0].hasMoved = true;
                    cursors[0].animate = true;
                    cursors[0].lastToCol = hoverCol;
                    cursors[0].lastToRow = hoverRow;
                }
            }
        }
        canvas.repaint();

        return true;
    }

    //////////

    public final int evaluateMove(Move m) {
        // Returns 0 for no repetition, 1 for a draw and 2 for a loss.
        int end;
        int result = 0;

        // Compare the tentative move with the recent history to detect repetitions
        moves.addElement(m);
        end = moves.size() - 1;

        // With 6 entries (end 5), entry 4 is compared with entry 0 and entry 5 with entry 1. A
        // seventh entry adds entry 4 against entry 0 for the loss case.
        if (end >= 5) {
            if (sameMove(end - 1, end - 5)) {
                if (sameMove(end, end - 4)) {
                    if ((end >= 6) && sameMove(end - 2, end - 6)) {
                        result = 2;
                    } else {
                        result = 1;
                    }
                }
            }
        }
        moves.removeElementAt(end);

        return result;
    }

    //////////

    private final boolean sameMove(int a, int b) {
        return ((Move) moves.elementAt(a)).matches(((Move) moves.elementAt(b)));
    }

    //////////

    public final void invalidateCells(int x1, int y1, int x2, int y2) {
        int absX1 = 0;
        int absY1 = 0;
        int absX2 = 0;
        int absY2 = 0;

        // Nothing is repainted while the board is hidden.
        if (canvas.connecting) {
            return;
        }

        absX1 = columnToX(x1);
        absY1 = rowToY(y1);
        absX2 = columnToX(x2);
        absY2 = rowToY(y2);

        // A negative x1 repaints nothing. A negative y2 repaints the first cell alone. Otherwise
        // the box spanning both cells is repainted, for example columns 1 to 3 give a width of 2 *
        // cellSize + 21.
        if (x1 < 0) {
            return;
        } else if (y2 < 0) {
            canvas.repaint(absX1, absY1, 21, 21);
        } else {
            canvas.repaint(Math.min(absX1, absX2), Math.min(absY1, absY2),
                    Math.abs(absX2 - absX1) + 21, Math.abs(absY2 - absY1) + 21);
        }
    }

    //////////

    public final void flip() {
        // Each image pieceImages[0][k] is exchanged with pieceImages[1][k] at the same k. Images in
        // neither row are left as they are. Every cell must hold a piece, because a null cell
        // throws a NullPointerException.
        int i;
        int j;

        for (i = 0; i < 8; i++)
            for (j = 0; j < 4; j++) {
                // The found flag stops the second loop from turning a just-swapped image straight
                // back.
                boolean found = false;
                for (int im = 0; im < 7; im++)
                    // If we find the image in side 0, replace it by the same at side 1 of the same color
                    if (pieces[i][j].image == canvas.pieceImages[0][im]) {
                        pieces[i][j].image = canvas.pieceImages[1][im];
                        found = true;
                        break;
                    }
                if (!found) {
                    for (int im = 0; im < 7; im++)
                        // If we find the image in side 1, replace it by the same at side 0 of the same color
                        if (pieces[i][j].image == canvas.pieceImages[1][im]) {
                            pieces[i][j].image = canvas.pieceImages[0][im];
                            break;
                        }
                }
            }
    }

    //////////

    public final void paint(Graphics g) {
        int color = g.getColor();
        int i;
        int j;

        // Now do the painting
        g.setColor(0xEFDB84);
        g.fillRect(originX, originY, boardWidth + 1, boardHeight + 1);

        paintGrid(g);
        g.setColor(0x000000);

        paintPalaceCorners(g, 0);
        paintPalaceCorners(g, 7);

        // Hiding the board hides the pieces and cursors, but the captured pieces are still drawn.
        if (!canvas.connecting) {
            for (i = 0; i < 8; i++) {
                for (j = 0; j < 4; j++) {
                    if (pieces[i][j] != null) {
                        // The +1 places the image just inside the grid line.
                        g.drawImage((pieces[i][j].faceDown) ? canvas.gridImage : pieces[i][j].image, boardX + (i * cellSize) + 1, boardY + (j * cellSize) + 1, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        for (i = 0; i < capturedPiecesLeft.size(); i++) {
            // Captured pieces fill rows 5 to 8 four at a time, then move one column right. For
            // example, i = 5 is drawn at column 1, row 6.
            g.drawImage(((Piece) capturedPiecesLeft.elementAt(i)).image, boardX + ((i / 4) * cellSize) + 1, boardY + ((4 + 1 + (i % 4)) * cellSize) + 1, Graphics.TOP | Graphics.LEFT);
        }

        for (i = 0; i < capturedPiecesRight.size(); i++) {
            // The right-hand captured pieces fill columns from 7 leftwards.
            g.drawImage(((Piece) capturedPiecesRight.elementAt(i)).image, boardX + (7 - (i / 4)) * cellSize + 1, boardY + ((4 + 1 + (i % 4)) * cellSize) + 1, Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(156, 119, 35);
        g.drawRect(originX, originY, boardWidth, boardHeight);
        g.setColor(247, 240, 204);
        g.drawRect(originX + 1, originY + 1, boardWidth - 2, boardHeight - 2);
        g.setColor(0x006600);

        if (!canvas.connecting) {
            cursors[0].paintMarker(g);
            cursors[1].paintMarker(g);
            // The selection is drawn only while the canvas is not busy.
            if (!canvas.isRemoteMatch()) {
                cursors[0].showHighlight = true;
                cursors[0].paintSelection(g);
            }
        }

        g.setColor(color);
    }

    //////////

    private final void paintGrid(Graphics g) {
        int i;
        int j;

        g.setColor(0x000000);
        // Two nested rectangles form a 2-pixel frame around the 8 by 9 cell grid.
        g.drawRect(boardX - 4, boardY - 4, cellSize * 8 + 8, cellSize * (9) + 8);
        g.drawRect(boardX - 3, boardY - 3, cellSize * 8 + 6, cellSize * (9) + 6);

        // Ten horizontal lines bound the 9 rows. Vertical lines are drawn only for i below 9,
        // which gives 9 lines for 8 columns.
        for (i = 0; i < 10; i++) {
            g.drawLine(boardX, boardY + (cellSize * i), boardX + (cellSize * 8), boardY + (cellSize * i));

            if (i < 9) {
                g.drawLine(boardX + (cellSize * i), boardY, boardX + (cellSize * i), boardY + (cellSize * 9));
            }
        }

        // Paint the RIVER
        g.drawImage(canvas.boardImage, boardX + 1, boardY + 1 + (cellSize * 4), Graphics.TOP | Graphics.LEFT);

        // The palace crosses span columns 3 to 5, covering rows 0 to 2 and rows 7 to 9.
        paintPalaceX(g, 0);
        paintPalaceX(g, 7);

        paintCornerMarks(g, 1, 2, 0);
        paintCornerMarks(g, 7, 2, 0);
        for (j = 0; j < 9; j += 2) {
            // Edge columns get half marks, so the marks do not cross the outer border: side 2 at
            // column 0 and side 1 at column 8.
            paintCornerMarks(g, j, 3, ((j == 0) ? 2 : ((j == 8) ? 1 : 0)));
            paintCornerMarks(g, j, 6, ((j == 0) ? 2 : ((j == 8) ? 1 : 0)));
        }
        paintCornerMarks(g, 1, 7, 0);
        paintCornerMarks(g, 7, 7, 0);
    }

    //////////

    private final void paintPalaceX(Graphics g, int offset) {
        g.drawLine(boardX + 3 * cellSize, boardY + offset * cellSize,
                boardX + 5 * cellSize, boardY + (offset + 2) * cellSize);
        g.drawLine(boardX + 5 * cellSize, boardY + offset * cellSize,
                boardX + 3 * cellSize, boardY + (offset + 2) * cellSize);

        g.drawLine(boardX + 3 * cellSize, boardY + offset * cellSize,
                boardX + 5 * cellSize, boardY + (offset + 2) * cellSize);
        g.drawLine(boardX + 5 * cellSize, boardY + offset * cellSize,
                boardX + 3 * cellSize, boardY + (offset + 2) * cellSize);
    }

    //////////

    private final void paintPalaceCorners(Graphics g, int offset) {
        // These are short diagonal ticks, inset 5 pixels at the four palace corners.
        g.drawLine(boardX + 3 * cellSize + 5, boardY + offset * cellSize + 5,
                boardX + 3 * cellSize + 10, boardY + offset * cellSize + 10);
        g.drawLine(boardX + 5 * cellSize - 5 - 5, boardY + (offset + 2) * cellSize - 5 - 5,
                boardX + 5 * cellSize - 5, boardY + (offset + 2) * cellSize - 5);
        g.drawLine(boardX + 5 * cellSize - 5, boardY + offset * cellSize + 5,
                boardX + 5 * cellSize - 5 - 5, boardY + offset * cellSize + 5 + 5);
        g.drawLine(boardX + 3 * cellSize + 5 + 5, boardY + (offset + 2) * cellSize - 5 - 5,
                boardX + 3 * cellSize + 5, boardY + (offset + 2) * cellSize - 5);
    }

    //////////

    private final void paintCornerMarks(Graphics g, int col, int row, int side) {
        int x = col * cellSize + boardX;

        int y = row * cellSize + boardY;

        // Side 0 draws both halves, side 1 only the left half and side 2 only the right half.
        if (side != 2) {
            g.drawLine(x - 2 - ChessGameConfig.cornerMarkLength, y - 2, x - 2, y - 2);
            g.drawLine(x - 2, y - 2, x - 2, y - 2 - ChessGameConfig.cornerMarkLength);
            g.drawLine(x - 2, y + 2, x - 2 - ChessGameConfig.cornerMarkLength, y + 2);
            g.drawLine(x - 2, y + 2, x - 2, y + 2 + ChessGameConfig.cornerMarkLength);
        }
        if (side != 1) {
            g.drawLine(x + 2, y - 2, x + 2 + ChessGameConfig.cornerMarkLength, y - 2);
            g.drawLine(x + 2, y - 2, x + 2, y - 2 - ChessGameConfig.cornerMarkLength);
            g.drawLine(x + 2, y + 2, x + 2 + ChessGameConfig.cornerMarkLength, y + 2);
            g.drawLine(x + 2, y + 2, x + 2, y + 2 + ChessGameConfig.cornerMarkLength);
        }
    }

    //////////

    public final void addMove(Piece p, int x1, int y1, int x2, int y2) {
        // The move is recorded without a repetition check, and it becomes history for
        // evaluateMove.
        moves.addElement(new Move(p, x1, y1, x2, y2));
    }

    //////////

    public final void loadPieces(Packet layout, Image[][] images, int side, int index) {

        canvas.loadingHistory = false;

        // Each group has 16 pieces (2+2+2+1+2+2+5), 32 in all. Every piece advances index by 4,
        // and its cell is (getShort(index), getShort(index + 2)) of the layout.
        for (int i = 0; i < 2; i++) {
            // Set all the pieces belonging to this side (16); the index keeps running across both sides
            for (int j = 0; j < 2; j++) {
                pieces[layout.getShort(index)][layout.getShort(index + 2)].kind = 4;
                pieces[layout.getShort(index)][layout.getShort(index + 2)].image = images[i][0];
                // The colour is the side's; movePiece uses it to choose a capture list.
                pieces[layout.getShort(index)][layout.getShort(index + 2)].color = side;
                index += 4;
            }
            for (int j = 0; j < 2; j++) {
                pieces[layout.getShort(index)][layout.getShort(index + 2)].kind = 3;
                pieces[layout.getShort(index)][layout.getShort(index + 2)].image = images[i][1];
                pieces[layout.getShort(index)][layout.getShort(index + 2)].color = side;
                index += 4;
            }
            for (int j = 0; j < 2; j++) {
                pieces[layout.getShort(index)][layout.getShort(index + 2)].kind = 1;
                pieces[layout.getShort(index)][layout.getShort(index + 2)].image = images[i][2];
                pieces[layout.getShort(index)][layout.getShort(index + 2)].color = side;
                index += 4;
            }

            pieces[layout.getShort(index)][layout.getShort(index + 2)].kind = 7;
            pieces[layout.getShort(index)][layout.getShort(index + 2)].image = images[i][3];
            pieces[layout.getShort(index)][layout.getShort(index + 2)].color = side;
            index += 4;

            for (int j = 0; j < 2; j++) {
                pieces[layout.getShort(index)][layout.getShort(index + 2)].kind = 6;
                pieces[layout.getShort(index)][layout.getShort(index + 2)].image = images[i][4];
                pieces[layout.getShort(index)][layout.getShort(index + 2)].color = side;
                index += 4;
            }
            for (int j = 0; j < 2; j++) {
                pieces[layout.getShort(index)][layout.getShort(index + 2)].kind = 5;
                pieces[layout.getShort(index)][layout.getShort(index + 2)].image = images[i][5];
                pieces[layout.getShort(index)][layout.getShort(index + 2)].color = side;
                index += 4;
            }
            for (int j = 0; j < 5; j++) {
                pieces[layout.getShort(index)][layout.getShort(index + 2)].kind = 2;
                pieces[layout.getShort(index)][layout.getShort(index + 2)].image = images[i][6];
                pieces[layout.getShort(index)][layout.getShort(index + 2)].color = side;
                index += 4;
            }

            // The second group gets the other side.
            side = 1 - side;      // Alternate the side of all the other groups
        }

        canvas.repaint();
    }
}
