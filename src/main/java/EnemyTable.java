import java.io.DataInputStream;
import java.io.InputStream;

public final class EnemyTable {
    // one row a kind, kinds counted from 1: kind, hp, attack, defense, bossType, canMove (0 or 1),
    // experience, drop item id, drop chance in percent
    private int[][] kinds;

    public final void load() {
        InputStream resourceAsStream = getClass().getResourceAsStream("/bin/enemy.bin");
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try {
            // Layout: int kind count, then 9 ints per kind.
            this.kinds = new int[stream.readInt()][9];
            for (int i = 0; i < this.kinds.length; i++) {
                for (int k = 0; k < 9; k++) {
                    this.kinds[i][k] = stream.readInt();
                }
            }
            resourceAsStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final int[] get(int kind) {
        // kind counts from 1, so kind 1 reads row 0; kind 0 throws.
        return this.kinds[kind - 1];
    }
}
