/**
 * A single foe built from a nine-value row of enemy data. The canvas calls update each tick to
 * keep the sprite at the scrolled position and to walk, wait or swing at the heroes through sprite
 * box collisions, and it calls isDefeated to settle the drop and the experience. Both methods read
 * GameCanvas.heroes.
 */
public final class Enemy {
    public int kind;
    public int spawnX;
    public int x;
    public int y;
    public int hp;
    public int maxHp;
    public int attack;
    public int defense;
    public int bossType;
    public boolean dead;
    public boolean dying;
    public boolean vulnerable;
    public boolean showingDrop;
    public int dropTextTimer;
    public Item drop;
    public int hpBarOffset;
    public boolean canMove;
    public Animation sprite;
    private int experience;
    private int dropId;
    private int dropChance;
    private int attackTimer = 20;
    /**
     * struck makes one swing deal damage only once, even though its attack box spans several
     * frames; every hero it overlaps on the first hitting frame is struck.
     */
    private boolean struck;

    /**
     * Data order: kind, hp, attack, defense, bossType, canMove (1 walks), experience, drop item
     * id, drop chance in percent.
     */
    public Enemy(int[] data, int spawnX) {
        this.kind = data[0];
        this.maxHp = data[1];
        this.hp = this.maxHp;
        this.attack = data[2];
        this.defense = data[3];
        this.bossType = data[4];
        this.canMove = data[5] == 1;
        this.experience = data[6];
        this.dropId = data[7];
        this.dropChance = data[8];
        this.spawnX = spawnX;
        this.x = spawnX;
        // x and y are world coordinates on the ground line; the sprite is placed at them plus the
        // scroll offsets.
        this.y = Globals.screenHeight - GameCanvas.groundHeight;
        this.sprite = new Animation("/spx/e" + this.kind + ".sprite", "/spx/e" + this.kind + ".png");
        this.sprite.setPosition(this.x + GameCanvas.scrollX, this.y + GameCanvas.scrollY);
    }

    /**
     * Walks (action 0) toward the heroes until its body meets a living hero's, then attacks
     * (action 1) every 30 frames; the attack lands once, on the frame that has an attack box.
     */
    public final void update() {
        this.sprite.setPosition(this.x + GameCanvas.scrollX, this.y + GameCanvas.scrollY);
        Hero[] heroes = GameCanvas.heroes;
        if (this.sprite.getAction() == 1) {
            if (this.sprite.isFinished()) {
                this.sprite.setAction(0);
                this.attackTimer = 30;
                return;
            }
            boolean hit = false;
            for (int i = 0; i < heroes.length; i++) {
                // The enemy's attack box (1) is tested against the hero's body box (0).
                if (!this.struck && !heroes[i].dead && heroes[i].sprite.collidesWith(this.sprite, 1, 0, 1)) {
                    // For example, attack 10 against defense 7 takes 3; against defense 12 it
                    // still takes 1.
                    int damage = Math.max(1, this.attack - heroes[i].defense);
                    heroes[i].hp -= damage;
                    // Subtracting scrollX undoes the scroll that DamageNumber adds, so the number
                    // shows over the hero.
                    GameCanvas.addEffect(damage, heroes[i].x - GameCanvas.scrollX, heroes[i].y, 1);
                    heroes[i].onHit();
                    hit = true;
                }
            }
            if (hit) {
                this.struck = true;
            }
            return;
        }
        boolean touching = false;
        for (int i = 0; i < heroes.length; i++) {
            if (!heroes[i].dead && heroes[i].sprite.collidesWith(this.sprite, 0, 0, 1)) {
                touching = true;
            }
        }
        // The timer runs down while walking or waiting, and is reset to 30 after a swing, so
        // swings come at least 30 ticks apart.
        if (this.attackTimer > 0) {
            this.attackTimer--;
        }
        if (touching) {
            if (this.attackTimer == 0) {
                this.sprite.setAction(1);
                this.struck = false;
            }
        } else if (this.canMove) {
            // Only an enemy that can move and touches no living hero steps 2 px toward smaller x.
            this.x -= 2;
        }
    }

    /** True once hp is gone; the first time, the enemy dies, may drop its item and gives experience. */
    public final boolean isDefeated() {
        if (this.hp > 0) {
            return false;
        }
        // dead makes the rewards happen once; every later call just returns true.
        if (!this.dead) {
            this.dead = true;
            this.dying = true;
            GameCanvas.dieSprite.setFrame(0);
            if (Util.chance(this.dropChance)) {
                this.drop = GameCanvas.itemTable.get(this.dropId);
                this.showingDrop = true;
                this.dropTextTimer = 20;
                GameCanvas.addItem(this.dropId);
            }
            for (int i = 0; i < GameCanvas.heroes.length; i++) {
                if (!GameCanvas.heroes[i].dead) {
                    GameCanvas.heroes[i].addExperience(this.experience);
                }
            }
        }
        return true;
    }
}
