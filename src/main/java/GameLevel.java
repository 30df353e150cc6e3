/*
 * Loads one stage from the packed resource /ls.bin into a nibble-packed tile grid, a table of
 * sprite types and an actor array, and draws it each frame. The actor array holds the player in
 * slot 0, the companion in slot 1, the placed actors next, and ten spare slots last, which
 * findFreeActor hands out. render culls tiles to the view, updates and collides only actors near
 * the player, handles damage, scoring and the stage exit, then draws the lives row and advances
 * checkpoints. Positions are 16.16 fixed point, so one pixel is 65536. loadLevel must run before
 * render, and drawIntro shows the story pages before play.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameLevel {

    /**
     * Six checkpoints are always read per stage. currentCheckpoint is set only here and in render,
     * never in loadLevel, so reloading a stage keeps the player's checkpoint progress.
     */
    public GameLevel() {
        checkpointCount = 6;
        checkpointX = new int[checkpointCount];
        checkpointY = new int[checkpointCount];
        currentCheckpoint = 0;
        fadeLevel = 256;
        damaged = false;
        pendingHit = false;
        hurt = false;
    }

    /**
     * With keepResources true, every array and actor object from the previous load is reused and
     * only refilled, so the stage being loaded must have the same grid size, sprite-type count and
     * actor count. Stages are stored one after another, each preceded by its byte length.
     */
    public void loadLevel(final int stageIndex, final int screenIndex, final boolean keepResources) {
        int spriteCount = 0;
        try {
            this.loadFailed = false;
            DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/ls.bin"));
            // The first byte is read and discarded; the theme byte follows it.
            dataInputStream.readByte();
            this.levelTheme = dataInputStream.readByte();
            int stageLength = dataInputStream.readShort();
            for (int i = 0; i < stageIndex; ++i) {
                // Each earlier stage is skipped by its length, and the short read after it is the
                // next stage's length, so stageIndex 2 skips two stage bodies.
                dataInputStream.skip(stageLength);
                stageLength = dataInputStream.readShort();
            }
            this.columns = dataInputStream.readUnsignedByte();
            this.rows = dataInputStream.readUnsignedByte();
            // Map size in pixels, used by isSolidAt for bounds checks.
            this.widthPx = this.columns * 16;
            this.heightPx = this.rows * 16;
            this.startLives = dataInputStream.readUnsignedByte();
            this.speedParam = dataInputStream.readUnsignedByte();
            this.jumpParam = dataInputStream.readUnsignedByte();
            this.gravityParam = dataInputStream.readUnsignedByte();
            this.fallParam = dataInputStream.readUnsignedByte();
            this.slopeParam = dataInputStream.readUnsignedByte();
            this.tilesetId = dataInputStream.readByte();
            if (!keepResources) {
                this.tiles = new byte[this.rows][this.columns];
            }
            // two tiles are packed into each byte, one per nibble
            for (int j = 0; j < this.rows; ++j) {
                // The step of two writes k and k + 1, so the column count must be even.
                for (int k = 0; k < this.columns; k += 2) {
                    final int tilePair = dataInputStream.readUnsignedByte();
                    this.tiles[j][k] = (byte)(tilePair >> 4);
                    this.tiles[j][k + 1] = (byte)(tilePair & 0xF);
                }
            }
            spriteCount = dataInputStream.readUnsignedByte();
            if (!keepResources) {
                // One extra type past the stored ones is a built-in default (damage 1, score 1,
                // category 3, one frame), used by the spare actors created below.
                this.spriteTypes = new SpriteType[spriteCount + 1];
                this.spriteTypes[spriteCount] = new SpriteType(this);
            }
            this.spriteTypes[spriteCount].damage = 1;
            this.spriteTypes[spriteCount].scoreGain = 1;
            this.spriteTypes[spriteCount].category = 3;
            this.spriteTypes[spriteCount].frameCount = 1;
            this.spriteTypeCount = (byte)spriteCount;
            for (int l = 0; l < spriteCount; ++l) {
                if (!keepResources) {
                    this.spriteTypes[l] = new SpriteType(this);
                }
                this.spriteTypes[l].anchor = dataInputStream.readUnsignedShort();
                final int gains = dataInputStream.readUnsignedByte();
                // Top two bits are the life gain, bits 4-5 damage, low four bits the score gain.
                // Codes 2 and 3 are widened to 5 and 50.
                this.spriteTypes[l].lifeGain = (byte)(gains >> 6);
                // Worked example: gains 0x92 gives life gain 2, damage 1 and score code 2, which
                // becomes 5.
                this.spriteTypes[l].damage = (byte)(gains >> 4 & 0x3);
                this.spriteTypes[l].scoreGain = (byte)(gains & 0xF);
                if (this.spriteTypes[l].scoreGain == 2) {
                    this.spriteTypes[l].scoreGain = 5;
                }
                else if (this.spriteTypes[l].scoreGain == 3) {
                    this.spriteTypes[l].scoreGain = 50;
                }
                final int size = dataInputStream.readUnsignedByte();
                // Each nibble plus one, doubled, so sizes run from 2 to 32 pixels. For size 0x73
                // the width is 16 and the height 8.
                this.spriteTypes[l].width = (byte)((size >> 4) + 1 << 1);
                this.spriteTypes[l].height = (byte)((size & 0xF) + 1 << 1);
                final int frameBits = dataInputStream.readUnsignedByte();
                // Bit 7 adds 8 to the three-bit count in bits 4-6, giving 1 to 16 frames. For 0xA5
                // the count is (8 | 2) + 1 = 11, category 1 and animRow 1.
                this.spriteTypes[l].frameCount = (byte)(((frameBits & 0x80) >> 4 | (frameBits >> 4 & 0x7)) + 1);
                this.spriteTypes[l].category = (byte)(frameBits >> 2 & 0x3);
                this.spriteTypes[l].animRow = (byte)(frameBits & 0x3);
            }
            spriteCount = dataInputStream.readUnsignedShort();
            // Two slots are added for the player and companion, so spriteCount now indexes the
            // first spare slot.
            spriteCount += 2;
            if (!keepResources) {
                this.actors = new Sprite[spriteCount + 10];
                this.actors[0] = this.player = new Player();
            }
            this.player.setBounds(16384, 16, 16);
            this.player.x = 0;
            this.player.y = 0;
            this.player.damping = true;
            this.player.controlled = true;
            if (!keepResources) {
                this.actors[1] = this.companion = new Sprite();
            }
            this.companion.setBounds(16432, 16, 16);
            this.companion.active = false;
            this.companion.typeIndex = -1;
            // Lives always restart at 3 here; startLives is read from the header but not applied.
            this.lives = 3;
            for (int actorIndex = 2; actorIndex < spriteCount; ++actorIndex) {
                final int position = dataInputStream.readUnsignedShort();
                final int yLow = dataInputStream.readUnsignedByte();
                final byte sourceType = dataInputStream.readByte();
                // Category 0 gets a plain Sprite and every other category a Player object, which
                // the per-frame update relies on.
                switch (this.spriteTypes[sourceType].category) {
                    case 0:
                        if (!keepResources) {
                            this.actors[actorIndex] = new Sprite();
                        }
                        break;
                    default:
                        if (!keepResources) {
                            this.actors[actorIndex] = new Player();
                        }
                        break;
                }
                this.actors[actorIndex].typeIndex = sourceType;
                this.actors[actorIndex].reset(this);
                this.actors[actorIndex].setBounds(this.spriteTypes[sourceType].anchor, this.spriteTypes[sourceType].width, this.spriteTypes[sourceType].height);
                // positions are stored in 16.16 fixed point
                this.actors[actorIndex].x = (position >> 4) * 65536;
                // X is the top 12 bits of position and y is the low nibble joined to yLow. For
                // position 0x1234 and yLow 0x56 the actor lands at pixel (291, 1110).
                this.actors[actorIndex].y = (((position & 0xF) << 8) + yLow) * 65536;
            }
            for (int checkpoint = 0; checkpoint < this.checkpointCount; ++checkpoint) {
                // Stored values are in half pixels: a stored 40 becomes 20 pixels in 16.16.
                this.checkpointX[checkpoint] = (65536 * dataInputStream.readUnsignedShort()) / 2;
                this.checkpointY[checkpoint] = (65536 * dataInputStream.readUnsignedShort()) / 2;
            }
            // The player starts at whichever checkpoint was last reached, not at a fixed spawn.
            this.player.x = this.checkpointX[this.currentCheckpoint];
            this.player.y = this.checkpointY[this.currentCheckpoint];
            dataInputStream.close();
        }
        catch (IOException ex) {
            this.loadFailed = true;
        }
        // This runs even after a read failure, using whatever spriteCount had been read by then.
        for (int spare = spriteCount; spare < spriteCount + 10; ++spare) {
            if (!keepResources) {
                this.actors[spare] = new Player();
            }
            this.actors[spare].active = false;
            // Spare actors stay inactive and point at the built-in default type until
            // findFreeActor hands them out.
            this.actors[spare].typeIndex = this.spriteTypeCount;
        }
        this.firstActorIndex = spriteCount;
        if (!keepResources) {
            try {
                // The old images are dropped and a collection is requested before the new ones are
                // created, so both sets are not held at once.
                this.tileImage = null;
                this.characterImage = null;
                System.gc();
                this.tileImage = Image.createImage("/t" + this.tilesetId + ".png");
                this.characterImage = Image.createImage("/c" + this.tilesetId + ".png");
            }
            catch (IOException ex2) {}
        }
    }

    public void render(final GameState gameState, final Graphics graphics, final DirectGraphics directGraphics) {
        // Every fifth frame phase A steps through 0-2 and phase B through 0-3; both drive
        // animation and the invulnerability blink.
        if (++this.animTick >= 5) {
            this.animPhaseA = (this.animPhaseA + 1) % 3;
            this.animPhaseB = (this.animPhaseB + 1) % 4;
            this.animTick = 0;
        }
        final int viewWidth = gameState.viewWidth;
        final int viewHeight = gameState.viewHeight;
        final int scrollX = gameState.scrollX;
        final int scrollY = gameState.scrollY;
        graphics.translate(-scrollX, -scrollY);
        final int startCol = scrollX / 16;
        // Only the cells under the view plus one extra column and row are drawn, clamped to the
        // map edge.
        final int endCol = Math.min((scrollX + viewWidth) / 16 + 1, this.columns);
        final int endRow = Math.min((scrollY + viewHeight) / 16 + 1, this.rows);
        for (int i = scrollY / 16; i < endRow; ++i) {
            int y = i * 16;
            for (int j = startCol; j < endCol; ++j) {
                final byte tile = this.tiles[i][j];
                if (tile != 0 && tile != 14) {
                    int x = j * 16;
                    graphics.setClip(x, y, 16, 16);
                    // The tileset is a horizontal strip. A tile sits (tile - 1) * 16 pixels in, so
                    // tile = 3 shifts the image 32 pixels left inside the clipped cell. Codes 0 and
                    // 14 are never drawn.
                    graphics.drawImage(this.tileImage, x - (tile - 1) * 16, y, 0);
                }
            }
        }
        // Two view widths and heights in 16.16, so actors farther than that from the player are
        // neither updated nor drawn.
        final int rangeX = 131072 * viewWidth;
        final int rangeY = 131072 * viewHeight;
        this.touchedEnemy = false;
        this.attacking = false;
        // Slots 0 and 1 are skipped here and painted last, after all other actors, so the player
        // and companion appear on top.
        for (int k = 2; k < this.actors.length; ++k) {
            final Sprite sprite = this.actors[k];
            if (Math.abs(this.player.x - sprite.x) <= rangeX && Math.abs(this.player.y - sprite.y) <= rangeY) {
                final byte typeIndex = sprite.typeIndex;
                final byte scoreGain = this.spriteTypes[typeIndex].scoreGain;
                final byte damage = this.spriteTypes[typeIndex].damage;
                final byte lifeGain = this.spriteTypes[typeIndex].lifeGain;
                sprite.updateFrame(this);
                if (sprite.active) {
                    if (scoreGain != 0 || damage != 0 || lifeGain != 0) {
                        // A companion hit only counts on scoring actors. Actors 32 pixels tall
                        // take repeated hits, each lowering the shared attackCharge, and score
                        // only once it reaches zero.
                        if (this.companion.active && scoreGain != 0 && sprite.overlaps(this.companion)) {
                            if (sprite.getHeight() != 32) {
                                sprite.awardScore(this);
                            }
                            else {
                                this.damaged = true;
                                this.pendingHit = true;
                                this.attacking = true;
                                sprite.frame = 1;
                                if (--this.attackCharge <= 0) {
                                    sprite.awardScore(this);
                                }
                            }
                            // An actor whose sprite anchor is (96, 32) or (0, 32) acts as the
                            // stage exit. Touching it saves lives and ends the frame at once, so
                            // later actors, the HUD and checkpoints are not processed.
                            if ((sprite.anchorX == 96 && sprite.anchorY == 32) || (sprite.anchorX == 0 && sprite.anchorY == 32)) {
                                gameState.savedLives = this.lives;
                                gameState.nextScreen();
                                return;
                            }
                        }
                        if (sprite.overlaps(this.player)) {
                            // Damage takes priority over scoring, so an actor with both only hurts
                            // the player.
                            if (damage != 0) {
                                if (!this.invulnerable) {
                                    this.lives -= damage;
                                    if (this.lives <= 0) {
                                        gameState.nextState = 3;
                                    }
                                    else {
                                        // After a survivable hit the player ignores damage for 80
                                        // frames plus one more frame that clears the flag.
                                        this.invulnerable = true;
                                        this.invulnerableTimer = 80;
                                    }
                                    this.damaged = true;
                                    this.hurt = true;
                                }
                            }
                            else if (scoreGain != 0) {
                                sprite.awardScore(this);
                                if ((sprite.anchorX == 96 && sprite.anchorY == 32) || (sprite.anchorX == 0 && sprite.anchorY == 32)) {
                                    gameState.savedLives = this.lives;
                                    gameState.nextScreen();
                                    return;
                                }
                            }
                        }
                    }
                    sprite.paint(graphics, directGraphics, this);
                }
            }
        }
        if (this.invulnerable) {
            if (this.invulnerableTimer > 0) {
                --this.invulnerableTimer;
            }
            else {
                this.invulnerable = false;
            }
        }
        // While invulnerable, the player and companion are drawn only on frames where animPhaseB
        // and animTick have the same parity, which makes them blink.
        if (!this.invulnerable || ((this.animPhaseB % 2 == 0 && this.animTick % 2 == 0) || (this.animPhaseB % 2 != 0 && this.animTick % 2 != 0))) {
            this.companion.paint(graphics, directGraphics, this);
            this.player.paint(graphics, directGraphics, this);
        }
        graphics.translate(scrollX, scrollY);
        for (int l = 0; l < this.lives; ++l) {
            graphics.setClip(l * 13, 0, 16, 11);
            // Icons are spaced 13 pixels apart. The offset shows the 16x11 area at (240, 69) of
            // the tileset inside each clip.
            graphics.drawImage(this.tileImage, l * 13 - 240, -69, 0);
        }
        graphics.setClip(0, 0, viewWidth, viewHeight);
        for (int checkpoint = this.currentCheckpoint + 1; checkpoint < this.checkpointCount; ++checkpoint) {
            // The Manhattan distance must be under 1048576, which is 16 pixels. Only later
            // checkpoints are tested, so the player can skip ahead but never move back.
            if (Math.abs(this.player.x - this.checkpointX[checkpoint]) + Math.abs(this.player.y - this.checkpointY[checkpoint]) < 1048576) {
                this.currentCheckpoint = checkpoint;
                gameState.checkpointReached();
            }
        }
    }

    /**
     * This overwrites tileImage with the first intro picture, so the tileset must be reloaded by
     * loadLevel without keepResources before play.
     */
    public void loadIntroImage(final GameState gameState) {
        try {
            this.tileImage = Image.createImage("/i1.png");
        }
        catch (IOException ex) {}
    }

    public void drawIntro(final GameState gameState, final Graphics graphics, final DirectGraphics directGraphics, final int width, final int height, final boolean reloadImage) {
        // Pages 0 to 8 alternate text (even) and picture (odd). Past page 8, stageIndex -1 is
        // handed to nextScreen.
        if (this.introPage > 8) {
            gameState.stageIndex = -1;
            gameState.nextScreen();
            return;
        }
        if (this.introPage % 2 == 0) {
            if (this.introPage != 0) {
                graphics.drawImage(this.tileImage, 0, 0, 0);
                // On text pages after the first, the last picture is darkened by a
                // half-transparent black overlay; page 0 uses a plain black background instead.
                directGraphics.fillPolygon(new int[] { 0, width, width, 0 }, 0, new int[] { 0, 0, height, height }, 0, 4, 0x7F000000);
            }
            else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
            }
            final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            graphics.setFont(font);
            graphics.setColor(255, 255, 255);
            final int firstLine = this.introPage / 2 * 10;
            int endLine = firstLine + 10;
            if (endLine > this.storyLines.length) {
                endLine = firstLine;
            }
            for (int i = firstLine; i < endLine; ++i) {
                // Each line is centred horizontally, 11 pixels below the last.
                graphics.drawString(this.storyLines[i], width / 2 - font.charsWidth(this.storyLines[i].toCharArray(), 0, this.storyLines[i].length()) / 2, (i - firstLine) * 11, Graphics.TOP | Graphics.LEFT);
            }
        }
        else {
            if (reloadImage) {
                try {
                    // Page 3 loads /i2.png. This is only reloaded when reloadImage is set, otherwise
                    // the last image is redrawn.
                    this.tileImage = Image.createImage("/i" + (this.introPage / 2 + 1) + ".png");
                }
                catch (IOException ex) {}
            }
            graphics.drawImage(this.tileImage, 0, 0, 0);
        }
    }

    /**
     * Takes pixel coordinates. Anything outside the map counts as solid, as do tile codes above 6,
     * including code 14, which render never draws.
     */
    public boolean isSolidAt(final int x, final int y) {
        return x >= this.widthPx || x < 0 || y >= this.heightPx || y < 0 || this.tiles[y / 16][x / 16] > 6;
    }

    /**
     * Takes cell coordinates. Cells past the right or bottom edge are solid, but negative rows or
     * columns are open, unlike isSolidAt.
     */
    public boolean isSolidTile(final int row, final int column) {
        return column >= this.columns || row >= this.rows || (column >= 0 && row >= 0 && this.tiles[row][column] > 6);
    }

    /**
     * Only the spare slots are searched. When every spare is active, the first spare is returned
     * anyway and is reused while still in play.
     */
    public Sprite findFreeActor() {
        for (int i = this.firstActorIndex; i < this.actors.length; ++i) {
            if (!this.actors[i].active) {
                return this.actors[i];
            }
        }
        return this.actors[this.firstActorIndex];
    }

    /**
     * After this, loadLevel must be called with keepResources false, since reuse would touch the
     * released arrays.
     */
    public void releaseResources() {
        this.player = null;
        this.companion = null;
        this.tileImage = null;
        this.actors = null;
        this.spriteTypes = null;
        this.tiles = null;
    }

    public int nextRandom() {
        // Multiply-and-subtract on a wrapping int, folded positive by abs. From the initial seed
        // of 1, the first value is 45736.
        this.randomSeed = Math.abs(this.randomSeed * 45737 - 1);
        return this.randomSeed;
    }

    public int columns;
    public int rows;
    public byte[][] tiles;
    public int widthPx;
    public int heightPx;
    public SpriteType[] spriteTypes;
    public Sprite[] actors;
    public Player player;
    public Sprite companion;
    /**
     * Index of the first spare slot, set by loadLevel to the placed-actor count plus two.
     */
    public int firstActorIndex;
    public byte spriteTypeCount;
    public boolean touchedEnemy;
    public int lives;
    public int score;
    public static int maxLives = 5;
    public boolean invulnerable;
    public int invulnerableTimer;
    /**
     * Shared by every 32-pixel-tall actor hit by the companion and never reset in this class.
     */
    public int attackCharge = 50;
    public boolean attacking;
    public int startLives;
    public int speedParam;
    public int jumpParam;
    public int gravityParam;
    public int fallParam;
    public int slopeParam;
    public byte levelTheme;
    public int animPhaseA = 0;
    public int animPhaseB = 0;
    public int animTick = 0;
    public int introPage;
    /**
     * Fixed at 6 in the constructor, and also the number of checkpoint pairs read from each stage.
     */
    public final int checkpointCount;
    public int[] checkpointX;
    public int[] checkpointY;
    public int currentCheckpoint;
    public Image tileImage;
    public Image characterImage;
    public int fadeLevel;
    public byte tilesetId;
    public boolean loadFailed;
    public String[] storyLines = {
        "",
        "",
        "",
        "Phoenix, a young school",
        "teacher, is on a trip",
        "with her class to the",
        "Great Wall of China.",
        "",
        "",
        "",
        "",
        "",
        "",
        "They are having a good",
        "time until their laughter",
        "wakes up a malevolent",
        "creature called Yetto.",
        "",
        "",
        "",
        "",
        "",
        "",
        "To get rid",
        "of the annoying sounds",
        "of happiness, Yetto casts",
        "an evil spell...",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "...that imprisons",
        "the children and turns",
        "living beings into",
        "vicious creatures.",
        "",
        "",
        "",
        "",
        "",
        "",
        "It is only up to",
        "Phoenix to set them",
        "free and teach Yetto",
        "a special lesson.",
        "",
        "",
        "",
        "",
        "",
        "",
        "It is only up to",
        "Phoenix to set them",
        "free and teach Yetto",
        "a special lesson.",
        "",
        "",
        ""
    };
    public int randomSeed = 1;
    /**
     * render sets these on hits and never clears them.
     */
    public boolean damaged;
    public boolean pendingHit;
    public boolean hurt;
}
