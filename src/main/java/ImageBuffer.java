/*
 * Wraps an Image with a Graphics for mutable images and an optional logical size. When a clip size
 * is set, getWidth and getHeight report it instead of the image's real size, and setClipRegion
 * also limits drawing on mutable images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBuffer {

    /**
     * Immutable images get no Graphics, so graphics stays null and only reads work.
     */
    private ImageBuffer(Image source)
    {
        image = source;
        if(source.isMutable())
            graphics = source.getGraphics();
    }

    public ImageBuffer(int width, int height)
    {
        image = Image.createImage(width, height);
        graphics = image.getGraphics();
    }

    public ImageBuffer(int id)
    {
        this(Utility.loadImage(id));
    }

    /**
     * The clip origin is always reset to 0,0; a zero width or height clears the clip and restores
     * the whole image for drawing.
     */
    public final void setClipRegion(int x, int width, int height)
    {
        clipX = 0;
        clipY = 0;
        clipWidth = width;
        clipHeight = height;
        if(image.isMutable())
            if(hasClip())
                graphics.setClip(0, 0, width, height);
            else
                graphics.setClip(0, 0, image.getWidth(), image.getHeight());
    }

    public final boolean hasClip()
    {
        return clipWidth != 0 && clipHeight != 0;
    }

    /**
     * A zero clip height means no clip, so the real image height is returned.
     */
    public final int getHeight()
    {
        if(clipHeight != 0)
            return clipHeight;
        else
            return image.getHeight();
    }

    public final void readPixels(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height)
    {
        image.getRGB(rgbData, offset, scanlength, x, y, width, height);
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
