package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * One of the two players at the table: its seat, colour, clocks and panel, and for this device's
 * player (index 0) the board cursor and the selection. Board's rules for a tap act through it, and
 * keys reach the same rules through handleKey.
 */
public final class Player {

    public final int index;

    public String name = "";

    public boolean available;

    public int seatId;

    /** 0 red, which moves first. Pieces whose color equals it are this player's. */
    public int color;

    /** Which of the two panel frames is drawn. */
    public int panelPos;

    public int score;

    /** Marked by the server's accept packet. */
    public boolean accepted;

    public boolean timedOut;

    /** Seconds of the whole game. */
    public int timeLimit;

    /** Seconds left of the game. */
    public int totalTime;

    /** Seconds a move may take. */
    public int stepLimit = 60;

    /** Seconds left of this move. */
    public int stepTime;

    /** May act now. */
    public boolean selectable;

    public boolean cursorVisible;

    /** Ticks the cursor stays up after a tap. */
    public int cursorTimer;

    public int selectedCol = -1;

    public int selectedRow = -1;

    public boolean hasSelection;

    public int lastFromCol = -1;

    public int lastFromRow = -1;

    public int lastToCol = -1;

    public int lastToRow = -1;

    public boolean hasMoved;

    public boolean animate;

    public boolean showHighlight;

    private final ChessCanvas canvas;

    private final Board board;

    private final int panelX;

    private final int panelY;

    /** Its turn, as the panel shows it. */
    private boolean active;

    /** Its start packet came. */
    private boolean ready;

    public Player(int index, ChessCanvas canvas, Board board, int panelX, int panelY) {
        this.index = index;
        this.canvas = canvas;
        this.board = board;
        this.panelX = panelX;
        this.panelY = panelY;
    }

    /**
     * A new session: no score, marks or selection.
     */
    public final void reset() {
        score = 0;
        accepted = false;
        timedOut = false;
        active = false;
        ready = false;
        hasMoved = false;
        animate = false;
        clearSelection();
        lastFromCol = lastFromRow = lastToCol = lastToRow = -1;
    }

    public final void initSeat(int seat) {
        seatId = seat;
        color = seat;
    }

    public final Player opponent() {
        return canvas.players[1 - index];
    }

    public final void setTimeLimit(int seconds) {
        timeLimit = seconds;
        resetClock();
    }

    public final void resetClock() {
        totalTime = timeLimit;
        stepTime = stepLimit;
        refreshInfo();
    }

    /**
     * Restarts the step clock.
     */
    public final void syncClock() {
        stepTime = stepLimit;
        refreshInfo();
    }

    /**
     * Runs this player's clocks. This device's player loses when either runs out.
     */
    public final void tick(long seconds) {
        stepTime = (int) Math.max(0, stepTime - seconds);
        totalTime = (int) Math.max(0, totalTime - seconds);
        if (cursorTimer > 0) {
            cursorTimer = (int) Math.max(0, cursorTimer - seconds);
            cursorVisible = (cursorTimer > 0);
        }
        if (index == 0 && !timedOut && (stepTime == 0 || totalTime == 0)) {
            timedOut = true;
            canvas.sendResign(seatId);
        }
        refreshInfo();
    }

    public final void setActive(boolean active) {
        this.active = active;
        refreshInfo();
    }

    /**
     * A new game starts: both players' clocks and marks start over.
     */
    public final void prepareTurn() {
        for (int i = 0; i < 2; i++) {
            Player p = canvas.players[i];
            p.ready = false;
            p.hasMoved = false;
            p.clearSelection();
            p.lastFromCol = p.lastFromRow = p.lastToCol = p.lastToRow = -1;
            p.resetClock();
            p.setActive(p.color == 0);
        }
    }

    /**
     * Its start packet came: shown as ready.
     */
    public final void beginTurn() {
        ready = true;
        refreshInfo();
    }

    /**
     * The game is over; neither player is to move.
     */
    public final void endGame(int seat) {
        for (int i = 0; i < 2; i++) {
            canvas.players[i].ready = false;
            canvas.players[i].clearSelection();
            canvas.players[i].setActive(false);
        }
    }

    public final void refreshInfo() {
        canvas.repaint(panelX, panelY, ChessGameConfig.frameWidth, ChessGameConfig.frameHeight);
    }

    public final void activateCursor() {
        cursorVisible = true;
        cursorTimer = 30;
        canvas.repaint();
    }

    /**
     * The directions move the cursor over the 8 x 4 cells, fire acts on its cell as a tap would,
     * and the shortcut keys do what the canvas's own do.
     */
    public final void handleKey(int key) {
        if (key == Widget.KEY_UP) {
            board.hoverRow = (board.hoverRow + 3) % 4;
        } else if (key == Widget.KEY_DOWN) {
            board.hoverRow = (board.hoverRow + 1) % 4;
        } else if (key == Widget.KEY_LEFT) {
            board.hoverCol = (board.hoverCol + 7) % 8;
        } else if (key == Widget.KEY_RIGHT) {
            board.hoverCol = (board.hoverCol + 1) % 8;
        } else if (key == -5 || key == Canvas.KEY_NUM5) {
            board.handlePointer(board.columnToX(board.hoverCol) + 1, board.rowToY(board.hoverRow) + 1);
            return;
        } else if (key == Canvas.KEY_POUND) {
            canvas.toggleChat();
            return;
        } else if (key == Canvas.KEY_STAR) {
            SoundConfig.enabled = !SoundConfig.enabled;
            return;
        } else if (key == Canvas.KEY_NUM3) {
            canvas.openChat();
            return;
        } else if (key == Canvas.KEY_NUM9) {
            canvas.onMenuAction(canvas.buttons[4], ChessCanvas.MENU_OPEN);
            return;
        } else if (key == Canvas.KEY_NUM0) {
            canvas.startOrRestart();
            return;
        } else {
            return;
        }
        canvas.repaint();
    }

