/*
 * Runs one two-player board game session on an MIDP Canvas. It cuts sprites from one image pack,
 * builds a six-button toolbar, paints the players, board and status, and turns keys and pointer
 * releases into moves, menu actions or outgoing packets. Server packets enter through
 * handlePacket, which dispatches by code to handlers that update the Board, both Player objects
 * and the round flags, often raising a prompt. Prompts sit in two slots, dialog and confirm, and
 * keyPressed settles the confirm slot first by its numeric action code. startSession must run
 * before input or packets arrive, and tick, fed the current time, drives clocks and keep-alives.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 象棋游戏的多功能画布管理类,继承自Canvas类
 */
public final class ChessCanvas extends Canvas implements MenuListener, DialogListener, CommandListener, NetListener {

    /**
     * Length of one clock unit in milliseconds. tick hands onTimeTick the number of whole units
     * elapsed, so one unit is one second of game clock and keep-alive counting.
     */
    private static final long REPEAT_INTERVAL = 1000L;

    /**
     * Id given to the alert raised by onExit. onAlert matches it and returns to the lobby when
     * that alert is dismissed.
     */
    private static final int EXIT_ALERT_ID = 20060720;

    /**
     * Id shared by the help box and the user info box. onAlert puts the canvas back on screen when
     * a box with this id is dismissed with alert type 31.
     */
    private static final int INFO_DIALOG_ID = 814;

    /**
     * Message type for showMessage that opens a modal message, clears waitingReply and declines
     * pending prompts. Any other type gives a non-blocking tip.
     */
    private static final int MSG_ALERT = 1;

    /**
     * Sound id played when a dialog choice, a confirmation or a settings command is made.
     */
    public static final int SND_OP_PLAY = 0;

    /**
     * Value handed to onMenuAction for a button press. The 9 key shortcut also passes it for the
     * help button.
     */
    public static final int MENU_OPEN = 1001;

    /**
     * onMenuAction returns at once for this value, so closing the menu triggers no button action.
     */
    public static final int MENU_CLOSE = 1002;

    /**
     * Extra height, in units of 4 pixels, added below the dialog text so the buttons fit inside
     * the grey box.
     */
    private static final int BORDER_W = 5;

    /**
     * Width of one dialog button. MessageBox.buttonImage holds the buttons side by side, so the
     * source x offsets 0, BTN_W and 2 * BTN_W pick the left, right and single buttons.
     */
    private static final int BTN_W = 30;

    /**
     * Height of a dialog button; pointerReleased also uses BTN_W by BTN_H as the hit box of the
     * press button at GameUtil.buttonPos.
     */
    private static final int BTN_H = 16;

    /**
     * Logical screen width for layout: toolbar slots are BOARD_W / 6 wide and dialogs and the
     * status banner are centred on it.
     */
    public static final int BOARD_W = 128;

    /**
     * Logical screen height; the toolbar and the soft-key strip are placed against its bottom
     * edge.
     */
    public static final int BOARD_H = 128;

    /**
     * Fill colour for the whole canvas and for the background of most sliced sprites, so their
     * transparent pixels blend with the screen.
     */
    public static final int BOARD_BG = 0xC3E2E0;

    /**
     * Capacity of lineBreaks. Slot 0 stays at 0, so a wrapped dialog holds at most MAX_LINES - 1
     * lines.
     */
    private static final int MAX_LINES = 20;

    /**
     * Owning MIDlet, used to fetch the Display and, in setChatVisible, to switch screens.
     */
    private MIDlet midlet;

    private Display display;

    /**
     * Game client that supplies the connection, the user list, the room packet, the user name and
     * chat control, and receives this canvas in startSession.
     */
    private GameClient host;

    /**
     * Session arguments; mode and startForBreak decide between local, remote and resumed play.
     * beginSession lowers mode by 2 for remote matches.
     */
    private SessionArgs session;

    /**
     * The two seats. applyRoomState fills index 0 from the user entry matching the local user name
     * and index 1 from another seated entry; Player objects refer to each other through
     * opponent().
     */
    public Player[] players = new Player[2];

    /**
     * Board that paints pieces, keeps the move list and takes pointer input; resets and piece
     * loading go through it.
     */
    public Board board;

    /**
     * Cancel command of the settings form; the form listener only returns to the canvas for it.
     */
    private Command cancelCommand = new Command("\u53d6\u6d88", Command.CANCEL, 2);

    /**
     * OK command of the settings form; the listener applies the check boxes only when this command
     * fires.
     */
    private Command okCommand = new Command("\u786e\u5b9a", Command.OK, 1);

    /**
     * Six toolbar buttons. onMenuAction maps them by index: 0 closes the menu, 1 opens chat, 2
     * settings, 3 switches view, 4 help, 5 leaves.
     */
    public MenuButton[] buttons;

    /**
     * Toolbar container covering the whole logical screen; hidden until toggleMenu shows it.
     */
    public MenuBar menu;

    /**
     * Overlay that paints the toolbar and receives navigation keys while the menu is open.
     */
    public Overlay overlay;

    /**
     * Toolbar button images split from pack entry 6 into 6 by 2 cells; button i takes tiles[i][0]
     * and tiles[i][1].
     */
    private Image[][] tiles;

    /**
     * Strip of option list entries; the top row holds the normal entries and the row one
     * optionHeight lower the highlighted ones.
     */
    private Image optionsImage;

    /**
     * Whether the soft-key option list is shown. The right soft key toggles it in a local match,
     * and most selections close it again.
     */
    private boolean optionsOpen;

    /**
     * Highlighted row of the option list; it wraps at both ends and resets to 0 each time the list
     * is toggled.
     */
    private int cursorIndex;

    /**
     * Chat panel, created on first need by enterGame or openChat.
     */
    public ChatRoom chatPanel;

    /**
     * Set by applyRoomState and cleared by resetFlags. Until it is true, handlePacket drops most
     * game packets and reports them as handled.
     */
    private boolean gameEntered = false;

    /**
     * True while a round is under way. It is set by an incoming move and cleared by endTurn or by
     * onStatusUpdate when a side is not ready; draw, restart and resign requests need it.
     */
    public boolean playing = false;

    /**
     * Set by the first incoming move of a round and cleared by startNewGame; onDrawRequest prompts
     * only when it and playing are both true.
     */
    private boolean movesStarted = false;

    /**
     * Player whose clock onTimeTick advances. null stops both clocks, as sendMove and endTurn do.
     */
    private Player activePlayer = null;

    /**
     * True between sending a draw request and receiving the reply; onDrawRequest uses it to answer
     * a crossing request with 1.
     */
    private boolean sentDraw = false;

    /**
     * Lets the first start packet of a remote match only refresh the sender's info instead of
     * beginning its turn.
     */
    private boolean firstTurn = true;

    /**
     * Set when an incoming restart request is shown as a prompt, and cleared when any restart
     * reply is sent; declinePending refuses it while still set.
     */
    private boolean restartAsked = false;

    /**
     * Set when an incoming draw request is shown as a prompt, and cleared by sendDrawReply;
     * declinePending refuses it while still set.
     */
    private boolean drawAsked = false;

    /**
     * Per player index, whether that side's start packet arrived in this round. Resuming a broken
     * game waits on these before our own setup is sent.
     */
    private boolean[] sideReady = new boolean[2];

    /**
     * Draw request received while connecting; onStatusUpdate turns it into a prompt once the sync
     * finishes.
     */
    private boolean opponentDrawAsk = false;

    /**
     * Colour swap request received while connecting, shown as a prompt by onStatusUpdate.
     */
    private boolean opponentSwapAsk = false;

    /**
     * Restart request received while connecting, shown as a prompt by onStatusUpdate.
     */
    private boolean opponentRestartAsk = false;

    /**
     * Number of start packets received in this round; reset by onGameOver, endTurn and resetFlags.
     */
    private int startCount = 0;

    /**
     * Makes onSync sync the local clock only once while connecting; outside connecting every sync
     * packet syncs it.
     */
    private boolean syncDone = false;

    /**
     * Time of the last tick that produced clock units; 0 means unset, and the next tick seeds it.
     */
    private long lastTickTime;

    /**
     * Milliseconds below one full interval carried into the next tick, so partial seconds are not
     * lost.
     */
    private long tickRemainder = 0L;

    /**
     * Clock units since the last keep-alive; once it reaches 30 a keep-alive is sent and the count
     * keeps only the remainder.
     */
    private int keepAliveTicks = 0;

    /**
     * Value from the turn count packet. When it is odd, onStatusUpdate flips the colour of a side
     * that is not ready.
     */
    private int turnCount;

    /**
     * Pack entry 0; paint draws a region of it behind the soft-key strip while the menu is hidden.
     */
    private Image backgroundImage;

    /**
     * Whether the toolbar is open. While true, keys go to menu shortcuts or the overlay, and the
     * soft-key strip is not painted.
     */
    private boolean menuVisible;

    /**
     * Whether the dialog slot is showing. A new prompt goes to the confirm slot instead while it
     * is set.
     */
    private boolean dialogVisible;

    /**
     * Line height in units of 4 pixels, a quarter of the font height plus one. With a 12 pixel
     * font it is 4, so lines sit 16 pixels apart.
     */
    private int lineHeight;

    /**
     * Character offsets that end each wrapped dialog line; line i runs from lineBreaks[i - 1] to
     * lineBreaks[i], and the first 0 after slot 0 marks the end.
     */
    private int[] lineBreaks = new int[MAX_LINES];

    /**
     * Seat or colour index the dialog prompt refers to; -1 when the prompt needs none. Action 103
     * passes it to playerForTurn.
     */
    private int dialogArg;

    /**
     * Seat or colour index for the confirm slot, with the same meaning as dialogArg.
     */
    private int confirmArg;

    /**
     * Which dialog button is highlighted: true for the left button, false for the right. Left and
     * right keys flip it when there are two buttons.
     */
    private boolean dialogYes;

    /**
     * Highlighted button of the confirm slot, with the same rules as dialogYes.
     */
    private boolean confirmYes;

    /**
     * Whether the confirm slot is showing. It is painted in place of the dialog text and settled
     * first by keyPressed.
     */
    private boolean confirmVisible;

    /**
     * Text of the dialog slot. drawMessageBox draws nothing while it is empty, whichever slot is
     * showing.
     */
    public String dialogText;

    private String confirmText;

    /**
     * True for a two-button prompt, false for a notice with one centred button.
     */
    private boolean dialogHasChoice;

    private boolean confirmHasChoice;

    /**
     * Code that keyPressed switches on when the dialog is confirmed, for example 100 leaves the
     * game and 111 sends a restart request.
     */
    private short dialogAction;

    private short confirmAction;

    /**
     * Animation step of the soft-key arrow, cycling 0 to 5 once per clock unit when extraGraphics
     * is on.
     */
    private byte blinkFrame;

    /**
     * Per side, seven 12 by 12 piece images; filled only when extraGraphics is on.
     */
    public Image[][] smallPieceImages;

    public boolean touchLocked;

    /**
     * Both sides' 32-entry piece layout as read from start and restart packets; sendRestartPacket
     * writes it back out in an accepting reply.
     */
    private short[][] pieceLayout = new short[2][32];

    /**
     * Countdown of a press button. While above -1, keys and pointer releases only dismiss it; tick
     * lowers it and repaints once it reaches -1.
     */
    private byte pressTimer;

    /**
     * Command that resends our setup packet when commandAction receives it.
     */
    private Command retryCommand = new Command("\u786e\u5b9a", Command.OK, 1);

    /**
     * All images loaded from /gameres.png; the sprites below are cut from fixed entries of this
     * array.
     */
    public Image[] sheetImages = null;

    /**
     * Three 20 by 17 chat icon frames from pack entry 5: 0 for chat on, 1 for unread chat, 2 for
     * chat disabled.
     */
    private Image[] chatIcons = new Image[3];

    /**
     * Two player frames cut side by side from the custom frame or from pack entry 3.
     */
    public Image[] frameImages = new Image[2];

    /**
     * Per side, a selection marker taken from the fourth cell of that side's piece strip.
     */
    public Image[] selectImages = new Image[2];

    /**
     * Piece images indexed [side][piece], seven per side; side 0 comes from pack entry 12 and side
     * 1 from entry 2.
     */
    public Image[][] pieceImages = null;

    public Image boardImage = null;

    public Image pointerImage = null;

    public Image gridImage = null;

    /**
     * Eleven digit glyphs. Glyph d below 10 is cell d + 1 of pack entry 10, and glyph 10 is cell
     * 0.
     */
    public Image[] digitImages = new Image[11];

    /**
     * Ten 7 by 11 number glyphs cut in order from pack entry 11.
     */
    public Image[] numberImages = new Image[10];

    public Image logoImage = null;

    /**
     * Screen that was current when the session began or the room was applied; onStatusUpdate
     * brings the canvas up if that screen is still current.
     */
    private Displayable returnDisplayable = null;

    /**
     * Set when a modal message is requested while connecting; onStatusUpdate then shows the canvas
     * and stops before raising queued prompts.
     */
    private boolean showAfterSync = false;

    /**
     * Labels of the three settings check boxes. Their order matches the flags read back: sound,
     * chat disabled, auto raise.
     */
    private String[] settingNames = new String[] { "\u58f0\u97f3\u63d0\u793a\u5f00", "\u7981\u7528\u804a\u5929\u5ba4",
            "\u5339\u914d\u540e\u81ea\u52a8\u4e3e\u624b" };

    /**
     * Settings form, built once on first use and reused afterwards.
     */
    private Form settingsForm;

    private ChoiceGroup settingsChoices;

    /**
     * Whether the draw option may be used; cleared after we request a draw or when a draw request
     * comes from our own seat.
     */
    private boolean canDraw = true;

    /**
     * Whether restart may be used; cleared after we request a restart and set by startNewGame.
     */
    private boolean canRestart = true;

    /**
     * True until the sync after entering finishes. The status banner shows while it holds, and
     * start, resign, draw and swap are refused.
     */
    public boolean loadingHistory = true;

    /**
     * Set after we send a request that expects an answer; replies clear it, and the banner shows
     * while it is set.
     */
    public boolean waitingReply;

    /**
     * Records that chat was set up once; turning chat on afterwards calls the host, while the
     * first time only sets this flag.
     */
    private boolean chatInitialized;

    /**
     * Unread chat mark, shown as icon frame 1 while chat is enabled.
     */
    private boolean unreadChat;

    /**
     * Whether the chat panel is showing; while it is, phase 1 does not set the unread mark.
     */
    private boolean chatOpen;

    /**
     * Screen restored when the chat panel closes; it is cleared after use.
     */
    private Displayable previousDisplayable;

    /**
     * True while resuming or in a remote match until the status update arrives; messages are held
     * back and incoming requests are queued meanwhile.
     */
    public boolean connecting;

    private boolean resumePending = false;

    /**
     * Set after our resign is sent; the leave button does nothing while it holds.
     */
    public boolean resignPending = false;

    /**
     * Seven values parsed from the room packet. Entry 1 is the total time in seconds, defaulting
     * to 60, and entry 2 the step time; both go into setup and restart packets.
     */
    private int[] timeSettings = new int[7];

    /**
     * Random source for generateLayout.
     */
    private static final Random random = new Random();

    public static int boardColor = 0x639E00;

    /**
     * Order matters: rules and fonts come first because loadImages uses ChessGameConfig sizes,
     * initBoard needs the toolbar tiles, lineHeight needs Fonts.font, and Board receives the
     * players array before its two entries are created.
     */
    public ChessCanvas(MIDlet m, GameClient gameClient) {
        this.midlet = m;
        this.host = gameClient;
        this.display = Display.getDisplay(this.midlet);
        ChessGameConfig.initGameRules();
        Fonts.init(this, true);
        loadImages();
        initBoard();
        lineHeight = (Fonts.font.getHeight() / 4) + 1;
        board = new Board(this, ChessGameConfig.boardLeft, ChessGameConfig.boardTop, players);
        players[0] = players[1] = null;
        players[0] = new Player(0, this, board, ChessGameConfig.selfInfoX, ChessGameConfig.selfInfoY);
        players[1] = new Player(1, this, board, ChessGameConfig.opponentInfoX, ChessGameConfig.opponentInfoY);
    }

