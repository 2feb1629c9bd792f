/*
 * One party member. Its role picks a row of base stats and per-level gains, and level plus the
 * equipped item ids derive attack and defense. Experience of at least level*50 raises the level.
 * It also owns the sprite, which init must load before paint, and a one-shot effect played over
 * the hero after a heal or a level-up.
 */
import javax.microedition.lcdui.Graphics;

public final class Hero {
    // per role 1..4: hp, attack and defense at level 1, then what each level adds
    private static final int[][] STATS = {
            {400, 12, 6, 30, 3, 2},
            {160, 20, 5, 16, 4, 2},
            {200, 16, 7, 20, 3, 2},
            {180, 15, 9, 18, 3, 3}
    };
    public int x;
    public int y;
    public int level;
    public int hp;
    public int maxHp;
    public int attack;
    public int defense;
    public int experience;
    public int weapon;
    public int armor;
    public boolean dead;
    public int reviveTimer;
    public int role;
    public Animation sprite;
    private Animation effect;

    public Hero(int role, int x, int y, int level) {
        this.role = role;
        this.x = x;
        this.y = y;
        this.level = level;
        // For example, role 1 at level 3 gets 400 + 2*30 = 460 hp.
        this.maxHp = STATS[role - 1][0] + ((level - 1) * STATS[role - 1][3]);
        this.hp = this.maxHp;
        // updateStats reads GameCanvas.itemTable, so that table must be filled first; weapon and
        // armor start at id 0.
        updateStats();
    }

    /** Loads the role's sprite and places it; the stats are kept. */
    public final void init() {
        this.sprite = new Animation("/spx/hero" + this.role + ".sprite", "/spx/hero" + this.role + ".png");
        this.sprite.setPosition(this.x, this.y);
    }

    public final void paint(Graphics graphics) {
        this.sprite.setPosition(this.x, this.y);
        // A dead hero is not drawn, but its sprite still advances.
        if (!this.dead) {
            this.sprite.paint(graphics);
        }
        this.sprite.nextFrame();
        if (this.effect != null) {
            this.effect.paintAt(graphics, this.x, this.y);
            this.effect.nextFrame();
            if (this.effect.isFinished()) {
                this.effect = null;
            }
        }
    }

    /** Called after the damage was taken off hp. */
    public final void onHit() {
        if (this.hp <= 0) {
            this.hp = 0;
            this.dead = true;
            this.reviveTimer = 100;
        }
    }

    public final void heal(int amount) {
        if (!this.dead) {
            this.hp = Math.min(this.maxHp, this.hp + amount);
            this.effect = new Animation(GameCanvas.addSprite);
        }
    }

    public final void addExperience(int amount) {
        this.experience += amount;
        // Levels repeat while enough is left: level 2 with 120 spends 100 and reaches level 3 with
        // 20, which is short of the 150 that level 3 needs.
        while (this.experience >= this.level * 50) {
            this.experience -= this.level * 50;
            this.level++;
            this.maxHp += STATS[this.role - 1][3];
            // hp rises by the same amount as maxHp, so the damage already taken stays.
            this.hp += STATS[this.role - 1][3];
            updateStats();
            this.effect = new Animation(GameCanvas.addSprite2);
        }
    }

    public final void updateStats() {
        Item weaponItem = GameCanvas.itemTable.get(this.weapon);
        Item armorItem = GameCanvas.itemTable.get(this.armor);
        // For example, role 2 at level 3 with a +26 weapon: 20 + 2*4 + 26 = 54.
        this.attack = STATS[this.role - 1][1] + ((this.level - 1) * STATS[this.role - 1][4]) + weaponItem.attackBonus + armorItem.attackBonus;
        this.defense = STATS[this.role - 1][2] + ((this.level - 1) * STATS[this.role - 1][5]) + weaponItem.defenseBonus + armorItem.defenseBonus;
    }
}