    public final void clearSelection() {
        selectedCol = -1;
        selectedRow = -1;
        hasSelection = false;
    }

    public final boolean isOwnPiece(Piece piece) {
        return piece.color == color;
    }

    /**
     * This player's own move (a reveal when both cells are the same): recorded, made, sent, and the
     * game won when the opponent has no piece left.
     */
    public final void highlightMove(int fromCol, int fromRow, int toCol, int toRow) {
        board.addMove(board.pieces[fromCol][fromRow], fromCol, fromRow, toCol, toRow);
        board.movePiece(fromCol, fromRow, toCol, toRow);
        canvas.sendMove(fromCol, fromRow, toCol, toRow, seatId + 1, 0, timeLimit - totalTime, 0,
                stepLimit - stepTime);
        stepTime = stepLimit;
        clearSelection();
        lastFromCol = fromCol;
        lastFromRow = fromRow;
        lastToCol = toCol;
        lastToRow = toRow;
        setActive(false);
        opponent().setActive(true);
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 4; row++) {
                if (board.pieces[col][row] != null && board.pieces[col][row].color == opponent().color) {
                    return;
                }
            }
        }
        canvas.sendResign(opponent().seatId);
    }

    /**
     * A move of this player's that came from the server.
     */
    public final void applyMove(int fromCol, int fromRow, int toCol, int toRow) {
        board.addMove(board.pieces[fromCol][fromRow], fromCol, fromRow, toCol, toRow);
        board.movePiece(fromCol, fromRow, toCol, toRow);
        lastFromCol = fromCol;
        lastFromRow = fromRow;
        lastToCol = toCol;
        lastToRow = toRow;
        hasMoved = true;
        setActive(false);
    }

    /**
     * The panel: frame, name, colour and score, the game and move clocks, and the marks for the
     * turn, readiness and acceptance.
     */
    public final void paint(Graphics g) {
        int x = panelX;
        int y = panelY;
        g.drawImage(canvas.frameImages[panelPos], x, y, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x000000);
        g.drawString(name, x + 3, y + 2, Graphics.LEFT | Graphics.TOP);
        if (accepted) {
            g.drawString("\u221a", x + ChessGameConfig.frameWidth - 10, y + 2, Graphics.LEFT | Graphics.TOP);
        }
        g.drawString(color == 0 ? "\u7ea2" : "\u9ed1", x + 3, y + 17, Graphics.LEFT | Graphics.TOP);
        String digits = String.valueOf(score);
        for (int i = 0; i < digits.length(); i++) {
            g.drawImage(canvas.numberImages[digits.charAt(i) - '0'], x + 20 + i * 7, y + 18,
                    Graphics.LEFT | Graphics.TOP);
        }
        paintClock(g, totalTime, x + 3, y + 33);
        paintClock(g, stepTime, x + 3, y + 45);
        if (active) {
            g.setColor(0xDF0826);
            g.fillTriangle(x + 40, y + 33, x + 40, y + 41, x + 46, y + 37);
        }
        if (ready) {
            g.setColor(0x006600);
            g.fillArc(x + 40, y + 46, 8, 8, 0, 360);
        }
    }

    private final void paintClock(Graphics g, int seconds, int x, int y) {
        int[] glyphs = { seconds / 600 % 10, seconds / 60 % 10, 10, seconds % 60 / 10, seconds % 10 };
        for (int i = 0; i < glyphs.length; i++) {
            g.drawImage(canvas.digitImages[glyphs[i]], x + i * ChessGameConfig.digitWidth, y,
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * The cursor of this device's player, and a frame on each player's last move.
     */
    public final void paintMarker(Graphics g) {
        int cell = ChessGameConfig.cellSize;
        if (index == 0 && cursorVisible) {
            g.drawImage(canvas.pointerImage, board.columnToX(board.hoverCol) + 1,
                    board.rowToY(board.hoverRow) + 1, Graphics.LEFT | Graphics.TOP);
        }
        if (lastToCol >= 0 && lastToRow >= 0) {
            g.setColor(index == 0 ? 0x006600 : 0xDF0826);
            g.drawRect(board.columnToX(lastToCol), board.rowToY(lastToRow), cell, cell);
        }
    }

    /**
     * The selected piece.
     */
    public final void paintSelection(Graphics g) {
        if (!showHighlight || !hasSelection || selectedCol < 0 || selectedRow < 0) {
            return;
        }
        int x = board.columnToX(selectedCol);
        int y = board.rowToY(selectedRow);
        g.drawImage(canvas.selectImages[color], x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xFDFD49);
        g.drawRect(x + 1, y + 1, ChessGameConfig.pieceSize - 1, ChessGameConfig.pieceSize - 1);
    }
}
