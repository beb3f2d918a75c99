/*
 * Mutable width and height pair that TileRect and TileView use for viewport, tile and grid
 * dimensions.
 */
package uk.co.teldera.isubway.ui.map;

public class TileSize
{
    public int width;
    public int height;
    
    public TileSize()
    {
    }
    
    public TileSize(int width, int height)
    {
        this();
        setSize(width, height);
    }
    
    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }
    
    @Override
    public String toString()
    {
        return "Size = {width : " + width + ", height : " + height + "}";
    }
}
