import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated model read from a pack: entry 0 is a PNG sheet of square cells, whose columns are
 * the cells and whose rows are the colour variants; entry 1 holds the cell size, the sequence
 * count and, for each sequence, its frame count and then each frame's cell and duration, one byte
 * each. A duration counts units of 83 ms.
 */
final class Model {

    private Image sheet;
    private int cellSize;
    private int colorIndex;
    int colorCount;
    /**
     * For each sequence, its frames as pairs of cell and duration.
     */
    int[][] sequences;

    Model(String packName)
    {
        Game.openPack(packName);
        byte[] png = Game.readEntry(0);
        byte[] table = Game.readEntry(1);
        Game.closePack();

        this.sheet = Image.createImage(png, 0, png.length);
        // Table bytes are signed, so any value above 127 reads as negative.
        this.cellSize = table[0];
        // Each sheet row is one colour variant. A 48 px high sheet with 24 px cells gives 2
        // colours.
        this.colorCount = this.sheet.getHeight() / this.cellSize;
        this.sequences = new int[table[1]][];
        int p = 2;
        for (int s = 0; s < this.sequences.length; ++s) {
            // Each frame takes two bytes, cell then duration, so 3 frames fill 6 ints.
            this.sequences[s] = new int[table[p++] * 2];
            for (int i = 0; i < this.sequences[s].length; ++i) {
                this.sequences[s][i] = table[p++];
            }
        }
    }

    final int getFrameCount(int seq)
    {
        return this.sequences[seq].length / 2;
    }

    final int getFrameDuration(int seq, int frame)
    {
        return this.sequences[seq][frame * 2 + 1];
    }

    final int getColorIndex()
    {
        return this.colorIndex;
    }

    final void setColorIndex(int colorIndex)
    {
        this.colorIndex = colorIndex;
    }

    /**
     * Draws the frame's cell from the current colour row at x, y, only when flags bit 0 is on.
     * While effect 11 is begun, the cell's opaque pixels are drawn in the colour of its slot 1.
     */
    final void drawFrame(Graphics g, int seq, int frame, int x, int y, int flags, int unused1, int unused2)
    {
        if ((flags & 1) == 0) {
            return;
        }

        int size = this.cellSize;
        // The cell number picks the column. Cell 2 with 24 px cells starts at x 48.
        int cellX = this.sequences[seq][frame * 2] * size;
        int cellY = this.colorIndex * size;

        if (Game.effectBegun[11]) {
            // A new buffer and image are made on every draw while the effect is begun.
            int[] argb = new int[size * size];
            this.sheet.getRGB(argb, 0, size, cellX, cellY, size, size);
            for (int i = 0; i < argb.length; ++i) {
                // This keeps each pixel's alpha and replaces its RGB with the low 24 bits of slot
                // 1.
                argb[i] = (argb[i] & 0xFF000000) | (Game.effects[11][1] & 0xFFFFFF);
            }
            g.drawImage(Image.createRGBImage(argb, size, size, true), x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(this.sheet, cellX, cellY, size, size, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
