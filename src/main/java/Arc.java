/*
 * Animates one arcing particle for the effect waves. start() places it and picks a direction,
 * update() moves it once per tick after a countdown, and paint() draws it at half scale. Mode 0
 * travels right and any other mode travels left. The particle removes itself from the owner's
 * shared sprites vector once it passes x 260 or -20.
 */
import javax.microedition.lcdui.Graphics;

public final class Arc
{

    public SpriteSheet sprite;
    public int posX;
    public int posY;
    public int startY;
    public int delay;
    public int frame;
    public int mode;
    public final StageScene owner;

    public Arc(StageScene owner)
    {
        this.owner = owner;
        this.sprite = new SpriteSheet();
    }

    /**
     * Mode 0 moves posX 25 left of its current value, which for a newly built Arc gives -25. Any
     * other mode places it at 265, just past the right bound.
     */
    public final void start(int startY, int delay, int mode)
    {
        if (mode == 0)
        {
            this.posX -= 25;
        }
        else
        {
            this.posX = 265;
        }

        this.startY = startY;
        this.posY = this.startY;
        this.mode = mode;
        this.delay = delay;
        this.sprite.image = this.owner.imgBurst;
        this.sprite.load(this.owner.animBurst);
    }

    public final void update()
    {
        if (this.mode == 0)
        {
            // The delay counts down to -1 before any movement, so a delay of 3 holds the particle
            // still for 4 ticks.
            if (this.delay >= 0)
            {
                --this.delay;
                return;
            }

            this.posX += 25;
            --this.posY;
            ++this.frame;

            // Frames 6 to 9 lift posY by 15 each and frames 10 to 13 drop it by the same 60 in
            // total. The arc therefore ends near its start height, apart from the steady 1-pixel
            // drift per tick.
            if (this.frame > 5 && this.frame < 10)
            {
                this.posY += -15;
            }
            else if (this.frame >= 10 && this.frame < 14)
            {
                this.posY += 15;
            }

            // On frames 8 to 12 the 50 taken away outweighs the 25 added, so the particle runs 25
            // pixels backwards per tick for five ticks. This gives the loop its turn.
            if (this.frame > 7 && this.frame < 13)
            {
                this.posX -= 50;
            }

            if (this.posX > 260)
            {
                this.owner.sprites.removeElement(this);
            }
        }
        else if (this.delay >= 0)
        {
            --this.delay;
        }
        else
        {
            // Mirror of mode 0: every signed step is reversed, so the particle drifts down and
            // left and loops back to the right.
            this.posX += -25;
            ++this.posY;
            ++this.frame;

            if (this.frame > 5 && this.frame < 10)
            {
                this.posY += 15;
            }
            else if (this.frame >= 10 && this.frame < 14)
            {
                this.posY += -15;
            }

            if (this.frame > 7 && this.frame < 13)
            {
                this.posX -= -50;
            }

            if (this.posX < -20)
            {
                this.owner.sprites.removeElement(this);
            }
        }

    }

    public final void paint(Graphics graphics)
    {
        // The position is shifted by the map margins and halved for drawing, and both directions
        // use animation 3.
        this.sprite.drawAnim(graphics, (byte)3, (this.posX + TileMap.marginX) / 2, (this.posY + TileMap.marginY) / 2, true, (short)0);
    }
}
