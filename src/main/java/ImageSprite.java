/*
 * Draws an LCDUI image, whole or one rectangle of it, at a position kept in the inherited bounds
 * array. The full constructor centres bounds on the reference point and, given a region, records a
 * pivot that maps the region back into the image. paint chooses between plain drawing,
 * Graphics.drawRegion, a clip-and-draw path selected by regionDrawEnabled, and
 * ImageUtil.drawRegion whenever setCrop has set a crop.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends ColoredBox
{
    /**
     * Global switch for region sprites: true uses Graphics.drawRegion, false clips and draws the
     * whole image shifted by the pivot.
     */
    public static boolean regionDrawEnabled = false;

    private Image image;
    private boolean hasRegion;
    private int offsetX, offsetY;
    private int pivotX, pivotY;
    private int[] frameOffset;
    private int[] cropRect;

    public ImageSprite( Image img )
    {
        this( 0, 0, img );
    }

    private ImageSprite( int refX, int refY, Image img )
    {
        this( 0, 0, img, null, null );
    }

    public ImageSprite( int refX, int refY, Image img, int[] rect, int[] offset )
    {
        super( refX, refY, img.getWidth(), img.getHeight() );

        this.image = img;
        if ( rect != null )
        {
            this.hasRegion = true;
            setBounds( rect[0], rect[1], rect[2], rect[3] );
            // For rect {32, 0, 16, 16} pivotX is -32 - 8 = -40; with bounds[0] later at -8, paint
            // reads source x 40 - 8 = 32, the region's left edge.
            pivotX = -rect[0] - rect[2]/2;
            pivotY = -rect[1] - rect[3]/2;
        }
        else
            hasRegion = false;

        // Centres the sprite on the reference point, so bounds holds the top-left corner relative
        // to it.
        bounds[0] = refX - bounds[2]/2;
        bounds[1] = refY - bounds[3]/2;
    }

    public final boolean paint( Graphics g, int screenX, int screenY )
    {
        Image img = image;

        if ( !hasRegion )
        {
            if ( cropRect == null )
                g.drawImage( img, bounds[0] + screenX, bounds[1] + screenY, Graphics.LEFT | Graphics.TOP );
            else
                ImageUtil.drawRegion(
                        g, img, 0, 0, bounds[2], bounds[3],
                        (screenX + cropRect[0]), (screenY + cropRect[1]), cropRect[2], cropRect[3] );
        }
        else if ( frameOffset == null )
        {
            if ( regionDrawEnabled )
            {
                if ( cropRect == null )
                    g.drawRegion( img,  ( -pivotX ) + bounds[0], ( -pivotY ) + bounds[1], bounds[2], bounds[3], 0, ( (screenX + bounds[0]) + offsetX ), ( (screenY + bounds[1]) + offsetY ), Graphics.LEFT | Graphics.TOP );
                else
                    ImageUtil.drawRegion(
                            g, img, ( -pivotX ) + bounds[0], ( -pivotY ) + bounds[1], bounds[2], bounds[3],
                            (screenX + cropRect[0]), (screenY + cropRect[1]), cropRect[2], cropRect[3] );
            }
            else
            {
                // clipRect only narrows the clip, so the old clip is saved here and restored
                // afterwards, keeping later drawing from being limited to this sprite.
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();

                g.clipRect( ( screenX + bounds[0] ) + offsetX, ( ( screenY + bounds[1] ) + offsetY ), bounds[2], bounds[3] );

                // With pivotX -40 the image's x 32 lands at screenX - 8, exactly where the clip
                // starts, so only the region shows.
                g.drawImage( img,
                        ( screenX + pivotX ) + offsetX,
                        ( screenY + pivotY ) + offsetY,
                        Graphics.LEFT | Graphics.TOP );

                g.setClip( clipX, clipY, clipW, clipH );
            }
        }
        else
            g.drawImage( img, frameOffset[ 0 ] + screenX, frameOffset[ 1 ] + screenY, Graphics.LEFT | Graphics.TOP );

        return true;
    }

    /**
     * Region sprites collect moves in offsetX/offsetY, read only by the region drawing branches;
     * other sprites shift bounds directly.
     */
    public final void translate( int offX, int offY )
    {
        if ( hasRegion )
        {
            offsetX += offX;
            offsetY += offY;
        }
        else
        {
            bounds[ 0 ] += offX;
            bounds[ 1 ] += offY;
        }
    }

    public final void setCrop( int x, int y, int width, int height )
    {
        if ( cropRect == null )
            cropRect = new int[] { x, y, width, height };
        else
        {
            cropRect[ 0 ] = x;
            cropRect[ 1 ] = y;
            cropRect[ 2 ] = width;
            cropRect[ 3 ] = height;
        }
    }

    /**
     * Returns the crop array itself when set, so a caller writing to it changes the crop.
     */
    public final int[] getBounds()
    {
        if ( cropRect != null )
            return cropRect;

        return super.getBounds();
    }

}
