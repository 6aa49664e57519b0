/*
 * Works like Burst but splits into two parts instead of four. Mode 0 plays in place on row y 120
 * until its animation ends. It then adds a right mover (mode 1) and a left mover (mode 2) at the
 * same x and removes itself from the owner's sprites vector. The movers have no delay and advance
 * step pixels per tick until they pass 260 or -20.
 */
import javax.microedition.lcdui.Graphics;

public final class Splitter
{

    public SpriteSheet sprite;
    public int posX;
    public int mode;
    public int step;
    public final StageScene owner;

    public Splitter(StageScene owner)
    {
        this.owner = owner;
        this.sprite = new SpriteSheet();
    }

    public final void start(int posX, int mode)
    {
        this.posX = posX;
        this.mode = mode;
        // The movers use step as their speed, 8 pixels per tick. Mode 0 never reads it.
        this.step = 8;
        this.sprite.image = this.owner.imgEffect2;
        this.sprite.load(this.owner.animEffect2);
    }

    public final void update()
    {
        if (this.mode == 0)
        {
            // once the first animation ends, split into a left and a right mover
            if (this.sprite.isFrameDone())
            {
                for (int index = 0; index < 2; ++index)
                {
                    Splitter part = new Splitter(this.owner);
                    part.start(this.posX, index + 1);
                    this.owner.sprites.addElement(part);
                }

                this.owner.sprites.removeElement(this);
            }
        }
        else if (this.mode == 1)
        {
            // Example: a mover split at x 180 passes 260 on its eleventh tick, at 180 + 8 * 11 =
            // 268.
            this.posX += this.step;

            if (this.posX > 260)
            {
                this.owner.sprites.removeElement(this);
            }
        }
        else if (this.mode == 2)
        {
            this.posX += -this.step;

            if (this.posX < -20)
            {
                this.owner.sprites.removeElement(this);
            }
        }

    }

    public final void paint(Graphics graphics)
    {
        if (this.mode == 0)
        {
            // As with Burst, the root draws animation 0 and the movers draw animation 1 with the
            // flag set.
            this.sprite.drawAnim(graphics, (byte)0, (this.posX + TileMap.marginX) / 2, (120 + TileMap.marginY) / 2, false, (short)0);
        }
        else
        {
            this.sprite.drawAnim(graphics, (byte)1, (this.posX + TileMap.marginX) / 2, (120 + TileMap.marginY) / 2, true, (short)0);
        }

    }
}
