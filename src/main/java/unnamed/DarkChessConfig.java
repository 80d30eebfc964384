package unnamed;

/**
 * All settings are mutable statics shared by the whole program. Until initDefaults runs, every int
 * reads 0, every boolean false and rulesText null.
 */
public final class DarkChessConfig
{
  public static int rowCount;
  public static int columnCount;
  public static int cellSize;
  public static int pieceTypeCount;
  public static int maxMoves;
  public static int moveLimit;
  public static int tickRate;
  public static int startingSide;
  public static int retryLimit;
  public static int animationFrames;
  public static int pieceSize;
  public static int boardWidth;
  public static int boardHeight;
  public static int boardPixelWidth;

  public static boolean hintEnabled;
  public static int drawMoveCount;
  public static int maxUndo;
  public static int drawRepeatLimit;
  public static int rowOffset;
  public static int colOffset;
  public static int initialDelay;
  public static int soundVolume;
  public static int menuIndex;
  public static int timeLimit;
  public static int lives;
  public static int maxSaveSlots;
  public static int battleCursorX;
  public static int matchCountdown;
  public static int itemScrollY;

  public static int bannerHeight;
  public static int fontSize;

  public static int dragThreshold;
  public static int keyRepeatDelay;

  public static boolean soundEnabled;

  public static int hintDelay;

  public static int startLevel;
  public static int frameDelay;

  public static int playerCount;
  public static int turnCount;
  public static int sideCount;
  public static String rulesText;

  public static int pauseKey;

  /**
   * This is the only field with an initializer. initDefaults never assigns it, so calling
   * initDefaults again keeps its current value.
   */
  public static boolean optionFlag = false;

  // Sets the default values and the help text.
  public static final void initDefaults()
  {
    rulesText = "游戏规则：\n    暗棋一开始必须靠双方不断地把只显示背面的棋子翻过来，但只能移动自己颜色的棋子，棋子的大小顺序是将、士、象、车、马、炮、兵，大子吃相同的子和小子，但小兵吃将，炮不能吃马。\n    对局中，出现下列情况之一，本方算输，对方赢：\n    ·自己宣布认输。\n    ·自己的子被对方全部吃掉。\n    出现以下情况，算和局：\n    ·一方轮走时，提议作和，对方同意。\n    ·双方走棋出现循环反复达三次，符合“不变作和”的规定，双方又不愿变着时。\n\n"
               + "功能选项：\n\n"
               + "返回：关闭系统菜单，返回游戏界面。\n"
               + "聊天室：可以同参与游戏的玩家聊天。\n"
               + "设置：游戏的功能设置。\n"
               + "用户: 查看用户信息。\n"
               + "帮助：游戏的使用方法。\n"
               + "退出：返回到游戏大厅，游戏将会退出。\n\n"
               + "游戏快捷键：\n"
               + "“*”：打开/关闭声音。\n"
               + "“#”：打开/屏蔽聊天。\n"
               + "“左软键”：如果正在游戏中将弹出系统菜单。\n"
               + "“右软键”：如果玩家不是旁观状态，将弹出游戏功能菜单\n"
               + "数字功能键\n"
               + "数字键2：棋盘光标上移。\n"
               + "数字键4：棋盘光标左移。\n"
               + "数字键6：棋盘光标右移。\n"
               + "数字键8：棋盘光标下移。\n"
               + "数字键5：确定。\n"
               + "数字键3：进入聊天室。\n"
               + "数字键9：查看帮助。\n"
               + "数字键0：开始游戏，与“功能选项”中的“开始”功能相同。\n\n"
               + "示例客服电话：\n000-00000000。\n示例客服信箱：\nsupport@mail.example。\n\n"
               + "示例手机游戏主页：\nhttp://games.example。";
    // Each call overwrites every field below, including values changed at run time such as
    // menuIndex, itemScrollY and soundEnabled.
    rowCount = 14;
    columnCount = 21;
    cellSize = 14;
    pieceTypeCount = 13;
    initialDelay = 0xc;
    soundVolume = 3;
    menuIndex = 0;
    timeLimit = 0x12;
    maxMoves = 0xb;
    // 0x82 is 130, the same value moveLimit gets on the next line.
    lives = 0x82;
    moveLimit = 0x82;
    tickRate = 0xb3;
    startLevel = 1;
    hintDelay = 0x2b;
    maxSaveSlots = 0x28;
    battleCursorX = 0x2a;
    matchCountdown = 0xe;
    rowOffset = 4;
    colOffset = 4;
    itemScrollY = 0;
    retryLimit = 0x14;
    animationFrames = 0x14;
    frameDelay = 7;
    dragThreshold = 8;
    keyRepeatDelay = 0x11;
    pieceSize = 0x15;
    soundEnabled = true;
    fontSize = 0x18;
    // 0x8b is 139. boardPixelWidth is set to the same value two lines down.
    boardWidth = 0x8b;
    boardHeight = 0x41;
    boardPixelWidth = 0x8b;
    hintEnabled = true;
    drawMoveCount = 10;
    maxUndo = 8;
    drawRepeatLimit = 3;
    bannerHeight = 0x70;
    pauseKey = 7;
    playerCount = 1;
    turnCount = 1;
    sideCount = 1;
    startingSide = 1;
  }
}
