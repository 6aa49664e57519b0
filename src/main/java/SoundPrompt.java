/*
 * Shows a prompt asking whether to enable sound, then a short splash image. Each tick the caller
 * calls step with a key mask, which moves state from 0 to 1 (loading one image per call), then 2
 * (waiting for an answer key), then 4 (counting the splash time), while paint draws whatever the
 * current state needs. reset must run before step or paint so that images exists; release then
 * drops the images and paths.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoundPrompt {

    /**
     * Maps a splash slot to an image index; only slot 0 is ever read.
     */
    private int[] imageIndexes = new int[1];

    private Image images[];

    private String[] imagePaths = { "/standard/cp.png" };

    private int state;

    private int progress;

    private int loadState;

    public final void reset()
    {
        state = 0;

        images = new Image[imagePaths.length];
    }

    public final void release()
    {
        for (int i = 0; i < images.length; i++)
        {
            images[i] = null;
        }

        images = null;
        imagePaths = null;
    }

    public final void paint(Graphics g, int screenWidth, int screenHeight)
    {
        switch (state)
        {
            case 2:
                g.setColor(0x000000);
                g.drawString("Yes",1, screenHeight-1, Graphics.LEFT|Graphics.BOTTOM);
                g.drawString("No",screenWidth-1, screenHeight-1, Graphics.RIGHT|Graphics.BOTTOM);
                // falls through: the prompt is shown while loading and while asking
            case 1:
                g.setColor(0x000000);
                g.drawString("Enable Sound?",screenWidth>>1, (screenHeight>>1)+20, Graphics.HCENTER|Graphics.TOP);

                drawSoundIcon(g,screenWidth,screenHeight);
                break;
            case 4:
                // Because progress is below 2000 here, progress / 2000 is 0 and images[0] is
                // drawn. Once progress reaches 2000 the screen is left undrawn.
                if (progress < 2000)
                {
                    g.drawImage(images[imageIndexes[progress/2000]], screenWidth>>1, screenHeight>>1, Graphics.HCENTER|Graphics.VCENTER);
                }
                break;
        }
    }

    // returns 1 or 2 when the prompt is answered, 3 when the splash image is done
    public final int step(int keyMask) {
        switch (state)
        {
        case 0:
            loadState = 0;
            state = 1;
            progress = 0;
            break;
        // Loading one image per call spreads the work over ticks. A failed load leaves its slot
        // null and loading continues.
        case 1:
            if (loadState < images.length)
            {
                try
                {
                    images[loadState] = Image.createImage(imagePaths[loadState]);
                }
                catch (IOException e){
                    e.printStackTrace();
                }

                loadState++;
            }
            else
            {
                state = 2;
            }
            break;
        case 2:
            // Keys 0x20 and 0x10 answer 1 and key 0x40 answers 2; both answers go on to the
            // splash.
            if ((keyMask & 0x20) != 0 || (keyMask & 0x10) != 0)
            {
                state = 4;
                return 1;
            }
            else if ((keyMask & 0x40) != 0)
            {
                state = 4;
                return 2;
            }
            break;
        case 4:
            // progress grows by 100 per call and first exceeds 2000 on the 21st call (2100). From
            // then on every call returns 3.
            progress += 100;

            if (progress > 2000)
            {
                return 3;
            }
            break;
        }

        return 0;
    }

    /**
     * Draws a 64 px rounded tile with a grey border and a blue face, then an icon made of two
     * filled circles joined to stems and a crossbar, drawn first in grey as a shadow and then in
     * white 2 px up and to the left.
     */
    private static void drawSoundIcon(Graphics g, int width, int height)
    {
        // The tile's left edge is 32 px left of centre and its top 48 px above centre, so it sits
        // centred horizontally above the prompt text at centre + 20.
        width = (width>>1)-32;
        height = (height>>1)-48;

        g.setColor(0x505050);
        g.fillRoundRect(width-1,height-1,66,66,16,16);

        g.setColor(0xFFFFFF);
        g.fillRoundRect(width,height,64,64,16,16);

        g.setColor(0x0058B4);
        g.fillRoundRect(width+2,height+2,60,60,16,16);

        g.setColor(0x505050);
        height += 2;
        g.fillArc(width+12,height+36,16,16,0,360);
        g.fillArc(width+36,height+32,16,16,0,360);

        g.drawLine(width+12+8,height+36+8,width+12+16,height+36+8);
        g.drawLine(width+36+8,height+32+8,width+36+16,height+32+8);

        g.fillRect(width+24,height+12,4,34);
        g.fillRect(width+24,height+12,24,4);

        g.fillRect(width+48,height+12,4,26);

        g.setColor(0xFFFFFF);
        g.fillArc(width+10,height+34,16,16,0,360);
        g.fillArc(width+34,height+30,16,16,0,360);

        g.fillRect(width+22,height+10,4,34);
        g.fillRect(width+22,height+10,24,4);

        g.fillRect(width+46,height+10,4,26);
    }
}
