/*
 * Trims each successfully loaded tile image vertically, by a margin set through setCropSize,
 * before handing the tile on to JMapViewer.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.maps;

import java.awt.image.BufferedImage;

import org.openstreetmap.gui.jmapviewer.JMapViewer;
import org.openstreetmap.gui.jmapviewer.Tile;
import org.openstreetmap.gui.jmapviewer.interfaces.TileCache;

public class CroppingMapViewer extends JMapViewer {

    /**
     * Zero leaves tiles uncropped, because the subimage is then the whole image.
     */
    private int cropSize = 0;

    public CroppingMapViewer(TileCache tileCache, int downloadThreadCount) {
        super(tileCache, downloadThreadCount);
    }

    // cuts cropSize pixels off the top and bottom of each loaded tile
    @Override
    public void tileLoadingFinished(Tile tile, boolean success) {
        if (success) {
            // cropSize must stay below half the image height, or getSubimage fails. With 40, a
            // 336-pixel-high image becomes 256 high.
            BufferedImage subimage = tile.getImage().getSubimage(0, cropSize, tile.getImage().getWidth(), tile.getImage().getHeight() - cropSize * 2);
            tile.setImage(subimage);
        }
        // The parent is called after cropping, so the viewer only ever sees the trimmed image.
        // Failed loads pass through unchanged.
        super.tileLoadingFinished(tile, success);
    }

    public int getCropSize() {
        return cropSize;
    }

    public void setCropSize(int cropSize) {
        this.cropSize = cropSize;
    }

}
