/*
 * A Burst in mode 0 plays its animation in place and, when that ends, replaces itself with four
 * moving pieces placed by the owner's burstOffsets table. Modes 1 and 2 are those pieces. After
 * their delay they slide right or left by speed 10 per tick until they pass 260 or -20. Every
 * instance lives in the owner's shared sprites vector and is drawn on the fixed row y 120.
 */
import javax.microedition.lcdui.Graphics;

public final class Burst
{

    public SpriteSheet sprite;
    public int posX;
    public int speed;
    public int delay;
    public int mode;
    public final StageScene owner;

    public Burst(StageScene owner)
    {
        this.owner = owner;
        this.sprite = new SpriteSheet();
    }

    public final void start(int posX, int delay, int mode)
    {
        this.posX = posX;
        this.mode = mode;
        this.speed = 10;
        this.delay = delay;
        this.sprite.image = this.owner.imgEffect2;
        this.sprite.load(this.owner.animEffect2);
    }

    public final void update()
    {
        if (this.mode == 0)
        {
            if (this.sprite.isFrameDone())
            {
                // first two pieces move right, the other two left
                for (int index = 0; index < 4; ++index)
                {
                    Burst piece = new Burst(this.owner);
                    // Each offset pair gives an x shift and a delay. With the root at 120, the
                    // pieces start at 125, 135, 105 and 115, with delays 10, 5, 5 and 10.
                    piece.start(this.posX + this.owner.burstOffsets[index][0], this.owner.burstOffsets[index][1], index / 2 + 1);
                    this.owner.sprites.addElement(piece);
                }

                // The pieces are appended and the root removes itself. The caller walks the vector
                // from the end, so neither change shifts an element it has still to visit.
                this.owner.sprites.removeElement(this);
            }
        }
        else if (this.mode == 1)
        {
            if (this.delay >= 0)
            {
                --this.delay;
                return;
            }

            this.posX += this.speed;

            if (this.posX > 260)
            {
                this.owner.sprites.removeElement(this);
            }
        }
        else if (this.mode == 2)
        {
            if (this.delay >= 0)
            {
                --this.delay;
                return;
            }

            this.posX += -this.speed;

            if (this.posX < -20)
            {
                this.owner.sprites.removeElement(this);
            }
        }

    }

    public final void paint(Graphics graphics)
    {
        // Mode 0 draws animation 0 unflipped, and the moving pieces draw animation 1 with the flag
        // set.
        if (this.mode == 0)
        {
            this.sprite.drawAnim(graphics, (byte)0, (this.posX + TileMap.marginX) / 2, (120 + TileMap.marginY) / 2, false, (short)0);
        }
        else
        {
            this.sprite.drawAnim(graphics, (byte)1, (this.posX + TileMap.marginX) / 2, (120 + TileMap.marginY) / 2, true, (short)0);
        }

    }
}
