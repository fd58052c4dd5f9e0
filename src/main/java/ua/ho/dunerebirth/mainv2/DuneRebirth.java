/*
 * A MIDP client for a networked, turn-based strategy match. startApp builds every screen, and
 * showLogin or showRegister opens one ServerConnection and starts run on its own thread. run reads
 * integer opcodes from the socket and sends each one to the screens or to the GameEngine. Outgoing
 * requests lock connection.output and spin on the volatile writing, chatSending and
 * sendingCommands flags before writing their own opcode. A match starts with opcode 7. Each turn
 * the client sends its commands (opcode 4), applies every player's commands from opcode 6, then
 * acknowledges with 11, and reconnects after 25 seconds of silence while waiting.
 */
package ua.ho.dunerebirth.mainv2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.Board;
import unnamed.Building;
import unnamed.Chaser;
import unnamed.Entity;
import unnamed.GameEngine;
import unnamed.Order;
import unnamed.Player;
import unnamed.Point;
import unnamed.Projectile;
import unnamed.Unit;

/**
 * Acts as the MIDlet, as the Runnable of the socket reader thread, and as the CommandListener of
 * the chat box and the login/registration form.
 */
public class DuneRebirth extends MIDlet implements Runnable,CommandListener
{
  /**
   * Set to true as the last step of startApp, once every screen exists.
   */
  boolean started = false;
  /**
   * Each of these three flags is raised by one kind of sender while it writes to
   * connection.output. Other senders sleep in 1 ms steps until all three are clear, so a message
   * that is being written is not interleaved with another.
   */
  private volatile boolean sendingCommands;
  private volatile boolean chatSending;
  private volatile boolean writing;

  private ChatCanvas chatPanel;
  /**
   * Connection-stage constants. They are not read anywhere in this class.
   */
  public static final int CONNECT_TO_GAME = 0;
  public static final int WAIT_GAME_LIST = 1;
  public static final int GAME = 3;
  public static final int LOGIN = 4;
  /**
   * Values for wait. WAIT_ANSWER_COMMANDS shares the number 1 with WAIT_GAME_LIST, so the two
   * groups must not be mixed.
   */
  public static final int WAIT_ANSWER_COMMANDS = 1;
  public static final int WAIT_ANSWER_ANIMATION = 2;
  public static final int NO = 3;
  /**
   * Starts at 0, which matches neither timeout case in run, so no reconnect can happen before the
   * first sendCommands sets WAIT_ANSWER_COMMANDS.
   */
  public int wait;
  
  
  public static final int MODE_CAMPAIGN = 0;
  public static final int MODE_SKIRMISH = 1;

  public TextBox chatMessage;
  public Command send = new Command("Отправить", Command.BACK, 1);
  public Command reg = new Command("Регистрация", Command.OK, 1);
  public Command log = new Command("Вход", Command.OK, 1);
  private Display display;
  private ServerConnection connection;
  private NewGameCanvas newGameScreen;
  private LobbyScreen lobbyScreen;
  private MainMenuCanvas gameList;
  private MessageCanvas statusScreen;
  private ProductionMenu baseScreen;
  public GameCanvas game;
  private MainMenuScreen mainMenu;
  private LoadingCanvas infoScreen;
  private LoadScreen profileScreen;
  private CreditsScreen aboutScreen;
  private StatsScreen winScreen;
  private RatingScreen bestPlayersScreen;

  /**
   * Time of the last message received, last command batch sent or last reconnect. run compares it
   * with the 25000 ms timeout.
   */
  public long ping;
  /**
   * Adds input.available() each time a message is detected, so it tracks buffered bytes rather
   * than exact message sizes.
   */
  public int traffic;

  public Form form;

  public TextField login;
  public TextField password;

  /**
   * User name taken from the login form when it is submitted. It is sent with every chat message
   * and with reconnect requests.
   */
  public String logined;

  Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  /**
   * These three arrays run in parallel: names[i] and players[i] belong to the map resource
   * maps[i]. Opcode 7 indexes maps with the map id it receives from the server.
   */
  public String[] maps = {"/data/maps/1na3.map", "/data/maps/Arrakis_hills.map", "/data/maps/SandBox.map", "/data/maps/Sector_D8.map", "/data/maps/enemyNear.map", "/data/maps/PlanetDune.map", 
                          "/data/maps/foundAndDestroy.map", "/data/maps/europe.map", "/data/maps/gothic.map", "/data/maps/10steps.map", "/data/maps/fightorrun.map", "/data/maps/xarena.map"};
  public String[] names = {"1 на 3", "Дюны Арракиса", "Песочница", "Сектор D8", "Рядом враг", "Планета Дюна", "Найти и уничтожить", "Европа в огне", "Готический крест", "Десять шагов", "Ударь или убеги", "Х-арена"};
  public int[] players = {3, 3, 3, 3, 5, 5, 5, 4, 5, 2, 5, 4};
  /**
   * The last command batch and its command count, kept so that a reconnect during
   * WAIT_ANSWER_COMMANDS can resend them. Opcode 10 clears them.
   */
  public byte[] commands;
  public int count;

  /**
   * The screen that previous() returns to. It is set when a match starts, when it ends, and by
   * showChat.
   */
  private volatile Displayable previousDisplay;  

  /**
   * True from createGame or joinGame until leaveRoom, leaveGame or opcode 12. It covers both the
   * lobby and the match, and it gates most outgoing requests.
   */
  private boolean inGame = false;
  /**
   * Sent right after the login (0) or registration (1) opcode together with the credentials. When
   * the server answers with opcode 15, the version message is shown.
   */
  public static final int CODE = 24;
  /**
   * Number of turns applied in the current match. It is sent with each command batch and each
   * reconnect, rises by one per opcode 6, and is reset to 0 at match start and end.
   */
  private volatile int turn;
  /**
   * Password kept from the form so that run can log in again on reconnect.
   */
  private String savedPassword;

