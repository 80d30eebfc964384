/*
 * Holds the chat screen: a Form that lists received messages, plus a text box, a stock-phrase list
 * and a list of the user's own sent lines, all driven by one commandAction. Typed text goes
 * through sendChat to chatService.send, and only lines that sent are stored in historyList. Item 0
 * of the form is always an empty placeholder, so the message trimming and clearing code counts
 * real messages from index 1. The mode field records which list was opened last, so a later
 * List.SELECT_COMMAND reads its selection from the right list.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * 
 * 聊天屏幕 
 *
 */
public final class ChatRoom extends Form implements CommandListener {
	/** 游戏 */
	public ChessCanvas game;
    /** display */
    private Display display;
    /** 聊天服务器 */
    private GameClient chatService;
    
    /** 聊天内容输入框 */
    private TextBox inputBox = null;
    /** 发送命令 */
    private Command sendCommand;
    /** 聊天室返回命令 */
    private Command backCommand;
    /** 聊天室发言命令，切换为输入界面 */
    private Command speakCommand;
    /** 输入返回命令，切换回聊天室界面 */
    private Command inputBackCommand;
    /** 聊天室帮助命令 */
    private Command helpCommand;
    /** 聊天室说过的话列表命令. */
    private Command historyCommand;
    /** 聊天室常用短语列表命令. */
    private Command phrasesCommand;
    /** 当前显示模式 */
    private int mode; 
    /** 聊天室说过的话列表显示 */
    private List historyList;
    /** 聊天室常用短语列表显示 */
    private List phraseList;
    /** 选择命令. */
    private Command selectCommand;
    /** 关闭列表命令. */
    private Command closeListCommand; 
    /** 消息条数，超过6条则删除两条消息. */
    private int messageCount = 0;

    /**
     * 聊天室常用短语.
     */
    public static final String[] phrases = {
    		"大家好！",
    		"快点，快点！",
    		"你玩得真好！",
    		"你水平太臭了！",
    		"果然是高手，佩服！",
    		"我先走了，再见！"
    	};

    /**
     * 构造函数.
     * @param game 游戏对象
     * @param display 显示类
     * @param chatService 聊天服务器
     */
    public ChatRoom(ChessCanvas game, Display display, GameClient chatService) {
        super("聊天室- 聊天记录");
        
        // appendMessage always deletes from index 1, so this item is never trimmed; clearMessages
        // removes it and then adds it back.
        append(""); //第一条消息不显示，占位用
        
        this.game = game;
        this.display = display;
        this.chatService = chatService;

        // The constructor adds only the commands for the message form; the text box and the two
        // lists get their own commands inside initCommands.
        initCommands();
    }

    /**
     * 初始化命令.
     */
    private final void initCommands() {    	
    	speakCommand = new Command("说话", Command.ITEM, 0);
    	addCommand(speakCommand);
        
    	sendCommand = new Command("发送", Command.ITEM, 0);
    	inputBackCommand = new Command("返回", Command.ITEM, 1);

        phrasesCommand = new Command("常用语", Command.ITEM, 2);
        addCommand(phrasesCommand);
    
        historyCommand = new Command("说过的话", Command.ITEM, 2);
        addCommand(historyCommand);
        
        helpCommand = new Command("帮助", Command.ITEM, 2);
        addCommand(helpCommand);
       
        backCommand = new Command("返回", Command.ITEM, 1);
        addCommand(backCommand);
        
        setCommandListener(this);
    
        closeListCommand = new Command("返回", Command.ITEM, 3);
        selectCommand = new Command("选择", Command.ITEM, 2);


        //初始化常用语列表
        phraseList = new List("聊天室- 常用语", List.IMPLICIT);
        for (int i = 0; i < phrases.length; i++) {
        	phraseList.append(phrases[i], null);
        }
        phraseList.addCommand(selectCommand);
        phraseList.addCommand(closeListCommand);
        phraseList.setCommandListener(this);
        
        //初始化说过的话列表
        historyList = new List("聊天室- 说过的话", List.IMPLICIT);
        historyList.addCommand(selectCommand);
        historyList.addCommand(closeListCommand);
        historyList.setCommandListener(this);

        // The text box holds up to 150 characters and starts with no text; speakCommand empties it
        // again each time it is opened.
        inputBox = new TextBox("输入聊天语:", null, 150, TextField.ANY);
        inputBox.addCommand(inputBackCommand);
        inputBox.addCommand(sendCommand);
        inputBox.setCommandListener(this);        
        mode = 1;
    }

    /**
     * 清除聊天记录.
     */
    public final void resetOnHide() {
    	// This does the same as resetOnShow: the message count goes back to zero and only the
    	// placeholder is left.
    	clearMessages();
    }
    
    /**
     * 清除聊天记录.
     */
    public final void resetOnShow() {
    	clearMessages();
    }

    /**
     * 设置活动状态.
     * @param active	是否活动
     */
    public final void setActive(boolean active) {
        if (active) {
        	display.setCurrent(this);
        } else {
        	display.setCurrent(game);
        }
        // The game is told whether chat is showing in both cases, so its flag follows whichever
        // screen was just made current.
        game.setChatVisible(active);
    }

