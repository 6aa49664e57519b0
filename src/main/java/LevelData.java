/*
 * Parses a level's binary layout from a stream in one fixed order: spawn points, then tile
 * entries, then block entries. Each section starts with a one-byte count, and each entry's data
 * follows directly, so fields must be read in exactly this sequence.
 */
import java.io.InputStream;

public final class LevelData {
    public byte blockCount;
    public byte[] blockTypes;
    public short[][][] blockFrames;

    public short tileCount;
    public byte[][] tileFrom;
    public byte[][] tileTo;

    public byte[] tileFrameCounts;
    public short[][][] tileFrames;

    public short spawnCount;
    public short[][] spawnPoints;

    public LevelData(InputStream is) {
        this.readData(is);
    }

    private void readData(InputStream is) {
        try {
            // Counts are cast to byte, so a read of 200 becomes -56 and the allocation below
            // throws. An end of stream, read as -1, does the same.
            this.spawnCount = (byte)is.read();
            spawnPoints = new short[this.spawnCount][4];
            for (int i = 0; i < this.spawnCount; ++i) {
                for (int j = 0; j < 4; ++j) {
                    spawnPoints[i][j] = Sound.readShort(is);
                }
            }
            this.tileCount = (byte)is.read();
            this.tileFrom = new byte[tileCount][4];
            this.tileTo = new byte[tileCount][4];
            tileFrameCounts = new byte[this.tileCount];
            tileFrames = new short[this.tileCount][][];
            for (int i = 0; i < this.tileCount; ++i) {
                is.read(this.tileFrom[i], 0, 4);
                is.read(this.tileTo[i], 0, 4);
                tileFrameCounts[i] = (byte)is.read();
                this.tileFrames[i] = new short[tileFrameCounts[i]][4];
                for (int j = 0; j < tileFrameCounts[i]; ++j) {
                    for (int k = 0; k < 4; ++k) {
                        // Frame values are signed bytes widened to short, so a byte of 240 is
                        // stored as -16.
                        this.tileFrames[i][j][k] = (byte)is.read();
                    }
                }
            }
            this.blockCount = (byte)is.read();
            this.blockTypes = new byte[this.blockCount];
            this.blockFrames = new short[this.blockCount][][];
            for (int i = 0; i < this.blockCount; ++i) {
                this.blockTypes[i] = (byte)is.read();
                this.blockFrames[i] = new short[this.blockTypes[i]][2];
                for (int j = 0; j < this.blockTypes[i]; ++j) {
                    for (int k = 0; k < 2; ++k)
                        this.blockFrames[i][j][k] = (byte)is.read();
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
