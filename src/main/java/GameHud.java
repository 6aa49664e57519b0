/*
 * Draws the game's heads-up display on a 128 by 128 surface: loaders fill the images and sprite
 * sheets, setState copies game values in, and each draw method renders one element. Digits and
 * small glyphs come from horizontal strips: the method clips one cell and draws the strip shifted
 * left by glyph index times cell width, so only the wanted glyph shows. drawX and drawY are
 * scratch positions that most draw methods overwrite. loadIcons must run before anything reading
 * icons or markers, setState before drawHud or drawScore, showGo before drawGoSprite, owner must
 * be set before drawGauge, and loadSnow and resetGrid before drawGrid; most draw methods end with
 * the clip on the 4..124 play area.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameHud
{
    private int digitWidth;
    private final int timerX;
    public Image snowImage, nextIcon, goImage, ricon;
    public SpriteSheet[] markers;
    private boolean hardMode;
    /**
     * Per-cell frame counters of the 17 by 17 snow grid at 8 px per cell, so it spans 136 px, past
     * the 128 px screen edge.
     */
    private byte[][] grid;
    public int selected;
    /**
     * Per-slot values from setState; a value of 1 switches a marker to its flagged animations.
     */
    public byte[] flags;
    public boolean[] activeFlags;
    public boolean flagOn;
    public LevelData renshuData, goData;
    /**
     * World coordinates of the go sprite, index 0 for x and index 1 for y, read by drawGoSprite
     * every frame; the array passed to showGo is kept, not copied.
     */
    public short[] positions;
    public SpriteSheet goSprite;
    public NinjaStage canvas;
    public Enemy owner;
    public int score, lives, gaugeLevel, energy, stock;
    public Image[] icons;
    public int drawX, drawY, timeLeft;
    public String basePath;
    /**
     * While false, the next drawGrid call runs a pass, and that pass sets it back to false if any
     * cell is still non-zero.
     */
    private boolean gridDirty;
    /**
     * Index 0 shows the Enter label and index 1 the Pause label.
     */
    private boolean[] overlayFlags;

    public GameHud(NinjaStage stage)
    {
        this.digitWidth = ImageLoader.smallFont.stringWidth("0");
        ImageLoader.smallFont.getHeight();
        // Example: a 5 px digit gives timerX 45, so drawHud starts its seven score cells at x 49.
        this.timerX = 60 - this.digitWidth * 3;
        this.activeFlags = new boolean[3];
        this.flagOn = true;
        this.timeLeft = 200;
        this.basePath = "/";
        this.hardMode = false;
        this.grid = new byte[17][17];
        this.overlayFlags = new boolean[2];
        this.canvas = stage;
        try
        {
            // On IOException nextIcon stays null and only a stack trace is printed.
            this.nextIcon = Image.createImage(basePath + "next.png");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public final void showGo(short animation, short[] positions)
    {
        // The image is loaded once and reused, while go.dat is read again and a new sprite built
        // on every call.
        if (this.goImage == null)
        {
            this.goImage = ImageLoader.loadImage(basePath + "go.png");
        }

        InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream(basePath + "go.dat");
        this.goData = new LevelData(stream);
        this.goSprite = new SpriteSheet();
        this.goSprite.image = this.goImage;
        this.goSprite.load(this.goData);
        this.goSprite.setAnimation((byte) animation);
        this.goSprite.setLooping(true);
        this.positions = positions;
    }

    public final void loadSnow()
    {
        if (this.snowImage == null)
        {
            this.snowImage = ImageLoader.loadImage(basePath + "xuehua.png");
        }
    }

    public final void loadIcons(int unused, int playerNo)
    {
        this.icons = new Image[12];

        // Indices 5, 6, 10 and 11 are never loaded and stay null: i 5 is bumped to 6 and then
        // skipped with the others, so only 0, 1, 2, 3, 4, 7, 8 and 9 get images.
        for (int i = 0; i < 12; ++i)
        {
            if (i == 5)
            {
                ++i;
            }

            // Slot 1 depends on the player: player 0 gets 1.png and any other player number gets
            // 2p.png.
            if (i != 1)
            {
                if (i == 5 || i == 6 || i == 10 || i == 11)
                {
                    continue;
                }

                this.icons[i] = ImageLoader.loadImage(basePath + i + ".png");
            }
            else if (playerNo == 0)
            {
                this.icons[i] = ImageLoader.loadImage(basePath + i + ".png");
            }
            else
            {
                this.icons[i] = ImageLoader.loadImage(basePath + "2p.png");
            }
        }

        this.markers = new SpriteSheet[3];
        InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream(basePath + "renshu_ui.dat");
        this.renshuData = new LevelData(stream);
        this.ricon = ImageLoader.loadImage(basePath + "ricon.png");

        // The three markers share one image and one parsed LevelData but are separate sheets, so
        // each keeps its own animation and looping setting.
        for (int j = 0; j < 3; ++j)
        {
            this.markers[j] = new SpriteSheet();
            this.markers[j].image = this.ricon;
            this.markers[j].load(this.renshuData);
        }
    }

    public final void releaseIcons()
    {
        // loadIcons must run again before any method that draws from icons.
        this.icons = null;
    }

    public final void drawGoSprite(Graphics g)
    {
        // The go sprite is drawn only while stock is below 1. World position minus scroll is
        // halved; positions (300, 80) with scroll (200, 40) draw at (50, 20).
        if (this.stock < 1)
        {
            g.setClip(4, 4, 120, 120);
            this.drawX = this.positions[0] - TileMap.scrollX;
            this.drawY = this.positions[1] - TileMap.scrollY;
            this.goSprite.draw(g, this.drawX / 2, this.drawY / 2, (short) 0);
        }
    }

    public final void setState(int score, int lives, int gaugeLevel, int energy, int stock, int selected, boolean flagOn, byte[] flags)
    {
        this.score = score;
        this.lives = lives;
        this.gaugeLevel = gaugeLevel;
        this.energy = energy;
        this.stock = stock;
        this.flagOn = flagOn;
        this.selected = selected;
        // flags is kept by reference, so later changes by the caller show in the next draw;
        // drawHud reads index 0 and drawScore up to index 2.
        this.flags = flags;
    }

    public final void drawTime(Graphics g)
    {
        this.drawX = 54;
        this.drawY = 117;
        g.setClip(0, 0, 128, 128);
        String timeText = "" + this.timeLeft / 60 + ":" + this.timeLeft % 60 / 10 + this.timeLeft % 60 % 10;
        g.setClip(this.drawX, this.drawY, 5, 6);
        // Glyphs in icons[8] are 5 px wide and the first cell shows timeLeft / 60, so timeLeft 200
        // shows 3 here and 2 and 0 in the seconds cells. Only one minutes glyph is drawn.
        Sound.drawImageFlipped(g, this.icons[8], this.drawX - this.timeLeft / 60 * 5, this.drawY, 20, 0);
        this.drawX += 5;
        g.setClip(this.drawX, this.drawY, 5, 6);
        // Offset 50 selects glyph cell 10 of the strip, drawn between minutes and seconds.
        Sound.drawImageFlipped(g, this.icons[8], this.drawX - 50, this.drawY, 20, 0);
        this.drawX += 5;
        g.setClip(this.drawX, this.drawY, 5, 6);
        Sound.drawImageFlipped(g, this.icons[8], this.drawX - this.timeLeft % 60 / 10 * 5, this.drawY, 20, 0);
        this.drawX += 5;
        g.setClip(this.drawX, this.drawY, 5, 6);
        Sound.drawImageFlipped(g, this.icons[8], this.drawX - this.timeLeft % 60 % 10 * 5, this.drawY, 20, 0);
        g.setClip(4, 4, 120, 120);
    }

    public final void drawTimeOver(Graphics g)
    {
        this.drawX = 64;
        this.drawY = 64;
        String text = "Time Over";
        g.setClip(0, 0, 128, 128);
        Sound.drawBitmapText(g, text, this.drawX, this.drawY, this.canvas.font, 65);
        g.setClip(4, 4, 120, 120);
    }

    private void drawEnter(Graphics g)
    {
        // Enter and Pause leave the clip on the full 128 by 128 screen, unlike the other labels.
        g.setClip(0, 0, 128, 128);
        Sound.drawBitmapText(g, "Enter", 0, 131, this.canvas.font, 36);
    }

    private void drawPause(Graphics g)
    {
        g.setClip(0, 0, 128, 128);
        Sound.drawBitmapText(g, "Pause", 128, 131, this.canvas.font, 40);
    }

    public final void drawReady(Graphics g)
    {
        this.drawX = 64;
        this.drawY = 64;
        String text = "Ready";
        g.setClip(0, 0, 128, 128);
        Sound.drawBitmapText(g, text, this.drawX, this.drawY, this.canvas.font, 65);
        g.setClip(4, 4, 120, 120);
    }

    public final void drawNext(Graphics g)
    {
        this.drawX = 64;
        this.drawY = 64;
        g.setClip(0, 0, 128, 128);
        Sound.drawImageFlipped(g, this.nextIcon, this.drawX, this.drawY, 17, 0);
        g.setClip(4, 4, 120, 120);
    }

    public final void drawStageClear(Graphics g)
    {
        this.drawX = 64;
        this.drawY = 64;
        String text = "Stage Clear";
        g.setClip(0, 0, 128, 128);
        Sound.drawBitmapText(g, text, this.drawX, this.drawY, this.canvas.font, 65);
        g.setClip(4, 4, 120, 120);
    }

    public final void drawMissionCompleted(Graphics g)
    {
        this.drawX = 64;
        this.drawY = 64;
        String text = "Mission Completed";
        g.setClip(0, 0, 128, 128);
        Sound.drawBitmapText(g, text, this.drawX, this.drawY, this.canvas.font, 65);
        g.setClip(4, 4, 120, 120);
    }

    public final void drawBanner(Graphics g, int frame)
    {
        this.drawX = 64;
        this.drawY = 64;
        g.setClip(0, 0, 128, 128);
        // Shift binds looser than subtraction, so this is (128 - width) / 2, centring the image;
        // width 40 gives 44.
        this.drawX = 128 - this.canvas.numberImage.getWidth() >> 1;
        this.drawY = 64;
        // The image holds six equal rows and frame parity picks row 0 or row 1; with height 60 an
        // odd frame reads from y 10.
        Sound.drawImageRegion(g, this.drawX, this.drawY, this.canvas.numberImage,
                              0, 0 + frame % 2 * (this.canvas.numberImage.getHeight() / 6),
                              this.canvas.numberImage.getWidth(),
                              this.canvas.numberImage.getHeight() / 6, 0);
        g.setClip(4, 4, 120, 120);
    }

    public final void drawScore(Graphics g)
    {
        this.drawX = 64;
        this.drawY = 89;
        // The shown value is the fixed text 5000, not the score field.
        String text = "5000";
        g.setClip(0, 0, 128, 128);
        Sound.drawStringColor(g, text, this.drawX, this.drawY, 65, 16776960);

        byte markerIndex;
        this.drawX -= 25;
        this.drawY = this.drawY;
        g.setClip(0, 0, 128, 128);
        int slot = 0;
        // Adding 3 keeps the index in 0..2 for selected down to -3; selected -1 gives slot 2.
        markerIndex = (byte) ((this.selected + 3) % 3);
        byte animation;
        // Each marker owns five animations starting at index * 5; a flag of 1 picks offset 3,
        // otherwise 0, so slot 2 flagged plays animation 13.
        if (this.flags[markerIndex] == 1)
        {
            animation = (byte) (3 + markerIndex * 5);
        }
        else
        {
            animation = (byte) (0 + markerIndex * 5);
        }

        this.markers[markerIndex].setAnimation(animation);
        this.markers[markerIndex].draw(g, this.drawX, this.drawY, (short) 0);
        g.setClip(4, 4, 120, 120);
    }

    public final void drawHud(Graphics g)
    {
        this.drawX = 4 + this.timerX;
        this.drawY = 4;
        int divisor = 1000000;
        int firstDigit = 6;
        int digitDivisor;
        int i;

        // Skip leading zeros of the seven-digit score
        for (i = 0; i < 7; ++i)
        {
            // firstDigit starts at 6 so a zero score still draws one 0 in the last cell. Example:
            // score 4520 first has a non-zero digit at i 3, so cells 3 to 6 show 4, 5, 2, 0.
            if (this.score / divisor % 10 != 0)
            {
                firstDigit = i;
                break;
            }

            divisor /= 10;
        }

        digitDivisor = 1000000;

        for (i = 0; i < 7; ++i)
        {
            if (i >= firstDigit)
            {
                // Each cell is 6 px; digit 7 draws icons[0] 42 px left so its eighth glyph fills
                // the clip. Only the low seven digits show, since the top cell takes score /
                // 1000000 % 10.
                g.setClip(this.drawX + i * 6, this.drawY, 6, 7);
                Sound.drawImageFlipped(g, this.icons[0], this.drawX + i * 6 - this.score / digitDivisor % 10 * 6,
                                       this.drawY, 20, 0);
            }

            digitDivisor /= 10;
        }

        this.drawX = 23;
        this.drawY = 14;
        g.setClip(this.drawX, this.drawY, 6, 7);
        // Offset 60 shows glyph cell 10 of the 6 px strip one pixel lower, then the next cell
        // shows lives as a single digit.
        Sound.drawImageFlipped(g, this.icons[3], this.drawX - 60, this.drawY + 1, 20, 0);
        this.drawX += 6;
        g.setClip(this.drawX, this.drawY, 6, 7);
        Sound.drawImageFlipped(g, this.icons[3], this.drawX - this.lives * 6, this.drawY, 20, 0);
        this.drawX = 4;
        this.drawY = 21;
        g.setClip(0, 0, 128, 128);

        for (i = 0; i < 3; ++i)
        {
            g.setClip(this.drawX + i * 10, this.drawY, 10, 4);
            // Cells 0 to gaugeLevel draw the strip unshifted and the rest shifted 10 px;
            // gaugeLevel 1 gives two cells of the first look and one of the second, and a negative
            // level gives none of the first.
            Sound.drawImageFlipped(g, this.icons[4], this.drawX + i * 10 - (i <= this.gaugeLevel ? 0 : 10),
                                   this.drawY, 20, 0);
        }

        this.drawX = 4;
        this.drawY = 4;
        g.setClip(0, 0, 128, 128);
        Sound.drawImageFlipped(g, this.icons[1], this.drawX, this.drawY, 20, 0);
        this.drawX = 4;
        this.drawY = 14;
        g.setClip(this.drawX, this.drawY, 7, 7);
        // flagOn shifts the 7 px strip by one cell, showing its second glyph instead of its first.
        Sound.drawImageFlipped(g, this.icons[2], this.drawX - (this.flagOn ? 7 : 0), this.drawY, 20, 0);
        this.drawX = 4;
        this.drawY = 124;
        g.setClip(0, 0, 128, 128);

        // Only marker 0 is updated and drawn here.
        for (i = 0; i < 1; ++i)
        {
            byte animation;
            // Offsets from i * 5: flagged but inactive gives 2; flagged, active and selected with
            // energy above 0 gives 3, otherwise 4; unflagged and selected with energy above 0
            // gives 0, otherwise 1.
            if (this.flags[i] == 1)
            {
                if (!this.activeFlags[i])
                {
                    animation = (byte) (2 + i * 5);
                }
                else if ((this.selected + 3) % 3 == i)
                {
                    if (this.energy > 0)
                    {
                        animation = (byte) (3 + i * 5);
                    }
                    else
                    {
                        animation = (byte) (4 + i * 5);
                    }
                }
                else
                {
                    animation = (byte) (4 + i * 5);
                }
            }
            else if ((this.selected + 3) % 3 == i)
            {
                if (this.energy > 0)
                {
                    animation = (byte) (0 + i * 5);
                }
                else
                {
                    animation = (byte) (1 + i * 5);
                }
            }
            else
            {
                animation = (byte) (1 + i * 5);
            }

            // Only offset 2 plays once; every other marker animation loops.
            if (animation == 2 + i * 5)
            {
                this.markers[i].setLooping(false);
            }
            else
            {
                this.markers[i].setLooping(true);
            }

            this.markers[i].setAnimation(animation);
            this.markers[i].draw(g, this.drawX + i * 10, this.drawY, (short) 0);
        }

        g.setClip(4, 4, 120, 120);
    }

    public final void drawLives(Graphics g)
    {
        this.drawX = 124;
        this.drawY = 4;
        g.setClip(0, 0, 128, 128);
        Sound.drawImageFlipped(g, this.icons[7], this.drawX, this.drawY, 24, 24);
        this.drawX = 112;
        this.drawY = 19;
        // Same prefix-plus-digit layout as the lives in drawHud, here showing stock as one digit.
        g.setClip(this.drawX, this.drawY, 6, 7);
        Sound.drawImageFlipped(g, this.icons[3], this.drawX - 60, this.drawY + 1, 20, 0);
        this.drawX += 6;
        g.setClip(this.drawX, this.drawY, 6, 7);
        Sound.drawImageFlipped(g, this.icons[3], this.drawX - this.stock * 6, this.drawY, 20, 0);
        g.setClip(4, 4, 120, 120);
    }

    public final void drawGauge(Graphics g)
    {
        this.drawX = 124;
        this.drawY = 4;
        g.setClip(0, 0, 128, 128);
        Sound.drawImageFlipped(g, this.icons[9], this.drawX, this.drawY, 24, 0);
        this.drawX = 84;
        this.drawY = 21;

        // scaleByMode(2, 8) decides how many cells are drawn, four per 4 px row. Cells below
        // owner.timer are shifted 20 px, the others 10 px. owner must be set before this is
        // called.
        for (int i = 0; i < this.canvas.scaleByMode(2, 8); ++i)
        {
            // Example: cell 5 lies in column 1, row 1, and is drawn at (94, 25).
            g.setClip(this.drawX + i % 4 * 10, this.drawY + i / 4 * 4, 10, 4);
            Sound.drawImageFlipped(g, this.icons[4], this.drawX + i % 4 * 10 - (i <= this.owner.timer - 1 ? 20 : 10), this.drawY + i / 4 * 4, 20, 0);
        }

        g.setClip(4, 4, 120, 120);
    }

    public final void resetGrid(boolean hard)
    {
        // Clearing gridDirty lets the next drawGrid call run. Hard mode seeds cells from
        // randomInt(3), otherwise from randomInt(2) + 2.
        this.hardMode = hard;
        this.gridDirty = false;

        for (int y = 0; y < this.grid.length; ++y)
        {
            for (int x = 0; x < this.grid[y].length; ++x)
            {
                this.grid[y][x] = (byte) (this.hardMode ? Sound.randomInt(3) : Sound.randomInt(2) + 2);
            }
        }
    }

    public final void drawGrid(Graphics g)
    {
        // A pass draws every cell, then steps its counter: hard mode counts up to the frame count
        // (snow width / 8) and stays there, otherwise it counts down to 0. Passes continue while
        // any cell is non-zero, so with at least one frame only normal mode stops, after as many
        // passes as its largest start value.
        if (!this.gridDirty)
        {
            this.gridDirty = true;

            for (int y = 0; y < this.grid.length; ++y)
            {
                for (int x = 0; x < this.grid[y].length; ++x)
                {
                    g.setClip(x * 8, y * 8, 8, 8);
                    // The strip is shifted by (frames - value) cells, so a value equal to the
                    // frame count selects frame 0 and each step down moves one frame right; with a
                    // 32 px image, value 3 selects frame 1.
                    Sound.drawImageFlipped(g, this.snowImage, x * 8 - ((this.snowImage.getWidth() / 8) - this.grid[y][x]) * 8, y * 8, 0, 0);

                    byte next;
                    if (this.hardMode)
                    {
                        next = (byte) (this.grid[y][x] < this.snowImage.getWidth() / 8
                                ? this.grid[y][x] + 1
                                : this.snowImage.getWidth() / 8);
                    }
                    else
                    {
                        byte decreased;
                        if (this.grid[y][x] > 0)
                        {
                            byte[] row = this.grid[y];
                            row[x] = (byte) (this.grid[y][x] - 1);
                            decreased = this.grid[y][x];
                        }
                        else
                        {
                            decreased = 0;
                        }

                        next = decreased;
                    }

                    this.grid[y][x] = next;
                    if (this.grid[y][x] != 0)
                    {
                        this.gridDirty = false;
                    }
                }
            }

            g.setClip(0, 0, 128, 128);
        }
    }

    public final void setOverlay(boolean enter, boolean pause)
    {
        // The flags persist until the next call and are read by drawOverlays on each call.
        this.overlayFlags[0] = enter;
        this.overlayFlags[1] = pause;
    }

    public final void drawOverlays(Graphics g)
    {
        if (this.overlayFlags[0])
        {
            this.drawEnter(g);
        }

        if (this.overlayFlags[1])
        {
            this.drawPause(g);
        }
    }
}
