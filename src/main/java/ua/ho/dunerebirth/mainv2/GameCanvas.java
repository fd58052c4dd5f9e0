package ua.ho.dunerebirth.mainv2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.Animation;
import unnamed.Board;
import unnamed.Building;
import unnamed.Entity;
import unnamed.GameEngine;
import unnamed.Mover;
import unnamed.ObjectList;
import unnamed.Player;
import unnamed.Projectile;
import unnamed.SurfaceMap;
import unnamed.Unit;
import unnamed.View;

/**
 * In-game canvas of a match.
 *
 * Runs its own thread ({@link Runnable#run()}) that:
 *   - advances the simulation while the engine is running
 *   - draws the map, buildings, units, projectiles, movers, effects and the HUD
 *   - hands the commands collected in {@link #commandBuffer} to the MIDlet when the turn timer runs out
 *
 * Key events select objects through {@link MapView} and write command packets into
 * {@link #commandBuffer}. The volatile flags {@code rendering}, {@code writing} and
 * {@code inputBusy} coordinate the render thread with the input handlers.
 */
public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable, View {

  // ------------------------------------------------------------------ //
  //  Static player / colour state
  // ------------------------------------------------------------------ //

  /** Index of the local player. */
  public static int playerId;

  public static int[] palette = { -10855846, -14145496, -10998768, -10998768, 0, -10998768, -14145496, -10855846 };

  /** Colour per race, used for the overview frame. */
  public static int[] colorTable = { -4390912, -16728832, -16758050, -7077666, -7058944 };

  // ------------------------------------------------------------------ //
  //  Threading flags
  // ------------------------------------------------------------------ //

  /** Keeps the render thread looping. */
  boolean running = false;

  /** Set while a frame is being drawn. */
  private volatile boolean rendering;

  /** Set while a key release is being processed; the renderer waits for it. */
  private volatile boolean inputBusy;

  /** Set while a command packet is being written to {@link #commandStream}. */
  private volatile boolean writing;

  // ------------------------------------------------------------------ //
  //  Assets / viewport
  // ------------------------------------------------------------------ //

  private DuneRebirth game;        // owning MIDlet
  private int width;               // canvas width in pixels
  private int height;              // canvas height in pixels
  public Graphics graphics;        // off-screen graphics of this canvas
  private Font font;               // font set on the graphics
  private Ticker fpsCounter;       // frames counted per second

  SurfaceMap mapRenderer;          // draws the map layers
  private Board board;             // board of the active map
  public GameEngine world;         // simulation world (set before startGame)
  private MapView viewport;        // scrollable camera / input mode manager

  // ------------------------------------------------------------------ //
  //  Transient selection state
  // ------------------------------------------------------------------ //

  private Entity selectedObject;    // entity picked under the cursor
  private Unit currentUnit;         // last Unit handled by the renderer or input
  private Building currentBuilding; // last Building handled by the renderer or input
  private Projectile selectedProjectile; // last Projectile handled
  private int pendingBuildIndex;    // building type index queued for placement
  private ObjectList selection;     // currently selected objects
  private Player localPlayer;        // the player object for the local human player

  // ------------------------------------------------------------------ //
  //  Timing state
  // ------------------------------------------------------------------ //

  private boolean initialized = false;   // true once startGame() has run
  volatile boolean busy;                  // while set, the renderer waits before drawing
  private long nextTickTime;              // wall-clock timestamp for the next simulation tick

  // ------------------------------------------------------------------ //
  //  Sprite index tables
  // ------------------------------------------------------------------ //

  /** Frame column and row per facing. */
  private byte[][] spriteOffsets = { {0,0}, {1,0}, {0,5}, {1,5}, {0,3}, {1,3}, {0,6}, {1,6} };

  /** Frame column and row per facing and movement step, used when {@code Unit.maxLevel} of the subtype is 0. */
  private byte[][] frameIndices = {
      {0,0},{1,0},{2,0},{3,0},{4,0},{5,0},{3,0},{4,0},{5,0},
      {3,0},{4,0},{5,0},{6,0},{7,0},{8,0},{3,2},{4,2},{5,2},
      {3,2},{4,2},{5,2},{3,2},{4,2},{5,2}
  };

  /** Maps unit subtype (0–16) to a SpriteLoader unit-sheet index, or −1 for no sprite. */
  private byte[] typeToSprite = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 8, 3, 10, 11, -1, 12, 13 };

  // ------------------------------------------------------------------ //
  //  Effect lists
  // ------------------------------------------------------------------ //

  private ObjectList effects;     // explosion animations drawn above the units
  private ObjectList overlays;    // crater and wreck animations drawn below the units
  private ObjectList wormEffects; // animations spawned by event 4

  /** Maps building subtype (0–12) to a SpriteLoader prebuild-sprite index. */
  private byte[] prebuildSpriteIndex = { 0, 0, 0, 1, 1, 0, 0, 2, 2, 3, 0, 0, 1 };

  /** Maps projectile subtype (0–8) to a SpriteLoader explosion index, or −1 if none. */
  private byte[] explosionSpriteIndex = { 0, 1, 1, -1, 2, 2, 1, 3, 3 };

  // ------------------------------------------------------------------ //
  //  Render buffers
  // ------------------------------------------------------------------ //

  private int[] shadowPixels;    // overview layer from mapRenderer.overlayColors
  public static int[] visibility; // per-cell array, cleared on start
  private int[] overlayPixels;   // overview layer from world.cellTypes
  private int[] terrainPixels;   // overview layer from mapRenderer.tileColors

  // ------------------------------------------------------------------ //
  //  Game flow state
  // ------------------------------------------------------------------ //

  /** When {@code true}, the overview is drawn and the cursor moves five cells per key. */
  private boolean overviewShown = false;

  /** Whether frames are drawn; cleared while the base menu is shown. */
  boolean renderEnabled = true;

  /** Seconds remaining in the current turn. */
  int timeLeft = 30;

  /** Wall-clock timestamp for the next one-second countdown tick. */
  private long nextSecondTime;

  /** {@code true} while commands can be given in the current turn. */
  volatile boolean gameActive;

  // ------------------------------------------------------------------ //
  //  Command buffer (outgoing commands)
  // ------------------------------------------------------------------ //

  /** Raw byte stream of serialised command packets waiting to be sent. */
  public ByteArrayOutputStream commandBuffer;

  /** Data-output wrapper around {@link #commandBuffer}. */
  private DataOutputStream commandStream;

  /** Number of commands written. */
  int commandCount;

  // ------------------------------------------------------------------ //
  //  Status texts
  // ------------------------------------------------------------------ //

  public String statusTurn = "Ход";

  public String statusAnimation = "Aнимация";

  public String statusWaiting = "Ждём ответ сервера";

  public String statusSending = "Отправка команд";

  public String statusReceiving = "Получениe команд";

  public String statusReconnecting = "Переподключение";

  // ------------------------------------------------------------------ //
  //  HUD state
  // ------------------------------------------------------------------ //

  /** Status line drawn in the HUD. */
  public String statusText;

  /** {@code true} when an unread chat message is waiting. */
  public boolean chatUnread;

  /** Points available for building placement. */
  public int battlePoints;

  /** Timestamp of the last key press; separates short and long presses. */
  private long lastKeyTime;

  // ------------------------------------------------------------------ //
  //  Constructor
  // ------------------------------------------------------------------ //

  /**
   * Constructs a full-screen canvas that keeps key events and prepares its
   * graphics context and command streams.
   *
   * @param game owning MIDlet reference (must not be null)
   */
  public GameCanvas(DuneRebirth game) {
    // false keeps key events going to keyPressed, keyRepeated and keyReleased.
    super(false);
    setFullScreenMode(true);
    this.game = game;
    this.width  = getWidth();
    this.height = getHeight();
    this.graphics = getGraphics();
    this.fpsCounter = new Ticker();
    graphics.setFont(game.font);
    // The clip is set to the whole canvas once and is not changed anywhere else in this class.
    graphics.setClip(0, 0, width, height);
    this.font = graphics.getFont();
    this.commandBuffer  = new ByteArrayOutputStream();
    // commandCount counts the packets in commandBuffer, and the two are passed together to
    // sendCommands.
    this.commandStream  = new DataOutputStream(commandBuffer);
    this.commandCount   = 0;
  }

  // ------------------------------------------------------------------ //
  //  Render loop
  // ------------------------------------------------------------------ //

  /**
   * Render and logic loop.
   *
   * Each pass:
   * <ol>
   *   <li>Counts the turn timer down once a second.</li>
   *   <li>Advances the simulation every 50 ms while the engine is running.</li>
   *   <li>Draws terrain, buildings, units, projectiles, movers, effects and HUD.</li>
   *   <li>Hands the written commands to the MIDlet when the timer reaches zero.</li>
   * </ol>
   */
  public final void run() {
    boolean gameOver;
    nextTickTime = System.currentTimeMillis();
    // The engine is given this canvas before the first tick.
    world.canvas = this;

    while (running) {
      // Without startGame() the effect lists and the viewport are unset, so the thread ends
      // instead of looping.
      if (!initialized) return;
      try {
        long now = System.currentTimeMillis();

        // Update the one-second turn countdown
        if (nextSecondTime < now && timeLeft > 0 && gameActive && !world.running) {
          timeLeft--;
          // This is scheduled from the current time, so a stalled loop drops seconds rather than
          // catching up. The countdown only runs while orders can be given and the engine is idle.
          nextSecondTime = System.currentTimeMillis() + 1000L;
        }

        // Advance the simulation one tick
        if (now >= nextTickTime && world.running) {
          world.tick();
          // The next tick is scheduled from the time after tick() returns, so ticks are at least
          // 50 ms apart and a slow tick delays the next one rather than bunching them.
          nextTickTime = System.currentTimeMillis() + 50L;

          // The local player is out once only subtype-8 buildings and no active units remain
          gameOver = false;
          Player mainPlayer = world.getPlayer(GameCanvas.playerId);
          // With no buildings and no active units the player is out at once; otherwise the
          // buildings are scanned.
          if (mainPlayer.buildingList.size() != 0 || mainPlayer.countActive() != 0) {
            int i = 0;
            while (true) {
              if (i >= mainPlayer.buildingList.size()) {
                // Every building is subtype 8, so the player survives only while countActive() is
                // non-zero.
                if (mainPlayer.countActive() != 0) break;
                gameOver = true;
                break;
              }
              Building building;
              // Any building whose subtype is not 8 keeps the player in the game. The scan stops
              // at the first one and leaves gameOver false.
              if ((building = (Building) mainPlayer.buildingList.get(i)).getSubtype() != 8) break;
              i++;
            }
          } else {
            gameOver = true;
          }

          if (gameOver) {
            game.leaveGame();
            running = false;
          }
        }

        if (this.isShown() && renderEnabled) {
          // --- Begin frame ---
          graphics.setColor(0x000000);
          graphics.fillRect(0, 0, width, height);
          graphics.setColor(0xFF0000);
          graphics.setColor(0x00FF00);

          // Wait for input thread to finish before we read shared state
          while (inputBusy || busy) {
            Thread.sleep(1L);
          }

          rendering = true;
          // The two extra cells cover partly visible cells at the edges. A 240 by 320 screen draws
          // 12 by 15 cells.
          this.mapRenderer.draw(graphics, viewport.scrollX, viewport.scrollY,
              width / 24 + 2, height / 24 + 2);

          // --- Overlay animations ---
          int i5 = 0;
          while (i5 < overlays.size()) {
            Animation animation;
            int ax = (animation = (Animation) overlays.get(i5)).getX();
            int ay = animation.getY();
            // Animations keep map pixel coordinates. They are moved into screen space only for
            // painting and then restored, so the stored position never depends on the scroll.
            // Example: x 480 with scrollX 5 paints at 480 - 120 = 360.
            animation.setPosition(ax - viewport.scrollX * 24, ay - viewport.scrollY * 24);
            animation.nextFrame();
            animation.paint(graphics, null);
            animation.setPosition(ax, ay);
            if (animation.getFrame() == animation.getFrameCount() - 1) overlays.remove(animation);
            else i5++;
          }

          // --- Buildings ---
          Entity[] visibleEntities = world.getBoard()
              .getUnitsIn(viewport.scrollX - 2, viewport.scrollY - 2,
                  width / 24 + 4, height / 24 + 4);

          // This is the first of two passes over the same array. Buildings are drawn here and
          // units in the next pass, so units are always painted over buildings.
          int i6 = 0;
          while (i6 < visibleEntities.length) {
            Entity entity;
            if ((entity = visibleEntities[i6]) != null && entity.health > 0.0f) {
              switch (entity.getType()) {
                case 1:
                  this.currentBuilding = (Building) entity;
                  // Subtype-1 buildings are not drawn in this pass.
                  if (currentBuilding.getSubtype() != 1) {
                    if (currentBuilding.getCommand().type == 0) {
                      // Command type 0: draw the prebuild sprite only
                      SpriteLoader.prebuildSprites[prebuildSpriteIndex[entity.getSubtype()]]
                          .setPosition((currentBuilding.getPosition().getX() - viewport.scrollX) * 24,
                              (currentBuilding.getPosition().getY() - viewport.scrollY) * 24);
                      SpriteLoader.prebuildSprites[prebuildSpriteIndex[entity.getSubtype()]]
                          .paint(this.graphics, null);
                    } else {
                      // Only subtypes 7 and 8 turn their base sprite by facing, and only they get
                      // no flag.
                      if (currentBuilding.getSubtype() == 7 || currentBuilding.getSubtype() == 8) {
                        SpriteLoader.baseSprites[entity.getSubtype()].setFrameColumn(entity.facing);
                      }
                      SpriteLoader.baseSprites[entity.getSubtype()]
                          .setPosition((currentBuilding.getPosition().getX() - viewport.scrollX) * 24,
                              (currentBuilding.getPosition().getY() - viewport.scrollY) * 24);
                      // The flag goes on the bottom row of the footprint, 7 pixels down. Example:
                      // height 2 at screen row 3 gives y = (3 + 2 - 1) * 24 + 7 = 103.
                      SpriteLoader.flagSprites[entity.getOwner().id]
                          .setPosition((currentBuilding.getPosition().getX() - viewport.scrollX) * 24,
                              (currentBuilding.getPosition().getY() - viewport.scrollY + currentBuilding.height - 1) * 24 + 7);
                      SpriteLoader.baseSprites[entity.getSubtype()].paint(this.graphics, null);

                      if (currentBuilding.getSubtype() != 7 && currentBuilding.getSubtype() != 8) {
                        SpriteLoader.flagSprites[entity.getOwner().id]
                            .setPosition((currentBuilding.getPosition().getX() - viewport.scrollX) * 24,
                                (currentBuilding.getPosition().getY() - viewport.scrollY + currentBuilding.height - 1) * 24 + 7);
                        SpriteLoader.flagSprites[entity.getOwner().id].paint(this.graphics, null);
                      }

                      // Icon on the local player's subtype-2 buildings while its power is not positive
                      if (currentBuilding.subtype == 2 && this.localPlayer.power <= 0
                          && currentBuilding.owner == this.localPlayer) {
                        SpriteLoader.noPowerIcon.draw(this.graphics,
                            (currentBuilding.getPosition().getX() - viewport.scrollX) * 24 + 16,
                            (currentBuilding.getPosition().getY() - viewport.scrollY) * 24 + 16, 0);
                      }
                    }
                  }
                  break;
              }
            }
            i6++;
          }

          // --- Units ---
          i6 = 0;
          while (i6 < visibleEntities.length) {
            Entity entity;
            if ((entity = visibleEntities[i6]) != null && entity.health > 0.0f) {
              switch (entity.getType()) {
                case 0:
                  // Subtype 14 maps to -1 in typeToSprite and has no unit sheet, so it must stay
                  // excluded here or the sheet index would be out of range.
                  if (entity.subtype != 0xe) {
                    this.currentUnit = (Unit) entity;
                    if (!this.currentUnit.carried) {
                      if (this.currentUnit.getCommand().type == 5) {
                        // Command type 5: columns shifted by two
                        SpriteLoader.unitSprites[this.typeToSprite[entity.getSubtype()]][entity.getOwner().id]
                            .setFrameColumn((byte) (this.spriteOffsets[entity.facing][0] + 2));
                      } else {
                        SpriteLoader.unitSprites[this.typeToSprite[entity.getSubtype()]][entity.getOwner().id]
                            .setFrameColumn(this.spriteOffsets[entity.facing][0]);
                      }
                      SpriteLoader.unitSprites[this.typeToSprite[entity.getSubtype()]][entity.getOwner().id]
                          .setFrameRow(this.spriteOffsets[entity.facing][1]);

                      // While moveProgress is below 1, the unit is drawn between lastPosition and
                      // the next cell along Unit.directions[facing]. Example: progress 0.5 with
                      // direction (1, 0) adds 12 pixels to x.
                      if (this.currentUnit.moveProgress < 1.0f && this.currentUnit.lastPosition != null) {
                        // Mid-move: interpolate position; step frames if the subtype has no levels
                        if (Unit.maxLevel[entity.getSubtype()] == 0) {
                          // facing * 3 selects the three movement frames of that facing, and 2 *
                          // moveProgress + 0.4 truncates to 0 below 0.3, to 1 below 0.8 and to 2
                          // from 0.8 on. A step therefore always ends on the third frame.
                          // frameIndices needs 8 facings times 3 entries, which is 24.
                          SpriteLoader.unitSprites[this.typeToSprite[entity.getSubtype()]][entity.getOwner().id]
                              .setFrameColumn(this.frameIndices[entity.facing * 3
                                  + (int) (2.0f * this.currentUnit.moveProgress + 0.4f)][0]);
                          SpriteLoader.unitSprites[this.typeToSprite[entity.getSubtype()]][entity.getOwner().id]
                              .setFrameRow(this.frameIndices[entity.facing * 3
                                  + (int) (2.0f * this.currentUnit.moveProgress + 0.4f)][1]);
                        }
                        // Sprites larger than a cell are centred on it. A 36-pixel-wide sprite is
                        // shifted left by (36 - 24) / 2 = 6.
                        SpriteLoader.unitSprites[this.typeToSprite[entity.getSubtype()]][entity.getOwner().id]
                            .setPosition((int) ((this.currentUnit.lastPosition.getX() - viewport.scrollX) * 24
                                + 24.0f * this.currentUnit.moveProgress * Unit.directions[this.currentUnit.facing][0]
                                - (SpriteLoader.unitSprites[this.typeToSprite[entity.getSubtype()]][entity.getOwner().id].getWidth() - 24) / 2),
                            (int) ((this.currentUnit.lastPosition.getY() - viewport.scrollY) * 24
                                + 24.0f * this.currentUnit.moveProgress * Unit.directions[this.currentUnit.facing][1]
                                - (SpriteLoader.unitSprites[this.typeToSprite[entity.getSubtype()]][entity.getOwner().id].getHeight() - 24) / 2));
                      } else {
                        // Stationary: draw at tile-aligned position
                        if (Unit.maxLevel[entity.getSubtype()] == 0) {
                          SpriteLoader.unitSprites[this.typeToSprite[entity.getSubtype()]][entity.getOwner().id]
                              .setFrameColumn(this.frameIndices[entity.facing * 3][0]);
                          SpriteLoader.unitSprites[this.typeToSprite[entity.getSubtype()]][entity.getOwner().id]
                              .setFrameRow(this.frameIndices[entity.facing * 3][1]);
                        }
                        SpriteLoader.unitSprites[this.typeToSprite[entity.getSubtype()]][entity.getOwner().id]
                            .setPosition((entity.getPosition().getX() - viewport.scrollX) * 24
                                - (SpriteLoader.unitSprites[this.typeToSprite[entity.getSubtype()]][entity.getOwner().id].getWidth() - 24) / 2,
                                (entity.getPosition().getY() - viewport.scrollY) * 24
                                - (SpriteLoader.unitSprites[this.typeToSprite[entity.getSubtype()]][entity.getOwner().id].getHeight() - 24) / 2);
                      }
                      SpriteLoader.unitSprites[this.typeToSprite[entity.getSubtype()]][entity.getOwner().id]
                          .paint(this.graphics, null);

                      // Frame units of other players of the same race
                      if (entity.owner.race == localPlayer.race && entity.owner.id != GameCanvas.playerId) {
                        graphics.setColor(16776960);
                        graphics.drawRect((entity.getPosition().getX() - viewport.scrollX) * 24,
                            (entity.getPosition().getY() - viewport.scrollY) * 24, 24 * entity.width - 1, 24 * entity.height - 1);
                      }
                      graphics.setColor(0xFF0000);
                    }
                  }
                  break;
              }
            }
            i6++;
          }

          // --- Event-4 effects ---
          i6 = 0;
          while (i6 < wormEffects.size()) {
            Animation animation;
            int ax = (animation = (Animation) wormEffects.get(i6)).getX();
            int ay = animation.getY();
            animation.setPosition(ax - viewport.scrollX * 24, ay - viewport.scrollY * 24);
            animation.nextFrame();
            animation.paint(graphics, null);
            animation.setPosition(ax, ay);
            if (animation.getFrame() == animation.getFrameCount() - 1) wormEffects.remove(animation);
            else i6++;
          }

          // --- Projectiles ---
          i6 = 0;
          while (i6 < world.unitCount()) {
            Entity entity;
            if ((entity = world.findUnit(i6, false)) != null) {
              switch (entity.getType()) {
                case 2:
                  // The pixel position is the origin cell plus travelled cells along the heading,
                  // with x using -sin and y using +cos. The shift is scaled by travelled /
                  // totalDistance. Example: heading 0, travelled 2 of 4 and shiftY 8 give y =
                  // originY * 24 + 48 + 4.
                  this.selectedProjectile = (Projectile) entity;
                  // Pixel position along the flight path
                  float projX = (float) (selectedProjectile.origin.getX() * 24
                      - Math.sin(selectedProjectile.heading) * selectedProjectile.travelled * 24.0
                      + selectedProjectile.shiftX / (selectedProjectile.totalDistance / selectedProjectile.travelled));
                  float projY = (float) (selectedProjectile.origin.getY() * 24
                      + Math.cos(selectedProjectile.heading) * selectedProjectile.travelled * 24.0
                      + selectedProjectile.shiftY / (selectedProjectile.totalDistance / selectedProjectile.travelled));
                  // Any exception while choosing the shell frame is dropped, and the shell is
                  // still positioned and painted with its current frame.
                  try {
                    if (SpriteLoader.shellSprites[entity.getSubtype()].getFrameCount() != 1) {
                      SpriteLoader.shellSprites[entity.getSubtype()].setFrameColumn(this.spriteOffsets[entity.facing][0]);
                      SpriteLoader.shellSprites[entity.getSubtype()].setFrameRow(this.spriteOffsets[entity.facing][1]);
                    }
                  } catch (Exception x) {
                    // ignored
                  }
                  // The + 12 puts the sprite's centre on the middle of the cell that the position
                  // refers to.
                  SpriteLoader.shellSprites[entity.getSubtype()]
                      .setPosition((int) (projX - viewport.scrollX * 24) + 12
                          - SpriteLoader.shellSprites[entity.getSubtype()].getWidth() / 2,
                          (int) (projY - viewport.scrollY * 24 + 12.0f
                              - SpriteLoader.shellSprites[entity.getSubtype()].getHeight() / 2));
                  SpriteLoader.shellSprites[entity.getSubtype()].paint(this.graphics, null);
                  break;
              }
            }
            i6++;
          }

          // --- Movers ---
          int i9 = 0;
          while (i9 < world.movers.size()) {
            float moverX, moverY;
            Mover mover = (Mover) world.movers.get(i9);
            if (mover.command.type == 1) {
              // Command type 1: position along the heading
              moverX = (float) (mover.position.getX() * 24
                  - Math.sin(mover.heading) * mover.progress * 24.0);
              moverY = (float) (mover.position.getY() * 24
                  + Math.cos(mover.heading) * mover.progress * 24.0);
            } else {
              // Otherwise at its tile
              moverX = mover.position.getX() * 24;
              moverY = mover.position.getY() * 24;
            }
            SpriteLoader.carryallSprites[mover.owner.id].setFrameColumn(this.spriteOffsets[mover.facing][0]);
            SpriteLoader.carryallSprites[mover.owner.id].setFrameRow(this.spriteOffsets[mover.facing][1]);
            SpriteLoader.carryallSprites[mover.owner.id]
                .setPosition((int) (moverX - viewport.scrollX * 24) + 12
                    - SpriteLoader.carryallSprites[mover.owner.id].getWidth() / 2,
                    (int) (moverY - viewport.scrollY * 24 + 12.0f
                        - SpriteLoader.carryallSprites[mover.owner.id].getHeight() / 2));
            SpriteLoader.carryallSprites[mover.owner.id].paint(this.graphics, null);
            i9++;
          }

          // Advance flag animation frames
          int i12 = 0;
          // Flags advance one frame per drawn frame, after the building pass has painted them, so
          // their speed follows the frame rate.
          while (i12 < SpriteLoader.flagSprites.length) {
            SpriteLoader.flagSprites[i12].nextFrame();
            i12++;
          }

          // --- Explosion effects ---
          int i13 = 0;
          while (i13 < effects.size()) {
            Animation animation;
            int ax = (animation = (Animation) effects.get(i13)).getX();
            int ay = animation.getY();
            animation.setPosition(ax - viewport.scrollX * 24, ay - viewport.scrollY * 24);
            animation.nextFrame();
            animation.paint(graphics, null);
            animation.setPosition(ax, ay);
            if (animation.getFrame() == animation.getFrameCount() - 1) effects.remove(animation);
            else i13++;
          }

          // --- Upper map layer ---
          mapRenderer.drawHidden(graphics, viewport.scrollX, viewport.scrollY,
              width / 24 + 2, height / 24 + 2);

          this.viewport.render(graphics);

          // Placement preview: tint footprint green/red based on validity
          if (this.viewport.mode == 3) {
            // The preview uses the same canSpawn call and arguments that guard the placement
            // command in keyReleased, so green means FIRE will place the building.
            if (this.board.canSpawn(this.pendingBuildIndex,
                this.viewport.cursorX, this.viewport.cursorY, -1, this.localPlayer)) {
              graphics.setColor(0x00FF00);
            } else {
              graphics.setColor(0xFF0000);
            }
            graphics.fillRect(this.viewport.pixelX, this.viewport.pixelY,
                Building.alternateFootprints[this.pendingBuildIndex][0] * 24,
                Building.alternateFootprints[this.pendingBuildIndex][1] * 24);
          }

          // Overview: pixel layers plus the frame of the visible area
          if (overviewShown) {
            // The pixel layers need unitCounts[6] to be non-zero and positive power. The
            // frame of the visible area is drawn either way.
            if (this.localPlayer.unitCounts[6] != 0 && this.localPlayer.power > 0) {
              graphics.drawRGB(this.terrainPixels, 0, this.board.width,
                  this.getWidth() / 2 - this.board.width / 2,
                  this.getHeight() / 2 - this.board.height / 2,
                  this.board.width, this.board.height, true);
              graphics.drawRGB(this.overlayPixels, 0, this.board.width,
                  this.getWidth() / 2 - this.board.width / 2,
                  this.getHeight() / 2 - this.board.height / 2,
                  this.board.width, this.board.height, true);
              graphics.drawRGB(this.shadowPixels, 0, this.board.width,
                  this.getWidth() / 2 - this.board.width / 2,
                  this.getHeight() / 2 - this.board.height / 2,
                  this.board.width, this.board.height, true);
            }
            this.graphics.setColor(colorTable[this.localPlayer.race]);
            // The overview has one pixel per map cell, so the scroll offset moves the frame by
            // cells and its size is the screen measured in cells.
            this.graphics.drawRect(
                this.getWidth() / 2 - this.board.width / 2 + this.viewport.scrollX,
                this.getHeight() / 2 - this.board.height / 2 + this.viewport.scrollY,
                this.getWidth() / 24, this.getHeight() / 24);
          }

          // --- HUD ---
          graphics.setColor(0xFFFFFF);
          graphics.drawString(localPlayer.resources + "",
              this.getWidth() - font.stringWidth(localPlayer.resources + "") - 24, 0, 0);
          graphics.drawString("Время:" + timeLeft, 14, 0, 0);

          if (!chatUnread) {
            graphics.drawString("Чат", this.getWidth() - this.graphics.getFont().stringWidth("Чат"),
                this.getHeight() - this.graphics.getFont().getHeight() - 2, 0);
          } else {
            graphics.drawString("Новое сообщение!",
                this.getWidth() - this.graphics.getFont().stringWidth("Новое сообщение!"),
                this.getHeight() - this.graphics.getFont().getHeight() - 2, 0);
          }

          graphics.drawString(statusText, 0, 14, 0);
          graphics.drawString("BP:" + this.battlePoints, 0, 29, 0);

          // count rises during each one-second window and starts again from 0 when the window
          // ends.
          Ticker fpsCounter = this.fpsCounter;
          if (fpsCounter.startTime == 0L) fpsCounter.startTime = System.currentTimeMillis();
          if (System.currentTimeMillis() - fpsCounter.startTime < 1000L) {
            fpsCounter.count++;
          } else {
            fpsCounter.count = 0;
            fpsCounter.startTime = System.currentTimeMillis();
          }

          flushGraphics();
          rendering = false;
        }

        // End-of-turn: hand the accumulated commands to the MIDlet
        if (timeLeft == 0 && gameActive) {
          // gameActive is cleared first. A key release holds inputBusy from its gameActive check to
          // its last packet, so once both flags are clear no packet is being written and no order
          // key writes one until gameActive is set again.
          gameActive = false;
          while (writing || inputBusy) {
            Thread.sleep(1L);
          }
          // Pending placement and the mode are cleared.
          this.pendingBuildIndex = -1;
          viewport.setMode(0);
          // toByteArray returns a copy, so reset() can empty the buffer for the next turn without
          // touching the sent bytes.
          game.sendCommands(commandCount, commandBuffer.toByteArray());
          this.commandBuffer.reset();
          commandCount = 0;
        }

        Thread.sleep(1L);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /** Starts the render thread. */
  public final void start() {
    running = true;
    new Thread(this).start();
  }

  // ------------------------------------------------------------------ //
  //  Game lifecycle helpers
  // ------------------------------------------------------------------ //

  /**
   * Makes the map renderer for the world's board; the MIDlet fills its tiles before startGame().
   */
  public final void initMap() {
    this.mapRenderer = new SurfaceMap();
    this.mapRenderer.setSize(world.getBoard().width, world.getBoard().height);
  }

  /**
   * Called once the simulation world is populated.
   * Reloads sprites, allocates render buffers, and creates the {@link MapView}.
   */
  public final void startGame() {
    // The previous sprites are released before the new per-race sheets are loaded.
    SpriteLoader.unload();
    System.gc();
    wormEffects = new ObjectList();
    effects    = new ObjectList();
    overlays   = new ObjectList();
    board = world.getBoard();
    // The three overview layers share their arrays with the engine and map renderer, so the
    // overview always shows their current contents.
    overlayPixels = world.cellTypes;
    visibility    = new int[board.getWidth() * board.getHeight()];
    for (int i = 0; i < visibility.length; i++) visibility[i] = 0;
    terrainPixels = this.mapRenderer.tileColors;
    shadowPixels  = this.mapRenderer.overlayColors;
    // Sprite sets are loaded by race, one entry per player index.
    int[] races = new int[world.getPlayerCount()];
    for (int i = 0; i < races.length; i++) races[i] = world.getPlayer(i).race;
    SpriteLoader.load(races);
    localPlayer = world.getPlayer(playerId);
    selection = new ObjectList();
    viewport  = new MapView(width, height, board.getWidth(), board.getHeight(), localPlayer);
    centerView();
    // This is set last because run() returns at once while it is false.
    initialized = true;
  }

  /**
   * Moves the cursor to the first non-projectile entity owned by the local
   * player (or the last entity scanned if none matches) and scrolls the view to it.
   */
  public final void centerView() {
    Entity entity = null;
    // The scan stops at the first entity that the local player owns and that is not a projectile
    // (type 2). If none matches, entity holds the last one scanned; with no entities at all it
    // stays null.
    for (int i = 0; i < world.unitCount()
        && ((entity = world.findUnit(i, false)).getOwner() != localPlayer || entity.getType() == 2); i++) {
      // scan until an own non-projectile entity is found
    }
    this.viewport.cursorX = entity.getPosition().getX();
    this.viewport.cursorY = entity.getPosition().getY();
    // viewWidth / 48 is half the screen in cells, which puts the cursor in the middle. Example:
    // 240 pixels wide gives 5, so scrollX = cursorX - 5 and pixelX = 120. clampScroll then keeps
    // the view on the map.
    this.viewport.scrollX = this.viewport.cursorX - this.viewport.viewWidth / 48;
    this.viewport.scrollY = this.viewport.cursorY - this.viewport.viewHeight / 48;
    this.viewport.pixelX  = this.viewport.viewWidth  / 48 * 24;
    this.viewport.pixelY  = this.viewport.viewHeight / 48 * 24;
    this.viewport.clampScroll();
  }

  // ------------------------------------------------------------------ //
  //  Input handling
  // ------------------------------------------------------------------ //

  /**
   * Handles initial key press; moves the cursor five steps while the overview is shown.
   *
   * @param keyCode raw key code from the platform
   */
  public final void keyPressed(int keyCode) {
    // keyReleased compares against this timestamp to tell a short press from a long one.
    lastKeyTime = System.currentTimeMillis();
    switch (getGameAction(keyCode)) {
      case UP:    if (overviewShown) { for (int i = 0; i < 5; i++) viewport.moveUp();    return; } viewport.moveUp();    return;
      case LEFT:  if (overviewShown) { for (int i = 0; i < 5; i++) viewport.moveLeft();  return; } viewport.moveLeft();  return;
      // While the overview is shown, each key moves five cells.
      case RIGHT: if (overviewShown) { for (int i = 0; i < 5; i++) viewport.moveRight(); return; } viewport.moveRight(); break;
      case DOWN:  if (overviewShown) { for (int i = 0; i < 5; i++) viewport.moveDown(); return; } viewport.moveDown(); return;
    }
  }

  /**
   * Handles repeated key events (held key); moves the cursor five steps per call
   * while the overview is shown.
   *
   * @param keyCode raw key code from the platform
   */
  public final void keyRepeated(int keyCode) {
    switch (getGameAction(keyCode)) {
      case UP:    if (overviewShown) { for (int i = 0; i < 5; i++) viewport.moveUp();    return; } viewport.moveUp();    return;
      case LEFT:  if (overviewShown) { for (int i = 0; i < 5; i++) viewport.moveLeft();  return; } viewport.moveLeft();  return;
      case RIGHT: if (overviewShown) { for (int i = 0; i < 5; i++) viewport.moveRight(); return; } viewport.moveRight(); break;
      case DOWN:  if (overviewShown) { for (int i = 0; i < 5; i++) viewport.moveDown(); return; } viewport.moveDown(); return;
    }
  }

  /**
   * Dispatches a key release. The {@link #lastKeyTime} guard
   * distinguishes a short press from a long one:
   * <ul>
   *   <li>Released within 1 s: selection, orders, placement and mode keys</li>
   *   <li>Released after 1 s: FIRE sends command 18 for the selected units</li>
   * </ul>
   *
   * Command packets are serialised into {@link #commandBuffer} and handed
   * to the MIDlet at the end of each turn.
   *
   * @param keyCode raw key code from the platform
   */
  public final void keyReleased(int keyCode) {
    // This is held until the method ends, so the render thread never draws while selection, modes
    // and command flags are changing.
    inputBusy = true;

    // lastKeyTime is set only in keyPressed, not in keyRepeated. Holding a key for more than a
    // second therefore counts as a long press on release.
    if (System.currentTimeMillis() - lastKeyTime < 1000L) {
      // --- Short press: key -7 clears the chat notice and calls the MIDlet ---
      switch (keyCode) {
        // Key -7 is also passed to the game-action switch below.
        case -7: chatUnread = false; game.showChat(this); break;
        default: break;
      }

      switch (getGameAction(keyCode)) {

        // ---- Select / issue order ----
        case FIRE:
          // While the overview is shown, FIRE does nothing.
          if (overviewShown) break;
          if (viewport.mode == 0) {
            // Nothing selected yet — try to select the object under the cursor
            if (world.getBoard().getFlag(viewport.cursorX, viewport.cursorY, playerId) == 1) {
              selectedObject = world.unitAt(viewport.cursorX, viewport.cursorY);
              if (selectedObject != null) {
                selection.clear();
                selection.add(selectedObject);
                viewport.setSelection(selection);
                if (selectedObject.getType() == 1) {
                  viewport.setMode(4); // building mode
                } else {
                  viewport.setMode(1); // unit mode
                }
              }
            }
          } else if ((viewport.mode == 1 || viewport.mode == 6) && gameActive && !world.running) {
            // Objects are selected — issue orders
            if (viewport.units.size() == 1) {
              Entity entity = viewport.getUnitAt(0);
              if (entity.type == 0) {
                currentUnit = (Unit) viewport.getUnitAt(0);
                // selected marks an entity that already has an order in this batch. Such an
                // entity, or one owned by another player, gets no further packet here.
                if (currentUnit.getOwner() == localPlayer && !currentUnit.selected) {
                  if (currentUnit.getPosition().getX() == viewport.cursorX
                      && currentUnit.getPosition().getY() == viewport.cursorY
                      && currentUnit.subtype == 1) {
                    // Subtype 1 on its own cell: command 6
                    try {
                      // Every writer spins until no other write is in progress and then claims the
                      // flag. The end-of-turn hand-over in run() waits on the same flag.
                      while (writing) { try { Thread.sleep(1L); } catch (InterruptedException x) { x.printStackTrace(); } }
                      writing = true;
                      commandCount++;
                      // Each packet is a run of big-endian ints starting with its kind. Kind 1 is
                      // entity id and order. Order 6 carries nothing more, while orders 1 and 18
                      // add the target cell x and y. The receiver depends on this exact layout.
                      commandStream.writeInt(1);
                      commandStream.writeInt(currentUnit.id);
                      commandStream.writeInt(6);
                      commandStream.flush();
                      writing = false;
                      currentUnit.selected = true;
                    } catch (IOException x) { x.printStackTrace(); }
                  } else {
                    // Command 1 towards the cursor cell
                    try {
                      while (writing) { try { Thread.sleep(1L); } catch (InterruptedException x) { x.printStackTrace(); } }
                      writing = true;
                      commandCount++;
                      commandStream.writeInt(1);
                      commandStream.writeInt(currentUnit.id);
                      commandStream.writeInt(1);
                      commandStream.writeInt(viewport.cursorX);
                      commandStream.writeInt(viewport.cursorY);
                      commandStream.flush();
                      writing = false;
                      currentUnit.selected = true;
                    } catch (IOException x) { x.printStackTrace(); }
                  }
                } else {
                  // Trying to order a foreign or already ordered unit drops back to selection
                  // mode.
                  viewport.mode = 0;
                  viewport.reset();
                }
              } else {
                // A single non-unit selection only acts on cells where getFlag is not 0. Only a
                // type-3 Mover owned by the local player then gets order 1.
                if (board.getFlag(viewport.cursorX, viewport.cursorY, playerId) == 0) break;
                Mover mover;
                if (entity.type == 3 && (mover = (Mover) viewport.getUnitAt(0)).owner == localPlayer && !mover.selected) {
                  try {
                    while (writing) { try { Thread.sleep(1L); } catch (InterruptedException x) { x.printStackTrace(); } }
                    writing = true;
                    commandCount++;
                    commandStream.writeInt(1);
                    commandStream.writeInt(mover.id);
                    commandStream.writeInt(1);
                    commandStream.writeInt(viewport.cursorX);
                    commandStream.writeInt(viewport.cursorY);
                    commandStream.flush();
                    mover.selected = true;
                    writing = false;
                  } catch (IOException x) { x.printStackTrace(); }
                }
              }
              // The selection is dropped after every single-object order attempt, whether or not a
              // packet was written.
              viewport.reset();
            } else {
              // Several objects selected: send the same command to each own one
              for (int i = 0; i < viewport.units.size(); i++) {
                if (viewport.getUnitAt(i).owner == localPlayer && !viewport.getUnitAt(i).selected) {
                  try {
                    while (writing) { try { Thread.sleep(1L); } catch (InterruptedException x) { x.printStackTrace(); } }
                    writing = true;
                    commandCount++;
                    commandStream.writeInt(1);
                    commandStream.writeInt(viewport.getUnitAt(i).id);
                    commandStream.writeInt(1);
                    commandStream.writeInt(viewport.cursorX);
                    commandStream.writeInt(viewport.cursorY);
                    commandStream.flush();
                    writing = false;
                    viewport.getUnitAt(i).selected = true;
                  } catch (IOException x) { x.printStackTrace(); }
                }
              }
              viewport.reset();
            }
          } else if (viewport.mode == 4) {
            // Building mode
            Building building = (Building) viewport.getUnitAt(0);
            // Kind 2 carries the player id and the cursor cell. Afterwards the viewport returns to
            // mode 0.
            if (building.getSubtype() == 9 && gameActive && !world.running) {
              // Subtype 9: command 2 at the cursor
              try {
                while (writing) { try { Thread.sleep(1L); } catch (InterruptedException x) { x.printStackTrace(); } }
                writing = true;
                commandCount++;
                commandStream.writeInt(2);
                System.out.println(playerId);
                System.out.println(viewport.cursorX);
                System.out.println(viewport.cursorY);
                commandStream.writeInt(playerId);
                commandStream.writeInt(viewport.cursorX);
                commandStream.writeInt(viewport.cursorY);
                commandStream.flush();
                writing = false;
                viewport.mode = 0;
              } catch (IOException x) { x.printStackTrace(); }
            }
            // Open the base menu when the cursor is on the selected building
            if (!world.running && gameActive
                && world.unitAt(viewport.cursorX, viewport.cursorY) != null
                && viewport.getUnitAt(0).id == world.unitAt(viewport.cursorX, viewport.cursorY).id
                && world.unitAt(viewport.cursorX, viewport.cursorY).getCommand().type != 0
                && !world.running) {
              // The base menu opens only when the cursor is on the selected building itself and
              // its command type is not 0. Frames stay off until renderEnabled is set again.
              game.baseMenu(building);
              renderEnabled = false; // no drawing while the menu is shown
            }
          } else if (viewport.mode == 3 && gameActive && !world.running
              && this.battlePoints - Building.scores[this.pendingBuildIndex] >= 0) {
            // Placement preview mode: confirm building placement
            if (this.world.getBoard().canSpawn(this.pendingBuildIndex,
                this.viewport.cursorX, this.viewport.cursorY, -1, this.localPlayer)) {
              try {
                while (writing) { try { Thread.sleep(1L); } catch (InterruptedException x) { x.printStackTrace(); } }
                writing = true;
                commandCount++;
                // Kind 3 carries the player id, the building type index and the cursor cell.
                commandStream.writeInt(3);
                // Points are deducted locally as the packet is written. The guard on this branch
                // ensures battlePoints never drops below zero; for example, 10 points and a cost
                // of 4 leave 6.
                this.battlePoints -= Building.scores[this.pendingBuildIndex];
                commandStream.writeInt(playerId);
                commandStream.writeInt(this.pendingBuildIndex);
                commandStream.writeInt(this.viewport.cursorX);
                commandStream.writeInt(this.viewport.cursorY);
                commandStream.flush();
                writing = false;
                viewport.setMode(0);
                this.pendingBuildIndex = -1;
              } catch (Exception e) { e.printStackTrace(); }
            }
          } else if (viewport.mode == 2) {
            // Drag-select mode: finalise rectangular unit selection
            int minX = viewport.selectionStartX;
            int maxX = viewport.cursorX;
            int minY = viewport.selectionStartY;
            int maxY = viewport.cursorY;
            // Anchor and cursor are ordered so that the loops cover the rectangle whichever corner
            // the drag started from.
            if (viewport.selectionStartX > viewport.cursorX) { minX = viewport.cursorX; maxX = viewport.selectionStartX; }
            if (viewport.selectionStartY > viewport.cursorY) { minY = viewport.cursorY; maxY = viewport.selectionStartY; }
            selection.clear();
            for (int x = minX; x <= maxX; x++) {
              for (int y = minY; y <= maxY; y++) {
                Entity unit = world.unitAt(x, y);
                // Only units (type 0) owned by the local player enter the selection; buildings and
                // foreign units are left out.
                if (unit != null && unit.getType() == 0 && unit.getOwner() == localPlayer) {
                  selection.add(unit);
                }
              }
            }
            // An empty rectangle leaves the viewport in mode 2, so the drag can continue.
            if (selection.size() != 0) {
              viewport.setSelection(selection);
              viewport.setMode(1);
            }
          }
          break;

        // ---- Start drag-select ----
        case 9:
          // Drag-select cannot start while the overview is shown.
          if (overviewShown) break;
          viewport.setMode(2);
          break;

        // ---- Toggle the overview ----
        case 10:
          if (viewport.mode == 0 || viewport.mode == 1) {
            // The overview opens only with unitCounts[6] non-zero and positive power.
            // Otherwise this key always closes it.
            overviewShown = localPlayer.unitCounts[6] != 0 && localPlayer.power > 0
                ? !overviewShown
                : false;
          }
          break;

        // ---- Skip turn ----
        case 11:
          // Setting the timer to 1 lets the next countdown tick reach 0, which ends the turn
          // through the normal hand-over in run().
          if (gameActive) timeLeft = 1;
          break;

        // ---- Cancel / return to selection mode ----
        case 12:
          viewport.setMode(0);
          viewport.reset();
          break;

        default: break;
      }

    } else {
      // --- Long press (≥ 1 s) ---
      switch (getGameAction(keyCode)) {
        case FIRE:
          if (viewport.mode == 1 && gameActive && !world.running) {
            if (world.getBoard().getFlag(viewport.cursorX, viewport.cursorY, playerId) != 0) {
              for (int i = 0; i < viewport.units.size(); i++) {
                if (viewport.getUnitAt(i).owner != null
                    && viewport.getUnitAt(i).owner == localPlayer
                    && !viewport.getUnitAt(i).selected) {
                  try {
                    System.out.println("go");
                    // Only units other than subtype 1 get order 18. Others are neither written nor
                    // marked as selected.
                    if (viewport.getUnitAt(i).type == 0 && viewport.getUnitAt(i).subtype != 1) {
                      // Units other than subtype 1: command 18 towards the cursor cell
                      while (writing) { try { Thread.sleep(1L); } catch (InterruptedException x) { x.printStackTrace(); } }
                      writing = true;
                      commandCount++;
                      commandStream.writeInt(1);
                      commandStream.writeInt(viewport.getUnitAt(i).id);
                      commandStream.writeInt(18);
                      commandStream.writeInt(viewport.cursorX);
                      commandStream.writeInt(viewport.cursorY);
                      commandStream.flush();
                      writing = false;
                      viewport.getUnitAt(i).selected = true;
                    }
                  } catch (IOException x) { x.printStackTrace(); }
                }
              }
            }
            viewport.reset();
          }
          break;
        default: break;
      }
    }

    inputBusy = false;
  }

  // ------------------------------------------------------------------ //
  //  Animation event callbacks
  // ------------------------------------------------------------------ //

  /**
   * Spawns the visual effect for an entity event.
   *
   * <ul>
   *   <li>{@code event == 2}: for units of subtype 8, 9 or 10 a single dead-image
   *       animation; for other units and buildings one explosion per footprint tile;
   *       for projectiles an explosion at the shell position, plus a crater for
   *       subtypes 0, 2 and 4 on terrain 0, 7 or 1.</li>
   *   <li>{@code event == 4}: an animation at the entity's tile.</li>
   * </ul>
   *
   * @param entity entity the event occurred on
   * @param event  event code
   */
  public final void onEvent(Entity entity, int event) {
    switch (entity.getType()) {
      case 0:
      case 1:
        if (event == 2) {
          Animation[] explosions = new Animation[entity.width * entity.height];
          if (entity.getType() == 0 && (entity.getSubtype() == 8 || entity.getSubtype() == 9 || entity.getSubtype() == 10)) {
            // Subtype 8 uses dead-image set 0, and subtypes 9 and 10 use set 1.
            int deadImageSet = (entity.getSubtype() == 8) ? 0 : 1;
            explosions[0] = new Animation(SpriteLoader.deadImages[deadImageSet][entity.getOwner().id], 16, 16);
            // Repeating frame 0 shows a still image. It goes to overlays, which are drawn below
            // the units and dropped after the last frame.
            explosions[0].setFrameSequence(new byte[]{0, 0});
            explosions[0].setPosition(entity.getPosition().getX() * 24 + 8,
                entity.getPosition().getY() * 24 + 8);
            explosions[0].setDelay(1000);
            overlays.add(explosions[0]);
          } else {
            // One explosion per tile of the footprint
            for (int col = 0; col < entity.width; col++) {
              for (int row = 0; row < entity.height; row++) {
                // Index col + row * width lays the footprint out row by row, so a 2 by 2 footprint
                // fills slots 0 to 3.
                explosions[col + row * entity.width] = new Animation(
                    SpriteLoader.explosionImages[0],
                    SpriteLoader.explosionImages[0].getHeight(),
                    SpriteLoader.explosionImages[0].getHeight());
                explosions[col + row * entity.width].setPosition(
                    (entity.getPosition().getX() + col) * 24,
                    (entity.getPosition().getY() + row) * 24);
                explosions[col + row * entity.width].setDelay(10);
                effects.add(explosions[col + row * entity.width]);
              }
            }
          }
        }
        if (event == 4) {
          Animation hit = new Animation(SpriteLoader.wormImage, 24, 24);
          hit.setDelay(10);
          hit.setPosition(entity.getPosition().getX() * 24, entity.getPosition().getY() * 24);
          wormEffects.add(hit);
        }
        break;
      case 2:
        // Subtypes with -1 in explosionSpriteIndex produce neither an explosion nor a crater.
        if (event == Entity.ACTION_DIE && explosionSpriteIndex[entity.getSubtype()] != -1) {
          // Projectile impact: spawn explosion at exact shell position
          this.selectedProjectile = (Projectile) entity;
          float impX, impY;
          // This uses the same position formula as the projectile pass in run(), so the explosion
          // appears where the shell was last drawn. Once travelled reaches 1, the target cell plus
          // the full shift is used instead.
          if (this.selectedProjectile.travelled >= 1.0f) {
            // Shell has arrived — use target position
            impX = this.selectedProjectile.target.getX() * 24 + this.selectedProjectile.shiftX;
            impY = this.selectedProjectile.target.getY() * 24 + this.selectedProjectile.shiftY;
          } else {
            // Shell still in flight — recompute current position
            impX = (float) (this.selectedProjectile.origin.getX() * 24
                - Math.sin(this.selectedProjectile.heading) * this.selectedProjectile.travelled * 24.0
                + this.selectedProjectile.shiftX / (this.selectedProjectile.totalDistance / this.selectedProjectile.travelled));
            impY = (float) (this.selectedProjectile.origin.getY() * 24
                + Math.cos(this.selectedProjectile.heading) * this.selectedProjectile.travelled * 24.0
                + this.selectedProjectile.shiftY / (this.selectedProjectile.totalDistance / this.selectedProjectile.travelled));
          }
          Animation explosion = new Animation(
              SpriteLoader.explosionImages[explosionSpriteIndex[entity.getSubtype()]],
              SpriteLoader.explosionImages[explosionSpriteIndex[entity.getSubtype()]].getHeight(),
              SpriteLoader.explosionImages[explosionSpriteIndex[entity.getSubtype()]].getHeight());
          // Subtypes 0, 2 and 4 leave a crater depending on the terrain
          if (entity.subtype == 0 || entity.subtype == 2 || entity.subtype == 4) {
            Animation scorch = null;
            // The terrain is read at the cell that holds the impact pixel; for example, pixel 100,
            // 50 is cell 4, 2. Terrain 0 and 7 share one crater pair and terrain 1 another.
            // Subtype 0 takes the first image of the pair, and subtypes 2 and 4 take the second.
            switch (this.board.getTerrain((int) impX / 24, (int) impY / 24)) {
              case 0:
              case 7: scorch = entity.subtype == 0 ? new Animation(SpriteLoader.cragImages[0]) : new Animation(SpriteLoader.cragImages[1]); break;
              case 1: scorch = entity.subtype == 0 ? new Animation(SpriteLoader.cragImages[2]) : new Animation(SpriteLoader.cragImages[3]); break;
              default: break;
            }
            if (scorch != null) {
              scorch.setPosition((int) impX, (int) impY);
              scorch.setFrameSequence(new byte[]{0, 0});
              scorch.setDelay(750);
              overlays.add(scorch);
            }
          }
          explosion.setPosition((int) impX, (int) impY);
          explosion.setDelay(10);
          effects.add(explosion);
        }
        break;
    }
  }

  // ------------------------------------------------------------------ //
  //  Package-level accessors
  // ------------------------------------------------------------------ //

  /** @return the simulation world backing this canvas */
  public final GameEngine getWorld() {
    return world;
  }

  /** @return the active {@link MapView} viewport manager */
  public final MapView getViewport() {
    return viewport;
  }

  /**
   * Enters build-placement mode for the given building type.
   *
   * @param buildIndex index into {@link Building#alternateFootprints}
   */
  public final void setPendingBuildIndex(int buildIndex) {
    this.pendingBuildIndex = buildIndex;
    // Mode 3 makes run() draw the footprint preview and makes FIRE confirm the placement.
    this.viewport.setMode(3);
  }

  /**
   * Writes command 4 for the given building with the local player id and a value.
   *
   * @param destination value written after the player id
   * @param origin      building the command refers to
   */
  public final void sendUnitCommand(int destination, Building origin) {
    try {
      // The wait happens only while the turn is open and the engine idle. The packet itself is
      // written in every case.
      if (gameActive && !world.running) {
        while (writing) {
          try { Thread.sleep(1L); } catch (InterruptedException e) { e.printStackTrace(); }
        }
      }
      writing = true;
      commandCount++;
      commandStream.writeInt(4);
      commandStream.writeInt(origin.id);
      commandStream.writeInt(playerId);
      commandStream.writeInt(destination);
      commandStream.flush();
      writing = false;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes command 1 with order 2 for the given building while the turn is open.
   *
   * @param origin the building the command refers to
   */
  final void sendUnitSelectCommand(Building origin) {
    // Nothing is written outside an open turn.
    if (gameActive && !world.running) {
      try {
        while (writing) {
          try { Thread.sleep(1L); } catch (InterruptedException e) { e.printStackTrace(); }
        }
        writing = true;
        commandCount++;
        commandStream.writeInt(1);
        commandStream.writeInt(origin.id);
        commandStream.writeInt(2);
        commandStream.flush();
        writing = false;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