    /**
     * Each sprite is a new mutable image filled with a background colour, with the source strip
     * drawn at a negative x so only one cell lands inside. An exception anywhere stops the
     * loading, and the images not yet assigned stay null.
     */
    private final void loadImages() {
        try {
            Image source = null;
            this.sheetImages = GameUtil.loadImagePack(this.getClass().getResourceAsStream(
                    "/gameres.png"));
            source = this.sheetImages[5];
            // Frame 2, for example, draws the strip at x -40, so strip pixels 40 to 59 fill the 20
            // pixel icon.
            for (int frame = 0; frame < 3; frame++) {
                this.chatIcons[frame] = Image.createImage(20, 17);
                Graphics gr = this.chatIcons[frame].getGraphics();
                gr.setColor(BOARD_BG);
                gr.fillRect(0, 0, 20, 17);
                gr.drawImage(source, -frame * 20, 0, Graphics.LEFT | Graphics.TOP);
            }
            this.backgroundImage = this.sheetImages[0];
            // The frame strip comes from the host's custom frame when configured, otherwise from
            // pack entry 3; side 1 takes the second cell.
            source = ChessGameConfig.useCustomFrame ? this.host.customFrame : this.sheetImages[3];
            for (int side = 0; side < 2; side++) {
                this.frameImages[side] = Image.createImage(ChessGameConfig.frameWidth, ChessGameConfig.frameHeight);
                Graphics gr = frameImages[side].getGraphics();
                gr.setColor(BOARD_BG);
                gr.fillRect(0, 0, ChessGameConfig.frameWidth, ChessGameConfig.frameHeight);
                gr.drawImage(source, -side * ChessGameConfig.frameWidth, 0, Graphics.LEFT | Graphics.TOP);
            }
            source = this.sheetImages[10];
            for (int d = 0; d < 11; d++) {
                this.digitImages[d] = Image.createImage(ChessGameConfig.digitWidth, ChessGameConfig.digitHeight);
                Graphics gr = this.digitImages[d].getGraphics();
                gr.setColor(BOARD_BG);
                gr.fillRect(0, 0, ChessGameConfig.digitWidth, ChessGameConfig.digitHeight);
                // The glyph order is shifted: d 0 reads cell 1 at x -digitWidth, d 9 reads cell
                // 10, and d 10 wraps round to cell 0.
                gr.drawImage(source, -((d == 10) ? 0 : d + 1)
                        * ChessGameConfig.digitWidth, 0, Graphics.LEFT | Graphics.TOP);
            }
            source = this.sheetImages[11];
            for (int d = 0; d < 10; d++) {
                this.numberImages[d] = Image.createImage(7, 11);
                Graphics gr = this.numberImages[d].getGraphics();
                gr.setColor(BOARD_BG);
                gr.fillRect(0, 0, 7, 11);
                gr.drawImage(source, -d * 7, 0, Graphics.LEFT | Graphics.TOP);
            }
            this.pieceImages = new Image[2][7];
            this.smallPieceImages = new Image[2][7];
            for (int side = 0; side < 2; side++) {
                source = this.sheetImages[(side == 0) ? 12 : 2];
                for (int piece = 0; piece < 7; piece++) {
                    this.pieceImages[side][piece] = Image
                            .createImage(ChessGameConfig.pieceSize, ChessGameConfig.pieceSize);
                    Graphics gr = this.pieceImages[side][piece].getGraphics();
                    // Piece cells get a different fill colour than BOARD_BG, so transparent piece
                    // pixels show that colour over the board.
                    gr.setColor(0xEFDB84);
                    gr.fillRect(0, 0, ChessGameConfig.pieceSize, ChessGameConfig.pieceSize);
                    gr.drawImage(source, -piece * ChessGameConfig.pieceSize, 0,
                            Graphics.LEFT | Graphics.TOP);
                }
                // The selection marker reuses cell 3 of the same side's strip, drawn on the screen
                // background colour.
                this.selectImages[side] = Image.createImage(ChessGameConfig.pieceSize, ChessGameConfig.pieceSize);
                Graphics gr = this.selectImages[side].getGraphics();
                gr.setColor(BOARD_BG);
                gr.fillRect(0, 0, ChessGameConfig.pieceSize, ChessGameConfig.pieceSize);
                gr.drawImage(source, -3 * ChessGameConfig.pieceSize, 0,
                        Graphics.LEFT | Graphics.TOP);
                // Small pieces are built only with extraGraphics, otherwise smallPieceImages keeps
                // its null entries.
                if (ChessGameConfig.extraGraphics) {
                    Image smallSource = this.sheetImages[(side == 0) ? 15 : 14];
                    for (int piece = 0; piece < 7; piece++) {
                        this.smallPieceImages[side][piece] = Image.createImage(12,
                                12);
                        Graphics smallGr = this.smallPieceImages[side][piece].getGraphics();
                        smallGr.setColor(0xEFDB84);
                        smallGr.fillRect(0, 0, 12, 12);
                        smallGr.drawImage(smallSource, -piece * 12, 0, Graphics.LEFT
                                | Graphics.TOP);
                    }
                }
            }
            this.boardImage = this.sheetImages[1];
            this.gridImage = this.sheetImages[13];
            this.pointerImage = this.sheetImages[4];
            this.optionsImage = this.sheetImages[8];
            // Pack entry 6 is split into cells of tileWidth by tileHeight, six across and two
            // down, giving a normal and a focused image per toolbar button.
            this.tiles = GameUtil.splitImage(this.sheetImages[6],
                    ChessGameConfig.tileWidth, ChessGameConfig.tileHeight, 6, 2);
            this.logoImage = this.sheetImages[9];
            // The button strip is stored in a static field of MessageBox so drawMessageBox and
            // message boxes read the same image.
            MessageBox.buttonImage = this.sheetImages[7];
        } catch (Exception ignore) {
        }
    }

    /**
     * One Bounds object is rewritten for each button before its constructor runs. Each slot is
     * BOARD_W / 6 = 21 pixels wide, so button 5 starts at x 105 and 2 pixels stay free on the
     * right.
     */
    private final void initBoard() {
        overlay = new Overlay(this);
        Bounds rect = new Bounds(0, 0, 0, 0);
        rect.set(0, 0, BOARD_W, BOARD_H);
        // The menu itself covers the whole 128 by 128 area and does not take focus.
        menu = new MenuBar(rect);
        menu.focusable = false;
        menu.setListener(this);
        buttons = new MenuButton[6];
        for (int i = 0; i < buttons.length; i++) {
            rect.x = i * (BOARD_W / buttons.length);
            rect.y = BOARD_H - ChessGameConfig.toolbarHeight;
            rect.width = BOARD_W / buttons.length;
            rect.height = ChessGameConfig.toolbarHeight;
            buttons[i] = new MenuButton(rect);
            buttons[i].setImages(this.tiles[i][0], this.tiles[i][1], null, null);
            menu.add(buttons[i]);
        }
        // The toolbar starts hidden; toggleMenu shows it.
        menu.shown = false;
        overlay.add(menu);
    }

    /**
     * Clears the per-session flags before the room is applied. connecting is decided here from the
     * mode before beginSession lowers it, so a remote or resumed session starts with messages held
     * back.
     */
    private final void resetGame() {
        unreadChat = false;
        resumePending = false;
        waitingReply = false;
        canRestart = true;
        canDraw = true;
        loadingHistory = true;
        showAfterSync = false;
        board.reset();
        players[0].reset();
        players[1].reset();
        // While connecting, showMessage and repaintCorner stay silent until onStatusUpdate clears
        // the flag.
        connecting = (isResumingBreak() || isRemoteMatch());
        resignPending = false;
    }

    /**
     * Maps a colour or seat number to a player index by parity. With mode 0, side s gives index s;
     * with mode 1, side 0 gives (0 + 2 - 1) % 2 = 1. A remote match subtracts 2 more from mode
     * before the same step.
     */
    private final Player playerForTurn(int side) {
        return players[(side + 2 - (session.mode - (isRemoteMatch() ? 2 : 0))) % 2];
    }

    /**
     * Compares names without regard to case and returns null when neither seat matches. A null
     * name, or a seat with no name yet, throws NullPointerException.
     */
    private final Player playerByName(String name) {
        for (int i = 0; i < 2; i++) {
            if (name.toUpperCase().equals(this.players[i].name.toUpperCase())) {
                return this.players[i];
            }
        }
        return null;
    }

    /**
     * A mode of 2 or more means a remote match, in which this canvas sends few packets itself and
     * shows server outcomes.
     */
    public final boolean isRemoteMatch() {
        if (this.session.mode >= 2) {
            return true;
        }
        return false;
    }

    /**
     * startForBreak 1 marks a resumed game; startOrRestart and the first option set it to 0 once
     * our setup packet is sent.
     */
    private final boolean isResumingBreak() {
        if (this.session.startForBreak == 1) {
            return true;
        }
        return false;
    }

    /**
     * The host is pointed at this canvas before beginSession, so packets handled during setup
     * reach it.
     */
    public final boolean startSession(SessionArgs args) {
        this.session = args;
        this.host.canvas = this;
        return beginSession(this.session);
    }

    /**
     * Returns false without a connection or room packet; in that case the room is not applied and
     * gameEntered stays false. The clock fields are cleared first so the first tick seeds a fresh
     * time.
     */
    private final boolean beginSession(SessionArgs args) {
        tickRemainder = 0L;
        lastTickTime = 0L;
        optionsOpen = false;
        // Remembers the current screen so onStatusUpdate can tell whether the canvas should come
        // up after the sync.
        returnDisplayable = display.getCurrent();
        resetGame();
        menu.shown = false;
        menuVisible = false;
        resetFlags();
        if (this.host.connection == null) {
            return false;
        }
        if (isRemoteMatch()) {
            // From here on mode holds the reduced value, which playerForTurn and isRemoteMatch
            // read.
            args.mode -= 2;
        }
        Packet profile;
        if ((profile = this.host.roomPacket) == null) {
            return false;
        }
        boolean success = applyRoomState(profile);
        // The connection is told the game is entered only after the room state and the first round
        // are set up.
        this.host.connection.onGameEntered();
        dialogVisible = false;
        confirmVisible = false;
        System.out.println("startForBreak: " + session.startForBreak);
        // A fresh local session sends its own setup with its 1-based colour at once; remote and
        // resumed sessions wait for the other side.
        if (!isRemoteMatch() && !isResumingBreak()) {
            sendSetup(players[0].color + 1);
        }
        return success;
    }

    /**
     * Applies the room packet: it fills both seats from the host's user list, parses the time
     * settings, sets clocks and starts a round. It returns true once done.
     */
    private final boolean applyRoomState(final Packet args) {
        gameEntered = true;
        host.connection.prepareGame();
        if (isRemoteMatch() || isResumingBreak()) {
            returnDisplayable = display.getCurrent();
        }
        int length = host.users.length;
        for (int i = 0; i < length; i++) {
            // In group mode each user entry has a chain of members; an entry whose chain holds the
            // local user name becomes our seat, and any other entry seated below 2 becomes the
            // opponent.
            UserNode currUser = host.users[i].next;
            if (host.groupMode) {
                boolean inRoom = false;
                for (; currUser != null; currUser = currUser.next) {
                    if (currUser.name.equals(host.userName)) {
                        inRoom = true;
                        players[0].name = host.users[i].name;
                        players[0].available = (host.users[i].state == 0);
                        players[0].seatId = host.users[i].seat;
                        players[0].color = host.users[i].seat;
                        players[0].panelPos = ChessGameConfig.selfPanelPos;
                    }
                }
                // A later matching entry overwrites an earlier one, so the last seated entry in
                // the list wins.
                if (!inRoom && host.users[i].seat < 2) {
                    players[1].name = host.users[i].name;
                    players[1].available = (host.users[i].state == 0);
                    players[1].seatId = host.users[i].seat;
                    players[1].color = host.users[i].seat;
                    players[1].panelPos = ChessGameConfig.opponentPanelPos;
                }
            } else if (host.users[i].name.equals(host.userName)) {
                players[0].name = host.users[i].name;
                players[0].available = (host.users[i].state == 0);
                players[0].seatId = host.users[i].seat;
                players[0].color = host.users[i].seat;
                players[0].panelPos = ChessGameConfig.selfPanelPos;
            } else if (host.users[i].seat < 2) {
                players[1].name = host.users[i].name;
                players[1].available = (host.users[i].state == 0);
                players[1].seatId = host.users[i].seat;
                players[1].color = host.users[i].seat;
                players[1].panelPos = ChessGameConfig.opponentPanelPos;
            }
        }
        // The int at byte 20 is the length of the time text that starts at byte 24; 0 skips
        // parsing and keeps the previous settings.
        int limit = args.getInt(20);
        if (0 != limit) {
            parseTimes(args.data, 24, limit);
        }
        // A zero total time falls back to 60 seconds, which both players get as their limit.
        timeSettings[1] = (timeSettings[1] == 0) ? 60 : timeSettings[1];
        players[0].initSeat(players[0].seatId);
        players[1].initSeat(players[1].seatId);
        players[0].setTimeLimit(timeSettings[1]);
        players[1].setTimeLimit(timeSettings[1]);
        // Only the player holding colour 0 may select first.
        players[0].selectable = (players[0].color == 0);
        enterGame();
        startNewGame(true);
        return true;
    }

    /**
     * Marks chat as set up and creates the panel if chat is enabled. A local, non-resumed session
     * leaves the loading state and shows the canvas here; others wait for onStatusUpdate.
     */
    private final void enterGame() {
        chatInitialized = true;
        if (GameUtil.options.chatEnabled && chatPanel == null) {
            chatPanel = new ChatRoom(this, GameUtil.context.owner, host);
        }
        if (!isRemoteMatch() && !resumePending) {
            loadingHistory = false;
            showCanvas();
        }
    }

    private final void showCanvas() {
        display.setCurrent(this);
    }

    /**
     * Resolves 20 name bytes to a user node and then to a seat by name; null when either lookup
     * fails.
     */
    private final Player findPlayerFromPacket(final byte[] args) {
        if (findUserFromPacket(args) != null) {
            return playerByName(findUserFromPacket(args).playerName);
        }
        return null;
    }

    private final UserNode findUserFromPacket(final byte[] args) {
        if (host.findUser(args) != null) {
            return host.findUser(args);
        }
        return null;
    }

    /**
     * Hands control back to the lobby, then suggests a garbage collection run.
     */
    private final void leaveGame() {
        host.returnToLobby();
        System.gc();
    }

