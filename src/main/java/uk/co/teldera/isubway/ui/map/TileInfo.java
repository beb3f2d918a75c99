/*
 * Plain mutable holder of tile position, span, stage and padding.
 */
package uk.co.teldera.isubway.ui.map;

public class TileInfo
{
    public int padding = 0;
    public int yPos;
    public int span;
    
    public int xPos;
    public int stage;
}
