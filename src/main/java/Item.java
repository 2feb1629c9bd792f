public final class Item {
    public int id;
    public String name;
    public String description;
    // slot 0 weapon, 1 clothes; owner 0 anyone, else the hero role that may wear it
    public byte slot;
    public byte owner;
    /**
     * Bonuses from either slot add to attack and defense alike.
     */
    public int attackBonus;
    public int defenseBonus;
    public byte rarity;
}
