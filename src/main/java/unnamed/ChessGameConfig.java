package unnamed;

/**
 * All settings are mutable statics shared by the whole program. Until initGameRules runs, every int
 * reads 0, every boolean false and helpText null.
 */
public final class ChessGameConfig
{
  public static int boardLeft;
  public static int boardTop;
  public static int chatIconX;
  public static int cellSize;
  public static int chatIconY;
  public static int dialogPadX;
  public static int dialogPadY;
  public static int dialogTextWidth;
  public static int digitWidth;
  public static int digitHeight;
  public static int pieceSize;
  public static int frameWidth;
  public static int frameHeight;
  public static int opponentInfoX;

  public static boolean extraGraphics;
  public static int opponentInfoY;
  public static int opponentPanelPos;
  public static int cornerMarkLength;
  public static int optionCount;
  public static int optionHeight;
  public static int optionWidth;
  public static int optionX;
  public static int optionY;
  public static int selfInfoX;
  public static int selfInfoY;
  public static int selfPanelPos;
  public static int softKeyHeight;
  public static int softKeyWidth;
  public static int tileHeight;

  public static int tileWidth;
  public static int toolbarHeight;

  public static int dragThreshold;
  public static int keyRepeatDelay;

  public static boolean soundEnabled;

  public static int hintDelay;

  public static int startLevel;
  public static int frameDelay;

  public static int playerCount;
  public static int turnCount;
  public static int sideCount;
  public static String helpText;

  public static int boardMargin;

  /**
   * This is the only field with an initializer. initGameRules never assigns it, so calling
   * initGameRules again keeps its current value.
   */
  public static boolean useCustomFrame = false;

  // Sets the default values and the help text.
  public static final void initGameRules()
  {
    helpText = "游戏规则：\n    暗棋一开始必须靠双方不断地把只显示背面的棋子翻过来，但只能移动自己颜色的棋子，棋子的大小顺序是将、士、象、车、马、炮、兵，大子吃相同的子和小子，但小兵吃将，炮不能吃马。\n    对局中，出现下列情况之一，本方算输，对方赢：\n    ·自己宣布认输。\n    ·自己的子被对方全部吃掉。\n    出现以下情况，算和局：\n    ·一方轮走时，提议作和，对方同意。\n    ·双方走棋出现循环反复达三次，符合“不变作和”的规定，双方又不愿变着时。\n\n"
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
    // optionY, tileHeight and soundEnabled.
    boardLeft = 0;
    boardTop = 0;
    chatIconX = 1;
    cellSize = 13;
    optionWidth = 60;
    optionX = 66;
    optionY = 14;
    selfInfoX = 120;
    chatIconY = 133;
    // Our panel sits under the opponent's, at the foot of the 176-pixel canvas.
    selfInfoY = 114;
    dialogPadX = 2;
    dialogPadY = 1;
    startLevel = 1;
    hintDelay = 0x2b;
    selfPanelPos = 0;
    softKeyHeight = 2;
    softKeyWidth = 116;
    optionCount = 8;
    optionHeight = 14;
    tileHeight = 20;
    digitWidth = 6;
    digitHeight = 9;
    frameDelay = 7;
    dragThreshold = 8;
    keyRepeatDelay = 0x11;
    pieceSize = 12;
    soundEnabled = true;
    toolbarHeight = 20;
    // Both panels are frameWidth wide, right of the board at opponentInfoX and selfInfoX.
    frameWidth = 56;
    frameHeight = 62;
    opponentInfoX = 120;
    extraGraphics = true;
    opponentInfoY = 0;
    opponentPanelPos = 1;
    cornerMarkLength = 3;
    tileWidth = 21;
    boardMargin = 7;
    playerCount = 1;
    turnCount = 1;
    sideCount = 1;
    dialogTextWidth = 104;
  }
}