    /**
     * 添加聊天消息.
     * @param message 聊天消息
     */
    public final void appendMessage(String message)	{
    	append(message);
    	messageCount ++;
    	// Example: the seventh message raises the count to 7, which drops to 5 once the two oldest
    	// real messages go, leaving the placeholder plus five messages.
    	if (messageCount > 6) {
    		messageCount = messageCount - 2;
        	delete(1);
        	// Item 0 is the placeholder; deleting index 1 shifts the items down, so this removes
        	// the item that was at index 2.
        	delete(1);
    	}
    }
    
    public final void commandAction(Command c, Displayable d) {
    	// A sound is played for every command before dispatch, including the one this method
    	// re-dispatches to itself for selectCommand.
    	GameUtil.playSound(6);
    	if (c == sendCommand) {
    		// If sending fails, nothing here changes the current screen, so the typed text stays
    		// in the input box.
    		if (sendChat()) {
    			display.setCurrent(this);    		
    		}
        } else if (c == inputBackCommand) {
    		display.setCurrent(this);    		
        } else if (c == speakCommand) {
            inputBox.setString("");
            display.setCurrent(inputBox);    		
        } else if (c == backCommand) {
        	setActive(false);
            mode = 0;        	
        } else if (c == historyCommand) {
            display.setCurrent(historyList);
            mode = 7;
        } else if (c == phrasesCommand) {
            display.setCurrent(phraseList);
            mode = 8;        	
        } else if (c == helpCommand) {
        	String help = "在聊天室可与同一游戏桌上的用户互相交流。\n \n"
	    + "按钮菜单功能一览：\n"
	    + "发送：发送输入的聊天语；\n"
	    + "常用语：选择常用语；\n"
	    + "说过的话：选择说过的话；\n"
	    + "帮助：显示此帮助信息；\n"
	    + "返回：返回游戏界面。";
        	
        	MessageBox dia = new MessageBox();
        	dia.showMessage("聊天室帮助", help, null);
        } else if (c == closeListCommand) {
        	display.setCurrent(this);
        } else if (c == selectCommand) {
        	// The soft-key "select" on either list is turned into the list's implicit select, so
        	// both paths use the mode switch below.
        	commandAction(List.SELECT_COMMAND, d);
    	} else if (c == List.SELECT_COMMAND) {
    		// The mode value of 8 or 7 was stored when the matching list was opened. Any other
    		// value is ignored.
    		switch (mode) {
    		case 8: //常用语
                int si = phraseList.getSelectedIndex();
                if (-1 == si) {
                	return;
                }
                
                // This index can be used on the array because phraseList was filled from phrases
                // in the same order and is never changed.
                inputBox.setString(phrases[si]);
				display.setCurrent(inputBox);
                break;
    		case 7: //说过的话
                int hi = historyList.getSelectedIndex();
                if (-1 == hi) {
                    return;
                }
                
                // The chosen line is copied into the input box for editing or sending. It is not
                // sent here.
                String message = historyList.getString(hi);
                inputBox.setString(message);
				display.setCurrent(inputBox);
                break;
    		default:
    			break;
    		}  
    	}
    }    

    /**
     * 发送聊天.
     * @return 是否发送成功
     */
    private final boolean sendChat() {
    	String label = "聊天室- 提示信息";
    	
    	//来宾身份登录，不允许发送聊天
    	if (GameUtil.isGuest) {
        	MessageBox dialog = new MessageBox();
        	dialog.showMessage(label, "您是用来宾身份登录的，只能看别人说话，如果您要说话必须注册一个用户名。", null);
        	
            return false;
    	}        	
    	
    	// A guest never reaches this point. Text that is only whitespace has a nonzero length and
    	// is still sent.
    	String chatMessage = inputBox.getString();        
    	//输入为空，不发送
    	if (chatMessage.length() == 0) {
            return false;
        }
        
    	
    	// A line is remembered only when send reports success, so historyList holds only lines
    	// that went out.
    	boolean success = chatService.send(chatMessage);
    	if (!success) {
        	MessageBox dialog = new MessageBox();
        	dialog.showMessage(label, "与聊天服务器失去连接，正在重新连接，请稍候再试...", null);
    	} else {
    		//记住发送的聊天消息
	        rememberPhrase(chatMessage); 
    	}
        
        return success;
    }

    /**
     * 记住用户发送的聊天消息，重复的消息移到列表末尾.
     * @param phrase 聊天消息
     */
    private final void rememberPhrase(String phrase) {
        if (null == phrase) {
            return;
        }
        
        // A line equal to the new one is removed first, so sending a repeated line moves it to the
        // end of the list.
        List list = historyList;
        int num = list.size();
    	
        //查找列表中是否存在聊天消息
        for (int i = 0; i < num; ++i) {
            // If we have it, remove it so it is appended again at the end.
            if (phrase.compareTo(list.getString(i)) == 0) {
            	list.delete(i);
                break;
            }
        }
        
        //超过8个聊天消息，删除最早的一个聊天消息
        if (list.size() > 8) {
        	// The trim runs before the append, so the list can grow to nine entries. Example: a
        	// list of nine loses its oldest entry and then takes the new one.
        	list.delete(0);
        }
        
        //新的聊天消息添加到列表末尾
        list.append(phrase, null);
    }

    /**
     * 清除所有消息.
     */
    private final void clearMessages() {
    	messageCount = 0;
    	// Deleting from the last index down keeps the lower indices valid. The placeholder is
    	// deleted too and then put back.
    	for (int i = size() - 1; i >= 0; i --) {
    		delete(i);
        }
        append(""); //第一条消息不显示，占位用    	
    }
}