  /**
   * Only the chat input box is built here, with a 500-character limit. Every other screen is built
   * in startApp.
   */
  public DuneRebirth()
  {

    chatMessage = new TextBox("Enter message", "", 500, 0);
    chatMessage.addCommand(send);
    chatMessage.setCommandListener(this);
  }

  /**
   * Creation order matters: game must exist before chatPanel borrows its graphics, and display
   * must be fetched before the first setDisplay. baseScreen and infoScreen are created after the
   * main menu has been requested.
   */
  public void startApp()
  {
    login = new TextField("Логин", "", 10, 0);
    password = new TextField("Пароль", "", 10, TextField.PASSWORD);
    form = new Form("");
    form.setCommandListener(this);
    form.append(login);
    form.append(password);
    game = new GameCanvas(this);
    winScreen = new StatsScreen(this);
    chatPanel = new ChatCanvas(this);
    // The chat panel draws with the game canvas's Graphics object rather than one of its own.
    chatPanel.graphics = game.graphics;
    statusScreen = new MessageCanvas();
    newGameScreen = new NewGameCanvas(this);
    lobbyScreen = new LobbyScreen(this);
    gameList = new MainMenuCanvas(this);
    aboutScreen = new CreditsScreen(this);
    profileScreen = new LoadScreen(this);
    display = Display.getDisplay(this);
    mainMenu = new MainMenuScreen(this);
    bestPlayersScreen = new RatingScreen(this);
    setDisplay(mainMenu);
    baseScreen = new ProductionMenu(this);
    infoScreen = new LoadingCanvas(this);
    // SpriteLoader reports loading progress to the loading screen through this static listener.
    SpriteLoader.progressListener = infoScreen;
    started = true;
  }

  public void editMessage()
  {
    setDisplay(chatMessage);
  }

  /**
   * On pause the MIDlet only flashes the backlight for 1000 ms. The connection stays open.
   */
  public void pauseApp()
  {
    display.flashBacklight(1000);
  }

