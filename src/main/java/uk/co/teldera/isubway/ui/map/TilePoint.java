/*
 * Mutable integer map point with a zoom level. It serves as the viewport centre and as tile
 * coordinates, and equality and hashing cover x, y and zoom together.
 */
package uk.co.teldera.isubway.ui.map;

public class TilePoint
{
    public int zoom;
    public int xPos;
    public int yPos;
    
    public TilePoint()
    {
        super();
    }

    public TilePoint(int xPos, int yPos, int zoom)
    {
        super();
        this.xPos = xPos;
        this.yPos = yPos;
        this.zoom = zoom;
    }
    
    public TilePoint(int xPos, int yPos)
    {
        this(xPos, yPos, 0);
    }
    
    public TilePoint(TilePoint zoomPoint)
    {
        copyFrom(zoomPoint);
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof TilePoint)
        {
            TilePoint p = (TilePoint)o;
            return matches(p.xPos, p.yPos, p.zoom);
        }
        
        return false;
    }
    
    @Override
    public int hashCode()
    {
        // Uses the same three fields as equals, so equal points always hash alike.
        int result = xPos;
        result = 31 * result + yPos;
        result = 31 * result + zoom;
        return result;
    }

    private boolean matches(int xPos, int yPos, int zoom)
    {
        return (this.xPos == xPos && this.yPos == yPos && this.zoom == zoom);
    }

    public void copyFrom(TilePoint otherPoint)
    {
        set(otherPoint.xPos, otherPoint.yPos, otherPoint.zoom);
    }
    
    public void set(int x, int y, int zoom)
    {
        this.xPos = x;
        this.yPos = y;
        this.zoom = zoom;
    }

    /**
     * Mutates this point in place and returns it, leaving zoom as it was. For example, (10, 5)
     * minus (3, 2) becomes (7, 3).
     */
    public TilePoint subtract(TilePoint diff)
    {
        this.xPos -= diff.xPos;
        this.yPos -= diff.yPos;
        return this;
    }
    
    @Override
    public String toString()
    {
        return "Point = {x : " + xPos + ", y : " + yPos + " z : " + zoom + "}";
    }
}
