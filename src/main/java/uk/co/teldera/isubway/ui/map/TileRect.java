/*
 * Integer rectangle made of an origin point and a size. Bounds are inclusive, and centreOn moves
 * only the origin. TileView uses it to position the visible area around its centre.
 */
package uk.co.teldera.isubway.ui.map;

public class TileRect
{
    private static byte flagOne = 1;
    private static byte flagTwo = 2;
    
    public TilePoint origin;
    public TileSize size;
    
    private TilePoint anchor;
    
    public TileRect()
    {
        this.origin = new TilePoint();
        this.size = new TileSize();
        
        this.anchor = new TilePoint();
    }
    
    public TileRect(int xPos, int yPos, int width, int height)
    {
        this();
        setBounds(xPos, yPos, width, height);
    }
    
    /**
     * Inclusive edge: origin y 10 with height 4 gives bottom 13, and right() works the same way.
     */
    public int bottom()
    {
        return origin.yPos + size.height - 1;
    }
    
    public int right()
    {
        return origin.xPos + size.width - 1;
    }
    
    private TileRect setBounds(int xPos, int yPos, int width, int height)
    {
        origin.xPos = xPos;
        origin.yPos = yPos;
        size.width = width;
        size.height = height;
        return this;
    }
    
    /**
     * Copies origin and size only, and a self-copy returns at once.
     */
    public void copyFrom(TileRect source)
    {
        if (this == source) return;
        setBounds(source.origin.xPos, source.origin.yPos, source.size.width, source.size.height);
    }
    
    /**
     * Halving truncates, so width 5 centred on x 10 puts the origin at 8 and the right edge at 12.
     */
    public void centreOn(TilePoint newCentre)
    {
        origin.xPos = newCentre.xPos - (size.width / 2);
        origin.yPos = newCentre.yPos - (size.height / 2);
    }

    @Override
    public String toString()
    {
        return "Rectangle = {x : " + origin.xPos + ", y : " + origin.yPos + ", width : " + size.width + ", height : " + size.height + "}";
    }
}