  /**
   * Sends opcode 9 before closing the socket when connected. An IOException is only printed, so
   * shutdown goes ahead either way.
   */
  public void destroyApp(boolean unconditional)
  {
    if (connection != null && connection.connected)
    {
      try
      {
        connection.output.writeInt(9);
        connection.output.flush();
        connection.socket.close();
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Same disconnect sequence as destroyApp, then asks the platform to end the MIDlet.
   */
  public void exit()
  {
    if (connection != null && connection.connected)
    {
      try
      {
        connection.output.writeInt(9);
        connection.output.flush();
        connection.socket.close();
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
    }
    notifyDestroyed();
  }

  public void mainMenu()
  {
    setDisplay(mainMenu);
  }

  public void gameList()
  {
    setDisplay(gameList);
  }

  public void seeBestPlayers()
  {
      setDisplay(bestPlayersScreen);
  }

  public void avtor()
  {
    setDisplay(aboutScreen);
  }

  /**
   * Resets selection, scroll and cursor so the production menu opens at the top for each building.
   */
  public void baseMenu(Building building)
  {
    baseScreen.setBuilding(building);
    baseScreen.selected = 0;
    baseScreen.scrollOffset = 0;
    baseScreen.cursorRow = 0;
    setDisplay(baseScreen);
  }

  /**
   * game.chatUnread is cleared only when coming back from the chat panel, so returning from any
   * other screen keeps the unread marker.
   */
  public void backToMap()
  {
    game.renderEnabled = true;
    if (display.getCurrent() == chatPanel)
    {
      game.chatUnread = false;
    }

    setDisplay(game);
  }

  /**
   * Stores the chosen building type on the canvas as pending, then returns to the map so it can be
   * placed there.
   */
  public void buildBase(int type)
  {
    game.setPendingBuildIndex(type);
    game.renderEnabled = true;
    setDisplay(game);
  }

  /**
   * Each call starts a new ScreenSwitcher thread for the target screen instead of switching on the
   * caller's thread.
   */
  public void setDisplay(Displayable d)
  {
    new ScreenSwitcher(this, d).start();
  }

  /**
   * Opens the connection and starts the single reader thread only on the first call. Later calls
   * reuse it. If anything throws, the form is skipped and the status screen shows the failure.
   */
  final void showLogin()
  {
    try
    {
      if (connection == null)
      {
        statusScreen.text = "Connection....";
        setDisplay(statusScreen);
        connection = new ServerConnection();
        // The reader thread is created only together with a new connection, so at most one run
        // loop reads the socket.
        Thread runner = new Thread(this);
        runner.start();
      }
      form.removeCommand(reg);
      form.addCommand(log);
      form.setTitle("Вход");
      setDisplay(form);
    }
    catch (Exception ex)
    {
      statusScreen.text = "Невозможно подключиться..";
      statusScreen.repaint();
      ex.printStackTrace();
    }

  }

  /**
   * Same lazy connection as showLogin, but only IOException is caught. On failure it returns
   * before the form is shown.
   */
  final void showRegister()
  {
    if (connection == null)
    {
      try
      {
        statusScreen.text = "Connection....";
        setDisplay(statusScreen);
        connection = new ServerConnection();
        Thread runner = new Thread(this);
        runner.start();
      }
      catch (IOException ex)
      {
        statusScreen.text = "Невозможно подключиться..";
        statusScreen.repaint();
        ex.printStackTrace();
        return;
      }
    }
    form.removeCommand(log);
    form.addCommand(reg);
    form.setTitle("Регистрация");
    setDisplay(form);
  }

  /**
   * Loops forever. Each pass reads at most one message, and only if bytes are already available;
   * the rest of that message is read with blocking calls. It then sleeps 1 ms and checks the reply
   * timeout for the current wait state.
   */
  public void run()
  {
    // Starts the timeout clock from the moment the thread starts.
    ping = System.currentTimeMillis();
    while (true)
    {
      int task = -1;
      int sub = -1;
      try
      {
        // Reading pauses while the connection is marked disconnected or is reconnecting. The
        // timeout check below still runs.
        if (connection != null && connection.connected && !connection.reconnecting)
        {
          if (connection.input.available() > 0)
          {
            ping = System.currentTimeMillis();

            traffic += connection.input.available();
            task = connection.input.readInt();

            switch (task)
            {
              // Login accepted: the client answers at once with opcode 16.
              case 1000:
                System.out.println("login ok");
                statusScreen.text = "Login OK... wait";
                statusScreen.repaint();
                synchronized (connection.output)
                {
                  connection.output.writeInt(16);
                  connection.output.flush();
                }

                break;

              // Exactly three rating rows follow, each a name, a win count and a score. Both
              // numbers are stored as strings.
              case 17:
                for (int i = 0; i < 3; i++)
                {
                  bestPlayersScreen.names[i] = connection.input.readUTF();
                  bestPlayersScreen.wins[i] = connection.input.readInt() + "";
                  bestPlayersScreen.scores[i] = connection.input.readInt() + "";
                }
                break;

              // The nickname was not found. The status screen is brought forward to show it.
              case 1:
                System.out.println("no nik");
                statusScreen.text = "Нет такого ника";
                setDisplay(statusScreen);
                break;

              case 3:
                statusScreen.text = "Error";
                statusScreen.repaint();
                break;

              // A game list follows: a count, then that many UTF strings, which replace the old
              // list. The list screen takes over from the status screen only outside a room, for
              // example after leaveRoom has shown "Обновление списка".
              case 4:
                {
                  if (display.getCurrent() == statusScreen)
                  {
                    statusScreen.text = "Oбновление списка";
                    statusScreen.repaint();
                  }

                  int items = connection.input.readInt();
                  gameList.gameList.removeAllElements();
                  for (int i = 0; i < items; i++)
                  {
                    String item = connection.input.readUTF();
                    gameList.gameList.addElement(item);
                    gameList.repaint();
                  }
                  if (!inGame)
                  {
                    if (display.getCurrent() == gameList)
                    {
                      gameList.repaint();
                    }
                    else if (display.getCurrent() == statusScreen)
                    {
                      setDisplay(gameList);
                    }
                  }
                }
                break;

              // Lobby roster: player count, map index, then a name, icon number and ready flag for
              // each player. The lobby screen is shown or repainted only while inGame.
              case 5:
                {
                  int size = connection.input.readInt();
                  int mapIndex = connection.input.readInt();
                  String[] playerNames = new String[size];
                  int[] icons = new int[size];
                  boolean[] ready = new boolean[size];
                  for (int i = 0; i < size; i++)
                  {
                    playerNames[i] = connection.input.readUTF();
                    icons[i] = connection.input.readInt();
                    ready[i] = connection.input.readBoolean();
                  }

                  lobbyScreen.setPlayers(playerNames, icons, mapIndex, ready, logined);

                  if (inGame)
                  {
                    // After createGame or joinGame the status screen is showing, so this is where
                    // the client first switches to the lobby. Later roster updates only repaint
                    // it.
                    if (display.getCurrent() == statusScreen && inGame)
                    {
                      if (display.getCurrent() != chatPanel)
                      {
                        setDisplay(lobbyScreen);
                      }
                    }
                    else
                    {
                      lobbyScreen.repaint();
                    }
                  }
                }
                break;

              // Match start. The reads must follow the server's order exactly: player count, then
              // (id, name) per player, own player id, map id. The map file is read next, then 14
              // unit stat rows, 13 building stat rows, 8 projectile speeds and a start position
              // per player.
              case 7:
                if (inGame)
                {
                  GameEngine engine = new GameEngine(game);
                  game.world = engine;
                  int playerCount = connection.input.readInt();
                  Player[] matchPlayers = new Player[playerCount];
                  for (int i = 0; i < matchPlayers.length; i++)
                  {
                    matchPlayers[i] = new Player(connection.input.readInt());
                    matchPlayers[i].name = connection.input.readUTF();
                    engine.addPlayer(matchPlayers[i]);
                  }

                  GameCanvas.playerId = connection.input.readInt();
                  int mapId = connection.input.readInt();
                  // The map resource holds width, height, width×height tile ids (outer loop on x),
                  // then a spice count and that many x,y pairs.
                  DataInputStream input = new DataInputStream(getClass().getResourceAsStream(maps[mapId]));
                  int w = input.readInt();
                  int h = input.readInt();
                  Board board = new Board(w, h);
                  engine.setBoard(board);
                  game.initMap();
                  for (int i = 0; i < w; i++)
                  {
                    for (int j = 0; j < h; j++)
                    {
                      // Tile ids are mapped to terrain classes by range. For example, tile 50
                      // falls in 47..54 and becomes terrain 4, and tile 71 becomes terrain 3. An
                      // id outside 0..71 leaves the cell as Board(w, h) set it.
                      byte type = (byte) input.readInt();
                      game.mapRenderer.setTile(i, j, type);
                      if (type >= 0 && type <= 21)
                      {
                        board.setTerrain(i, j, (byte) 7);
                      }
                      if (type >= 22 && type <= 39)
                      {
                        board.setTerrain(i, j, (byte) 0);
                      }
                      if (type >= 40 && type <= 46)
                      {
                        board.setTerrain(i, j, (byte) 6);
                      }
                      if (type >= 47 && type <= 54)
                      {
                        board.setTerrain(i, j, (byte) 4);
                      }
                      if (type >= 55 && type <= 58)
                      {
                        board.setTerrain(i, j, (byte) 0);
                      }
                      if (type >= 59 && type <= 70)
                      {
                        board.setTerrain(i, j, (byte) 1);
                      }
                      if (type == 71)
                      {
                        board.setTerrain(i, j, (byte) 3);
                      }
                    }
                  }
                  int spiceCount = input.readInt();
                  board.allocateFlags(playerCount);
                  board.listener = game.mapRenderer;
                  for (int i = 0; i < spiceCount; i++)
                  {
                    // Java evaluates arguments from left to right, so the first readInt is x and
                    // the second is y. Each listed cell gets 800 spice.
                    board.setSpice(input.readInt(), input.readInt(), (short) 800);
                  }
                  input.close();
                  // Each unit row carries ten values. buildTimes[i] is assigned twice, so the
                  // third value read overwrites the first, but both reads are still needed to keep
                  // the stream aligned. Range arrives as a float and is truncated, so 4.7 becomes
                  // 4.
                  for (int i = 0; i < 14; i++)
                  {
                    Unit.buildTimes[i] = connection.input.readInt();
                    Unit.costs[i] = connection.input.readInt();
                    Unit.buildTimes[i] = connection.input.readInt();
                    Unit.speed[i] = connection.input.readFloat();
                    Unit.range[i] = (int) connection.input.readFloat();
                    Unit.armor[i] = connection.input.readInt();
                    Unit.sight[i] = connection.input.readInt();
                    Unit.damage[i] = connection.input.readInt();
                    Unit.flying[i] = connection.input.readBoolean();
                    Unit.reload[i] = connection.input.readInt();
                  }
                  // Each building row carries five values. As with units, the fourth value read
                  // overwrites buildTimes[i] from the first.
                  for (int i = 0; i < 13; i++)
                  {
                    Building.buildTimes[i] = connection.input.readInt();
                    Building.costs[i] = connection.input.readInt();
                    Building.energyDeltas[i] = connection.input.readInt();
                    Building.buildTimes[i] = connection.input.readInt();
                    Building.sight[i] = connection.input.readInt();
                  }
                  for (int i = 0; i < 8; i++)
                  {
                    Projectile.speedTable[i] = connection.input.readFloat();
                  }
                  int[] px = new int[playerCount];
                  int[] py = new int[playerCount];
                  // Each player gets one starting unit of type 1 at the position the server sends.
                  // Player i is taken by index from the engine.
                  for (int i = 0; i < playerCount; i++)
                  {
                    px[i] = connection.input.readInt();
                    py[i] = connection.input.readInt();
                    Unit unit = new Unit(1, engine.getPlayer(i));
                    unit.setPosition(new Point(px[i], py[i]));
                    engine.registerUnit(unit);

                  }

                  // Per-match state is reset here: 100 battle points, an empty command buffer, a
                  // 30-unit timer and turn 0. Then the game loop is started.
                  game.battlePoints = 100;
                  game.startGame();
                  baseScreen.mapView = game.getViewport();
                  previousDisplay = game;
                  setDisplay(game);
                  chatPanel.useSystem = false;
                  game.chatUnread = false;
                  game.commandCount = 0;
                  game.commandBuffer.reset();
                  game.renderEnabled = true;
                  inGame = true;
                  game.timeLeft = 30;
                  game.gameActive = true;
                  turn = 0;
                  game.statusText = game.statusTurn;
                  game.start();
                }
                break;

              case 6:
                // the commands of a turn follow; they are read below
                break;

              // Answered with opcode 8 once no other sender is writing. The ping time is refreshed
              // here as well.
              case 9:
                synchronized (connection.output)
                {
                   ping = System.currentTimeMillis();
                    while (chatSending || writing || sendingCommands)
                      try
                      {
                        Thread.sleep(1);
                      }
                      catch (InterruptedException ex1)
                      {
                        ex1.printStackTrace();
                      }
                    writing = true;
                    connection.output.writeInt(8);
                    connection.output.flush();
                    writing = false;
                }
                break;

              // Chat line: sender name, then text. The second argument to addMessage is true only
              // outside a room.
              case 8:
                {
                  String name = connection.input.readUTF();
                  String say = connection.input.readUTF();
                  game.chatUnread = true;
                  System.out.println("Add" + name);
                  chatPanel.addMessage(name + ": " + say, !inGame);
                }
                break;

              // The server has taken this turn's commands. Switching wait to WAIT_ANSWER_ANIMATION
              // makes a timeout reconnect send opcode 10 instead of resending the batch, so the
              // stored batch is dropped.
              case 10:
                wait = WAIT_ANSWER_ANIMATION;
                commands = null;
                count = 0;
                game.commandCount = 0;
                game.commandBuffer.reset();
                game.statusText = game.statusWaiting;
                break;

              // Profile data: name, wins and score. Clearing showLoading ends the loading state
              // that requestProfile set.
              case 18:
                {
                  String name = connection.input.readUTF();
                  int wins = connection.input.readInt();
                  int scores = connection.input.readInt();
                  profileScreen.topText = name;
                  profileScreen.upperText = "Побед:" + wins;
                  profileScreen.centerText = "Очков:" + scores;
                  profileScreen.showLoading = false;
                  profileScreen.repaint();
                }
                break;

              // Match over: the same teardown as leaveGame, but started by the server. The world's
              // players are copied into an array for the stats screen.
              case 12:
                inGame = false;
                game.running = false;
                Player[] matchPlayers = new Player[game.world.getPlayerCount()];
                for (int i = 0; i < matchPlayers.length; i++)
                {
                  matchPlayers[i] = game.world.getPlayer(i);
                }

                lobbyScreen.readySent = false;
                chatPanel.useSystem = true;
                winScreen.setRecords(matchPlayers, false);
                turn = 0;
                previousDisplay = winScreen;
                setDisplay(winScreen);
                System.out.println("Win");

                break;

              case 13:
                setDisplay(gameList);
                break;

              case 15:
                statusScreen.text = "Устаревшая версия";
                if (display.getCurrent() != statusScreen)
                {
                  setDisplay(statusScreen);
                }
                else
                {
                  statusScreen.repaint();
                }
                break;

              // Inside this block the local int game hides the GameCanvas field of the same name.
              case 16:
                {
                  int players = connection.input.readInt();
                  int games = connection.input.readInt();
                  int game = connection.input.readInt();
                  gameList.onlineCount = players;
                  gameList.gameCount = games;
                  gameList.playingCount = game;
                  gameList.repaint();
                }
                break;

              // Only the opcode is consumed for an unknown message.
              default:
                System.out.println("Unknow:" + task);
            }
            // The turn payload of opcode 6 is read here, after the switch, and only while inGame.
            if (task == 6 && inGame)
            {
              Log.log("Receiving game command");
              Log.log("Turn:" + turn);
              try
              {
                game.statusText = game.statusReceiving;
                // Four GameEngine statics come first, then the size of the command block and the
                // number of players it covers.
                GameEngine.offsetX = connection.input.readInt();
                GameEngine.offsetY = connection.input.readInt();
                GameEngine.diagonalReach = connection.input.readInt();
                GameEngine.waveIndex = connection.input.readInt();
                int commandSize = connection.input.readInt();
                int count = connection.input.readInt();
                byte[] buffer = new byte[commandSize];
                for (int i = 0; i < buffer.length; i++)
                {
                  buffer[i] = connection.input.readByte();
                }
                Log.log("Read " + buffer.length);
                Log.log("Count of players:" + count);
                game.statusText = "Считано";
                // The block is parsed from memory. For each player there is an int command count,
                // and each command starts with an int kind.
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                DataInputStream input = new DataInputStream(bais);
                for (int i = 0; i < count; i++)
                {
                  int commandsNumber = input.readInt();
                  Log.log("Player:" + i);
                  Log.log("Count of commands:" + commandsNumber);
                  for (int j = 0; j < commandsNumber; j++)
                  {
                    int command = input.readInt();
                    switch (command)
                    {
                      // Kind 1 carries an entity id and a sub-order. Sub-orders 1 and 18 also
                      // carry target x,y, which are read before the lookup so the buffer stays
                      // aligned even when the id does not resolve. A failed lookup or an
                      // unsuitable entity type is reported with a "[SE]" chat line.
                      case 1:
                        {
                          // an order to a unit or building
                          int id = input.readInt();
                          // Stored in the loop variable sub so the outer catch can include it in
                          // the status text.
                          switch (sub = input.readInt())
                          {
                            case 1:
                              {
                                int ox = input.readInt();
                                int oy = input.readInt();
                                Entity entity = game.world.findUnit(id, true);
                                if (entity != null && (entity.type == 0 || entity.type == 3))
                                {
                                  Order order = new Order();
                                  order.type = 1;
                                  order.target = new Point(ox, oy);
                                  entity.setCommand(order);
                                }
                                else
                                {
                                  sendChat("[SE]move(ID=" + id + ("," + entity) + ")");
                                }
                              }
                              break;

                            case 2:
                              {
                                Entity entity = game.world.findUnit(id, true);
                                // Only entities of type 1 are cast to Building, so repair is
                                // applied only to them.
                                if (entity != null && entity.type == 1)
                                {
                                  Building building = (Building) entity;
                                  building.repair();
                                }
                                else
                                {
                                  sendChat("[SE]repair(ID=" + id + ("," + entity) + ")");
                                }
                              }
                              break;

                            case 6:
                              {
                                Entity entity = game.world.findUnit(id, true);
                                if (entity != null && entity.type == 0)
                                {
                                  Order order = new Order();
                                  order.type = 6;
                                  entity.setCommand(order);
                                }
                                else
                                {
                                  sendChat("[SE]deploy(ID=" + id + ("," + entity) + ")");
                                }
                              }
                              break;

                            case 18:
                              {
                                int ox = input.readInt();
                                int oy = input.readInt();
                                Entity entity = game.world.findUnit(id, true);
                                if (entity != null && (entity.type == 0 || entity.type == 3))
                                {
                                  Order order = new Order();
                                  order.type = 18;
                                  order.target = new Point(ox, oy);
                                  entity.setCommand(order);
                                }
                                else
                                {
                                  sendChat("[SE]wait_carryall(ID=" + id + ("," + entity) + ")");
                                }
                              }
                              break;

                            default:
                              break;
                          }
                        }
                        break;

                      // Kind 2: player index and x,y, passed to palaceStrike for that player.
                      case 2:
                        {
                          int playerIndex = input.readInt();
                          int x = input.readInt();
                          int y = input.readInt();
                          System.out.println(playerIndex + " " + x + " " + y);
                          game.world.palaceStrike(x, y, game.world.getPlayer(playerIndex));
                        }
                        break;

                      // Kind 3: sender, building type and x,y. Any exception while reading or
                      // spawning is caught here and reported with the sender's player, so one bad
                      // command does not abort the whole turn.
                      case 3:
                        {
                          // a new building
                          int senderId = -1;
                          try
                          {
                            senderId = input.readInt();
                            int type = input.readInt();
                            int x = input.readInt();
                            int y = input.readInt();
                            game.world.trySpawn(new Building(type, game.world.getPlayer(senderId)), x, y, game.world.getPlayer(senderId));
                          }
                          catch (Exception ex1)
                          {
                            sendChat("[SE]bbuild(player=" + game.world.getPlayer(senderId) + ")");
                          }
                        }
                        break;

                      // Kind 4: building id, one ignored int, then the type to produce.
                      case 4:
                        {
                          // production inside a building
                          int id = input.readInt();
                          input.readInt();
                          int type = input.readInt();
                          Entity entity = game.world.findUnit(id, true);
                          if (entity != null && entity.type == 1)
                          {
                            Building building = (Building) entity;
                            building.produce(type);
                          }
                          else
                          {
                            sendChat("[SE]ubuild(ID=" + id + ("," + entity) + ")");
                          }
                        }
                        break;

                      // Any other kind consumes only its kind int.
                      default:
                        break;
                    }
                  }
                }

                // After the command block, more turn fields come straight from the socket: wind
                // x/y, poison flag, conversion delay, a board-changed flag and a worm flag.
                int wsx = connection.input.readInt();
                int wsy = connection.input.readInt();
                boolean poison = connection.input.readBoolean();
                int instances = connection.input.readInt();

                boolean changed = connection.input.readBoolean();
                // When the board changed, every player's flag is cleared on every cell, and then
                // each live unit paints itself back. With 4 players on a 64×64 board that is 16384
                // clearFlag calls. game.busy is raised for the whole rebuild.
                if (changed)
                {
                  game.busy = true;
                  Board board = game.world.getBoard();
                  for (int i = 0; i < game.getWorld().getPlayerCount(); i++)
                  {
                    for (int X = 0; X < board.getWidth(); X++)
                    {
                      for (int y = 0; y < board.getHeight(); y++)
                      {
                        board.clearFlag(X, y, i);
                      }
                    }
                  }
                  // Walks indices 0..unitCount()-1 through findUnit(i, false) and skips nulls.
                  for (int i = 0; i < game.world.unitCount(); i++)
                  {
                    Entity unit = game.world.findUnit(i, false);
                    if (unit != null)
                    {
                      unit.paint(board);
                    }
                  }

                  game.busy = false;
                }
                boolean worms = connection.input.readBoolean();
                // Three coordinate pairs are always read. A Chaser is placed only on terrain 0
                // with no unit present, and rejected pairs are still consumed.
                if (worms)
                {
                  for (int i = 0; i < 3; i++)
                  {
                    int _x = connection.input.readInt();
                    int _y = connection.input.readInt();
                    if (game.world.getBoard().getTerrain(_x, _y) == 0 && game.world.unitAt(_x, _y) == null)
                    {
                      Chaser chaser = new Chaser();
                      chaser.setPosition(new Point(_x, _y));
                      game.world.registerUnit(chaser);
                      System.out.println("ADD:" + _x + " " + _y);
                    }

                  }

                }
                // End-of-turn reset: the turn counter advances, the timer and battle points are
                // refilled, the world runs with 150 frozen ticks, and wait returns to NO so no
                // reconnect can fire.
                turn++;
                game.battlePoints = 100;
                Projectile.windX = wsx;
                Projectile.windY = wsy;
                Projectile.poison = poison;
                Projectile.conversionDelay = instances;
                game.statusText = game.statusAnimation;
                game.gameActive = true;
                game.timeLeft = 30;
                game.world.running = true;
                game.world.frozenTicks = 150;
                wait = NO;
                System.gc();
                synchronized (connection.output)
                {
                  writing = true;
                  // Opcode 11 acknowledges that the turn has been applied.
                  connection.output.writeInt(11);
                  connection.output.flush();
                  writing = false;
                }
              }
              catch (EOFException ex)
              {
                game.statusText = "EOFException";
                statusScreen.text = "EOFException";
                setDisplay(statusScreen);
              }
            }
          }
        }
        // The 1 ms sleep keeps the polling loop from spinning at full speed when no bytes are
        // available.
        try
        {
          Thread.sleep(1);
        }
        catch (InterruptedException ex)
        {
          ex.printStackTrace();
        }
      }
      catch (Exception ex)
      {
        // The text joins sub, task and the exception. With sub -1 and task 4 it starts "-14". The
        // connection is marked disconnected, which stops reads at the top of the loop, and writing
        // is cleared so senders are not left waiting.
        game.statusText = sub + "" + task + "" + ex;
        connection.connected = false;
        writing = false;
        ex.printStackTrace();
      }
      // The reconnect rules depend on the wait state. After 25000 ms without traffic in
      // WAIT_ANSWER_COMMANDS, the client reconnects, logs in again with opcode 12, the turn and
      // its saved credentials, then resends the stored batch. Java monitors are reentrant, so
      // sendCommands can lock connection.output again here.
      switch (wait)
      {
        case WAIT_ANSWER_COMMANDS:
          if (System.currentTimeMillis() - ping > 25000)
          {
            System.out.println("REconnect");
            try
            {
              synchronized (connection.output)
              {
                game.statusText = game.statusReconnecting;
                connection.reconnect();
                writing = true;
                connection.output.writeInt(12);
                connection.output.writeInt(turn);
                connection.output.writeUTF(logined);
                connection.output.writeUTF(savedPassword);
                connection.output.flush();
                writing = false;
                sendCommands(count, commands);
                ping = System.currentTimeMillis();
              }
            }
            catch (Exception ex)
            {
              ex.printStackTrace();
            }
          }
          break;

        // While waiting for the animation answer, the reconnect uses opcode 10 with the turn and
        // credentials and does not resend commands.
        case WAIT_ANSWER_ANIMATION:
          if (System.currentTimeMillis() - ping > 25000)
          {
            System.out.println("Reconnect");
            try
            {
              synchronized (connection.output)
              {
                game.statusText = game.statusReconnecting;
                connection.reconnect();
                writing = true;
                connection.output.writeInt(10);
                connection.output.writeInt(turn);
                connection.output.writeUTF(logined);
                connection.output.writeUTF(savedPassword);
                connection.output.flush();
                writing = false;
                ping = System.currentTimeMillis();
              }
            }
            catch (Exception ex)
            {
              ex.printStackTrace();
            }
          }
          break;
      }
    }
  }

  /**
   * Works only while inGame. It sends opcode 13, then runs the same teardown as opcode 12: the
   * game stops, ready is reset, system chat comes back, the turn goes to 0 and the stats screen is
   * shown.
   */
  final void leaveGame()
  {
    if (!inGame)
    {
      return;
    }
    synchronized (connection.output)
    {
      try
      {
        writing = true;
        connection.output.writeInt(13);
        connection.output.flush();
        game.running = false;
        lobbyScreen.readySent = false;
        inGame = false;
        chatPanel.useSystem = true;
        Player[] matchPlayers = new Player[game.world.getPlayerCount()];
        for (int i = 0; i < matchPlayers.length; i++)
        {
          matchPlayers[i] = game.world.getPlayer(i);
        }
        turn = 0;
        winScreen.setRecords(matchPlayers, false);
        previousDisplay = winScreen;
        setDisplay(winScreen);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      writing = false;
    }
  }

  /**
   * Works only outside a room. The profile screen is shown first and waits for other writers, then
   * opcode 17 is sent with logined. The answer is handled as opcode 18 in run.
   */
  final void requestProfile(String name)
  {
    if (inGame)
    {
      return;
    }
    synchronized (connection.output)
    {
      try
      {
        setDisplay(profileScreen);
        while (chatSending || writing || sendingCommands || connection.reconnecting)
        {
          try
          {
            Thread.sleep(1);
          }
          catch (InterruptedException ex1)
          {
            ex1.printStackTrace();
          }
        }
        profileScreen.showLoading = true;
        writing = true;
        connection.output.writeInt(17);
        connection.output.writeUTF(logined);
        connection.output.flush();
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
      writing = false;
    }
  }

  /**
   * Works only while inGame. It sends opcode 4, the turn, the command count, the byte length and
   * the bytes. For example, 3 commands in 40 bytes go out as ints 4, turn, 3, 40 followed by 40
   * bytes. wait becomes WAIT_ANSWER_COMMANDS only after a successful flush.
   */
  final void sendCommands(int count, byte[] cs)
  {
    if (!inGame)
    {
      return;
    }
    synchronized (connection.output)
    {
      try
      {
        while (chatSending || writing || sendingCommands || connection.reconnecting)
        {
          try
          {
            Thread.sleep(1);
          }
          catch (InterruptedException ex1)
          {
            ex1.printStackTrace();
          }
        }
        // The batch is stored before writing so that a timeout reconnect in run can resend exactly
        // the same bytes.
        commands = cs;
        this.count = count;
        game.statusText = game.statusSending;
        // The reply timeout counts from the moment of sending.
        ping = System.currentTimeMillis();
        sendingCommands = true;
        connection.output.writeInt(4);
        connection.output.writeInt(turn);
        connection.output.writeInt(count);
        connection.output.writeInt(cs.length);
        connection.output.write(cs);
        connection.output.flush();
        wait = WAIT_ANSWER_COMMANDS;
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
      sendingCommands = false;
    }
  }

  /**
   * Ignored while already in a room. It sends opcode 2 with the map index and the player count,
   * and the status screen it shows is what the opcode 5 handler later swaps for the lobby.
   */
  final void createGame(int selectedMap, int selectedPlayers)
  {
    if (inGame)
    {
      System.out.println("return");
      return;
    }
    synchronized (connection.output)
    {
      try
      {
        statusScreen.text = "Creating game....";
        setDisplay(statusScreen);

        while (writing || chatSending)
        {
          try
          {
            System.out.println("Wait");
            Thread.sleep(1);
          }
          catch (InterruptedException ex1)
          {
            ex1.printStackTrace();
          }
        }
        chatPanel.useSystem = false;
        writing = true;
        connection.output.writeInt(2);
        connection.output.writeInt(selectedMap);
        connection.output.writeInt(selectedPlayers);
        connection.output.flush();
        // Set only after a successful flush, so the lobby roster from opcode 5 is displayed only
        // once the request is out.
        inGame = true;
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
      writing = false;
    }
  }

  /**
   * Works only while inGame. It sends opcode 5 with the house number. writing is cleared after the
   * lock is released, on both success and failure.
   */
  final void selectHouse(int house)
  {
    if (!inGame)
    {
      return;
    }
    try
    {
      synchronized (connection.output)
      {
        while (chatSending || sendingCommands || writing)
        {
          try
          {
            Thread.sleep(1);
          }
          catch (InterruptedException ex1)
          {
            ex1.printStackTrace();
          }
        }
        writing = true;
        connection.output.writeInt(5);
        connection.output.writeInt(house);
        connection.output.flush();
      }
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }
    writing = false;
  }

  /**
   * Works only while inGame. It sends the bare opcode 6.
   */
  final void sendReady()
  {
    if (!inGame)
    {
      return;
    }
    try
    {
      synchronized (connection.output)
      {
        while (chatSending || sendingCommands || writing)
        {
          try
          {
            Thread.sleep(1);
          }
          catch (InterruptedException ex1)
          {
            ex1.printStackTrace();
          }
        }
        writing = true;
        connection.output.writeInt(6);
        connection.output.flush();
      }
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }
    writing = false;
  }

  /**
   * inGame is cleared before opcode 14 is written. The status screen it shows lets the next opcode
   * 4 list switch straight to the game list.
   */
  final void leaveRoom()
  {
    if (!inGame)
    {
      return;
    }
    synchronized (connection.output)
    {
      inGame = false;
      while (chatSending || writing || sendingCommands)
      {
        try
        {
          Thread.sleep(1);
        }
        catch (InterruptedException ex1)
        {
          ex1.printStackTrace();
        }
      }
      lobbyScreen.readySent = false;
      chatPanel.useSystem = true;
      writing = true;
      try
      {
        connection.output.writeInt(14);
        statusScreen.text = "Обновление списка";
        setDisplay(statusScreen);
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
      writing = false;
    }
  }

  final void showNewGame()
  {
    setDisplay(newGameScreen);
  }

  /**
   * inGame is set before writing, so the roster from opcode 5 is accepted. It sends opcode 3 with
   * the game index. The parameter hides the GameCanvas field named game.
   */
  final void joinGame(int game)
  {
    if (inGame)
    {
      return;
    }
    try
    {
      synchronized (connection.output)
      {
        inGame = true;
        statusScreen.text = "Connect to game...";
        setDisplay(statusScreen);
        while (chatSending || writing || sendingCommands)
        {
          try
          {
            Thread.sleep(1);
          }
          catch (InterruptedException ex1)
          {
            ex1.printStackTrace();
          }
        }
        chatPanel.useSystem = false;
        writing = true;
        connection.output.writeInt(3);
        connection.output.writeInt(game);
        connection.output.flush();
      }
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }
    writing = false;
  }

  /**
   * A null argument keeps the earlier return target.
   */
  final void showChat(Displayable previous)
  {
    if (previous != null)
    {
      previousDisplay = previous;
    }
    setDisplay(chatPanel);
    chatPanel.repaint();
  }

  public void previous()
  {
    if (previousDisplay != null)
    {
      setDisplay(previousDisplay);
    }
  }

  /**
   * Used by the turn handler to report commands it could not apply. It sends opcode 7 with logined
   * and the text, and echoes the line locally. The line is prefixed with the lobby slot, the
   * player's race or "-1", followed by the login. Empty text is ignored.
   */
  private void sendChat(String text)
  {
    synchronized (connection.output)
    {
      if (text.length() != 0)
      {
        try
        {
          chatSending = true;
          connection.output.writeInt(7);
          connection.output.writeUTF(logined);
          connection.output.writeUTF(text);
          if (inGame)
          {
            if (game.world == null)
            {
              chatPanel.addMessage((lobbyScreen.selectedSlot + logined) + ": " + text, !inGame);
            }
            else
            {
              chatPanel.addMessage((game.world.getPlayer(GameCanvas.playerId).race + logined) + ": " + text, !inGame);
            }
          }
          else
          {
            chatPanel.addMessage("-1" + logined + ": " + text, !inGame);
          }
          connection.output.flush();
          chatSending = false;
        }
        catch (IOException ex)
        {
          chatSending = false;
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * Handles both the chat box and the login form. Chat is sent like sendChat, then the box is
   * cleared and the chat panel is shown even if sending failed. A form submission needs both
   * fields filled in, and the form title decides between login (opcode 0) and registration (opcode
   * 1).
   */
  public void commandAction(Command command, Displayable screen)
  {
    if (screen == chatMessage)
    {
      try
      {
        synchronized (connection.output)
        {
          ping = System.currentTimeMillis();

          if (chatMessage.getString().length() != 0)
          {
            chatSending = true;
            connection.output.writeInt(7);
            connection.output.writeUTF(logined);
            connection.output.writeUTF(chatMessage.getString());
            if (inGame)
            {
              if (game.world == null)
              {
                chatPanel.addMessage((lobbyScreen.selectedSlot + logined) + ": " + chatMessage.getString(), !inGame);
              }
              else
              {
                chatPanel.addMessage((game.world.getPlayer(GameCanvas.playerId).race + logined) + ": " + chatMessage.getString(), !inGame);
              }
            }
            else
            {
              chatPanel.addMessage("-1" + logined + ": " + chatMessage.getString(), !inGame);
            }
            connection.output.flush();
          }
          chatMessage.setString("");
          chatSending = false;
          game.setFullScreenMode(true);
          showChat(null);
        }
      }
      catch (Exception ex)
      {
        chatSending = false;
        showChat(null);
        ex.printStackTrace();
      }
    }

    if (screen == form && !inGame)
    {
      if (login.getString().length() == 0 || password.getString().length() == 0)
      {
        return;
      }
      // The credentials are kept before the server answers, because reconnect needs them later.
      String name = logined = login.getString();
      String pass = savedPassword = password.getString();
      if (form.getTitle().equals("Вход"))
      {
        try
        {
          synchronized (connection.output)
          {
            statusScreen.text = "Входим...";
            setDisplay(statusScreen);
            connection.output.writeInt(0);
            connection.output.writeInt(CODE);
            connection.output.writeUTF(name);
            connection.output.writeUTF(pass);
            connection.output.flush();
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
      else
      {
        try
        {
          synchronized (connection.output)
          {
            statusScreen.text = "Регистрируемся...";
            setDisplay(statusScreen);
            connection.output.writeInt(1);
            connection.output.writeInt(CODE);
            connection.output.writeUTF(name);
            connection.output.writeUTF(pass);
            connection.output.flush();
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }

    }
    // Both fields are cleared after any handled command, including chat sends. An empty-field
    // submission returns early and keeps them.
    login.setString("");
    password.setString("");
  }

  /**
   * Lets other classes reach the Display object, which is private to this MIDlet.
   */
  static Display getDisplay(DuneRebirth pMidlet)
  {
    return pMidlet.display;
  }
  }
