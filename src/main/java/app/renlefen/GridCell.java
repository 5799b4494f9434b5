package app.renlefen;

/**
 * Cell position with float offsets inside the cell.
 */
public class GridCell {

    public int row;
    public int column;
    public float offsetY;
    public float offsetX;
}
