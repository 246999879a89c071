import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBuffer {

    private ImageBuffer(Image image1)
    {
        image = image1;
        if(image1.isMutable())
            graphics = image1.getGraphics();
    }

    public ImageBuffer(int i, int j)
    {
        image = Image.createImage(i, j);
        graphics = image.getGraphics();
    }

    public ImageBuffer(int i)
    {
        this(Utility.loadImage(i));
    }

    public final void setClipRegion(int i, int j, int k)
    {
        clipX = 0;
        clipY = 0;
        clipWidth = j;
        clipHeight = k;
        if(image.isMutable())
            if(hasClip())
                graphics.setClip(0, 0, j, k);
            else
                graphics.setClip(0, 0, image.getWidth(), image.getHeight());
    }

    public final boolean hasClip()
    {
        return clipWidth != 0 && clipHeight != 0;
    }

    public final int getHeight()
    {
        if(clipHeight != 0)
            return clipHeight;
        else
            return image.getHeight();
    }

    public final void readPixels(int ai[], int i, int j, int k, int l, int i1, int j1)
    {
        if(hasClip())
        {
        }
        image.getRGB(ai, i, j, k, l, i1, j1);
    }

    public final int getWidth()
    {
        if(clipWidth != 0)
            return clipWidth;
        else
            return image.getWidth();
    }

    Image image;
    Graphics graphics;
    int pixels[];
    int pixelRows[][];
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;
}
