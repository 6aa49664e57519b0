/*
 * One straight-flying projectile of the dart waves. start() copies the frame, position and
 * velocity from one entry of a pattern table chosen by EffectSequence. update() moves it by four
 * times its velocity each tick and drops it from the owner's sprites vector once it leaves
 * -20..260 on either axis.
 */
import javax.microedition.lcdui.Graphics;

public final class Dart
{

    public SpriteSheet sprite;
    public int posX;
    public int posY;
    public byte velX;
    public byte velY;
    public byte frame;
    public final StageScene owner;

    public Dart(StageScene owner)
    {
        this.owner = owner;
        this.sprite = new SpriteSheet();
    }

    // Each pattern entry is { frame, x, y, velocityX, velocityY }.
    public final void start(short[][][] patterns, int patternIndex, int entryIndex)
    {
        this.frame = (byte)patterns[patternIndex][entryIndex][0];
        this.posX = patterns[patternIndex][entryIndex][1];
        this.posY = patterns[patternIndex][entryIndex][2];
        this.velX = (byte)patterns[patternIndex][entryIndex][3];
        this.velY = (byte)patterns[patternIndex][entryIndex][4];
        this.sprite.image = this.owner.imgSpark;
        this.sprite.load(this.owner.animSpark);
    }

    public final void update()
    {
        // With velocity (20, -10), a dart moves 80 right and 40 up per tick. One starting at x 0
        // passes 260 on its fourth tick, at x 320.
        this.posX += this.velX * 4;
        this.posY += this.velY * 4;

        if (this.posX < -20 || this.posY < -20 || this.posX > 260 || this.posY > 260)
        {
            this.owner.sprites.removeElement(this);
        }

    }

    public final void paint(Graphics graphics)
    {
        // The stored frame value picks the animation, so each pattern entry selects which
        // animation its dart shows.
        this.sprite.drawAnim(graphics, this.frame, (this.posX + TileMap.marginX) / 2, (this.posY + TileMap.marginY) / 2, true, (short)0);
    }
}
