/**
 * Looks items up by id, which is the array index; id 0 serves as the empty slot.
 */
public final class ItemTable {
    public Item[] items;

    public final Item get(int id) {
        return this.items[id];
    }
}
