package app.renlefen;

import java.util.ArrayList;

/**
 * One row of grid cells.
 */
public class GridRow {

    public ArrayList<GridCell> tiles;
}