    private final boolean hasMoves() {
        if (board.moves.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * MSG_ALERT gives a modal message that clears waitingReply and then refuses any restart or
     * draw prompt still open. While connecting, a modal message only sets showAfterSync, and a tip
     * is dropped.
     */
    private final void showMessage(final String text, int type) {
        boolean withInput = false;
        if (type == MSG_ALERT) {
            waitingReply = false;
            withInput = true;
        }
        if (connecting && withInput) {
            showAfterSync = true;
        }
        if (!connecting) {
            if (withInput) {
                MessageBox dialog = new MessageBox();
                dialog.showMessage("\u4fe1\u606f", text, this);
                declinePending();
                return;
            }
            MessageBox dialog = new MessageBox();
            dialog.showTip("\u63d0\u793a", text);
        }
    }

    /**
     * The help box carries INFO_DIALOG_ID, so onAlert brings the canvas back when it closes.
     */
    private final void showHelp() {
        MessageBox dialog = new MessageBox();
        dialog.showInfo("\u5e2e\u52a9", ChessGameConfig.helpText, this, INFO_DIALOG_ID,
                "\u8fd4\u56de", Command.SCREEN);
    }

    /**
     * Builds the settings form on first use. On OK the flags are applied: box 0 sets sound, box 1
     * set means chat off, box 2 sets auto raise. Any command, OK or cancel, returns to the canvas.
     */
    private final void showSettings() {
        if (null == settingsForm) {
            settingsForm = new Form("\u8bbe\u7f6e");
            settingsChoices = new ChoiceGroup(null, ChoiceGroup.MULTIPLE,
                    settingNames, null);
            settingsForm.append(settingsChoices);
            settingsForm.addCommand(okCommand);
            settingsForm.addCommand(cancelCommand);
            settingsForm.setCommandListener(new CommandListener() {
                public final void commandAction(Command c, Displayable d) {
                    GameUtil.playSound(SND_OP_PLAY);
                    if (c == okCommand) {
                        boolean[] selected = new boolean[3];
                        settingsChoices.getSelectedFlags(selected);
                        SoundConfig.enabled = selected[0];
                        // Turning chat back on asks the host to enable it only after chat was set
                        // up once; the first time it just marks the setup done.
                        if (!selected[1]) {
                            if (!GameUtil.options.chatEnabled) {
                                GameUtil.options.chatEnabled = true;
                                if (chatInitialized) {
                                    host.setChatEnabled(true);
                                } else {
                                    chatInitialized = true;
                                }
                            }
                        } else if (GameUtil.options.chatEnabled) {
                            unreadChat = false;
                            GameUtil.options.chatEnabled = false;
                            host.setChatEnabled(false);
                        }
                        GameUtil.options.autoRaise = selected[2];
                    }
                    showCanvas();
                }
            });
        }
        // The boxes are refreshed from the current settings on every opening, so cancelled edits
        // do not persist.
        settingsChoices.setSelectedIndex(0, SoundConfig.enabled);
        settingsChoices.setSelectedIndex(1, !GameUtil.options.chatEnabled);
        settingsChoices.setSelectedIndex(2, GameUtil.options.autoRaise);
        display.setCurrent(this.settingsForm);
    }

    /**
     * Draws a centred banner while waiting for a reply or loading history, with the loading text
     * taking precedence. For a 60 pixel text, x = (128 - 60 - 12) / 2 = 28 and the box is 72
     * pixels wide at y 50.
     */
    private final void drawStatus(Graphics g) {
        if (!waitingReply && !loadingHistory) {
            return;
        }
        int savedColor = g.getColor();
        g.setColor(0x8A6400);
        String msg = loadingHistory ? "\u6b63\u5728\u63a5\u6536\u5386\u53f2\u6570\u636e..."
                : "\u7b49\u5f85\u5bf9\u65b9\u5e94\u7b54...";
        int width = Fonts.font.stringWidth(msg);
        int x = (BOARD_W - width - 12) / 2;
        g.fillRect(x, 50, width + 12, Fonts.height + 6);
        g.setColor(0xFFFFFF);
        g.drawString(msg, x + 6, 52, Graphics.LEFT | Graphics.TOP);
        g.setColor(savedColor);
    }

    /**
     * The canvas coming back on screen means the chat panel is no longer on top.
     */
    public final void showNotify() {
        chatOpen = false;
    }

    /**
     * Phase 1 sets the unread mark unless chat is open and repaints the chat icon. Phase 2 closes
     * chat and restores the saved screen, if any.
     */
    public final void onPhaseChanged(int phase) {
        switch (phase) {
        case 1:
            if (!chatOpen) {
                unreadChat = true;
            }
            repaintCorner();
            break;
        case 2:
            chatOpen = false;
            if (null != previousDisplayable) {
                display.setCurrent(previousDisplayable);
            }
            previousDisplayable = null;
            return;
        default:
            break;
        }
    }

    /**
     * Icon frame 2 shows when chat is disabled, otherwise frame 1 when there is unread chat and
     * frame 0 when not.
     */
    private final void drawToggle(Graphics gr) {
        gr.drawImage(chatIcons[GameUtil.options.chatEnabled ? (unreadChat ? 1 : 0) : 2],
                ChessGameConfig.chatIconX, ChessGameConfig.chatIconY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Repaints just the 20 by 17 icon area and flushes it at once; skipped while connecting.
     */
    private final void repaintCorner() {
        if (!connecting) {
            repaint(ChessGameConfig.chatIconX, ChessGameConfig.chatIconY, 20, 17);
            serviceRepaints();
        }
    }

    /**
     * Returns false with a tip when chat is disabled, or when the host is not in the chat room, in
     * which case it also asks the host to enable chat. Otherwise it opens the panel, clears the
     * unread mark and returns true.
     */
    public final boolean openChat() {
        if (!GameUtil.options.chatEnabled) {
            MessageBox dialog = new MessageBox();
            dialog.showTip("\u804a\u5929\u63d0\u793a",
                    "\u804a\u5929\u529f\u80fd\u5df2\u88ab\u5c4f\u853d,\u8bf7\u5728\u6e38\u620f\u8bbe\u7f6e\u4e2d\u5f00\u542f\u804a\u5929\u529f\u80fd\u3002");
            return false;
        }
        if (!host.inChatRoom) {
            MessageBox dialog = new MessageBox();
            dialog.showTip("\u804a\u5929\u63d0\u793a",
                    "\u6ca1\u6709\u8fdb\u5165\u804a\u5929\u5ba4\uff0c\u804a\u5929\u529f\u80fd\u65e0\u6548\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\u3002");
            host.setChatEnabled(true);
            return false;
        }
        chatOpen = true;
        unreadChat = false;
        if (null == chatPanel) {
            chatPanel = new ChatRoom(this, GameUtil.context.owner, host);
        }
        chatPanel.setActive(true);
        repaintCorner();
        return true;
    }

    /**
     * While the press button is active, only a release inside its BTN_W by BTN_H box dismisses it.
     * Otherwise, in a local match, a release the board accepts refreshes the cursor and sets its
     * timer to 30.
     */
    public final void pointerReleased(int x, int y) {
        if (pressTimer > -1) {
            if (x >= GameUtil.buttonPos[0]
                    && x <= GameUtil.buttonPos[0] + BTN_W && y >= GameUtil.buttonPos[1]
                    && y <= GameUtil.buttonPos[1] + BTN_H) {
                pressTimer = -1;
                repaint();
            }
            return;
        }
        if (!isRemoteMatch() && board.handlePointer(x, y)) {
            if (players[0].cursorVisible) {
                players[0].activateCursor();
            }
            players[0].cursorTimer = 30;
        }
    }

    /**
     * Keys are settled in a fixed order: press button, confirm slot, dialog slot, soft keys, menu,
     * option list, then board or shortcuts. Key -5 and the 5 key confirm.
     */
    public final void keyPressed(int keyCode) {
        int key = GameUtil.mapKey(keyCode);
        if (pressTimer > -1) {
            if (key == -5 || key == KEY_NUM5) {
                pressTimer = -1;
                repaint();
            }
            return;
        }
        // The confirm slot holds the later prompt, so it is answered before the dialog beneath it.
        if (confirmVisible) {
            if (confirmHasChoice && (key == Widget.KEY_LEFT || key == Widget.KEY_RIGHT)) {
                GameUtil.playSound(SND_OP_PLAY);
                confirmYes = !confirmYes;
                repaint();
                serviceRepaints();
            }
            if (key == -5 || key == KEY_NUM5) {
                GameUtil.playSound(SND_OP_PLAY);
                // Acts on the confirmed prompt. Request codes send only when yes is chosen; reply
                // codes send answer 1 for yes and 2 for no.
                switch (confirmAction) {
                case 100:
                    leaveGame();
                    break;
                // Answering a draw: yes sends 1 to the requester's seat, swaps colours and ends
                // the round; no sends 2.
                case 103: {
                    Player requester;
                    if ((requester = playerForTurn(confirmArg)) == null) {
                        break;
                    }
                    if (confirmYes) {
                        sendDrawReply(requester.seatId, 1);
                        swapSides();
                        endTurn();
                        break;
                    }
                    sendDrawReply(requester.seatId, 2);
                    break;
                }
                // Confirmed resignation sends our seat and blocks the leave button until the
                // outcome arrives.
                case 105:
                    if (confirmYes) {
                        waitingReply = true;
                        sendResign(players[0].seatId);
                        resignPending = true;
                    }
                    break;
                // Accepting a colour swap flips the board, swaps colours, gives the cursor to the
                // colour 0 player and resets both clocks.
                case 107:
                    if (confirmYes) {
                        sendSwapReply(players[0].seatId, 1);
                        swapSides();
                        players[0].cursorVisible = (players[0].color == 0);
                        players[0].clearSelection();
                        players[1].clearSelection();
                        players[0].resetClock();
                        players[1].resetClock();
                        break;
                    }
                    sendSwapReply(players[0].seatId, 2);
                    break;
                // Accepting a restart clears the move list; the new layout arrives with the
                // restart packets.
                case 109:
                    if (confirmYes) {
                        sendRestartReply(1);
                        board.moves.removeAllElements();
                        break;
                    }
                    sendRestartReply(2);
                    break;
                // Restart, swap and draw requests send our seat plus 1 and set waitingReply until
                // the reply comes.
                case 111:
                    if (confirmYes) {
                        waitingReply = true;
                        sendRestartRequest(players[0].seatId + 1);
                    }
                    break;
                // Leaving sends a quit packet, 113 as an escape and 114 as a plain quit, and
                // returns to the lobby only if it was sent.
                case 113:
                    if (confirmYes && sendQuit(true)) {
                        leaveGame();
                    }
                    break;
                case 114:
                    if (confirmYes && sendQuit(false)) {
                        leaveGame();
                    }
                    break;
                case 116:
                    if (confirmYes) {
                        waitingReply = true;
                        sendSwapRequest(players[0].seatId + 1);
                    }
                    break;
                case 117:
                    if (confirmYes) {
                        waitingReply = true;
                        sendDrawRequest(players[0].seatId + 1);
                    }
                    break;
                default:
                    break;
                }
                // The slot closes after any confirmation, including notice codes such as 104 and
                // 108 that have no case.
                confirmVisible = false;
                repaint();
                serviceRepaints();
            }
            return;
        }
        // Same codes as the confirm slot, plus 130 and 131, which are raised only in this slot.
        if (dialogVisible) {
            if (dialogHasChoice && (key == Widget.KEY_LEFT || key == Widget.KEY_RIGHT)) {
                dialogYes = !dialogYes;
                repaint();
                serviceRepaints();
                GameUtil.playSound(SND_OP_PLAY);
            }
            if (key == -5 || key == KEY_NUM5) {
                GameUtil.playSound(SND_OP_PLAY);
                switch (dialogAction) {
                case 100:
                    leaveGame();
                    break;
                case 103: {
                    Player requester;
                    if ((requester = playerForTurn(dialogArg)) == null) {
                        break;
                    }
                    if (dialogYes) {
                        sendDrawReply(requester.seatId, 1);
                        swapSides();
                        endTurn();
                        break;
                    }
                    sendDrawReply(requester.seatId, 2);
                    break;
                }
                case 105:
                    if (dialogYes) {
                        waitingReply = true;
                        sendResign(players[0].seatId);
                        resignPending = true;
                    }
                    break;
                case 107:
                    if (dialogYes) {
                        sendSwapReply(players[0].seatId, 1);
                        swapSides();
                        players[0].cursorVisible = (players[0].color == 0);
                        players[0].clearSelection();
                        players[1].clearSelection();
                        players[0].resetClock();
                        players[1].resetClock();
                        break;
                    }
                    sendSwapReply(players[0].seatId, 2);
                    break;
                case 109:
                    if (dialogYes) {
                        sendRestartReply(1);
                        board.moves.removeAllElements();
                        break;
                    }
                    sendRestartReply(2);
                    break;
                case 111:
                    if (dialogYes) {
                        waitingReply = true;
                        sendRestartRequest(players[0].seatId + 1);
                    }
                    break;
                case 113:
                    if (dialogYes && sendQuit(true)) {
                        leaveGame();
                    }
                    break;
                case 114:
                    if (dialogYes && sendQuit(false)) {
                        leaveGame();
                    }
                    break;
                case 116:
                    if (dialogYes) {
                        waitingReply = true;
                        sendSwapRequest(players[0].seatId + 1);
                    }
                    break;
                case 117:
                    if (dialogYes) {
                        waitingReply = true;
                        sendDrawRequest(players[0].seatId + 1);
                    }
                    break;
                // Accepting a repeating move commits the move from the selected square to the
                // hover square and marks it for animation; no leaves the selection in place.
                case 130:
                    if (dialogYes) {
                        players[0].selectable = false;
                        players[0].highlightMove(players[0].selectedCol,
                                players[0].selectedRow, board.hoverCol,
                                board.hoverRow);
                        players[0].lastToCol = board.hoverCol;
                        players[0].lastToRow = board.hoverRow;
                        players[0].hasMoved = true;
                        players[0].animate = true;
                    }
                    break;
                // Accepting a move that ends in a draw commits it like 130, clears both
                // selections, resets both clocks and sends a draw reply with answer 1.
                case 131:
                    if (dialogYes) {
                        players[0].selectable = false;
                        players[0].highlightMove(players[0].selectedCol,
                                players[0].selectedRow, board.hoverCol,
                                board.hoverRow);
                        players[0].lastToCol = board.hoverCol;
                        players[0].lastToRow = board.hoverRow;
                        players[0].hasMoved = true;
                        players[0].animate = true;
                        players[0].clearSelection();
                        players[1].clearSelection();
                        players[0].resetClock();
                        players[1].resetClock();
                        sendDrawReply(players[0].seatId + 1, 1);
                    }
                    break;
                default:
                    break;
                }
                dialogVisible = false;
                repaint();
                serviceRepaints();
            }
            return;
        }
        // Any key past the prompts plays sound 1, even one that ends up doing nothing.
        GameUtil.playSound(1);
        // Key -6 toggles the toolbar. Key -7 toggles the option list only in a local match with
        // the menu closed; otherwise it does nothing.
        if (key == -6) {
            toggleMenu();
            return;
        }
        if (key == -7) {
            if (!isRemoteMatch() && !menuVisible) {
                cursorIndex = 0;
                optionsOpen = !optionsOpen;
                menu.shown = false;
                menuVisible = false;
                repaint();
                serviceRepaints();
                return;
            }
        } else {
            // Up or 2 while the menu is open closes it, before the option list or overlay sees the
            // key.
            if (menuVisible && (key == Widget.KEY_UP || key == KEY_NUM2)) {
                toggleMenu();
                return;
            }
            if (optionsOpen) {
                // The cursor wraps: up from row 0 goes to optionCount - 1, down from the last row
                // goes to 0.
                if (key == Widget.KEY_UP || key == KEY_NUM2) {
                    cursorIndex = (cursorIndex == 0) ? (ChessGameConfig.optionCount - 1)
                            : (cursorIndex - 1);
                    repaint();
                    serviceRepaints();
                    return;
                }
                if (key == Widget.KEY_DOWN || key == KEY_NUM8) {
                    cursorIndex = (cursorIndex == ChessGameConfig.optionCount - 1) ? 0
                            : (cursorIndex + 1);
                    repaint();
                    serviceRepaints();
                    return;
                }
                if (key == -5 || key == KEY_NUM5) {
                    switch (cursorIndex) {
                    case 0:
                        if (!loadingHistory && !waitingReply) {
                            // Resuming without our start: if the opponent is ready, our setup
                            // sends the other colour, 2 - opponent colour, so colour 1 gives 1 and
                            // colour 0 gives 2; otherwise a tip says to wait.
                            if (isResumingBreak() && !sideReady[0]) {
                                if (sideReady[1]) {
                                    if (sendSetup(2 - players[1].color)) {
                                        session.startForBreak = 0;
                                    }
                                } else {
                                    showMessage("\u7b49\u5f85\u5bf9\u65b9\u5148\u5f00\u59cb\u6e38\u620f!", 2);
                                }
                                optionsOpen = false;
                                break;
                            }
                            // Unlike startOrRestart, this entry only closes the list when no round
                            // is running.
                            if (!playing) {
                                optionsOpen = false;
                                break;
                            }
                            // A restart needs at least one move and canRestart; the prompt
                            // defaults to yes.
                            if (hasMoves()) {
                                if (!canRestart) {
                                    showMessage("\u5f53\u524d\u8be5\u9879\u4e0d\u80fd\u4f7f\u7528\uff01", 2);
                                    optionsOpen = false;
                                    break;
                                }
                                if (dialogVisible) {
                                    confirmText = "\u60a8\u8981\u91cd\u65b0\u5f00\u59cb\u4e00\u76d8\u68cb\uff1f";
                                    confirmHasChoice = true;
                                    confirmVisible = true;
                                    confirmYes = true;
                                    confirmAction = 111;
                                    confirmArg = -1;
                                } else {
                                    dialogText = "\u60a8\u8981\u91cd\u65b0\u5f00\u59cb\u4e00\u76d8\u68cb\uff1f";
                                    dialogHasChoice = true;
                                    dialogVisible = true;
                                    dialogAction = 111;
                                    dialogYes = true;
                                    dialogArg = -1;
                                }
                                repaint();
                                serviceRepaints();
                                optionsOpen = false;
                                break;
                            }
                            showMessage("\u5f53\u524d\u8be5\u9879\u4e0d\u80fd\u4f7f\u7528\uff01", 2);
                            optionsOpen = false;
                            break;
                        }
                        optionsOpen = false;
                        break;
                    case 1:
                        if (!loadingHistory && !waitingReply) {
                            if (!playing) {
                                showMessage("\u6e38\u620f\u6ca1\u6709\u5f00\u59cb\uff0c\u5f53\u524d\u8be5\u9879\u4e0d\u80fd\u4f7f\u7528\uff01",
                                        2);
                                optionsOpen = false;
                                break;
                            }
                            // Resignation needs a running round with moves, and its prompt
                            // defaults to no.
                            if (hasMoves()) {
                                if (dialogVisible) {
                                    confirmText = "\u60a8\u771f\u7684\u8ba4\u8f93\u4e86\uff1f";
                                    confirmHasChoice = true;
                                    confirmVisible = true;
                                    confirmAction = 105;
                                    confirmArg = -1;
                                    confirmYes = false;
                                } else {
                                    dialogText = "\u60a8\u771f\u7684\u8ba4\u8f93\u4e86\uff1f";
                                    dialogHasChoice = true;
                                    dialogVisible = true;
                                    dialogAction = 105;
                                    dialogYes = false;
                                    dialogArg = -1;
                                }
                                repaint();
                                serviceRepaints();
                                optionsOpen = false;
                                break;
                            }
                            showMessage("\u5f53\u524d\u8be5\u9879\u4e0d\u80fd\u4f7f\u7528\uff01", 2);
                            optionsOpen = false;
                            break;
                        }
                        optionsOpen = false;
                        break;
                    case 2:
                        if (!loadingHistory && !waitingReply) {
                            if (!playing) {
                                showMessage("\u6e38\u620f\u6ca1\u6709\u5f00\u59cb\uff0c\u5f53\u524d\u8be5\u9879\u4e0d\u80fd\u4f7f\u7528\uff01",
                                        2);
                                optionsOpen = false;
                                break;
                            }
                            // A draw request needs a running round, at least one move and canDraw.
                            if (!hasMoves()) {
                                showMessage("\u8fd8\u6ca1\u6709\u5f00\u59cb\u4e0b\u68cb\uff0c\u5f53\u524d\u8be5\u9879\u4e0d\u80fd\u4f7f\u7528\uff01",
                                        2);
                                optionsOpen = false;
                                break;
                            }
                            if (!canDraw) {
                                showMessage("\u5f53\u524d\u8be5\u9879\u4e0d\u80fd\u4f7f\u7528\uff01", 2);
                                optionsOpen = false;
                                break;
                            }
                            if (dialogVisible) {
                                confirmText = "\u60a8\u8981\u548c\u68cb\u5417\uff1f";
                                confirmHasChoice = true;
                                confirmVisible = true;
                                confirmAction = 117;
                                confirmArg = -1;
                                confirmYes = true;
                            } else {
                                dialogText = "\u60a8\u8981\u548c\u68cb\u5417\uff1f";
                                dialogHasChoice = true;
                                dialogVisible = true;
                                dialogAction = 117;
                                dialogArg = -1;
                                dialogYes = true;
                            }
                            repaint();
                            serviceRepaints();
                            optionsOpen = false;
                            break;
                        }
                        optionsOpen = false;
                        break;
                    case 3:
                        if (!loadingHistory && !waitingReply) {
                            // A colour swap is offered only before the first move and only to the
                            // player holding colour 0.
                            if (hasMoves()) {
                                showMessage("\u73b0\u5728\u5df2\u7ecf\u4e0b\u8fc7\u68cb\uff0c\u4e0d\u80fd\u4ea4\u6362\u989c\u8272\uff01",
                                        2);
                                optionsOpen = false;
                                break;
                            }
                            if (players[0].color == 1) {
                                showMessage("\u5f53\u524d\u8be5\u9879\u4e0d\u80fd\u4f7f\u7528\uff01", 2);
                                optionsOpen = false;
                                break;
                            }
                            if (dialogVisible) {
                                confirmText = "\u60a8\u8981\u4ea4\u6362\u989c\u8272\u5417\uff1f";
                                confirmHasChoice = true;
                                confirmVisible = true;
                                confirmAction = 116;
                                confirmYes = true;
                                confirmArg = -1;
                            } else {
                                dialogText = "\u60a8\u8981\u4ea4\u6362\u989c\u8272\u5417\uff1f";
                                dialogHasChoice = true;
                                dialogVisible = true;
                                dialogAction = 116;
                                dialogYes = true;
                                dialogArg = -1;
                            }
                            repaint();
                            serviceRepaints();
                            optionsOpen = false;
                            break;
                        }
                        optionsOpen = false;
                        break;
                    case 5:
                        openChat();
                        optionsOpen = false;
                        break;
                    case 6:
                        showUserInfo(players[1].name, true);
                        break;
                    case 7:
                        showUserInfo(players[0].name, false);
                        break;
                    default:
                        break;
                    }
                    repaint();
                    serviceRepaints();
                    return;
                }
                // The 0 key starts or restarts from the open list as well.
                if (key == KEY_NUM0) {
                    startOrRestart();
                    return;
                }
            } else {
                // With the menu open, # toggles chat, * toggles sound, 3 opens chat, 9 shows help
                // through button 4, and 0 starts or restarts outside a remote match; other keys go
                // to the overlay.
                if (menuVisible) {
                    if (key == KEY_POUND) {
                        toggleChat();
                        return;
                    }
                    if (key == KEY_STAR) {
                        SoundConfig.enabled = !SoundConfig.enabled;
                        return;
                    }
                    if (key == KEY_NUM3) {
                        openChat();
                        return;
                    }
                    if (key == KEY_NUM9) {
                        onMenuAction(buttons[4], MENU_OPEN);
                        return;
                    }
                    if (key == KEY_NUM0) {
                        if (isRemoteMatch()) {
                            return;
                        }
                        startOrRestart();
                        return;
                    }
                    overlay.handleKey(key);
                    return;
                }
                // number keys double as direction keys on the board
                switch (key) {
                case KEY_NUM2:
                    key = Widget.KEY_UP;
                    break;
                case KEY_NUM4:
                    key = Widget.KEY_LEFT;
                    break;
                case KEY_NUM6:
                    key = Widget.KEY_RIGHT;
                    break;
                case KEY_NUM8:
                    key = Widget.KEY_DOWN;
                    break;
                default:
                    break;
                }
                // In a local match the player's cursor takes all remaining keys; a hidden cursor
                // on our turn is first shown by a key. The shortcuts below apply only to remote
                // matches or outside play.
                if (!isRemoteMatch() && players[0].selectable) {
                    if (players[0].cursorVisible) {
                        players[0].handleKey(key);
                        return;
                    }
                    players[0].cursorVisible = true;
                    players[0].activateCursor();
                    return;
                }
                // While a local round runs but we may not select, a key still shows the cursor and
                // moves it.
                if (!isRemoteMatch() && playing) {
                    players[0].cursorVisible = true;
                    players[0].handleKey(key);
                    return;
                }
                if (key == KEY_POUND) {
                    toggleChat();
                    return;
                }
                if (key == KEY_STAR) {
                    SoundConfig.enabled = !SoundConfig.enabled;
                    return;
                }
                if (key == KEY_NUM3) {
                    openChat();
                    return;
                }
                if (key == KEY_NUM9) {
                    onMenuAction(buttons[4], MENU_OPEN);
                    return;
                }
                if (key == KEY_NUM0) {
                    if (isRemoteMatch()) {
                        return;
                    }
                    startOrRestart();
                }
            }
        }
    }

    /**
     * Flips the toolbar, marking it dirty so it redraws. Opening focuses button 0 and closes the
     * option list, so the two are never open together.
     */
    private final void toggleMenu() {
        menu.dirty = true;
        menu.shown = !menu.shown;
        if (menu.shown) {
            menu.open();
            menu.focus(buttons[0]);
            menuVisible = true;
            optionsOpen = false;
        } else {
            menu.close();
            menuVisible = false;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Paints bottom to top: background, chat icon, players, board, status banner, toolbar,
     * soft-key strip, option list, and last the prompt, so the prompt covers everything.
     */
    public final void paint(Graphics g) {
        g.setColor(BOARD_BG);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(Fonts.font);
        drawToggle(g);
        g.setColor(0x000000);
        for (int i = 0; i < 2; i++) {
            players[i].paint(g);
        }
        /* Draw Board */
        board.paint(g);
        drawStatus(g);
        if (overlay != null) {
            overlay.paint(g);
        }
        if (!menuVisible) {
            GameUtil.drawRegion(1, BOARD_H - ChessGameConfig.softKeyHeight, ChessGameConfig.softKeyWidth,
                    ChessGameConfig.softKeyHeight, this.backgroundImage, 0, 0, g, true);
            if (!host.groupMode && ChessGameConfig.extraGraphics) {
                g.setColor(0x8A6400);
                // Odd frames 1 and 3 draw the arrow 3 pixels higher, frame 5 draws none, and even
                // frames draw it lower, making it bob and blink.
                if (blinkFrame % 2 == 1) {
                    if (blinkFrame < 4) {
                        g.fillTriangle(124, 110, 121, 104, 127, 104);
                    }
                } else {
                    g.fillTriangle(124, 113, 121, 107, 127, 107);
                }
            }
        }
        if (optionsOpen) {
            // Row i uses strip column i, but rows from 1 on skip one column, so row 2 takes column
            // 3. The highlighted row is redrawn from the strip row one optionHeight down.
            for (int i = 0; i < ChessGameConfig.optionCount; i++) {
                GameUtil.drawRegion(ChessGameConfig.optionX, ChessGameConfig.optionY + i * ChessGameConfig.optionHeight,
                        ChessGameConfig.optionWidth, ChessGameConfig.optionHeight, this.optionsImage,
                        (i >= 1 ? i + 1 : i) * ChessGameConfig.optionWidth, 0, g, true);
            }
            GameUtil.drawRegion(ChessGameConfig.optionX,
                    ChessGameConfig.optionY + cursorIndex * ChessGameConfig.optionHeight,
                    ChessGameConfig.optionWidth, ChessGameConfig.optionHeight, this.optionsImage,
                    (cursorIndex >= 1 ? cursorIndex + 1 : cursorIndex) * ChessGameConfig.optionWidth,
                    ChessGameConfig.optionHeight, g, true);
        }
        if (confirmVisible || dialogVisible) {
            drawMessageBox(g);
        }
    }

    /**
     * Replies to a restart with our 1-based colour and name; scores go colour 0 player first.
     */
    private final boolean sendRestartReply(int type) {
        return sendRestartPacket(type, players[0].color + 1,
                players[0].name.getBytes(), players[0].stepTime, players[0].totalTime,
                players[players[0].color == 0 ? 0 : 1].score,
                players[players[0].color == 0 ? 1 : 0].score);
    }

    /**
     * Resends our setup using seat plus 1 when the retry command fires.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == retryCommand) {
            sendSetup(players[0].seatId + 1);
        }
    }

    /**
     * Dispatches toolbar buttons. Leaving always asks first with a default of no; during a round
     * with moves a local match raises the escape prompt 113 instead of 114.
     */
    public final void onMenuAction(final Object curObj, int val) {
        if (MENU_CLOSE == val) {
            return;
        }
        if (curObj instanceof MenuButton) {
            if (curObj == buttons[5]) {
                if (isRemoteMatch()) {
                    if (dialogVisible) {
                        confirmText = "\u4f60\u771f\u7684\u8981\u79bb\u5f00\u5417\uff1f";
                        confirmHasChoice = true;
                        confirmVisible = true;
                        confirmAction = 114;
                        confirmArg = -1;
                        confirmYes = false;
                    } else {
                        dialogText = "\u4f60\u771f\u7684\u8981\u79bb\u5f00\u5417\uff1f";
                        dialogHasChoice = true;
                        dialogVisible = true;
                        dialogAction = 114;
                        dialogArg = -1;
                        dialogYes = false;
                    }
                    repaint();
                    serviceRepaints();
                    return;
                }
                // While our resignation awaits its outcome, the leave button is ignored.
                if (resignPending) {
                    return;
                }
                if (playing && hasMoves()) {
                    if (dialogVisible) {
                        confirmText = "\u4f60\u613f\u610f\u9003\u8dd1\u5e76\u88ab\u6263\u5206\u5417\uff1f\u5982\u679c\u4f60\u613f\u610f\u8bf7\u73b0\u5728\u9000\u51fa\uff01";
                        confirmHasChoice = true;
                        confirmVisible = true;
                        confirmAction = 113;
                        confirmArg = -1;
                        confirmYes = false;
                    } else {
                        dialogText = "\u4f60\u613f\u610f\u9003\u8dd1\u5e76\u88ab\u6263\u5206\u5417\uff1f\u5982\u679c\u4f60\u613f\u610f\u8bf7\u73b0\u5728\u9000\u51fa\uff01";
                        dialogHasChoice = true;
                        dialogVisible = true;
                        dialogAction = 113;
                        dialogArg = -1;
                        dialogYes = false;
                    }
                    repaint();
                    serviceRepaints();
                    return;
                }
                if (dialogVisible) {
                    confirmText = "\u4f60\u771f\u7684\u8981\u79bb\u5f00\u5417\uff1f";
                    confirmHasChoice = true;
                    confirmVisible = true;
                    confirmAction = 114;
                    confirmArg = -1;
                    confirmYes = false;
                } else {
                    dialogText = "\u4f60\u771f\u7684\u8981\u79bb\u5f00\u5417\uff1f";
                    dialogHasChoice = true;
                    dialogVisible = true;
                    dialogAction = 114;
                    dialogArg = -1;
                    dialogYes = false;
                }
                repaint();
                serviceRepaints();
                return;
            }
            if (curObj == buttons[2]) {
                showSettings();
                return;
            }
            if (curObj == buttons[3]) {
                host.switchView(false);
                return;
            }
            if (curObj == buttons[1]) {
                openChat();
                return;
            }
            if (curObj == buttons[4]) {
                showHelp();
                return;
            }
            if (curObj == buttons[0]) {
                toggleMenu();
            }
        }
    }

    public final void onItemAction(final Object curObj, boolean bStarting) {
    }

    /**
     * Raised while a move is pending that could repeat; it uses the dialog slot with action 130
     * and defaults to no.
     */
    public final void confirmRepeatMove() {
        dialogText = "\u5982\u679c\u60a8\u8d70\u8fd9\u6b65\u68cb,\u800c\u5bf9\u65b9\u4e5f\u91cd\u590d\u4e0d\u53d8\u62db,\u5c06\u88ab\u5224\u548c!!!\u60a8\u662f\u5426\u8981\u8fd9\u6837???";
        dialogHasChoice = true;
        dialogVisible = true;
        dialogAction = 130;
        dialogYes = false;
        dialogArg = -1;
        repaint();
        serviceRepaints();
    }

    /**
     * Same as confirmRepeatMove but with action 131, whose acceptance also sends a draw answer.
     */
    public final void confirmDrawMove() {
        dialogText = "\u5982\u679c\u60a8\u8d70\u8fd9\u6b65\u68cb,\u5c06\u88ab\u5224\u548c!!!\u60a8\u662f\u5426\u8981\u8fd9\u6837???";
        dialogHasChoice = true;
        dialogVisible = true;
        dialogAction = 131;
        dialogYes = false;
        dialogArg = -1;
        repaint();
        serviceRepaints();
    }

    /**
     * Opens one info box for each user entry with this name. Client type 11 gets its own label,
     * and the disconnect rate is divided by 100, so 1234 shows 12.
     */
    private final void showUserInfo(String name, boolean opposite) {
        for (int i = 0; i < host.users.length; i++) {
            if (host.users[i].name.equals(name)) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(opposite ? "\u5bf9\u65b9\uff1a" : "\u81ea\u5df1\uff1a")
                        .append(host.users[i].name).append("\n");
                buffer.append("\u6635\u79f0\uff1a").append(host.users[i].nickname).append("\n");
                buffer.append("\u7c7b\u578b\uff1a").append(
                        host.users[i].clientType == 11 ? "\u624b\u673a\u7528\u6237" : "PC\u673a\u7528\u6237")
                        .append("\n");
                buffer.append("\u7ea7\u522b\uff1a").append(host.users[i].level).append("\n");
                buffer.append("\u79ef\u5206\uff1a").append(host.users[i].points).append("\n");
                buffer.append("\u5c40\u6570\uff1a").append(host.users[i].gameCount()).append("\n");
                buffer.append("\u65ad\u7ebf\uff1a").append(host.users[i].disconnectRate / 100).append("\uff05\n");
                buffer.append("\u80dc\u7387\uff1a").append(host.users[i].winRate()).append("\uff05\n");
                MessageBox dialog = new MessageBox();
                dialog.showInfo("\u7528\u6237\u4fe1\u606f", buffer.toString(), this,
                        INFO_DIALOG_ID, "\u8fd4\u56de", Command.SCREEN);
            }
        }
    }

    /**
     * Records the chat panel's visibility, clears the unread mark when it opens, and restores the
     * saved screen if there is one.
     */
    public final void setChatVisible(boolean show) {
        chatOpen = show;
        if (show) {
            unreadChat = false;
        }
        if (null != previousDisplayable) {
            Display.getDisplay(midlet).setCurrent(previousDisplayable);
        }
        previousDisplayable = null;
    }

    /**
     * Start key handler. Outside a round it sends our setup; during a round with moves it raises
     * the restart prompt; it does nothing while loading or waiting.
     */
    public final void startOrRestart() {
        if (!waitingReply && !loadingHistory) {
            if (isResumingBreak() && !sideReady[0]) {
                if (sideReady[1]) {
                    if (sendSetup(2 - players[1].color)) {
                        session.startForBreak = 0;
                        return;
                    }
                } else {
                    showMessage("\u7b49\u5f85\u5bf9\u65b9\u5148\u5f00\u59cb\u6e38\u620f\uff01", 2);
                }
                return;
            }
            if (!playing) {
                sendSetup(players[0].color + 1);
                repaint();
                serviceRepaints();
                return;
            }
            if (hasMoves()) {
                if (!canRestart) {
                    showMessage("\u5f53\u524d\u8be5\u9879\u4e0d\u80fd\u4f7f\u7528\uff01", 2);
                    return;
                }
                if (dialogVisible) {
                    confirmText = "\u60a8\u8981\u91cd\u65b0\u5f00\u59cb\u4e00\u76d8\u68cb\uff1f";
                    confirmHasChoice = true;
                    confirmVisible = true;
                    confirmAction = 111;
                    confirmArg = -1;
                    confirmYes = true;
                } else {
                    dialogText = "\u60a8\u8981\u91cd\u65b0\u5f00\u59cb\u4e00\u76d8\u68cb\uff1f";
                    dialogHasChoice = true;
                    dialogVisible = true;
                    dialogAction = 111;
                    dialogArg = -1;
                    dialogYes = true;
                }
                repaint();
                serviceRepaints();
                return;
            }
            showMessage("\u5f53\u524d\u8be5\u9879\u4e0d\u80fd\u4f7f\u7528\uff01", 2);
        }
    }

    /**
     * Flips chat on or off. Turning on calls the host only after chat was set up once; turning off
     * clears the unread mark and tells the host.
     */
    public final void toggleChat() {
        GameUtil.options.chatEnabled = !GameUtil.options.chatEnabled;
        if (GameUtil.options.chatEnabled) {
            if (chatInitialized) {
                host.setChatEnabled(true);
            } else {
                chatInitialized = true;
            }
        } else {
            unreadChat = false;
            host.setChatEnabled(false);
        }
        repaint();
        serviceRepaints();
    }

    // reads the seven space separated time settings of the room
    private final void parseTimes(final byte[] s, int index, int maxLen) {
        // For each of the seven fields it skips spaces, reads up to the next space or zero byte,
        // and parses an int; a missing or non-numeric field becomes 0. For "10 60 30" entries 0 to
        // 2 get 10, 60 and 30 and the rest 0.
        for (int i = 0; i < 7; i++) {
            int iTemp = index;
            int end = Math.min(index + maxLen, s.length);
            for (; iTemp < end && s[index] == 32; index++, iTemp++) {
            }
            String sTemp = readToken(s, index, (byte) 32, (byte) 0);
            if (null != sTemp) {
                index += sTemp.length();
            }
            int value = 0;
            if (null != sTemp) {
                try {
                    value = Integer.parseInt(sTemp);
                } catch (NumberFormatException e) {
                    value = 0;
                }
            }
            timeSettings[i] = value;
        }
    }

    /**
     * Returns the trimmed text from pos to the first splitter or the array end, decoded with the
     * platform charset; null when pos already sits on a splitter or at the end.
     */
    private final String readToken(final byte[] szSrc, int pos,
            final byte cSpliter1, final byte cSpliter2) {
        int nMarker = pos;
        for (; pos < szSrc.length && szSrc[pos] != cSpliter1 && szSrc[pos] != cSpliter2; pos++) {
        }
        if ((pos - nMarker) == 0) {
            return null;
        }
        return new String(szSrc, nMarker, (pos - nMarker)).trim();
    }

    /**
     * Resets per-round flags for a new round. The colour 0 player becomes the clock owner, only a
     * local colour 0 player may select, and the move list is cleared.
     */
    private final void startNewGame(boolean restartAllowed) {
        movesStarted = false;
        sentDraw = false;
        canDraw = true;
        canRestart = restartAllowed;
        resignPending = false;
        restartAsked = false;
        drawAsked = false;
        players[0].timedOut = false;
        players[0].prepareTurn();
        if (!isRemoteMatch()) {
            players[0].cursorVisible = (players[0].color == 0);
        }
        activePlayer = players[(players[0].color == 0) ? 0 : 1];
        players[0].selectable = (players[0].color == 0);
        board.moves.removeAllElements();
    }

    /**
     * Clears the readiness, pending request and sync flags before a session is applied.
     */
    private final void resetFlags() {
        sideReady[0] = false;
        sideReady[1] = false;
        opponentDrawAsk = false;
        opponentSwapAsk = false;
        opponentRestartAsk = false;
        startCount = 0;
        firstTurn = true;
        gameEntered = false;
        sentDraw = false;
        syncDone = false;
        restartAsked = false;
        drawAsked = false;
    }

    /**
     * Shows the exit message as an alert with EXIT_ALERT_ID, whose dismissal returns to the lobby.
     */
    public final void onExit(int i, String msg) {
        GameUtil.showAlert("\u9000\u51fa\u4fe1\u606f", msg, this, EXIT_ALERT_ID);
    }

    public final void onAlert(int alertType, int stringID) {
        // EXIT_ALERT_ID is the id of the exit alert, so its dismissal always returns to the lobby.
        if (stringID == EXIT_ALERT_ID) {
            leaveGame();
            return;
        }
        // A help or user info box closed with alert type 31 brings the canvas back.
        if (stringID == INFO_DIALOG_ID && alertType == 31) {
            display.setCurrent(this);
        }
    }

    /**
     * Turns wall time into whole clock units. With a 300 ms remainder and 2500 ms since the last
     * step, 2800 ms gives onTimeTick(2) and keeps 800. The threshold is strict, so exactly 1000 ms
     * waits.
     */
    public final void tick(long now) {
        if (lastTickTime == 0L) {
            lastTickTime = now;
        }
        try {
            if ((now - lastTickTime + tickRemainder) > REPEAT_INTERVAL) {
                onTimeTick((now - lastTickTime + tickRemainder)
                        / REPEAT_INTERVAL);
                tickRemainder = (now - lastTickTime + tickRemainder)
                        % REPEAT_INTERVAL;
                lastTickTime = now;
            }
            // The press button counter drops by up to two per call, and the canvas repaints on
            // each call while it stands at -1. Any exception in the tick is swallowed.
            if (pressTimer > -1) {
                --pressTimer;
            }
            if (pressTimer == -1) {
                repaint();
            } else if (pressTimer > -2) {
                --pressTimer;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Routes a packet by code. Most game codes are dropped as handled before gameEntered; unknown
     * codes return true, while some handlers return false for unknown senders.
     */
    public final boolean handlePacket(int code, Packet args) {
        boolean result = false;
        switch (code) {
        case -2147483132:
            result = onTurnCount(args);
            break;
        case -2147483111:
            onMatchOver(args);
            break;
        case -2147483093:
            result = onStatusUpdate(args);
            break;
        case -2147442688:
            if (!gameEntered) {
                return true;
            }
            result = onSwapReply(args);
            break;
        case -2147442684:
            if (!gameEntered) {
                return true;
            }
            result = onDrawReply(args);
            break;
        case -2147442683:
            if (!gameEntered) {
                return true;
            }
            result = onSync(args);
            break;
        case -2147442682:
            if (!gameEntered) {
                return true;
            }
            result = onRestartReply(args);
            break;
        case -2147442679:
            if (!gameEntered) {
                return true;
            }
            result = onBoardSetup(args);
            break;
        case 549:
            onServerNotice(args);
            break;
        case 553:
            result = onRemoteAccept(args, true);
            break;
        case 554:
            result = onRemoteAccept(args, false);
            break;
        // Code 40972 is accepted after entering but triggers no action here.
        case 40960:
            if (!gameEntered) {
                return true;
            }
            result = onSwapRequest(args);
            break;
        case 40961:
            if (!gameEntered) {
                return true;
            }
            result = onRemoteStart(args);
            break;
        case 40962:
            if (!gameEntered) {
                return true;
            }
            result = onRemoteMove(args);
            break;
        case 40964:
            if (!gameEntered) {
                return true;
            }
            result = onDrawRequest(args);
            break;
        case 40965:
            if (!gameEntered) {
                return true;
            }
            result = onGameOver(args);
            break;
        case 40966:
            if (!gameEntered) {
                return true;
            }
            result = onRestartRequest(args);
            break;
        case 40967:
            result = onCheckRequest(args);
            break;
        case 40968:
            if (!gameEntered) {
                return true;
            }
            result = onRemoteQuit(args);
            break;
        case 40972:
            if (!gameEntered) {
                return true;
            }
            break;
        // Codes 40973 and -2147483093 share onStatusUpdate, which ends the connecting phase.
        case 40973:
            if (!gameEntered) {
                return true;
            }
            result = onStatusUpdate(args);
            break;
        default:
            result = true;
            break;
        }
        return result;
    }

    /**
     * Shows a one-button notice with action 100, so confirming it returns to the lobby.
     */
    public final void onDisconnect() {
        if (dialogVisible) {
            confirmText = "\u7f51\u7edc\u8fde\u63a5\u5df2\u7ecf\u65ad\u5f00\uff0c\u8bf7\u70b9\u51fb\u786e\u5b9a\u8fdb\u5165\u5927\u5385\u3002";
            confirmHasChoice = false;
            confirmVisible = true;
            confirmAction = 100;
            confirmArg = -1;
        } else {
            dialogText = "\u7f51\u7edc\u8fde\u63a5\u5df2\u7ecf\u65ad\u5f00\uff0c\u8bf7\u70b9\u51fb\u786e\u5b9a\u8fdb\u5165\u5927\u5385\u3002";
            dialogHasChoice = false;
            dialogVisible = true;
            dialogAction = 100;
            dialogArg = -1;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Shows one of two messages, depending on whether the network still has pending requests.
     */
    public final void onNetworkTimeout(int type, long data) {
        if (Network.pendingCount() > 0) {
            MessageBox dialog = new MessageBox();
            dialog.showMessage("\u63d0\u793a\u6d88\u606f",
                    "\u60a8\u624b\u673a\u7f51\u7edc\u5df2\u963b\u585e\uff0c\u8bf7\u7a0d\u5019\u6216\u8005\u9000\u51fa\u6e38\u620f\u91cd\u65b0\u8fdb\u5165\u3002",
                    this);
            return;
        }
        MessageBox dialog = new MessageBox();
        dialog.showMessage("\u63d0\u793a\u6d88\u606f",
                "\u60a8\u624b\u673a\u4e0e\u670d\u52a1\u5668\u8054\u7cfb\u8d85\u65f6\uff0c\u53ef\u80fd\u7f51\u7edc\u5df2\u4e2d\u65ad\uff0c\u5efa\u8bae\u60a8\u9000\u51fa\u6e38\u620f\u91cd\u65b0\u8fdb\u5165\u3002",
                this);
    }

    /**
     * Gaps over 100000 units are dropped whole. Otherwise it advances the keep-alive count, the
     * arrow animation and the active player's clock. With 28 units counted, a step of 3 gives 31,
     * sends a keep-alive and leaves 1.
     */
    private final void onTimeTick(long interval) {
        if (interval > 100000L) {
            return;
        }
        keepAliveTicks = (int) (keepAliveTicks + interval);
        if (ChessGameConfig.extraGraphics) {
            blinkFrame = (blinkFrame == 5) ? (byte) 0 : (byte) (blinkFrame + 1);
            // Frame 5 skips the repaint because paint draws no arrow for it.
            if (blinkFrame < 5) {
                repaint();
                serviceRepaints();
            }
        }
        if ((keepAliveTicks / 30) > 0) {
            host.connection.keepAlive();
            keepAliveTicks %= 30;
        }
        if (activePlayer != null && playing) {
            activePlayer.tick(interval);
        }
    }

    /**
     * An incoming move marks the round as playing with both sides ready. Side is 1-based at byte
     * 16 and the coordinates are four shorts from byte 8; the mover's total drops by the used time
     * at byte 24.
     */
    private final boolean onRemoteMove(final Packet args) {
        playing = true;
        sideReady[0] = true;
        sideReady[1] = true;
        movesStarted = true;
        int side = args.getInt(16) - 1;
        applyMove(side, args.getShort(8), args.getShort(10), args.getShort(12), args.getShort(14));
        Player mover = playerForTurn(side);
        mover.stepTime = mover.stepLimit;
        mover.totalTime = mover.timeLimit
                - args.getInt(24) / (!connecting && !isRemoteMatch() ? 1 : 1000);
        return true;
    }

    /**
     * Hands the turn over: the other side becomes active, selectable and the clock owner, then the
     * mover applies the move and loses selection.
     */
    private final void applyMove(int side, int fx, int fy, int tx, int ty) {
        Player op = playerForTurn(1 - side);
        op.setActive(true);
        op.selectable = true;
        activePlayer = op;
        Player me = playerForTurn(side);
        me.applyMove(fx, fy, tx, ty);
        me.selectable = false;
    }

    /**
     * The seat at byte 8 is 1-based; endGame receives it as sent and finishGame the 0-based value.
     */
    private final boolean onGameOver(final Packet args) {
        int side = args.getInt(8);
        players[0].endGame(side);
        startCount = 0;
        side--;
        finishGame(side);
        endTurn();
        return true;
    }

    /**
     * side is the losing seat: addWin gives a point to every player not on it. In a remote match
     * the message names that seat's loser; locally it addresses us if we lost. A timeout overrides
     * the text, and colours swap for the next round.
     */
    private final void finishGame(int side) {
        Player me = players[0];
        String txt = isRemoteMatch() ? describeLoss(me.seatId == side ? me : me.opponent())
                : (me.seatId == side ? "\u60a8\u8f93\u4e86\uff01\n" : describeLoss(me.opponent()));
        if (players[0].timedOut) {
            txt = "\u7531\u4e8e\u8d85\u65f6\uff0c\u60a8\u8f93\u4e86\uff01\n";
        }
        Player rd = players[(players[0].color == 0) ? 0 : 1];
        addWin(rd, side);
        String withRed = txt + "\u7ea2\u65b9\uff3b" + rd.name + "\uff3d\uff1a " + rd.score + "\n";
        Player bk = players[(players[0].color == 0) ? 1 : 0];
        addWin(bk, side);
        showMessage(withRed + "\u9ed1\u65b9\uff3b" + bk.name + "\uff3d\uff1a " + bk.score, MSG_ALERT);
        swapSides();
        resignPending = false;
    }

    private final String describeLoss(Player p) {
        return (p.color == 0 ? "\u7ea2\u65b9" : "\u9ed1\u65b9") + "\uff3b" + p.name
                + "\uff3d\u8f93\u4e86\uff01\n";
    }

    /**
     * Flips both colours and deactivates both players; the local player may select only when it
     * now holds colour 0.
     */
    private final void swapSides() {
        for (int i = 0; i < 2; i++) {
            Player player = players[i];
            player.color = (player.color == 1) ? 0 : 1;
            player.setActive(false);
        }
        players[0].selectable = (players[0].color == 0);
    }

    /**
     * Ends the round, stops the clocks and clears readiness. In a local match it also toggles the
     * option list and sends our next setup at once.
     */
    private final void endTurn() {
        playing = false;
        activePlayer = null;
        startCount = 0;
        if (!isRemoteMatch()) {
            players[0].cursorVisible = false;
        }
        board.moves.removeAllElements();
        resignPending = false;
        sideReady[0] = false;
        sideReady[1] = false;
        if (!isRemoteMatch()) {
            cursorIndex = 0;
            optionsOpen = !optionsOpen;
            menu.shown = false;
            menuVisible = false;
            sendSetup(players[0].color + 1);
            repaint();
            serviceRepaints();
        }
    }

    // the losing seat gets nothing, the other player one point
    private final void addWin(final Player player, final int side) {
        player.score += (player.seatId == side) ? 0 : 1;
    }

    /**
     * While connecting the clock syncs once per session, otherwise it syncs on every sync packet.
     */
    private final boolean onSync(final Packet args) {
        if (connecting) {
            if (!syncDone) {
                players[0].syncClock();
                syncDone = true;
            }
        } else {
            players[0].syncClock();
        }
        return true;
    }

    /**
     * Builds a 64-byte result packet: body length 56, names in 20-byte fields at 8 and 28, then
     * result, reason and both times. Nothing is sent in a remote match.
     */
    public final boolean sendResult(final byte[] selfName,
            final byte[] opponentName, int result, int reason, int selfTime,
            int opponentTime) {
        if (isRemoteMatch()) {
            return false;
        }
        Packet request = new Packet(64);
        request.putInt(0, 40972);
        request.putInt(4, 56);
        request.putBytes(8, selfName, selfName.length);
        request.putBytes(28, opponentName, opponentName.length);
        request.putInt(48, result);
        request.putInt(52, reason);
        request.putInt(56, selfTime);
        request.putInt(60, opponentTime);
        return host.connection.send(request, -1);
    }

    /**
     * The sender's 1-based colour is at byte 8 and its 20-byte name at 12; a second start from the
     * same sender in a round is ignored.
     */
    private final boolean onRemoteStart(final Packet args) {
        int side = args.getInt(8) - 1;
        Player sender;
        if ((sender = findPlayerFromPacket(args.getBytes(12, 20))) == null && !isRemoteMatch()) {
            return false;
        }
        if (sideReady[sender.index]) {
            return true;
        }
        board.reset();
        sideReady[sender.index] = true;
        sender.color = side;
        // Whichever seat sent the packet takes its colour, and the other seat takes the opposite
        // one.
        if (sender.name == players[0].name) {
            players[1].color = 1 - side;
        } else {
            players[0].color = 1 - side;
        }
        int offset = 60;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 32; j++) {
                pieceLayout[i][j] = args.getShort(offset);
                offset += 2;
            }
        }
        // The total time comes as hours, minutes and seconds; 0, 10 and 30 give 630 seconds.
        // Scores at 56 and 58 go colour 0 first.
        int totalHour = args.getInt(44);
        int totalMin = args.getInt(48);
        int totalSec = args.getInt(52);
        players[players[0].color == 0 ? 0 : 1].score = args.getShort(56);
        players[players[0].color == 0 ? 1 : 0].score = args.getShort(58);
        sender.stepTime = sender.stepLimit;
        sender.totalTime = totalHour * 60 * 60 + totalMin * 60 + totalSec;
        // startCount counts start packets in this round. The first one only marks its sender, and
        // the second one lays out the pieces and starts the game.
        startCount++;
        if (startCount == 1) {
            if (firstTurn && isRemoteMatch()) {
                firstTurn = false;
                sender.refreshInfo();
                if (connecting) {
                    sender.clearSelection();
                    sender.opponent().clearSelection();
                }
            } else {
                sender.beginTurn();
            }
        } else {
            players[0].clearSelection();
            players[1].clearSelection();
            if (sender.name == players[0].name) {
                // The layout at offset 60 is loaded for the sender's colour when the sender is us,
                // otherwise for the opposite colour.
                board.loadPieces(args, this.pieceImages, side, 60);
            } else {
                board.loadPieces(args, this.pieceImages, 1 - side, 60);
            }
            repaint();
            if (!loadingHistory) {
                repaint();
                serviceRepaints();
            }
            startNewGame(true);
        }
        return true;
    }

    /**
     * Converts the 0-based seat to 1-based and sends it; nothing is sent in a remote match.
     */
    public final boolean sendResign(int seat) {
        if (isRemoteMatch()) {
            return false;
        }
        Packet request = new Packet(12);
        request.putInt(0, 40965);
        request.putInt(4, 4);
        seat++;
        request.putInt(8, seat);
        return host.connection.send(request, -1);
    }

    /**
     * True only while our own request awaits an answer in a local, connected game; crossing
     * requests are then answered automatically.
     */
    private final boolean isWaitingForReply() {
        if (waitingReply && !isRemoteMatch() && !connecting) {
            return true;
        }
        return false;
    }

    /**
     * Prompts only during a round after the first move, otherwise refuses with 2. A request from
     * our own seat clears canDraw. While connecting it only queues the opponent's request or marks
     * ours as waiting.
     */
    private final boolean onDrawRequest(final Packet args) {
        if (playing && movesStarted) {
            int side = args.getInt(8) - 1;
            canDraw = players[0].seatId != side;
            if (isWaitingForReply()) {
                // Our own draw request is still open, so the crossing one is answered with 1 if
                // sentDraw is set and with 2 otherwise.
                sendDrawReply(players[1].seatId + 1, sentDraw ? 1 : 2);
                return true;
            }
            if (!isRemoteMatch()) {
                if (!connecting) {
                    if (dialogVisible) {
                        confirmText = "\u5bf9\u65b9\u8bf7\u6c42\u548c\u68cb\uff01\u60a8\u540c\u610f\u5417\uff1f \u540c\u610f\u540e\u6e38\u620f\u8fdb\u5165\u4e0b\u4e00\u5c40\u3002";
                        confirmHasChoice = true;
                        confirmVisible = true;
                        confirmAction = 103;
                        confirmArg = side;
                        confirmYes = false;
                    } else {
                        dialogText = "\u5bf9\u65b9\u8bf7\u6c42\u548c\u68cb\uff01\u60a8\u540c\u610f\u5417\uff1f \u540c\u610f\u540e\u6e38\u620f\u8fdb\u5165\u4e0b\u4e00\u5c40\u3002";
                        dialogHasChoice = true;
                        dialogVisible = true;
                        dialogAction = 103;
                        dialogArg = side;
                        dialogYes = false;
                    }
                    repaint();
                    serviceRepaints();
                    drawAsked = true;
                } else if (side == players[1].seatId) {
                    opponentDrawAsk = true;
                } else if (side == players[0].seatId) {
                    waitingReply = true;
                }
            }
            return false;
        }
        sendDrawReply(players[1].seatId + 1, 2);
        return true;
    }

    /**
     * Records our draw request and blocks a second one until canDraw is set again.
     */
    private final boolean sendDrawRequest(final int us) {
        sentDraw = true;
        canDraw = false;
        Packet request = new Packet(12);
        request.putInt(0, 40964);
        request.putInt(4, 4);
        request.putInt(8, us);
        return host.connection.send(request, -1);
    }

    /**
     * Answer 1 accepts. In a local match acceptance first sends a result of 0, 0 with each side's
     * used step time, 60 - 45 = 15 for a 60 second limit with 45 left. Acceptance then swaps
     * colours and ends the round.
     */
    private final boolean onDrawReply(final Packet args) {
        int answer = args.getInt(8);
        int seat = args.getInt(12);
        sentDraw = false;
        if (!isRemoteMatch() && answer == 1) {
            sendResult(players[0].name.getBytes(), players[1].name.getBytes(), 0, 0,
                    players[0].stepLimit - players[0].stepTime,
                    players[1].stepLimit - players[1].stepTime);
        }
        if (!playing) {
            return true;
        }
        if (connecting && !isRemoteMatch()) {
            opponentDrawAsk = false;
        }
        // Shows a one-button notice with action 104 unless connecting.
        if (!connecting) {
            if (dialogVisible) {
                confirmText = isRemoteMatch() ? "\u53cc\u65b9\u540c\u610f\u548c\u68cb\uff01"
                        : answer == 1
                                ? "\u5bf9\u65b9\u540c\u610f\u548c\u68cb\uff01\u786e\u8ba4\u540e\u6e38\u620f\u8fdb\u5165\u4e0b\u4e00\u5c40\u3002"
                                : "\u5bf9\u65b9\u4e0d\u540c\u610f\u548c\u68cb\uff01";
                confirmHasChoice = false;
                confirmVisible = true;
                confirmAction = 104;
                confirmArg = seat;
            } else {
                dialogText = isRemoteMatch() ? "\u53cc\u65b9\u540c\u610f\u548c\u68cb\uff01"
                        : answer == 1
                                ? "\u5bf9\u65b9\u540c\u610f\u548c\u68cb\uff01\u786e\u8ba4\u540e\u6e38\u620f\u8fdb\u5165\u4e0b\u4e00\u5c40\u3002"
                                : "\u5bf9\u65b9\u4e0d\u540c\u610f\u548c\u68cb\uff01";
                dialogHasChoice = false;
                dialogVisible = true;
                dialogAction = 104;
                dialogArg = seat;
            }
            repaint();
            serviceRepaints();
        }
        waitingReply = false;
        if (answer == 1) {
            swapSides();
            endTurn();
        }
        return true;
    }

    /**
     * Sends the answer and the requester's 1-based seat, and clears drawAsked whatever the answer.
     */
    private final boolean sendDrawReply(final int nRequester,
            final int nAnswer) {
        drawAsked = false;
        Packet request = new Packet(16);
        request.putInt(0, -2147442684);
        request.putInt(4, 4);
        request.putInt(8, nAnswer);
        request.putInt(12, nRequester);
        return host.connection.send(request, -1);
    }

    /**
     * On acceptance the clock owner passes to the other player first. A local reply nobody waits
     * for is dropped after that; otherwise a notice appears and, on acceptance, colours swap,
     * clocks reset and the board flips.
     */
    private final boolean onSwapReply(final Packet args) {
        int answer = args.getInt(8);
        int seat = args.getInt(12);
        if (activePlayer != null && answer == 1) {
            activePlayer = activePlayer.opponent();
        }
        if (!isRemoteMatch() && connecting) {
            opponentSwapAsk = false;
        }
        if (!connecting) {
            if (!isRemoteMatch() && !waitingReply) {
                return true;
            }
            if (dialogVisible) {
                confirmText = isRemoteMatch() ? "\u53cc\u65b9\u540c\u610f\u4ea4\u6362\u989c\u8272\uff01"
                        : answer != 1 ? "\u5bf9\u65b9\u4e0d\u540c\u610f\u4ea4\u6362\u989c\u8272\uff01"
                                : "\u5bf9\u65b9\u540c\u610f\u4ea4\u6362\u989c\u8272\uff01";
                confirmHasChoice = false;
                confirmVisible = true;
                confirmAction = 108;
                confirmArg = seat - 1;
            } else {
                dialogText = isRemoteMatch() ? "\u53cc\u65b9\u540c\u610f\u4ea4\u6362\u989c\u8272\uff01"
                        : answer != 1 ? "\u5bf9\u65b9\u4e0d\u540c\u610f\u4ea4\u6362\u989c\u8272\uff01"
                                : "\u5bf9\u65b9\u540c\u610f\u4ea4\u6362\u989c\u8272\uff01";
                dialogHasChoice = false;
                dialogVisible = true;
                dialogAction = 108;
                dialogArg = seat - 1;
            }
            repaint();
            serviceRepaints();
        }
        waitingReply = false;
        if (answer == 1) {
            swapSides();
            players[0].cursorVisible = (players[0].color == 0);
            players[0].clearSelection();
            players[1].clearSelection();
            players[0].resetClock();
            players[1].resetClock();
            board.flip();
        }
        return true;
    }

    /**
     * Accepting flips our board before the answer goes out; a refusal leaves it alone.
     */
    private final boolean sendSwapReply(final int us, final int nAnswer) {
        if (nAnswer == 1) {
            board.flip();
        }
        Packet request = new Packet(16);
        request.putInt(0, -2147442688);
        request.putInt(4, 4);
        request.putInt(8, nAnswer);
        request.putInt(12, us);
        return host.connection.send(request, -1);
    }

    /**
     * The requester's 1-based seat is at byte 8. A local, connected game prompts with default no;
     * while connecting the request is queued or marks ours as waiting.
     */
    private final boolean onSwapRequest(final Packet args) {
        int val = args.getInt(8);
        if (!isRemoteMatch()) {
            if (!connecting) {
                if (dialogVisible) {
                    confirmText = "\u5bf9\u65b9\u8bf7\u6c42\u4ea4\u6362\u989c\u8272\uff01\u60a8\u540c\u610f\u5417\uff1f";
                    confirmHasChoice = true;
                    confirmVisible = true;
                    confirmAction = 107;
                    confirmArg = val - 1;
                    confirmYes = false;
                } else {
                    dialogText = "\u5bf9\u65b9\u8bf7\u6c42\u4ea4\u6362\u989c\u8272\uff01\u60a8\u540c\u610f\u5417\uff1f";
                    dialogHasChoice = true;
                    dialogVisible = true;
                    dialogAction = 107;
                    dialogArg = val - 1;
                    dialogYes = false;
                }
                repaint();
                serviceRepaints();
            } else if (val == players[1].seatId + 1) {
                opponentSwapAsk = true;
            } else if (val == players[0].seatId + 1) {
                waitingReply = true;
            }
        }
        return true;
    }

    /**
     * Sends our 1-based seat as a colour swap request.
     */
    private final boolean sendSwapRequest(final int us) {
        Packet request = new Packet(12);
        request.putInt(0, 40960);
        request.putInt(4, 4);
        request.putInt(8, us);
        return host.connection.send(request, -1);
    }

    /**
     * Refused with 2 outside a round or while our own request is open. A request from our seat
     * clears canRestart; otherwise the prompt defaults to no.
     */
    private final boolean onRestartRequest(final Packet args) {
        if (!playing) {
            sendRestartReply(2);
            return true;
        }
        int side = args.getInt(8);
        canRestart = players[0].seatId != side - 1;
        if (isWaitingForReply()) {
            sendRestartReply(2);
            return true;
        }
        if (!isRemoteMatch()) {
            if (!connecting) {
                if (dialogVisible) {
                    confirmText = "\u5bf9\u65b9\u8bf7\u6c42\u5f00\u59cb\u65b0\u68cb\u5c40\uff01\u60a8\u540c\u610f\u5417\uff1f";
                    confirmHasChoice = true;
                    confirmVisible = true;
                    confirmAction = 109;
                    confirmArg = side - 1;
                    confirmYes = false;
                } else {
                    dialogText = "\u5bf9\u65b9\u8bf7\u6c42\u5f00\u59cb\u65b0\u68cb\u5c40\uff01\u60a8\u540c\u610f\u5417\uff1f";
                    dialogHasChoice = true;
                    dialogVisible = true;
                    dialogAction = 109;
                    dialogArg = side - 1;
                    dialogYes = false;
                }
                repaint();
                serviceRepaints();
                restartAsked = true;
            } else if (side == players[1].seatId + 1) {
                opponentRestartAsk = true;
            } else if (side == players[0].seatId + 1) {
                waitingReply = true;
            }
        }
        return true;
    }

    /**
     * Blocks a second restart request until startNewGame allows it again.
     */
    private final boolean sendRestartRequest(final int us) {
        canRestart = false;
        Packet request = new Packet(12);
        request.putInt(0, 40966);
        request.putInt(4, 4);
        request.putInt(8, us);
        return host.connection.send(request, -1);
    }

    /**
     * A refusal shows a tip and stops. Acceptance reads the layout at 64, step and total times
     * from 36 to 56 and scores at 60 and 62, gives both players the same times and starts a new
     * round.
     */
    private final boolean onRestartReply(final Packet args) {
        waitingReply = false;
        int answer = args.getInt(8);
        int side = args.getInt(12) - 1;
        Player sender;
        if ((sender = findPlayerFromPacket(args.getBytes(16, 20))) == null && !isRemoteMatch()) {
            return false;
        }
        if (!isRemoteMatch() && players[1] != sender && connecting) {
            opponentRestartAsk = false;
        }
        if (answer != 1) {
            showMessage("\u5bf9\u65b9\u4e0d\u540c\u610f\u91cd\u65b0\u5f00\u59cb\u672c\u76d8\u6e38\u620f\uff01", 2);
            return true;
        }
        board.reset();
        // The sender's colour is taken from the 0-based side field, and the other seat gets the
        // opposite one.
        sideReady[sender.index] = true;
        sender.color = side;
        if (sender.name == players[0].name) {
            players[1].color = 1 - side;
        } else {
            players[0].color = 1 - side;
        }
        int offset = 64;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 32; j++) {
                pieceLayout[i][j] = args.getShort(offset);
                offset += 2;
            }
        }
        int stepHour = args.getInt(36);
        int stepMin = args.getInt(40);
        int stepSec = args.getInt(44);
        int totalHour = args.getInt(48);
        int totalMin = args.getInt(52);
        int totalSec = args.getInt(56);
        players[players[0].color == 0 ? 0 : 1].score = args.getShort(60);
        players[players[0].color == 0 ? 1 : 0].score = args.getShort(62);
        sender.stepTime = sender.stepLimit;
        sender.totalTime = totalHour * 60 * 60 + totalMin * 60 + totalSec;
        sideReady[0] = true;
        sideReady[1] = true;
        players[0].stepTime = stepHour * 60 * 60 + stepMin * 60 + stepSec;
        players[0].totalTime = totalHour * 60 * 60 + totalMin * 60 + totalSec;
        players[1].stepTime = stepHour * 60 * 60 + stepMin * 60 + stepSec;
        players[1].totalTime = totalHour * 60 * 60 + totalMin * 60 + totalSec;
        players[0].resetClock();
        players[1].resetClock();
        if (sender.name == players[0].name) {
            board.loadPieces(args, pieceImages, side, 64);
        } else {
            board.loadPieces(args, pieceImages, 1 - side, 64);
        }
        players[0].clearSelection();
        players[1].clearSelection();
        players[0].resetClock();
        players[1].resetClock();
        startNewGame(true);
        repaint();
        if (!connecting) {
            showMessage("\u53cc\u65b9\u91cd\u65b0\u5f00\u59cb\u672c\u76d8\u6e38\u620f\uff01", 2);
        }
        return true;
    }

    /**
     * Builds the 192-byte restart reply. Times come from timeSettings, so a total of 3725 seconds
     * is sent as 1 hour, 2 minutes and 5 seconds.
     */
    private final boolean sendRestartPacket(int nRequest, int side,
            byte[] playerName, int nTime_init, int nTime_runs, int nScore,
            int nBScore) {
        restartAsked = false;
        int secTotal = timeSettings[1];
        int secStep = timeSettings[2];
        Packet request = new Packet(192);
        request.putInt(0, -2147442682);
        request.putInt(4, 180);
        request.putInt(8, nRequest);
        request.putInt(12, side);
        // Every reply carries the answer, the sender's 1-based colour and its name in 20 bytes at
        // 16. Only an accepting reply, answer 1, also carries the times, scores and layout.
        request.putBytes(16, playerName, playerName.length);
        if (nRequest == 1) {
            // The step time is at 36 and the total at 48, each as hours, minutes and seconds. The
            // scores are red's at 60 and black's at 62, and the 128-byte layout runs from 64 to 192.
            request.putInt(36, secStep / 3600);
            request.putInt(40, secStep % 3600 / 60);
            request.putInt(44, secStep % 60);
            request.putInt(48, secTotal / 3600);
            request.putInt(52, secTotal % 3600 / 60);
            request.putInt(56, secTotal % 60);
            request.putShort(60, (short) nScore);
            request.putShort(62, (short) nBScore);
            int offset = 64;
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 32; j++) {
                    request.putShort(offset, pieceLayout[i][j]);
                    offset += 2;
                }
            }
        }
        return host.connection.send(request, -1);
    }

    /**
     * Codes 553 and 554 set the named player's accepted flag to true or false and refresh its
     * info; an unknown name returns false.
     */
    private final boolean onRemoteAccept(final Packet args,
            final boolean value) {
        byte[] pData = new byte[20];
        args.readBytes(8, pData, 20);
        Player player = findPlayerFromPacket(pData);
        if (null == player) {
            return false;
        }
        player.accepted = value;
        player.refreshInfo();
        return true;
    }

    /**
     * Refused with a tip while the connection does not allow quitting. Otherwise it sends a
     * 12-byte quit packet, code 0x203 for an escape and 0x202 otherwise.
     */
    private final boolean sendQuit(final boolean escape) {
        if (!host.connection.quitAllowed) {
            MessageBox dialog = new MessageBox();
            dialog.showTip("\u63d0\u793a",
                    "\u60a8\u8fd8\u6ca1\u6709\u73a9\u591f\u6bd4\u8d5b\u7684\u76d8\u6570\uff0c\u73b0\u5728\u4e0d\u80fd\u9000\u51fa\u3002");
            return false;
        }
        Packet request = new Packet(12);
        request.putInt(0, 0x200 | (escape ? 3 : 2));
        request.putInt(4, 0);
        return host.connection.send(request, -1);
    }

    /**
     * In a local match it answers with a 16-byte packet carrying 2 and 2 minus the seat at byte
     * 12, so seat 1 gives 1.
     */
    private final boolean onRemoteQuit(final Packet args) {
        if (isRemoteMatch()) {
            return true;
        }
        Packet request = new Packet(16);
        request.putInt(0, -2147442680);
        request.putInt(4, 4);
        request.putInt(8, 2);
        request.putInt(12, 2 - args.getInt(12));
        return host.connection.send(request, -1);
    }

    /**
     * A body length above 4 means the server supplied text at byte 16; otherwise a default text is
     * used. Confirming with action 100 returns to the lobby.
     */
    private final void onMatchOver(final Packet args) {
        int length = args.getInt(4);
        if (dialogVisible) {
            confirmText = (length > 4) ? args.getString(16)
                    : "\u672c\u5c40\u6bd4\u8d5b\u7ed3\u675f\uff0c\u8bf7\u9000\u51fa\u6e38\u620f\u3002";
            confirmHasChoice = false;
            confirmVisible = true;
            confirmAction = 100;
            confirmArg = -1;
        } else {
            dialogText = (length > 4) ? args.getString(16)
                    : "\u672c\u5c40\u6bd4\u8d5b\u7ed3\u675f\uff0c\u8bf7\u9000\u51fa\u6e38\u620f\u3002";
            dialogHasChoice = false;
            dialogVisible = true;
            dialogAction = 100;
            dialogArg = -1;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Only option 0 is handled. A positive flag at byte 28 makes the text at byte 36 a blocking
     * notice that leaves the game on confirm; otherwise it is shown as a tip.
     */
    private final void onServerNotice(final Packet args) {
        int option = args.getInt(8);
        boolean operate = args.getInt(28) > 0;
        if (option == 0) {
            if (operate) {
                if (dialogVisible) {
                    confirmText = args.getString(36);
                    confirmHasChoice = false;
                    confirmVisible = true;
                    confirmAction = 100;
                    confirmHasChoice = false;
                    confirmArg = -1;
                } else {
                    dialogText = args.getString(36);
                    dialogHasChoice = false;
                    dialogVisible = true;
                    dialogAction = 100;
                    dialogHasChoice = false;
                    dialogArg = -1;
                }
                repaint();
                serviceRepaints();
                return;
            }
            MessageBox dialog = new MessageBox();
            dialog.showTip("\u63d0\u793a", args.getString(36));
        }
    }

    /**
     * Walks the listed players in 22-byte entries, a 20-byte name and 2 more bytes, without
     * keeping the lookups. It then settles colours, ends the connecting phase, shows the canvas
     * and raises queued requests.
     */
    private final boolean onStatusUpdate(Packet args) {
        int offset = 8;
        int places = args.getInt(8);
        offset += 4;
        for (int i = 0; i < places && offset + 20 <= args.data.length; i++) {
            findPlayerFromPacket(args.getBytes(offset, 20));
            offset += 20;
            offset += 2;
        }
        // Before the first move of a local match, a side without a start flips colour when
        // turnCount is odd, and a ready side gives its opponent the opposite colour; the round
        // stops unless both are ready.
        if (!isRemoteMatch() && turnCount > 0 && board.moves.size() == 0) {
            for (int i = 0; i < 2; i++) {
                if (!sideReady[i]) {
                    if (turnCount % 2 == 1) {
                        players[i].color = 1 - players[i].color;
                    }
                } else {
                    players[i].opponent().color = 1 - players[i].color;
                    players[i].clearSelection();
                }
            }
            if (!sideReady[0] || !sideReady[1]) {
                playing = false;
            }
        }
        connecting = false;
        loadingHistory = false;
        repaint();
        serviceRepaints();
        // A message held back while connecting takes priority; the queued prompts below are
        // skipped in that case.
        if (showAfterSync) {
            showCanvas();
            return true;
        }
        if (returnDisplayable == display.getCurrent()) {
            showCanvas();
        }
        // Queued requests become prompts; the first fills the dialog slot and later ones the
        // confirm slot.
        if (opponentDrawAsk) {
            if (dialogVisible) {
                confirmText = "\u5bf9\u65b9\u8bf7\u6c42\u548c\u68cb\uff01\u60a8\u540c\u610f\u5417\uff1f";
                confirmHasChoice = true;
                confirmVisible = true;
                confirmAction = 103;
                confirmArg = players[1].seatId;
                confirmYes = false;
            } else {
                dialogText = "\u5bf9\u65b9\u8bf7\u6c42\u548c\u68cb\uff01\u60a8\u540c\u610f\u5417\uff1f";
                dialogHasChoice = true;
                dialogVisible = true;
                dialogAction = 103;
                dialogArg = players[1].seatId;
                dialogYes = false;
            }
            repaint();
            serviceRepaints();
        }
        if (opponentSwapAsk) {
            if (dialogVisible) {
                confirmText = "\u5bf9\u65b9\u8bf7\u6c42\u4ea4\u6362\u989c\u8272\uff01\u60a8\u540c\u610f\u5417\uff1f";
                confirmHasChoice = true;
                confirmVisible = true;
                confirmAction = 107;
                confirmArg = players[1].seatId;
                confirmYes = false;
            } else {
                dialogText = "\u5bf9\u65b9\u8bf7\u6c42\u4ea4\u6362\u989c\u8272\uff01\u60a8\u540c\u610f\u5417\uff1f";
                dialogHasChoice = true;
                dialogVisible = true;
                dialogAction = 107;
                dialogArg = players[1].seatId;
                dialogYes = false;
            }
            repaint();
            serviceRepaints();
        }
        if (opponentRestartAsk) {
            if (dialogVisible) {
                confirmText = "\u5bf9\u65b9\u8bf7\u6c42\u5f00\u59cb\u65b0\u68cb\u5c40\uff01\u60a8\u540c\u610f\u5417\uff1f";
                confirmHasChoice = true;
                confirmVisible = true;
                confirmAction = 109;
                confirmArg = players[1].seatId;
                confirmYes = false;
            } else {
                dialogText = "\u5bf9\u65b9\u8bf7\u6c42\u5f00\u59cb\u65b0\u68cb\u5c40\uff01\u60a8\u540c\u610f\u5417\uff1f";
                dialogHasChoice = true;
                dialogVisible = true;
                dialogAction = 109;
                dialogArg = players[1].seatId;
                dialogYes = false;
            }
            repaint();
            serviceRepaints();
        }
        return true;
    }

    /**
     * A turn count of 0 marks both sides ready; onStatusUpdate uses a positive count to settle
     * colours.
     */
    private final boolean onTurnCount(final Packet args) {
        turnCount = args.getInt(8);
        if (turnCount == 0) {
            sideReady[0] = true;
            sideReady[1] = true;
        }
        return true;
    }

    /**
     * Answers 1 only when the ints at 8 to 28 are exactly 0, 0, 0, 0, 1, 0, otherwise 2, echoing
     * the request id read at byte 32.
     */
    private final boolean onCheckRequest(final Packet args) {
        int requestID = args.getInt(32);
        if (args.getInt(8) == 0 && args.getInt(12) == 0 && args.getInt(16) == 0
                && args.getInt(20) == 0 && args.getInt(24) == 1 && args.getInt(28) == 0) {
            sendCheckReply(requestID, 1);
        } else {
            sendCheckReply(requestID, 2);
        }
        return true;
    }

    private final boolean sendCheckReply(final int nRequestId, final int nStatus) {
        Packet request = new Packet(16);
        request.putInt(0, -2147442681);
        request.putInt(4, 4);
        request.putInt(8, nStatus);
        request.putInt(12, nRequestId);
        return host.connection.send(request, -1);
    }

    /**
     * Loads a recorded game: result 1 at byte 8 is required, the side at 76 and the move count at
     * 80, then moves from byte 88 as four shorts each. Moves alternate seats starting with the
     * colour 0 player.
     */
    private final boolean onBoardSetup(final Packet args) {
        int offset = 8;
        int result;
        if ((result = args.getInt(8)) != 1) {
            return true;
        }
        offset += 4;
        board.reset();
        players[0].clearSelection();
        players[0].setActive(false);
        players[1].clearSelection();
        players[1].setActive(false);
        offset += 64;
        int side = args.getInt(76) - 1;
        offset += 4;
        short pieceCount = args.getShort(80);
        offset += 2;
        offset += 2;
        offset += 2;
        offset += 2;
        int redIndex = (players[0].color == 0) ? 0 : 1;
        boolean mirrored = playerForTurn(redIndex).color != side;
        for (int i = 0; i < pieceCount && offset + 8 <= args.data.length; i++) {
            int fromX = args.getShort(offset);
            offset += 2;
            int fromY = args.getShort(offset);
            offset += 2;
            int toX = args.getShort(offset);
            offset += 2;
            int toY = args.getShort(offset);
            offset += 2;
            // Mirroring maps a square to (8 - x, 9 - y), so (2, 0) becomes (6, 9); it applies to
            // every other move, starting with the first when the colours differ.
            if (mirrored) {
                fromX = 8 - fromX;
                fromY = 9 - fromY;
                toX = 8 - toX;
                toY = 9 - toY;
            }
            mirrored = !mirrored;
            applyMove(i % 2 == 0 ? redIndex : 1 - redIndex, fromX, fromY, toX, toY);
        }
        if (!connecting) {
            showMessage("\u53cc\u65b9\u88c5\u5165\u68cb\u8c31\uff01", 2);
        }
        return true;
    }

    /**
     * side is a 1-based colour; a step time of 90 seconds is sent as 0, 1 and 30.
     */
    private final boolean sendSetup(int side) {
        // The body length 180 is the 188-byte packet minus the 8-byte header of code and length.
        // The name has 20 bytes at 12, the step time and the total as hours, minutes and seconds
        // at 32 and 44, the scores are red first at 56 and black at 58, and the 128-byte layout
        // runs from 60 to the end.
        Packet request = new Packet(188);
        request.putInt(0, 40961);
        request.putInt(4, 180);
        request.putInt(8, side);
        request.putBytes(12, players[0].name.getBytes(),
                players[0].name.getBytes().length);
        request.putInt(32, timeSettings[2] / 3600);
        request.putInt(36, timeSettings[2] % 3600 / 60);
        request.putInt(40, timeSettings[2] % 60);
        request.putInt(44, timeSettings[1] / 3600);
        request.putInt(48, timeSettings[1] % 3600 / 60);
        request.putInt(52, timeSettings[1] % 60);
        request.putShort(56, (short) players[players[0].color == 0 ? 0 : 1].score);
        request.putShort(58, (short) players[players[0].color == 0 ? 1 : 0].score);
        // The 128-byte layout from generateLayout is copied as 64 shorts.
        Packet layout = generateLayout();
        for (int i = 0; i < 64; i++) {
            request.putShort(60 + i * 2, layout.getShort(i * 2));
        }
        return host.connection.send(request, -1);
    }

    /**
     * The shift pair clears the sign bit so the remainder is never negative; range 31 with offset
     * 0 yields 0 to 30.
     */
    private final int randomInRange(int range, int offset) {
        return ((random.nextInt() << 1) >>> 1) % range + offset;
    }

    // random distinct positions on an 8x4 grid for both sides' pieces
    private final Packet generateLayout() {
        Packet seed = new Packet(128);
        boolean[][] used = new boolean[8][4];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 16; j++) {
                // The first pick is 0 to 30 and collisions probe upward, wrapping from 32 to 0. 32
                // cells hold 32 pieces, so a free cell is always found; sel 13 gives x 3, y 1.
                int sel = randomInRange(31, 0);
                int x = sel / 4;
                int y = sel - x * 4;
                for (; used[x][y]; x = sel / 4, y = sel - x * 4) {
                    if (++sel >= 32) {
                        sel = 0;
                    }
                }
                // Each side uses 64 bytes, four per piece: x then y as shorts.
                seed.putShort(i * 64 + j * 4, (short) x);
                seed.putShort(i * 64 + j * 4 + 2, (short) y);
                used[x][y] = true;
            }
        }
        return seed;
    }

    /**
     * Sends a refusal for each request still awaiting our answer, restart first.
     */
    private final void declinePending() {
        if (restartAsked) {
            sendRestartReply(2);
        }
        if (drawAsked) {
            sendDrawReply(players[1].seatId + 1, 2);
        }
    }

    /**
     * Sends our seat converted to 1-based; nothing is sent in a remote match.
     */
    public final boolean sendSync(int us) {
        if (isRemoteMatch()) {
            return false;
        }
        Packet request = new Packet(12);
        request.putInt(0, -2147442683);
        request.putInt(4, 0);
        us++;
        request.putInt(8, us);
        return host.connection.send(request, -1);
    }

    /**
     * Clearing activePlayer stops our clock until the next move hands the turn back. Coordinates
     * are shorts from byte 8, followed by side, count, used time and the timeout flag as ints.
     */
    public final boolean sendMove(int fx, int fy, int tx, int ty,
            int side, int countSec, int usedTime, int bWinByTime,
            int stepUsed) {
        activePlayer = null;
        Packet cmd = new Packet(40);
        cmd.putInt(0, 40962);
        cmd.putInt(4, 28);
        cmd.putShort(8, (short) fx);
        cmd.putShort(10, (short) fy);
        cmd.putShort(12, (short) tx);
        cmd.putShort(14, (short) ty);
        cmd.putInt(16, side);
        cmd.putInt(20, countSec);
        cmd.putInt(24, usedTime);
        cmd.putInt(28, bWinByTime);
        // The value at 32 is always 60, whatever stepUsed is passed in.
        cmd.putInt(32, 60);
        return host.connection.send(cmd, -1);
    }

    private final void drawMessageBox(Graphics g) {
        if (dialogText.length() < 1) {
            return;
        }
        int[] lines = { 0, 0 };
        if (confirmVisible) {
            layoutText(confirmText, lines);
        } else if (dialogVisible) {
            layoutText(dialogText, lines);
        }
        // Sizes are in units of 4 pixels. With 25 columns and a dialogPadX of 1, the box is 108
        // pixels wide and starts at x (128 - 108) / 2 = 10.
        int x = (BOARD_W - (lines[0] + ChessGameConfig.dialogPadX * 2) * 4) / 2;
        int y = (BOARD_H - (lines[1] + ChessGameConfig.dialogPadY * 2 + BORDER_W) * 4) / 2;
        g.setColor(0xCCCCCC);
        g.fillRect(x, y,
                (lines[0] + ChessGameConfig.dialogPadX * 2) * 4,
                (lines[1] + ChessGameConfig.dialogPadY * 2 + BORDER_W) * 4);
        g.setColor(0xDF0826);
        // A single line is drawn whole; otherwise each stored break range is drawn on its own row,
        // lineHeight * 4 pixels apart.
        if (lineHeight != lines[1]) {
            for (int i = 1; i < MAX_LINES; i++) {
                if (lineBreaks[i] != 0) {
                    if (confirmVisible) {
                        g.drawString(confirmText.substring(lineBreaks[i - 1], lineBreaks[i]),
                                x + ChessGameConfig.dialogPadX * 4,
                                y + ChessGameConfig.dialogPadY * 4 + (i - 1) * lineHeight * 4,
                                Graphics.LEFT | Graphics.TOP);
                    } else if (dialogVisible) {
                        g.drawString(dialogText.substring(lineBreaks[i - 1], lineBreaks[i]),
                                x + ChessGameConfig.dialogPadX * 4,
                                y + ChessGameConfig.dialogPadY * 4 + (i - 1) * lineHeight * 4,
                                Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        } else if (confirmVisible) {
            g.drawString(confirmText, x + ChessGameConfig.dialogPadX * 4,
                    y + ChessGameConfig.dialogPadY * 4, Graphics.LEFT | Graphics.TOP);
        } else if (dialogVisible) {
            g.drawString(dialogText, x + ChessGameConfig.dialogPadX * 4,
                    y + ChessGameConfig.dialogPadY * 4, Graphics.LEFT | Graphics.TOP);
        }
        if (confirmVisible) {
            // Two buttons sit at the left and right edges of the text area, and the highlighted
            // one gets two yellow outlines.
            if (confirmHasChoice) {
                GameUtil.drawRegion(x + ChessGameConfig.dialogPadX * 4,
                        y + (lines[1] + ChessGameConfig.dialogPadY * 2) * 4, BTN_W, BTN_H,
                        MessageBox.buttonImage, 0, 0, g, true);
                GameUtil.drawRegion(x + (lines[0] + ChessGameConfig.dialogPadX) * 4 - BTN_W,
                        y + (lines[1] + ChessGameConfig.dialogPadY * 2) * 4, BTN_W, BTN_H,
                        MessageBox.buttonImage, BTN_W, 0, g, true);
                g.setColor(0xFDFD49);
                if (confirmYes) {
                    g.drawRect(x + ChessGameConfig.dialogPadX * 4 - 1,
                            y + (lines[1] + ChessGameConfig.dialogPadY * 2) * 4 - 1,
                            BTN_W + 2, BTN_H + 2);
                    g.drawRect(x + ChessGameConfig.dialogPadX * 4,
                            y + (lines[1] + ChessGameConfig.dialogPadY * 2) * 4,
                            BTN_W, BTN_H);
                    return;
                }
                g.drawRect(x + (lines[0] + ChessGameConfig.dialogPadX) * 4 - BTN_W - 1,
                        y + (lines[1] + ChessGameConfig.dialogPadY * 2) * 4 - 1,
                        BTN_W + 2, BTN_H + 2);
                g.drawRect(x + (lines[0] + ChessGameConfig.dialogPadX) * 4 - BTN_W,
                        y + (lines[1] + ChessGameConfig.dialogPadY * 2) * 4,
                        BTN_W, BTN_H);
                return;
            }
            // A lone button is drawn at x 49, which centres BTN_W on the 128 pixel width because
            // (128 - 30) / 2 = 49.
            GameUtil.drawRegion(49, y + (lines[1] + ChessGameConfig.dialogPadY * 2) * 4, BTN_W, BTN_H,
                    MessageBox.buttonImage, 2 * BTN_W, 0, g, true);
            g.setColor(0xFDFD49);
            g.drawRect(48, y + (lines[1] + ChessGameConfig.dialogPadY * 2) * 4 - 1, BTN_W + 2, BTN_H + 2);
            g.drawRect(49, y + (lines[1] + ChessGameConfig.dialogPadY * 2) * 4, BTN_W, BTN_H);
            return;
        }
        if (dialogHasChoice) {
            GameUtil.drawRegion(x + ChessGameConfig.dialogPadX * 4,
                    y + (lines[1] + ChessGameConfig.dialogPadY * 2) * 4, BTN_W, BTN_H,
                    MessageBox.buttonImage, 0, 0, g, true);
            GameUtil.drawRegion(x + (lines[0] + ChessGameConfig.dialogPadX) * 4 - BTN_W,
                    y + (lines[1] + ChessGameConfig.dialogPadY * 2) * 4, BTN_W, BTN_H,
                    MessageBox.buttonImage, BTN_W, 0, g, true);
            g.setColor(0xFDFD49);
            if (dialogYes) {
                g.drawRect(x + ChessGameConfig.dialogPadX * 4 - 1,
                        y + (lines[1] + ChessGameConfig.dialogPadY * 2) * 4 - 1,
                        BTN_W + 2, BTN_H + 2);
                g.drawRect(x + ChessGameConfig.dialogPadX * 4,
                        y + (lines[1] + ChessGameConfig.dialogPadY * 2) * 4,
                        BTN_W, BTN_H);
                return;
            }
            g.drawRect(x + (lines[0] + ChessGameConfig.dialogPadX) * 4 - BTN_W - 1,
                    y + (lines[1] + ChessGameConfig.dialogPadY * 2) * 4 - 1,
                    BTN_W + 2, BTN_H + 2);
            g.drawRect(x + (lines[0] + ChessGameConfig.dialogPadX) * 4 - BTN_W,
                    y + (lines[1] + ChessGameConfig.dialogPadY * 2) * 4,
                    BTN_W, BTN_H);
            return;
        }
        GameUtil.drawRegion(49, y + (lines[1] + ChessGameConfig.dialogPadY * 2) * 4, BTN_W, BTN_H,
                MessageBox.buttonImage, 2 * BTN_W, 0, g, true);
        g.setColor(0xFDFD49);
        g.drawRect(48, y + (lines[1] + ChessGameConfig.dialogPadY * 2) * 4 - 1, BTN_W + 2, BTN_H + 2);
        g.drawRect(49, y + (lines[1] + ChessGameConfig.dialogPadY * 2) * 4, BTN_W, BTN_H);
    }

    // splits the text into lines, keeping bracketed names on one line
    private final void layoutText(final String heap, int[] lines) {
        // Text wider than dialogTextWidth is wrapped into lineBreaks; narrower text takes one line
        // of ceil(width / 4) columns, so a 50 pixel text gives 13.
        int textWidth;
        if ((textWidth = Fonts.font.stringWidth(heap)) > ChessGameConfig.dialogTextWidth) {
            for (int pos = 0; pos < MAX_LINES; pos++) {
                lineBreaks[pos] = 0;
            }
            lines[0] = ChessGameConfig.dialogTextWidth / 4;
            lines[1] = lineHeight;
            int width = 0;
            int pos = 0;
            int width_sub = 0;
            boolean ret = false;
            for (int i = 0; i < heap.length(); i++) {
                // A full-width opening bracket starts a protected run whose width is counted
                // apart, so a wrap inside the run breaks before the bracket and moves the whole
                // name to the next line.
                if (heap.substring(i, i + 1).compareTo("\uff3b") == 0) {
                    ret = true;
                    pos = i;
                } else if (heap.substring(i, i + 1).compareTo("\uff3d") == 0) {
                    if (ret) {
                        width_sub += Fonts.font.stringWidth(heap.substring(i, i + 1));
                    }
                    ret = false;
                }
                if (ret) {
                    width_sub += Fonts.font.stringWidth(heap.substring(i, i + 1));
                    if (width + width_sub + Fonts.font.stringWidth("\uff3d") >= ChessGameConfig.dialogTextWidth) {
                        lines[1] += lineHeight;
                        for (int t = 1; t < MAX_LINES; t++) {
                            if (lineBreaks[t] == 0) {
                                lineBreaks[t] = pos;
                                break;
                            }
                        }
                        ret = false;
                        pos = 0;
                        width = width_sub;
                        width_sub = 0;
                    }
                } else {
                    if (width_sub == 0) {
                        width += Fonts.font.stringWidth(heap.substring(i, i + 1));
                    } else {
                        width += width_sub;
                        width_sub = 0;
                    }
                    // Reaching the width limit records a break at the current character, or at the
                    // bracket start when a run was pending, and adds lineHeight to the height.
                    if (width >= ChessGameConfig.dialogTextWidth) {
                        lines[1] += lineHeight;
                        ret = false;
                        for (int t = 1; t < MAX_LINES; t++) {
                            if (lineBreaks[t] == 0) {
                                lineBreaks[t] = (width_sub == 0) ? i : pos;
                                break;
                            }
                        }
                        pos = 0;
                        width = width_sub;
                        width_sub = 0;
                    }
                }
            }
            // The first free slot receives the text length, closing the last line.
            for (int t = 1; t < MAX_LINES; t++) {
                if (lineBreaks[t] == 0) {
                    lineBreaks[t] = heap.length();
                    return;
                }
            }
            return;
        }
        int columns = textWidth / 4;
        if (textWidth % 4 != 0) {
            columns++;
        }
        lines[0] = columns;
        lines[1] = lineHeight;
    }

}
