/**
 * A pickup at x, y carrying amount; the constructor leaves sprite null.
 */
public final class Pickup {
    public int x;
    public int y;
    public int amount;
    public Animation sprite;

    public Pickup(int x, int y, int amount) {
        this.x = x;
        this.y = y;
        this.amount = amount;
    }
}
