/*
 * Runs the whole game on one Canvas. A thread started by the constructor loops in run(): each
 * frame it advances the screen chosen by screenState, calls repaint(), and sleeps to fill out
 * Globals.frameDelay. paint() draws the same state, and keyPressed() turns keys into state
 * changes. The battle screen is a rhythm game: direction keys pressed near the beat fill a
 * four-key buffer, which run() matches against five fixed patterns to start a march, attack,
 * retreat, skill or jump that scrolls the view and damages enemies. Much of the state lives in
 * static fields shared by these entry points and by the public setters, and the canvas itself is
 * handed to storyScript.update each frame. Progress is saved to, and restored from, the first
 * record of a RecordStore in one fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Is both the Canvas and the Runnable. The platform's UI thread calls paint and keyPressed, while
 * the thread started in the constructor runs run(). All of them read and write the same fields
 * without any locking, so a change made by one, such as a new enemies array or a new battleState,
 * can be seen by another in the middle of its work.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Kept so the menu and exit handlers can call platformRequest, destroyApp and notifyDestroyed.
     */
    private static GameMIDlet midlet;
    private DialogBox dialog;
    private static StoryScript storyScript;
    /**
     * Chooses the screen for paint, run and keyPressed: 1 music prompt, 2 title and main menu, 3
     * help, 4 about, 5 settings, 6 difficulty choice, 7 loading, 8 battle, 9 hero equipment, 10
     * in-game system menu, 11 bag, 12 stage intro, 13 exit confirmation. State 0 draws nothing and
     * ignores keys.
     */
    private static byte screenState;
    /**
     * Sub-state of the battle screen. 0 waits for beat input, 1 marches forward, 2 attacks, 3
     * retreats, 4 plays the skill, 5 jumps, and 6 means a dialog owns the keys. For 9, 10 and 13,
     * keyPressed routes keys to the save, equipment and bag handlers, and paint draws the bag over
     * the battle for 13.
     */
    public static byte battleState;
    private boolean running;
    /**
     * Gates the story: run() calls storyScript.update only while this is 0. showDialog and
     * setAttackType set it to 2, and stage intros and loads set it to 1, so the script pauses
     * until something sets 0 again.
     */
    public static byte phase;
    /**
     * The finish line in world x. A march ends the stage once heroes[0].x > distance + scrollX,
     * and the finish sprite is drawn once distance + scrollX < 250. New games and startStage reset
     * it to 40000, and setDistance changes it.
     */
    public static int distance;
    /**
     * While true, run() launches the two hazard sprites on an 8-second cycle and tests each one
     * against every living hero each frame.
     */
    private boolean hazardsActive;
    /**
     * Damage taken per frame of overlap with a hazard sprite, so a hazard that touches a hero for
     * 3 frames costs 90 hp.
     */
    private int hitDamage = 30;
    /**
     * Origin of the beat clock. The beat phase is (now - startTime) % beatPeriod, so resetting
     * this when a stage starts puts a beat at that instant.
     */
    public static long startTime;
    private static long currentTime;
    /**
     * Time of the last key pressed while battle is idle, minus 20 ms. Once more than two beat
     * periods (1040 ms) have passed since it, run() clears the half-typed command.
     */
    private static long lastInputTime;
    /**
     * Length of one beat in milliseconds. It drives input timing, the flashing border and the
     * input timeout.
     */
    private int beatPeriod = 520;
    /**
     * Tolerance around the beat: a key counts only if its phase is below this value or above
     * beatPeriod minus it. The difficulty setting makes it 260, 250, 230 or 200, guided mode sets
     * 255 for a while, and it is written into the save.
     */
    private static int beatWindow = 250;
    /**
     * Counts paint calls of the battle feedback from 0 to 1000 and then wraps. Key images switch
     * to their base version on every third value, which makes them flicker.
     */
    private int frameCounter;
    private Animation fengSprite;
    private Animation sanSprite;
    private Animation skillSprite;
    private Animation progressSprite;
    private static Animation yaoSprite;
    public static Animation addSprite;
    public static Animation addSprite2;
    /**
     * Set when the matching hazard is launched in run(), and cleared by paint once the hazard's
     * animation has finished.
     */
    private boolean fengActive;
    private boolean sanActive;
    private static Animation winSprite;
    public static Animation dieSprite;
    /**
     * Fixed pool of 50 floating damage numbers. A null slot is free, and paint frees a slot once
     * its number reports it is no longer alive.
     */
    private static DamageNumber[] effects;
    /**
     * Number of occupied effect slots: raised by addEffect and lowered by paint.
     */
    public static int effectCount;
    private Image pataImg;
    private Image ponImg;
    private Image kaImg;
    private Image pata1Img;
    private Image pon1Img;
    private Image ka1Img;
    private Image pata3Img;
    private Image pon3Img;
    private Image ka3Img;
    private Image coverImg;
    private Image bottleIcon;
    private Image levelBgImg;
    private Image starImg;
    /**
     * True from entering a stage until returning to the main menu. The back key on the help and
     * settings screens uses it to return to the system menu instead of the title.
     */
    private static boolean inBattle = false;
    private Image loadingImg;
    private Image[] bgImages;
    private Image[] menuImages;
    private Image[] dimIcons;
    /**
     * Shared UI pieces, by index. 0 to 2 and 12 make the battle bottom bar. 3 to 6 are hero
     * portraits and 7 is the HP overlay. 8, 9 and 10 are a panel's corner, edge and side tiles. 11
     * is a strip of soft-key cells one third of its width each, and 13 and 14 are the equipment
     * slot frames.
     */
    private static Image[] uiImages;
    private Image[] statusImages;
    private Image[] heroImages;
    private Image[] settingImages;
    private Image[] systemMenuImages;
    public static Image enemyHpImg;
    public static Image enemyHpFillImg;
    public static Image[] bossImages;
    public static Image[] bossHpImages;
    public static MusicPlayer musicPlayer;
    /**
     * The party, by slot. heroes[0] is the hero whose death ends the game, and its sprite times
     * the skill and the jump. The array is replaced by a new, longer one when addHero or loadGame
     * changes the party.
     */
    public static Hero[] heroes;
    /**
     * The live enemies. It is replaced by a new array whenever one is added or removed, so code
     * that keeps the old reference keeps seeing the old list.
     */
    public static Enemy[] enemies;
    /**
     * True while a short battle hint bubble is shown; run() closes it when hintTimer runs out.
     */
    public static boolean hintActive = false;
    private static int stage = 1;
    private static int spareCounter = 0;
    private SoundTask soundTask;
    /**
     * Two alternative lines per row, one picked with Util.random(2). Row 0 is used for forward, 1
     * for retreat, 2 for attack, 4 for the skill and 5 for off-beat input.
     */
    private String[][] battlePhrases = {
            {"我们是害虫！", "前进前进向前进！"},
            {"江湖险恶，不行就撤！", "以退为进，能伸能屈！"},
            {"为了酱油！冲啊！", "我们要代表月亮惩罚你！"},
            {"哎呦！", "疼啊！"},
            {"放大啦，收尸去吧！", "额米豆腐！"},
            {"淡定！", "听节奏！"},
            {"听节奏，按指令！", "要记住指令哦！"}
    };
    /**
     * Seven entries, which set the main menu's cursor wrap; the label strip menuImages[4] is cut
     * into the same seven rows.
     */
    private String[] menuItems = {"开始游戏", "继续游戏", "更多精彩", "游戏设置", "游戏帮助", "游戏关于", "退出游戏"};
    /**
     * Split into screen-width lines by Util.splitLines each time help is opened, from the main
     * menu or from the system menu.
     */
    private String helpText = "玩家配合节奏输入按钮指示进行操纵，就能一边前进、一边进行攻击敌人，上跳和后退可以躲开怪物的攻击，技能释放需要左上方4个酱油瓶子 每连续按对指令才能涨酱油瓶。唐三藏死亡则游戏失败，其它角色死亡后一段时间会复活。\n游戏指令：\n前进4-4-4-6（左-左-左-右）  \n攻击6-6-4-6（右-右-左-右）  \n后退6-4-6-4（右-左-右-左）  \n上跳4-4-2-2（左-左-上-上）  \n集气4-4-6-6（左-左-右-右） ";
    private String aboutText = "开发商：星河互娱工作室\n客服电话：4000000000\n客服邮箱：service@studio.example\n星河互娱工作室为节拍西游游戏的软件著作权人。授权晨光运营中心在中国大陆从事本游戏的商业运营。晨光运营中心同时负责处理本游戏运营的相关客户服务及技术支持。";
    /**
     * Indexed by difficulty, in the same order as the beatWindow values 260, 250, 230 and 200 that
     * keyPressed assigns.
     */
    private String[] difficultyNames = {"简单", "标准", "困难", "挑战"};
    private String[] difficultyDescs = {"体验、熟悉指令的最好选择！", "加入节奏模式，需要一定的节奏感！", "困难节奏模式，需要很强的节奏感！", "这会是个恶梦！"};
    public static ItemTable itemTable;
    private static EnemyTable enemyTable;
    /**
     * Set when the game returns to the main menu, which clears heroes and enemies. Starting a new
     * game then rebuilds them before anything uses them.
     */
    private boolean needsReset = false;
    /**
     * Distance from the screen bottom to the ground line. Heroes, hazards, the win marker and the
     * lower background layers are anchored to that line.
     */
    public static int groundHeight = 78;
    /**
     * Camera offset: 0 at stage start and kept at or below 0 by scroll. Screen x equals world x
     * plus scrollX, so -scrollX is how far the party has marched.
     */
    public static int scrollX;
    public static int scrollY;
    private int fengX;
    private int sanX;
    /**
     * The six system menu entries; handleSaveKey treats menuCursor as an index into this list.
     */
    private String[] saveMenuItems = {"存储进度", "读取进度 ", "背包", "游戏设置", "游戏帮助", "返回主菜单"};
    /**
     * Each of these three flags opens a two-button box over the system menu. While one is set,
     * handleSaveKey gives the box the keys instead of the menu, checking the load box first, then
     * the saved box, then the return box.
     */
    private boolean confirmingReturn = false;
    private boolean savedPopup = false;
    private boolean confirmingLoad = false;
    /**
     * 0 for the weapon, 1 for the armor, compared directly with Item.slot when building the
     * candidate list.
     */
    private int equipSlot = 0;
    private boolean pickingItem = false;
    private boolean itemChanged = false;
    private int listCursor = 0;
    /**
     * What the loading screen does on reaching 100%: 0 goes to the title, 1 enters a freshly
     * started stage, 2 tears down battle state and returns to the main menu, and 3 enters a saved
     * game.
     */
    private static byte loadingAction = 0;
    /**
     * Rises by 5 each frame and stays a byte; it stops at 105, well below the byte limit of 127.
     */
    private static byte loadingProgress = 0;
    private boolean titleIntro;
    private int animFrame;
    /**
     * Shared cursor: the main menu item, the system menu item, and the hero index on the equipment
     * screen. Leaving those screens back to battle resets it to 0.
     */
    private int menuCursor;
    private String[] textLines;
    /**
     * Volume step from 0 to 7, mapped by keyPressed to player volumes 0, 30, 40, 50, 60, 70, 80
     * and 100.
     */
    private static int volumeLevel = 4;
    private int difficulty = 1;
    /**
     * Story event to jump to when the party passes the finish line; it is set to -1 once that jump
     * is made, and it is stored in the save.
     */
    private static byte pendingAction = -1;
    /**
     * Frames left in the current march, retreat or jump action; these actions start it at 20.
     */
    private byte moveTimer = 0;
    private int damageAmount = 0;
    /**
     * Frames left before run() closes the hint bubble; showHint starts it at 15.
     */
    private int hintTimer;
    private int phraseIndex;
    private int fengOffset;
    /**
     * For each pattern, the count of positions where the buffer matches it, indexed 0 forward, 1
     * attack, 2 retreat, 3 skill and 4 jump. A count of 4 is a full match.
     */
    private byte[] patternHits = new byte[5];
    private int beatPos;
    private int beatAlpha;
    private int beatHalf = 230;
    private static int powerLevel = 0;
    /**
     * Key that pointerReleased forwards to keyReleased; 9999 is the value it starts with and is
     * reset to.
     */
    private int lastKey = 9999;
    /**
     * Four-slot command buffer filled in key order. Code 2 is keypad 4 or -3, code 4 is keypad 6
     * or -4, code 8 is keypad 2 or -1, and 0 marks an empty slot.
     */
    private byte[] inputKeys = new byte[4];
    /**
     * The five command patterns, in buffer codes, in the same order as the help text: forward
     * 4-4-4-6, attack 6-6-4-6, retreat 6-4-6-4, skill 4-4-6-6 and jump 4-4-2-2. All five differ,
     * so at most one of them can reach a count of 4.
     */
    private byte[] forwardKeys = {2, 2, 2, 4};
    private byte[] attackKeys = {4, 4, 2, 4};
    private byte[] retreatKeys = {4, 2, 4, 2};
    private byte[] skillKeys = {2, 2, 4, 4};
    private byte[] jumpKeys = {2, 2, 8, 8};
    /**
     * Number of buffer slots filled so far; run() scores the buffer once this exceeds 3.
     */
    private int inputCount = 0;
    /**
     * Whether the last idle battle key was a direction key pressed inside the beat window;
     * keyPressed decides from it whether to store the key or reset the buffer.
     */
    private boolean beatReady = true;
    private int beatOffset;
    /**
     * Frames left to show the key image for each buffer slot; markFeedback sets 8 and drawFeedback
     * counts down.
     */
    private byte[] feedbackTimers = new byte[4];
    private byte[] feedbackKeys = new byte[4];
    private static boolean dialogMode = false;
    /**
     * Rows of {enemy kind, world x}, loaded from /bin/adde<stage>.bin or from a save. A row's x
     * becomes -1000 once that enemy has been spawned.
     */
    private static int[][] spawnTable;
    /**
     * Number of spawns made in this stage; spawnEnemies starts its scan at this row.
     */
    public static int spawnIndex = 0;
    /**
     * Rows the bag or candidate list shows at once: the list size, or 5 if the list is longer.
     */
    private int visibleRows = 5;
    private int itemCursor = 0;
    /**
     * Bag items that fit the chosen hero and slot, filled when picking starts and emptied when it
     * ends.
     */
    private Vector candidateItems;
    /**
     * Marched distance at which run() jumps the story to triggerId. It is active only while both
     * values are positive, and it is saved with the game.
     */
    private int triggerDistance = -1;
    private byte triggerId = -1;
    /**
     * Dropped healing items in world coordinates, painted in battle and collected during a forward
     * march.
     */
    private static Vector pickups;
    /**
     * Pattern index demanded in guided mode, 0 to 4, in the same order as patternHits; loadGame
     * sets -1.
     */
    private byte attackType = 0;
    /**
     * Guided mode, set by setAttackType. Only the demanded pattern is scored, soft keys do not
     * open menus, and the drawn feedback shows the target pattern.
     */
    private boolean attackActive = false;
    private byte[] currentPattern;
    /**
     * beatWindow as it was before guided mode set 255; it is restored when the demanded action
     * finishes.
     */
    private int savedBeat;
    private Image currentImg;
    /**
     * Fireworks shown for 50 frames after a stage is won; fireworkX, fireworkY and fireworkDir are
     * scratch values used while placing them.
     */
    private boolean fireworksActive = false;
    private Animation[] fireworks;
    private int fireworkX;
    private int fireworkY;
    private int fireworkDir;
    private int fireworkTimer = 0;
    /**
     * Set when heroes[0] dies. The next battle key then closes the game-over dialog and returns to
     * the main menu.
     */
    private boolean heroDead = false;
    /**
     * Enemy kind to watch, and the story event to jump to when an enemy of that kind reaches hp 0;
     * -1 means no watch. Both are saved.
     */
    private int targetKind = -1;
    private int targetEvent = -1;
    private Image[] titleImgs;
    private Image[] numberImgs;
    /**
     * Tells the stage intro whether the battle was entered from a save, in which case its key sets
     * phase 1 instead of 0.
     */
    private boolean returnedFromLoad = false;
    /**
     * While set, paint shows only the resume prompt, and the next key resumes instead of being
     * handled.
     */
    private boolean paused = false;
    /**
     * Music track that was playing when the game paused, replayed by resumeGame.
     */
    private byte savedTrack;
    private Image[] exitImages;
    /**
     * Step of the exit screen: 0 asks for confirmation, 1 shows the final image with two buttons.
     */
    private byte exitChoice;

    /**
     * Starts in screenState 7 with loadingAction 0, so the first frames count up a percentage and
     * then show the title. soundTask.run() is called directly, so it runs on the calling thread
     * before the game thread is created. The game thread is started last, after loadAssets has
     * finished.
     */
    public GameCanvas(GameMIDlet midlet2) {
        midlet = midlet2;
        setFullScreenMode(true);
        loadAssets();
        running = true;
        screenState = 7;
        soundTask = new SoundTask(midlet2, this);
        soundTask.run();
        new Thread(this).start();
    }

    /**
     * Builds all startup state in one pass: the item table, the enemy table, stage 1 spawns, two
     * heroes and the first enemies, then every image and sprite, and finally the stage 1 story at
     * event 0. The heroes must exist before progressSprite is copied from heroes[0].sprite.
     */
    private void loadAssets() {
        ResourceLoader.getInstance().load("font");
        stage = 1;
        itemTable = new ItemTable();
        itemTable.items = new Item[33];
        // Reads 33 fixed records from /bin/temp.bin, each an int id, UTF name, UTF description,
        // byte slot, byte owner, int attack bonus, int defense bonus and byte rarity; the order of
        // the reads is the file format. An IOException only prints, leaving that Item with default
        // fields, and the loop moves on to the next record.
        InputStream resourceAsStream = itemTable.getClass().getResourceAsStream("/bin/temp.bin");
        DataInputStream stream = new DataInputStream(resourceAsStream);
        for (int i = 0; i < itemTable.items.length; i++) {
            try {
                itemTable.items[i] = new Item();
                itemTable.items[i].id = stream.readInt();
                itemTable.items[i].name = stream.readUTF();
                itemTable.items[i].description = stream.readUTF();
                itemTable.items[i].slot = stream.readByte();
                itemTable.items[i].owner = stream.readByte();
                itemTable.items[i].attackBonus = stream.readInt();
                itemTable.items[i].defenseBonus = stream.readInt();
                itemTable.items[i].rarity = stream.readByte();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            resourceAsStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        enemyTable = new EnemyTable();
        enemyTable.load();
        candidateItems = new Vector();
        pickups = new Vector();
        inBattle = false;
        // Must come before spawnEnemies, which reads spawnTable.
        loadSpawns(1);
        hazardsActive = false;
        heroDead = false;
        musicPlayer = new MusicPlayer();
        heroes = new Hero[2];
        for (int i = 0; i < heroes.length; i++) {
            // Heroes start 25 px apart from x 30, standing on the ground line, with roles 1 and 2
            // taken from their slots.
            heroes[i] = new Hero(i + 1, i * 25 + 30, Globals.screenHeight - groundHeight, 1);
            heroes[i].init();
        }
        // spawnEnemies copies enemies into a longer array, so enemies must be a non-null empty
        // array first.
        enemies = new Enemy[0];
        if (!hazardsActive) {
            spawnEnemies();
        }
        this.titleImgs = new Image[5];
        for (int i = 0; i < this.titleImgs.length; i++) {
            this.titleImgs[i] = Util.loadImage("/lubiao/tu" + (i + 1) + ".png");
        }
        this.numberImgs = new Image[5];
        for (int i = 0; i < this.numberImgs.length; i++) {
            this.numberImgs[i] = Util.loadImage("/lubiao/z_" + (i + 1) + ".png");
        }
        // File names use the stage minus one, so stage 1 loads l_0.png and bg0_1.png to bg0_4.png.
        this.levelBgImg = Util.loadImage("/lubiao/l_" + (stage - 1) + ".png");
        fengSprite = new Animation("/spx/feng.sprite", "/spx/feng.png");
        sanSprite = new Animation("/spx/san.sprite", "/spx/san.png");
        winSprite = new Animation("/spx/win.sprite", "/spx/win.png");
        dieSprite = new Animation("/spx/die.sprite", "/spx/die.png");
        skillSprite = new Animation("/spx/skill.sprite", "/spx/skill.png");
        yaoSprite = new Animation("/spx/yao.sprite", "/spx/yao.png");
        addSprite = new Animation("/spx/add.sprite", "/spx/add.png");
        addSprite2 = new Animation("/spx/add2.sprite", "/spx/add2.png");
        progressSprite = new Animation(heroes[0].sprite);
        this.pataImg = Util.loadImage("/pata.png");
        this.ponImg = Util.loadImage("/pon.png");
        this.kaImg = Util.loadImage("/ka.png");
        this.pata1Img = Util.loadImage("/pata1.png");
        this.pon1Img = Util.loadImage("/pon1.png");
        this.ka1Img = Util.loadImage("/ka1.png");
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].sprite.setAction(0);
            heroes[i].sprite.setPosition(i * 25 + 30, Globals.screenHeight - groundHeight);
        }
        musicPlayer.enabled = 1;
        this.bgImages = new Image[4];
        for (int i = 0; i < this.bgImages.length; i++) {
            this.bgImages[i] = Util.loadImage("/bg/bg" + (stage - 1) + "_" + (i + 1) + ".png");
        }
        // A stage without its own fourth layer falls back to bg1_4.png, because paint draws
        // bgImages[3] on every stage.
        if (this.bgImages[3] == null) {
            this.bgImages[3] = Util.loadImage("/bg/bg1_4.png");
        }
        bossImages = new Image[7];
        for (int i = 0; i < bossImages.length; i++) {
            bossImages[i] = Util.loadImage("/ui/boss_" + (i + 1) + ".png");
        }
        bossHpImages = new Image[2];
        for (int i = 0; i < bossHpImages.length; i++) {
            bossHpImages[i] = Util.loadImage("/ui/boss_hp" + (i + 1) + ".png");
        }
        this.menuImages = new Image[5];
        for (int i = 0; i < this.menuImages.length; i++) {
            this.menuImages[i] = Util.loadImage("/ui/m_" + i + ".png");
        }
        this.dimIcons = new Image[4];
        for (int i = 0; i < this.dimIcons.length; i++) {
            this.dimIcons[i] = Util.loadImage("/ui/d_" + i + ".png");
        }
        this.systemMenuImages = new Image[2];
        for (int i = 0; i < this.systemMenuImages.length; i++) {
            this.systemMenuImages[i] = Util.loadImage("/ui/sy_" + i + ".png");
        }
        uiImages = new Image[15];
        for (int i = 0; i < uiImages.length; i++) {
            uiImages[i] = Util.loadImage("/ui/ui_" + i + ".png");
        }
        this.statusImages = new Image[10];
        for (int i = 0; i < this.statusImages.length; i++) {
            this.statusImages[i] = Util.loadImage("/ui/sx_" + i + ".png");
        }
        this.heroImages = new Image[4];
        for (int i = 0; i < this.heroImages.length; i++) {
            this.heroImages[i] = Util.loadImage("/ui/h_" + (i + 1) + ".png");
        }
        this.settingImages = new Image[6];
        for (int i = 0; i < this.settingImages.length; i++) {
            this.settingImages[i] = Util.loadImage("/ui/s_" + i + ".png");
        }
        Globals.numberImage1 = Util.loadImage("/num01.png");
        Globals.numberImage2 = Util.loadImage("/num02.png");
        // Pool size 50: addEffect drops numbers once all slots are taken.
        effects = new DamageNumber[50];
        this.dialog = new DialogBox();
        storyScript = new StoryScript();
        storyScript.loadStage(1);
        storyScript.gotoEvent((byte) 0);
        this.coverImg = Util.loadImage("/ui/cover.png");
        this.loadingImg = Util.loadImage("/ui/loading.png");
        this.bottleIcon = Util.loadImage("/ui/jy.png");
        this.starImg = Util.loadImage("/ui/x.png");
        enemyHpImg = Util.loadImage("/jiez.png");
        enemyHpFillImg = Util.loadImage("/jiez2.png");
        Util.loadImage("/ui/pingshen.png");
        this.titleIntro = true;
        hazardsActive = false;
        // Puts the finish line far out of reach until the story moves it with setDistance.
        distance = 40000;
        loadExtraImages();
        this.triggerId = -1;
    }

    /**
     * Draws one frame of the screen chosen by screenState; while paused it draws only a resume
     * prompt. Several branches also advance animations: animFrame, sprite frames, drop-text
     * timers, firework timers and dying enemies. They also free finished effects, so those speeds
     * follow the repaint rate.
     */
    protected final void paint(Graphics graphics) {
        if (!this.paused) {
            switch (screenState) {
                case 0:
                    return;
                case 1:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
                    graphics.setColor(16777215);
                    graphics.setFont(Globals.font);
                    // Anchor 33 is HCENTER|BOTTOM, 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM. The
                    // yes and no labels go in the bottom corners, and swapSoftKeys swaps which
                    // side says yes.
                    Util.drawText(graphics, "是否开启音乐？", Globals.screenWidth >> 1, Globals.screenHeight >> 1, 33);
                    if (!Globals.swapSoftKeys) {
                        Util.drawText(graphics, "是", 0, Globals.screenHeight - 2, 36);
                        Util.drawText(graphics, "否", Globals.screenWidth, Globals.screenHeight - 2, 40);
                        return;
                    } else {
                        Util.drawText(graphics, "否", 0, Globals.screenHeight - 2, 36);
                        Util.drawText(graphics, "是", Globals.screenWidth, Globals.screenHeight - 2, 40);
                        return;
                    }
                case 2:
                    // animFrame cycles 0 to 5 and lifts the logo by up to 5 px. The prompt image
                    // shows while it is 0 to 3, so it blinks 4 frames on and 2 off.
                    if (this.titleIntro) {
                        graphics.drawImage(this.menuImages[0], 0, 0, 0);
                        if (this.animFrame >= 5) {
                            this.animFrame = 0;
                        } else {
                            this.animFrame++;
                        }
                        graphics.drawImage(this.menuImages[3], 35, 87 - this.animFrame, 20);
                        if (this.animFrame < 4) {
                            graphics.drawImage(this.menuImages[1], Globals.screenWidth >> 1, Globals.screenHeight - 20, 3);
                            return;
                        }
                        return;
                    }
                    graphics.drawImage(this.coverImg, 0, 0, 0);
                    graphics.drawImage(this.menuImages[2], 0, Globals.screenHeight - 90, 20);
                    // menuImages[4] holds seven stacked labels. The region of one seventh of its
                    // height, starting at row menuCursor, shows the current item; with a height of
                    // 140 and cursor 2, the source y is 40.
                    graphics.drawRegion(this.menuImages[4], 0, (this.menuImages[4].getHeight() / 7) * this.menuCursor, this.menuImages[4].getWidth(), this.menuImages[4].getHeight() / 7, 0, Globals.screenWidth >> 1, Globals.screenHeight - 70, 17);
                    return;
                case 3:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
                    graphics.setColor(1118481);
                    graphics.fillRect(0, 75, Globals.screenWidth, 227);
                    graphics.setColor(12026897);
                    graphics.drawLine(0, 75, Globals.screenWidth, 75);
                    graphics.drawLine(0, 75 + 227, Globals.screenWidth, 75 + 227);
                    Util.drawText(graphics, "游戏帮助", Globals.screenWidth >> 1, 74, 33);
                    if (!Globals.swapSoftKeys) {
                        Util.drawText(graphics, "返回", Globals.screenWidth, Globals.screenHeight, 40);
                    } else {
                        Util.drawText(graphics, "返回", 0, Globals.screenHeight, 36);
                    }
                    // Help lines are spaced 17 px apart from y 80 and are not clipped, so the line
                    // count is limited only by the text length.
                    for (int i = 0; i < this.textLines.length; i++) {
                        Util.drawText(graphics, this.textLines[i], 10, 80 + (i * 17), 0);
                    }
                    return;
                case 4:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
                    graphics.setColor(1118481);
                    graphics.fillRect(0, 115, Globals.screenWidth, 185);
                    graphics.setColor(12026897);
                    graphics.drawLine(0, 115, Globals.screenWidth, 115);
                    graphics.drawLine(0, 115 + 185, Globals.screenWidth, 115 + 185);
                    Util.drawText(graphics, "游戏关于", Globals.screenWidth >> 1, 114, 33);
                    if (!Globals.swapSoftKeys) {
                        Util.drawText(graphics, "返回", Globals.screenWidth, Globals.screenHeight, 40);
                    } else {
                        Util.drawText(graphics, "返回", 0, Globals.screenHeight, 36);
                    }
                    for (int i = 0; i < this.textLines.length; i++) {
                        Util.drawText(graphics, this.textLines[i], 10, 120 + (i * 17), 0);
                    }
                    return;
                case 5: {
                    // offset moves the whole settings box with Globals.panelY; its top sits at 145
                    // minus panelY.
                    int offset = Globals.panelY - 30;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
                    graphics.setColor(1118481);
                    graphics.fillRect(0, 115 - offset, Globals.screenWidth, 108);
                    graphics.setColor(12026897);
                    graphics.drawLine(0, 115 - offset, Globals.screenWidth, 115 - offset);
                    graphics.drawLine(0, (115 - offset) + 108, Globals.screenWidth, (115 - offset) + 108);
                    if (!Globals.swapSoftKeys) {
                        Util.drawText(graphics, "返回", Globals.screenWidth, Globals.screenHeight, 40);
                    } else {
                        Util.drawText(graphics, "返回", 0, Globals.screenHeight, 36);
                    }
                    graphics.drawImage(this.settingImages[1], Globals.screenWidth >> 1, 130 - offset, 17);
                    graphics.drawImage(this.settingImages[3], 86, 180 - offset, 20);
                    // The filled part of the volume bar is volumeLevel sevenths of the image
                    // width, so level 4 on a 70 px bar draws 40 px. Level 0 skips the call.
                    if (volumeLevel > 0) {
                        graphics.drawRegion(this.settingImages[2], 0, 0, (this.settingImages[2].getWidth() * volumeLevel) / 7, this.settingImages[2].getHeight(), 0, 86, 180 - offset, 20);
                    }
                    graphics.drawImage(this.settingImages[4], 66, 188 - offset, 3);
                    graphics.drawImage(this.settingImages[5], 170, 188 - offset, 3);
                    Util.drawText(graphics, "难度设置", Globals.screenWidth >> 1, 224 - offset, 17);
                    for (int i = 0; i < this.difficultyNames.length; i++) {
                        if (i != this.difficulty) {
                            graphics.setColor(12026897);
                        } else {
                            graphics.setColor(16777215);
                        }
                        Util.drawText(graphics, this.difficultyNames[i], Globals.screenWidth >> 1, 240 + (i * 17) - offset, 17);
                        graphics.setColor(12026897);
                        Util.drawText(graphics, "左右键设置音量，上下键设置难度。", Globals.screenWidth >> 1, 283, 17);
                    }
                    return;
                }
                case 6:
                    drawDifficultyMenu(graphics);
                    return;
                case 7:
                    // Action 0 shows only the percentage. Actions 1 to 3 also walk progressSprite
                    // right to loadingProgress percent of the screen width, so 60 on a 240 px
                    // screen puts it at x 144.
                    switch (loadingAction) {
                        case 0:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
                            graphics.setColor(16777215);
                            graphics.setFont(Globals.font);
                            Util.drawText(graphics, new StringBuffer(String.valueOf(loadingProgress)).append("%").toString(), Globals.screenWidth >> 1, Globals.screenHeight, 33);
                            return;
                        case 1:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
                            graphics.drawImage(this.loadingImg, 0, Globals.screenHeight >> 1, 6);
                            this.progressSprite.setAction(1);
                            this.progressSprite.paintAt(graphics, (Globals.screenWidth * loadingProgress) / 100, (Globals.screenHeight / 2) + 35);
                            this.progressSprite.nextFrame();
                            graphics.setColor(16777215);
                            graphics.setFont(Globals.font);
                            Util.drawText(graphics, new StringBuffer(String.valueOf(loadingProgress)).append("%").toString(), Globals.screenWidth >> 1, Globals.screenHeight, 33);
                            return;
                        case 2:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
                            graphics.drawImage(this.loadingImg, 0, Globals.screenHeight >> 1, 6);
                            this.progressSprite.setAction(1);
                            this.progressSprite.paintAt(graphics, (Globals.screenWidth * loadingProgress) / 100, (Globals.screenHeight / 2) + 35);
                            this.progressSprite.nextFrame();
                            graphics.setColor(16777215);
                            graphics.setFont(Globals.font);
                            Util.drawText(graphics, new StringBuffer(String.valueOf(loadingProgress)).append("%").toString(), Globals.screenWidth >> 1, Globals.screenHeight, 33);
                            return;
                        case 3:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
                            graphics.drawImage(this.loadingImg, 0, Globals.screenHeight >> 1, 6);
                            this.progressSprite.setAction(1);
                            this.progressSprite.paintAt(graphics, (Globals.screenWidth * loadingProgress) / 100, (Globals.screenHeight / 2) + 35);
                            this.progressSprite.nextFrame();
                            graphics.setColor(16777215);
                            graphics.setFont(Globals.font);
                            Util.drawText(graphics, new StringBuffer(String.valueOf(loadingProgress)).append("%").toString(), Globals.screenWidth >> 1, Globals.screenHeight, 33);
                            return;
                        default:
                            return;
                    }
                case 8:
                    // The battle frame is drawn back to front: sky and scenery layers, start and
                    // finish markers, pickups, enemies with their bars and drops, heroes, hazards,
                    // HUD, the overlay for battleState, the beat border, fireworks, and the hint
                    // last.
                    graphics.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
                    // parallax layers scroll at 1/4, 1/2, 3/4 and full speed
                    graphics.drawImage(this.bgImages[0], ((scrollX / 4) % ((Globals.screenWidth * 5) / 4)) + ((Globals.screenWidth * 5) / 4), 0, 0);
                    // Java's % keeps the sign of scrollX, so the two copies always sit one period
                    // apart. With a screen width of 240, layer 0 has a period of 300, and scrollX
                    // -400 gives -100 % 300 = -100, so the copies land at -100 and 200 and cover
                    // the screen.
                    graphics.drawImage(this.bgImages[0], (scrollX / 4) % ((Globals.screenWidth * 5) / 4), 0, 0);
                    graphics.drawImage(this.bgImages[1], ((scrollX / 2) % ((Globals.screenWidth * 3) / 2)) + ((Globals.screenWidth * 3) / 2), Globals.screenHeight - groundHeight, 36);
                    graphics.drawImage(this.bgImages[1], (scrollX / 2) % ((Globals.screenWidth * 3) / 2), Globals.screenHeight - groundHeight, 36);
                    graphics.drawImage(this.bgImages[2], ((scrollX * 3) / 4) % ((Globals.screenWidth * 7) / 4) + ((Globals.screenWidth * 7) / 4), Globals.screenHeight - groundHeight, 36);
                    graphics.drawImage(this.bgImages[2], ((scrollX * 3) / 4) % ((Globals.screenWidth * 7) / 4), Globals.screenHeight - groundHeight, 36);
                    // The nearest layer scrolls at full speed with a period of twice the screen
                    // width. How high it is lifted depends on the stage: 72 px on stage 3, 57 px
                    // on stage 4 and 25 px otherwise.
                    if (stage == 3) {
                        graphics.drawImage(this.bgImages[3], (scrollX % (Globals.screenWidth << 1)) + (Globals.screenWidth << 1), (Globals.screenHeight - groundHeight) - 72, 20);
                        graphics.drawImage(this.bgImages[3], scrollX % (Globals.screenWidth << 1), (Globals.screenHeight - groundHeight) - 72, 20);
                    } else if (stage == 4) {
                        graphics.drawImage(this.bgImages[3], (scrollX % (Globals.screenWidth << 1)) + (Globals.screenWidth << 1), (Globals.screenHeight - groundHeight) - 57, 20);
                        graphics.drawImage(this.bgImages[3], scrollX % (Globals.screenWidth << 1), (Globals.screenHeight - groundHeight) - 57, 20);
                    } else {
                        graphics.drawImage(this.bgImages[3], (scrollX % (Globals.screenWidth << 1)) + (Globals.screenWidth << 1), (Globals.screenHeight - groundHeight) - 25, 20);
                        graphics.drawImage(this.bgImages[3], scrollX % (Globals.screenWidth << 1), (Globals.screenHeight - groundHeight) - 25, 20);
                    }
                    // The start marker is drawn at world x 180 and stops being drawn once the
                    // party has marched 300 px.
                    if (-scrollX < 300) {
                        graphics.drawImage(this.levelBgImg, 180 + scrollX, Globals.screenHeight - groundHeight, 36);
                    }
                    // The finish sprite appears when the finish line comes within 250 px of the
                    // screen's left edge.
                    if (distance + scrollX < 250) {
                        winSprite.paintAt(graphics, distance + scrollX, Globals.screenHeight - groundHeight);
                        winSprite.nextFrame();
                    }
                    // Pickups are placed in world x shifted by scrollX, but their y is not shifted
                    // by scrollY.
                    for (int i = 0; i < pickups.size(); i++) {
                        Pickup pickup = (Pickup) pickups.elementAt(i);
                        if (pickup.sprite != null) {
                            pickup.sprite.setPosition(pickup.x + scrollX, pickup.y);
                            pickup.sprite.paint(graphics);
                            pickup.sprite.nextFrame();
                        }
                    }
                    Enemy[] enemyList = enemies;
                    for (int i = 0; i < enemyList.length; i++) {
                        if (enemyList[i] != null) {
                            Enemy enemy = enemyList[i];
                            // Clamping hp at 0 keeps the bar arithmetic below inside the image
                            // width.
                            if (!enemy.dead) {
                                enemy.sprite.setPosition(enemy.x + scrollX, enemy.y + scrollY);
                                enemy.sprite.paint(graphics);
                                enemy.sprite.nextFrame();
                                if (enemy.hp < 0) {
                                    enemy.hp = 0;
                                }
                                // The small bar draws enemyHpFillImg from offset hp*w/maxHp to its
                                // end, right-aligned at the base bar's left edge plus w. With w
                                // 50, hp 30 and maxHp 100, the offset is 15 and 35 px are drawn,
                                // so the overlay widens as hp falls. maxHp must not be 0.
                                if (enemy.bossType == 0) {
                                    graphics.drawImage(enemyHpImg, (enemy.x + scrollX) - 25, (enemy.y - 75) + scrollY, 0);
                                    graphics.drawRegion(enemyHpFillImg, (enemy.hp * enemyHpFillImg.getWidth()) / enemy.maxHp, 0, enemyHpFillImg.getWidth() - ((enemy.hp * enemyHpFillImg.getWidth()) / enemy.maxHp), enemyHpFillImg.getHeight(), 0, ((enemy.x + scrollX) - 25) + enemyHpFillImg.getWidth(), (enemy.y - 75) + scrollY, 24);
                                } else if ((enemy.bossType > 0 && enemy.bossType < 4) || enemy.bossType == 6) {
                                    graphics.drawImage(bossImages[enemy.bossType - 1], Globals.screenWidth - 2, 2, 24);
                                    graphics.drawImage(bossHpImages[0], (Globals.screenWidth - 2) - bossHpImages[0].getWidth(), 2 + bossImages[enemy.bossType - 1].getHeight(), 0);
                                    graphics.drawRegion(bossHpImages[1], (enemy.hp * bossHpImages[1].getWidth()) / enemy.maxHp, 0, bossHpImages[1].getWidth() - ((enemy.hp * bossHpImages[1].getWidth()) / enemy.maxHp), bossHpImages[1].getHeight(), 0, Globals.screenWidth - 4, 4 + bossImages[enemy.bossType - 1].getHeight(), 24);
                                } else if (enemy.bossType == 4 || enemy.bossType == 5) {
                                    enemy.hpBarOffset = 35;
                                    graphics.drawImage(bossImages[enemy.bossType - 1], Globals.screenWidth - 2, 2 + enemy.hpBarOffset, 24);
                                    graphics.drawImage(bossHpImages[0], (Globals.screenWidth - 2) - bossHpImages[0].getWidth(), (2 + bossImages[enemy.bossType - 1].getHeight()) + enemy.hpBarOffset, 0);
                                    graphics.drawRegion(bossHpImages[1], (enemy.hp * bossHpImages[1].getWidth()) / enemy.maxHp, 0, bossHpImages[1].getWidth() - ((enemy.hp * bossHpImages[1].getWidth()) / enemy.maxHp), bossHpImages[1].getHeight(), 0, Globals.screenWidth - 4, (4 + enemy.hpBarOffset) + bossImages[enemy.bossType - 1].getHeight(), 24);
                                } else if (enemy.bossType < 8) {
                                    enemy.hpBarOffset = 70;
                                    graphics.drawImage(bossImages[enemy.bossType - 1], Globals.screenWidth - 2, 2 + enemy.hpBarOffset, 24);
                                    graphics.drawImage(bossHpImages[0], (Globals.screenWidth - 2) - bossHpImages[0].getWidth(), (2 + bossImages[enemy.bossType - 1].getHeight()) + enemy.hpBarOffset, 0);
                                    graphics.drawRegion(bossHpImages[1], (enemy.hp * bossHpImages[1].getWidth()) / enemy.maxHp, 0, bossHpImages[1].getWidth() - ((enemy.hp * bossHpImages[1].getWidth()) / enemy.maxHp), bossHpImages[1].getHeight(), 0, Globals.screenWidth - 4, (4 + enemy.hpBarOffset) + bossImages[enemy.bossType - 1].getHeight(), 24);
                                }
                            }
                            // dieSprite is one shared animation, advanced once per dying enemy per
                            // frame. When it reports finished, dying is cleared and a drop roll is
                            // made with Util.chance(25 + 2 * stage), which is 31 on stage 3.
                            if (enemy.dying) {
                                if (!dieSprite.isFinished()) {
                                    dieSprite.paintAt(graphics, enemy.x + scrollX, enemy.y);
                                    dieSprite.nextFrame();
                                } else {
                                    enemy.dying = false;
                                    System.out.println(new StringBuffer("maxhp:").append(enemy.maxHp).toString());
                                    if (Util.chance(25 + (stage << 1))) {
                                        // The pickup heals maxHp / 5 when collected, so an enemy
                                        // with 120 max hp leaves a 24-point heal.
                                        Pickup pickup = new Pickup(enemy.x, enemy.y, enemy.maxHp / 5);
                                        pickup.sprite = new Animation(yaoSprite);
                                        pickups.addElement(pickup);
                                    }
                                }
                            }
                            // The drop text rises 1 px per frame: at dropTextTimer 20 it is 40 px
                            // above the enemy, and at 5 it is 55 px above. A missing drop item
                            // ends the display at once.
                            if (enemy.showingDrop) {
                                if (enemy.dropTextTimer > 0) {
                                    if (enemy.drop != null) {
                                        drawRarityColor(graphics, enemy.drop);
                                        Util.drawText(graphics, new StringBuffer("获得").append(enemy.drop.name).toString(), (enemy.x + scrollX) - 20, (enemy.y - 40) - (20 - enemy.dropTextTimer), 0);
                                        enemy.dropTextTimer--;
                                    } else {
                                        enemy.showingDrop = false;
                                        enemy.dropTextTimer = 0;
                                    }
                                }
                            }
                        }
                    }
                    for (int i = 0; i < heroes.length; i++) {
                        heroes[i].paint(graphics);
                    }
                    // Hazards are drawn only while hazardsActive is true. A hazard that finishes
                    // its animation is rewound to frame 0 and stays hidden until run() launches it
                    // again.
                    if (hazardsActive) {
                        if (this.sanActive) {
                            if (!sanSprite.isFinished()) {
                                sanSprite.setPosition(this.sanX + scrollX, Globals.screenHeight - groundHeight);
                                sanSprite.paint(graphics);
                                sanSprite.nextFrame();
                            } else {
                                this.sanActive = false;
                                sanSprite.setFrame(0);
                            }
                        }
                        if (this.fengActive) {
                            if (!fengSprite.isFinished()) {
                                fengSprite.setPosition((this.fengX - this.fengOffset) + scrollX, Globals.screenHeight - groundHeight);
                                // The second hazard moves 15 px further left every frame from its
                                // launch point; fengOffset is cleared when it finishes.
                                this.fengOffset += 15;
                                fengSprite.paint(graphics);
                                fengSprite.nextFrame();
                            } else {
                                this.fengActive = false;
                                fengSprite.setFrame(0);
                                this.fengOffset = 0;
                            }
                        }
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, Globals.screenHeight - 40, Globals.screenWidth, 40);
                    graphics.drawImage(uiImages[12], 0, Globals.screenHeight - 30, 36);
                    graphics.drawImage(uiImages[2], Globals.screenWidth >> 1, Globals.screenHeight - 35, 3);
                    if (!Globals.swapSoftKeys) {
                        graphics.drawImage(uiImages[0], 0, Globals.screenHeight, 36);
                        graphics.drawImage(uiImages[1], Globals.screenWidth, Globals.screenHeight, 40);
                    } else {
                        graphics.drawImage(uiImages[1], 0, Globals.screenHeight, 36);
                        graphics.drawImage(uiImages[0], Globals.screenWidth, Globals.screenHeight, 40);
                    }
                    // Role 2 always uses the portrait slot at x 104 and role 4 the one at x 36,
                    // whatever their array index. Other roles use x 2 + 34 * i. HP overlays use
                    // the same proportional math as the enemy bars.
                    for (int i = 0; i < heroes.length; i++) {
                        if (!heroes[i].dead) {
                            if (heroes[i].role == 2 || heroes[i].role == 4) {
                                if (heroes[i].role == 2) {
                                    graphics.drawImage(uiImages[i + 3], 104, 5, 0);
                                    graphics.drawRegion(uiImages[7], (heroes[i].hp * uiImages[7].getWidth()) / heroes[i].maxHp, 0, uiImages[7].getWidth() - ((heroes[i].hp * uiImages[7].getWidth()) / heroes[i].maxHp), uiImages[7].getHeight(), 0, 132, 23, 24);
                                } else if (heroes[i].role == 4) {
                                    graphics.drawImage(uiImages[i + 3], 36, 5, 0);
                                    graphics.drawRegion(uiImages[7], (heroes[i].hp * uiImages[7].getWidth()) / heroes[i].maxHp, 0, uiImages[7].getWidth() - ((heroes[i].hp * uiImages[7].getWidth()) / heroes[i].maxHp), uiImages[7].getHeight(), 0, 64, 23, 24);
                                }
                            } else {
                                graphics.drawImage(uiImages[i + 3], 2 + (i * 34), 5, 0);
                                graphics.drawRegion(uiImages[7], (heroes[i].hp * uiImages[7].getWidth()) / heroes[i].maxHp, 0, uiImages[7].getWidth() - ((heroes[i].hp * uiImages[7].getWidth()) / heroes[i].maxHp), uiImages[7].getHeight(), 0, (i * 34) + 30, 23, 24);
                            }
                        } else if (heroes[i].role == 2 || heroes[i].role == 4) {
                            if (heroes[i].role == 2) {
                                graphics.drawImage(this.dimIcons[i], 104, 5, 0);
                                graphics.setColor(16777215);
                                Util.drawText(graphics, new StringBuffer(String.valueOf(heroes[i].reviveTimer)).append("s").toString(), 104, 5, 0);
                            } else if (heroes[i].role == 4) {
                                graphics.drawImage(this.dimIcons[i], 36, 5, 0);
                                graphics.setColor(16777215);
                                Util.drawText(graphics, new StringBuffer(String.valueOf(heroes[i].reviveTimer)).append("s").toString(), 36, 5, 0);
                            }
                        } else {
                            // A dead hero shows a dim icon with its revive timer. Role 1 shows no
                            // timer, matching run(), which never counts it down.
                            graphics.drawImage(this.dimIcons[i], 2 + (i * 34), 5, 0);
                            graphics.setColor(16777215);
                            if (heroes[i].role != 1) {
                                Util.drawText(graphics, new StringBuffer(String.valueOf(heroes[i].reviveTimer)).append("s").toString(), 2 + (i * 34), 5, 0);
                            }
                        }
                    }
                    // A finished number frees its slot here, and addEffect reuses the first free
                    // slot.
                    for (int i = 0; i < effects.length; i++) {
                        if (effects[i] != null) {
                            effects[i].paint(graphics);
                            if (!effects[i].alive) {
                                effects[i] = null;
                                effectCount--;
                            }
                        }
                    }
                    // One bottle per power level, 25 px apart, so a full gauge of 4 spans x 10 to
                    // x 85 plus the icon width.
                    for (int i = 0; i < powerLevel; i++) {
                        graphics.drawImage(this.bottleIcon, 10 + (i * 25), 30, 0);
                    }
                    drawFeedback(graphics);
                    switch (battleState) {
                        case 4:
                            // The skill effect is drawn 170 px ahead of heroes[0], and only once
                            // heroes[0] has switched to action 9, which run() does when the
                            // wind-up action 5 ends.
                            if (heroes[0].sprite.getAction() == 9) {
                                skillSprite.setPosition(heroes[0].x + 170, Globals.screenHeight - groundHeight);
                                skillSprite.paint(graphics);
                                skillSprite.nextFrame();
                                break;
                            }
                            break;
                        case 6:
                            if (dialogMode) {
                                this.dialog.paintDialog(graphics);
                                break;
                            } else {
                                this.dialog.paintMessage(graphics);
                                break;
                            }
                        case 13:
                            drawItemPanel(graphics);
                            break;
                        default:
                            break;
                    }
                    // border flashes with the beat
                    graphics.setColor(this.beatAlpha, this.beatAlpha, this.beatAlpha);
                    // beatAlpha is a grey level computed by run() each frame. The two nested
                    // rectangles make a 2 px frame around the screen.
                    graphics.drawRect(0, 0, Globals.screenWidth - 1, Globals.screenHeight - 1);
                    graphics.drawRect(1, 1, (Globals.screenWidth - 1) - 2, (Globals.screenHeight - 1) - 2);
                    drawFireworks(graphics);
                    // Drawn last so the hint bubble sits above the beat border and the fireworks.
                    if (hintActive) {
                        this.dialog.paintDialog(graphics);
                        return;
                    }
                    return;
                // menuCursor chooses the hero whose portrait and stats are shown. animFrame cycles
                // 0 to 2 to pulse the side arrows and the slot selection frame.
                case 9:
                    graphics.setFont(Globals.font);
                    graphics.drawImage(DialogBox.background, 0, 0, 0);
                    drawPanel(graphics, Globals.panelX, Globals.panelY, 176, 208);
                    graphics.drawImage(this.heroImages[this.menuCursor], Globals.panelX + 90, Globals.panelY + 80, 33);
                    graphics.drawImage(this.statusImages[0], Globals.panelX + 15, Globals.panelY + 130, 36);
                    graphics.drawImage(this.statusImages[4 + this.menuCursor], Globals.screenWidth >> 1, Globals.panelY + 80, 33);
                    graphics.drawImage(this.statusImages[1], Globals.panelX + 17, Globals.panelY + 130, 20);
                    graphics.drawImage(this.statusImages[1], Globals.panelX + 17, Globals.panelY + 150, 20);
                    graphics.setColor(15265003);
                    Util.drawText(graphics, new StringBuffer("等级:").append(heroes[this.menuCursor].level).toString(), Globals.panelX + 20, Globals.panelY + 86, 0);
                    Util.drawText(graphics, new StringBuffer("体力:").append(heroes[this.menuCursor].hp).toString(), Globals.panelX + 90, Globals.panelY + 86, 0);
                    Util.drawText(graphics, new StringBuffer("攻击:").append(heroes[this.menuCursor].attack).toString(), Globals.panelX + 20, Globals.panelY + 106, 0);
                    Util.drawText(graphics, new StringBuffer("防御:").append(heroes[this.menuCursor].defense).toString(), Globals.panelX + 90, Globals.panelY + 106, 0);
                    if (this.animFrame < 2) {
                        this.animFrame++;
                    } else {
                        this.animFrame = 0;
                    }
                    graphics.drawImage(this.statusImages[8], (Globals.panelX + 6) + 15 - this.animFrame, Globals.panelY + 40, 36);
                    graphics.drawRegion(this.statusImages[8], 0, 0, this.statusImages[8].getWidth(), this.statusImages[8].getHeight(), 2, Globals.panelX + 6 + 155 + this.animFrame, Globals.panelY + 40, 40);
                    graphics.drawImage(uiImages[14], Globals.panelX + 54, Globals.panelY + 132, 0);
                    graphics.drawImage(uiImages[13], Globals.panelX + 54, Globals.panelY + 152, 0);
                    graphics.setColor(12026897);
                    Util.drawText(graphics, "武器", Globals.panelX + 18, Globals.panelY + 132, 0);
                    Util.drawText(graphics, "衣服", Globals.panelX + 18, Globals.panelY + 152, 0);
                    graphics.setColor(0);
                    graphics.setColor(0);
                    graphics.fillRect(Globals.panelX + 15, Globals.panelY + 170, 145, 20);
                    // An id of 0 means the slot is empty, so nothing is drawn for it. The
                    // description of the selected slot scrolls in the strip under the slots.
                    if (heroes[this.menuCursor].weapon > 0) {
                        drawRarityColor(graphics, itemTable.get(heroes[this.menuCursor].weapon));
                        Util.drawText(graphics, itemTable.get(heroes[this.menuCursor].weapon).name, Globals.panelX + 112, Globals.panelY + 132, 17);
                        if (this.equipSlot == 0) {
                            graphics.setColor(16777215);
                            Util.drawScrollText(graphics, itemTable.get(heroes[this.menuCursor].weapon).description, 5, Globals.panelX + 15, Globals.panelY + 173, Globals.panelX + 110, Globals.panelY + 193);
                        }
                    }
                    if (heroes[this.menuCursor].armor > 0) {
                        drawRarityColor(graphics, itemTable.get(heroes[this.menuCursor].armor));
                        Util.drawText(graphics, itemTable.get(heroes[this.menuCursor].armor).name, Globals.panelX + 112, Globals.panelY + 152, 17);
                        if (this.equipSlot == 1) {
                            graphics.setColor(16777215);
                            Util.drawScrollText(graphics, itemTable.get(heroes[this.menuCursor].armor).description, 10, Globals.panelX + 15, Globals.panelY + 173, Globals.panelX + 110, Globals.panelY + 193);
                        }
                    }
                    graphics.setColor(12026897);
                    // The frame sits on slot row 133 + 20 * equipSlot and grows by animFrame on
                    // every side, from 71x14 up to 75x18.
                    graphics.drawRect((Globals.panelX + 76) - this.animFrame, ((Globals.panelY + 133) - this.animFrame) + (this.equipSlot * 20), 71 + (2 * this.animFrame), 14 + (2 * this.animFrame));
                    if (!Globals.swapSoftKeys) {
                        graphics.drawRegion(uiImages[11], uiImages[11].getWidth() / 3, 0, uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 0, (Globals.panelX + 180) - 16, (Globals.panelY + 210) - 8, 40);
                    } else {
                        graphics.drawRegion(uiImages[11], uiImages[11].getWidth() / 3, 0, uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 0, Globals.panelX + 14, (Globals.panelY + 210) - 8, 36);
                    }
                    // While picking, the candidate list panel covers the equipment view; the
                    // success box is drawn over both.
                    if (this.pickingItem) {
                        drawEquipPanel(graphics);
                    }
                    if (this.itemChanged) {
                        drawPanel(graphics, Globals.panelX, Globals.screenHeight >> 1, 176, 50);
                        graphics.setColor(0);
                        graphics.setFont(Globals.font);
                        Util.drawText(graphics, "更换成功！", Globals.screenWidth >> 1, (Globals.screenHeight / 2) + 15, 17);
                        if (!Globals.swapSoftKeys) {
                            graphics.drawRegion(uiImages[11], 0, 0, uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 0, Globals.panelX + 14, ((Globals.screenHeight / 2) + 50) - 12, 36);
                            graphics.drawRegion(uiImages[11], uiImages[11].getWidth() / 3, 0, uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 0, (Globals.panelX + 176) - 14, ((Globals.screenHeight / 2) + 50) - 12, 40);
                            return;
                        } else {
                            graphics.drawRegion(uiImages[11], uiImages[11].getWidth() / 3, 0, uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 0, Globals.panelX + 14, ((Globals.screenHeight / 2) + 50) - 12, 36);
                            graphics.drawRegion(uiImages[11], 0, 0, uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 0, (Globals.panelX + 176) - 14, ((Globals.screenHeight / 2) + 50) - 12, 40);
                            return;
                        }
                    } else {
                        return;
                    }
                // The highlight bar is one image plus its mirrored copy meeting at the screen
                // centre, moved down 21 px per menu row.
                case 10:
                    graphics.drawImage(DialogBox.background, 0, 0, 0);
                    drawPanel(graphics, Globals.panelX, Globals.panelY + 24, 176, 160);
                    graphics.drawImage(this.systemMenuImages[0], Globals.screenWidth >> 1, Globals.panelY + 45, 17);
                    graphics.drawImage(this.systemMenuImages[1], Globals.screenWidth >> 1, (Globals.panelY + 42) + (this.menuCursor * 21), 24);
                    graphics.drawRegion(this.systemMenuImages[1], 0, 0, this.systemMenuImages[1].getWidth(), this.systemMenuImages[1].getHeight(), 2, Globals.screenWidth >> 1, (Globals.panelY + 42) + (this.menuCursor * 21), 0);
                    if (!Globals.swapSoftKeys) {
                        graphics.drawRegion(uiImages[11], 0, 0, uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 0, Globals.panelX + 14, (Globals.panelY + 184) - 12, 36);
                        graphics.drawRegion(uiImages[11], uiImages[11].getWidth() / 3, 0, uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 0, (Globals.panelX + 176) - 14, (Globals.panelY + 184) - 12, 40);
                    } else {
                        graphics.drawRegion(uiImages[11], uiImages[11].getWidth() / 3, 0, uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 0, Globals.panelX + 14, (Globals.panelY + 184) - 12, 36);
                        graphics.drawRegion(uiImages[11], 0, 0, uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 0, (Globals.panelX + 176) - 14, (Globals.panelY + 184) - 12, 40);
                    }
                    // Confirmation and notice boxes share one position; handleSaveKey makes sure
                    // only one of them takes keys at a time.
                    if (this.confirmingReturn) {
                        drawPanel(graphics, Globals.panelX, Globals.screenHeight >> 1, 176, 50);
                        graphics.setColor(0);
                        graphics.setFont(Globals.font);
                        Util.drawText(graphics, "确定返回主菜单？", Globals.screenWidth >> 1, (Globals.screenHeight / 2) + 15, 17);
                        if (!Globals.swapSoftKeys) {
                            graphics.drawRegion(uiImages[11], 0, 0, uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 0, Globals.panelX + 14, ((Globals.screenHeight / 2) + 50) - 12, 36);
                            graphics.drawRegion(uiImages[11], uiImages[11].getWidth() / 3, 0, uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 0, (Globals.panelX + 176) - 14, ((Globals.screenHeight / 2) + 50) - 12, 40);
                        } else {
                            graphics.drawRegion(uiImages[11], uiImages[11].getWidth() / 3, 0, uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 0, Globals.panelX + 14, ((Globals.screenHeight / 2) + 50) - 12, 36);
                            graphics.drawRegion(uiImages[11], 0, 0, uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 0, (Globals.panelX + 176) - 14, ((Globals.screenHeight / 2) + 50) - 12, 40);
                        }
                    }
                    if (this.confirmingLoad) {
                        drawPanel(graphics, Globals.panelX, Globals.screenHeight >> 1, 176, 50);
                        graphics.setColor(0);
                        graphics.setFont(Globals.font);
                        Util.drawText(graphics, "确定读取进度？", Globals.screenWidth >> 1, (Globals.screenHeight / 2) + 15, 17);
                        if (!Globals.swapSoftKeys) {
                            graphics.drawRegion(uiImages[11], 0, 0, uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 0, Globals.panelX + 14, ((Globals.screenHeight / 2) + 50) - 12, 36);
                            graphics.drawRegion(uiImages[11], uiImages[11].getWidth() / 3, 0, uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 0, (Globals.panelX + 176) - 14, ((Globals.screenHeight / 2) + 50) - 12, 40);
                        } else {
                            graphics.drawRegion(uiImages[11], uiImages[11].getWidth() / 3, 0, uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 0, Globals.panelX + 14, ((Globals.screenHeight / 2) + 50) - 12, 36);
                            graphics.drawRegion(uiImages[11], 0, 0, uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 0, (Globals.panelX + 176) - 14, ((Globals.screenHeight / 2) + 50) - 12, 40);
                        }
                    }
                    if (this.savedPopup) {
                        drawPanel(graphics, Globals.panelX, Globals.screenHeight >> 1, 176, 50);
                        graphics.setColor(0);
                        graphics.setFont(Globals.font);
                        Util.drawText(graphics, "储存成功！", Globals.screenWidth >> 1, (Globals.screenHeight / 2) + 15, 17);
                        if (!Globals.swapSoftKeys) {
                            graphics.drawRegion(uiImages[11], 0, 0, uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 0, Globals.panelX + 14, ((Globals.screenHeight / 2) + 50) - 12, 36);
                            graphics.drawRegion(uiImages[11], uiImages[11].getWidth() / 3, 0, uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 0, (Globals.panelX + 176) - 14, ((Globals.screenHeight / 2) + 50) - 12, 40);
                            return;
                        } else {
                            graphics.drawRegion(uiImages[11], uiImages[11].getWidth() / 3, 0, uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 0, Globals.panelX + 14, ((Globals.screenHeight / 2) + 50) - 12, 36);
                            graphics.drawRegion(uiImages[11], 0, 0, uiImages[11].getWidth() / 3, uiImages[11].getHeight(), 0, (Globals.panelX + 176) - 14, ((Globals.screenHeight / 2) + 50) - 12, 40);
                            return;
                        }
                    } else {
                        return;
                    }
                case 11:
                    drawItemPanel(graphics);
                    return;
                case 12:
                    graphics.drawImage(DialogBox.background, 0, 0, 0);
                    graphics.setColor(0);
                    graphics.fillRect(0, Globals.screenHeight - 30, Globals.screenWidth, 30);
                    graphics.setColor(2500236);
                    graphics.drawLine(0, Globals.screenHeight - 30, Globals.screenWidth, Globals.screenHeight - 30);
                    // Stages past 5 reuse the fifth number and title images.
                    if (stage <= 5) {
                        graphics.drawImage(this.numberImgs[stage - 1], Globals.screenWidth >> 1, Globals.screenHeight - 18, 3);
                        graphics.drawImage(this.titleImgs[stage - 1], Globals.screenWidth >> 1, Globals.screenHeight - 30, 33);
                        return;
                    }
                    graphics.drawImage(this.numberImgs[4], Globals.screenWidth >> 1, Globals.screenHeight - 18, 3);
                    graphics.drawImage(this.titleImgs[4], Globals.screenWidth >> 1, Globals.screenHeight - 30, 33);
                    return;
                // exitChoice 0 asks in text with images 0 and 1 as buttons. Choice 1 shows image 4
                // with images 2 and 3 as buttons.
                case 13:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
                    switch (exitChoice) {
                        case 0:
                            graphics.setColor(16777215);
                            graphics.setFont(Globals.font);
                            graphics.drawString("确认退出?", Globals.screenWidth >> 1, Globals.screenHeight >> 1, 33);
                            if (!Globals.swapSoftKeys) {
                                graphics.drawImage(exitImages[0], 0, Globals.screenHeight, 36);
                                graphics.drawImage(exitImages[1], Globals.screenWidth, Globals.screenHeight, 40);
                                return;
                            } else {
                                graphics.drawImage(exitImages[1], 0, Globals.screenHeight, 36);
                                graphics.drawImage(exitImages[0], Globals.screenWidth, Globals.screenHeight, 40);
                                return;
                            }
                        case 1:
                            graphics.setColor(16777215);
                            graphics.drawImage(exitImages[4], Globals.screenWidth >> 1, Globals.screenHeight >> 1, 3);
                            if (!Globals.swapSoftKeys) {
                                graphics.drawImage(exitImages[3], 0, Globals.screenHeight, 36);
                                graphics.drawImage(exitImages[2], Globals.screenWidth, Globals.screenHeight, 40);
                                return;
                            } else {
                                graphics.drawImage(exitImages[2], 0, Globals.screenHeight, 36);
                                graphics.drawImage(exitImages[3], Globals.screenWidth, Globals.screenHeight, 40);
                                return;
                            }
                        default:
                            return;
                    }
                default:
                    return;
            }
        } else {
            // While paused, the prompt replaces every screen until keyPressed clears paused.
            graphics.setColor(0);
            graphics.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
            graphics.setColor(16777215);
            graphics.drawString("按任意键继续", Globals.screenWidth >> 1, Globals.screenHeight >> 1, 33);
        }
    }

    /**
     * Handles keys on the in-game system menu. An open box takes the keys first, in the order load
     * confirmation, saved notice, return confirmation. Only when none is open do keys move the
     * cursor or run an entry.
     */
    private void handleSaveKey(int keyCode) {
        if (!this.confirmingLoad) {
            if (!this.savedPopup) {
                if (!this.confirmingReturn) {
                    switch (keyCode) {
                        case -22:
                        case -5:
                        case 53:
                            switch (this.menuCursor) {
                                case 0:
                                    // Writes the save record. The field order here is the exact
                                    // order loadGame reads, so a new field must go in the same
                                    // place in both. The inner try closes the store if writing
                                    // fails partway, and the saved notice then does not appear.
                                    try {
                                        Globals.recordStore = RecordStore.openRecordStore(Globals.recordStoreName, true);
                                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                        // writeByte keeps only the low 8 bits. This holds stage,
                                        // volumeLevel and powerLevel, which are all small.
                                        dataOutputStream.writeByte(stage);
                                        dataOutputStream.writeByte(volumeLevel);
                                        dataOutputStream.writeByte(powerLevel);
                                        dataOutputStream.writeInt(scrollX);
                                        dataOutputStream.writeInt(beatWindow);
                                        dataOutputStream.writeByte(pendingAction);
                                        dataOutputStream.writeInt(distance);
                                        dataOutputStream.writeByte(this.triggerId);
                                        dataOutputStream.writeInt(this.triggerDistance);
                                        dataOutputStream.writeInt(this.targetKind);
                                        dataOutputStream.writeInt(this.targetEvent);
                                        dataOutputStream.writeBoolean(this.hazardsActive);
                                        // The hero count goes in as a byte, followed by eleven
                                        // fields per hero. loadGame rebuilds exactly that many
                                        // heroes.
                                        dataOutputStream.writeByte(heroes.length);
                                        for (int i = 0; i < heroes.length; i++) {
                                            dataOutputStream.writeInt(heroes[i].x);
                                            dataOutputStream.writeInt(heroes[i].level);
                                            dataOutputStream.writeInt(heroes[i].hp);
                                            dataOutputStream.writeInt(heroes[i].maxHp);
                                            dataOutputStream.writeInt(heroes[i].attack);
                                            dataOutputStream.writeInt(heroes[i].defense);
                                            dataOutputStream.writeInt(heroes[i].experience);
                                            dataOutputStream.writeByte(heroes[i].weapon);
                                            dataOutputStream.writeByte(heroes[i].armor);
                                            dataOutputStream.writeBoolean(heroes[i].dead);
                                            dataOutputStream.writeInt(heroes[i].reviveTimer);
                                        }
                                        // The spawn table is saved with its -1000 marks, so
                                        // enemies already spawned are not spawned again after a
                                        // load.
                                        dataOutputStream.writeInt(spawnTable.length);
                                        for (int i = 0; i < spawnTable.length; i++) {
                                            dataOutputStream.writeInt(spawnTable[i][0]);
                                            dataOutputStream.writeInt(spawnTable[i][1]);
                                        }
                                        // kind and spawnX also go through writeByte, so only their
                                        // low 8 bits survive a round trip: a spawnX of 300 comes
                                        // back as 44.
                                        dataOutputStream.writeByte(enemies.length);
                                        for (int i = 0; i < enemies.length; i++) {
                                            dataOutputStream.writeByte(enemies[i].kind);
                                            dataOutputStream.writeByte(enemies[i].spawnX);
                                            dataOutputStream.writeInt(enemies[i].x);
                                            dataOutputStream.writeInt(enemies[i].hp);
                                            dataOutputStream.writeInt(enemies[i].maxHp);
                                            dataOutputStream.writeInt(enemies[i].defense);
                                            dataOutputStream.writeBoolean(enemies[i].dead);
                                            dataOutputStream.writeBoolean(enemies[i].vulnerable);
                                            dataOutputStream.writeByte(enemies[i].bossType);
                                        }
                                        // Every bag slot is written, including empty ones, so the
                                        // record length follows Globals.bagItems.length, and
                                        // loadGame reads the same number.
                                        dataOutputStream.writeInt(Globals.bagCount);
                                        for (int i = 0; i < Globals.bagItems.length; i++) {
                                            dataOutputStream.writeInt(Globals.bagItems[i]);
                                        }
                                        byte[] byteArray = byteArrayOutputStream.toByteArray();
                                        byteArrayOutputStream.close();
                                        // Only record 1 is used. It is overwritten when the store
                                        // already holds any record, and otherwise added, which in
                                        // a new store is given id 1.
                                        if (Globals.recordStore.getNumRecords() != 0) {
                                            Globals.recordStore.setRecord(1, byteArray, 0, byteArray.length);
                                        } else {
                                            Globals.recordStore.addRecord(byteArray, 0, byteArray.length);
                                        }
                                        Globals.recordStore.closeRecordStore();
                                        this.savedPopup = true;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        try {
                                            Globals.recordStore.closeRecordStore();
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }
                                    }
                                    System.out.println("储存进度");
                                    return;
                                case 1:
                                    this.confirmingLoad = true;
                                    System.out.println("读取进度");
                                    return;
                                // Opens the bag list with the cursor at the top and at most five
                                // rows visible.
                                case 2:
                                    screenState = 11;
                                    this.itemCursor = 0;
                                    if (Globals.bagCount >= 5) {
                                        this.visibleRows = 5;
                                        return;
                                    } else {
                                        System.out.println(new StringBuffer("baglength:").append(Globals.bagCount).toString());
                                        this.visibleRows = Globals.bagCount;
                                        return;
                                    }
                                case 3:
                                    screenState = 5;
                                    return;
                                case 4:
                                    // Help opened here returns to the system menu on back, because
                                    // inBattle is true during a stage.
                                    this.textLines = Util.splitLines(this.helpText, Globals.screenWidth - 40);
                                    screenState = 3;
                                    return;
                                case 5:
                                    if (!this.confirmingReturn) {
                                        this.confirmingReturn = true;
                                        return;
                                    }
                                    return;
                                default:
                                    return;
                            }
                        // Leaves the system menu and returns to the battle in its idle state.
                        case -21:
                            battleState = 0;
                            screenState = 8;
                            this.menuCursor = 0;
                            return;
                        // Down wraps from the last of the six entries to the first, and up wraps
                        // the other way.
                        case -2:
                        case 56:
                            if (this.menuCursor < this.saveMenuItems.length - 1) {
                                this.menuCursor++;
                                return;
                            } else {
                                this.menuCursor = 0;
                                return;
                            }
                        case -1:
                        case 50:
                            if (this.menuCursor > 0) {
                                this.menuCursor--;
                                return;
                            } else {
                                this.menuCursor = this.saveMenuItems.length - 1;
                                return;
                            }
                        default:
                            return;
                    }
                }
                // Confirming the return sends the game through the loading screen with action 2,
                // which tears down heroes and enemies before the title appears.
                switch (keyCode) {
                    case -22:
                    case -5:
                        this.confirmingReturn = false;
                        battleState = 0;
                        screenState = 7;
                        loadingAction = 2;
                        return;
                    case -21:
                        this.confirmingReturn = false;
                        return;
                    default:
                        return;
                }
            } else {
                switch (keyCode) {
                    case -22:
                    case -21:
                    case -5:
                        this.savedPopup = false;
                        return;
                    default:
                        return;
                }
            }
        } else {
            // Confirming the load restores the save at once without the loading screen, and
            // loadGame leaves the game in the battle screen.
            switch (keyCode) {
                case -22:
                case -5:
                    this.confirmingLoad = false;
                    loadGame();
                    return;
                case -21:
                    this.confirmingLoad = false;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Handles keys on the hero equipment screen in three modes. After a change, any key only
     * closes the success box and resets slot and cursor. While picking, keys move through
     * candidateItems or confirm a choice. Otherwise, up and down switch the slot and left and
     * right switch the hero.
     */
    private void handleEquipKey(int keyCode) {
        if (!this.itemChanged) {
            if (!this.pickingItem) {
                switch (keyCode) {
                    // With only two slots, both up and down simply toggle between 0 and 1.
                    case -2:
                    case 56:
                        if (this.equipSlot > 0) {
                            this.equipSlot--;
                            return;
                        } else {
                            this.equipSlot = 1;
                            return;
                        }
                    case -1:
                    case 50:
                        if (this.equipSlot < 1) {
                            this.equipSlot++;
                            return;
                        } else {
                            this.equipSlot = 0;
                            return;
                        }
                    // Keypad 6 or -4 steps to the previous hero and keypad 4 or -3 to the next,
                    // both wrapping over heroes.length.
                    case -4:
                    case 54:
                        if (this.menuCursor > 0) {
                            this.menuCursor--;
                            return;
                        } else {
                            this.menuCursor = heroes.length - 1;
                            return;
                        }
                    case -3:
                    case 52:
                        if (this.menuCursor < heroes.length - 1) {
                            this.menuCursor++;
                            return;
                        } else {
                            this.menuCursor = 0;
                            return;
                        }
                    case -21:
                        battleState = 0;
                        screenState = 8;
                        this.menuCursor = 0;
                        return;
                    case -5:
                    case 53:
                    // heroNumber is the hero slot plus 1, the value item owners use, and an owner
                    // of 0 fits any hero. For hero slot 1 and the armor slot, a bag item with
                    // owner 2 and slot 1 qualifies.
                    case -22: {
                        this.pickingItem = true;
                        int heroNumber = this.menuCursor + 1;
                        int slot = this.equipSlot;
                        // collect bag items that fit the selected slot and hero
                        for (int i = 0; i < Globals.bagCount; i++) {
                            if (Globals.bagItems[i] > 0 && ((itemTable.get(Globals.bagItems[i]).owner == 0 || itemTable.get(Globals.bagItems[i]).owner == heroNumber) && itemTable.get(Globals.bagItems[i]).slot == slot)) {
                                this.candidateItems.addElement(itemTable.get(Globals.bagItems[i]));
                            }
                        }
                        // A list of 0 leaves visibleRows at 0, and drawEquipPanel then shows its
                        // empty notice.
                        if (this.candidateItems.size() < 5) {
                            this.visibleRows = this.candidateItems.size();
                        } else {
                            this.visibleRows = 5;
                        }
                        this.listCursor = 0;
                        return;
                    }
                    default:
                        return;
                }
            } else {
                switch (keyCode) {
                    // Cancelling empties the list so the next pick starts from a fresh scan of the
                    // bag.
                    case -21:
                        this.itemChanged = false;
                        this.pickingItem = false;
                        this.candidateItems.removeAllElements();
                        return;
                    case -2:
                    case 56:
                        if (this.listCursor < this.candidateItems.size() - 1) {
                            this.listCursor++;
                            return;
                        } else {
                            this.listCursor = 0;
                            return;
                        }
                    case -1:
                    case 50:
                        if (this.listCursor > 0) {
                            this.listCursor--;
                            return;
                        } else {
                            this.listCursor = this.candidateItems.size() - 1;
                            return;
                        }
                    case -5:
                    case 53:
                    case -22:
                        if (this.candidateItems.size() > 0) {
                            // the item taken off goes back into the bag
                            if (this.equipSlot == 0) {
                                addItem(heroes[this.menuCursor].weapon);
                                heroes[this.menuCursor].weapon = ((Item) this.candidateItems.elementAt(this.listCursor)).id;
                            } else if (this.equipSlot == 1) {
                                addItem(heroes[this.menuCursor].armor);
                                heroes[this.menuCursor].armor = ((Item) this.candidateItems.elementAt(this.listCursor)).id;
                            }
                            // Removes the first bag entry with the chosen id by shifting later
                            // entries left. With bag [5, 7, 9], weapon 3 and choice 7, addItem
                            // makes [5, 7, 9, 3], the shift gives [5, 9, 3, 3], and lowering the
                            // count to 3 leaves [5, 9, 3].
                            int itemId = ((Item) this.candidateItems.elementAt(this.listCursor)).id;
                            for (int i = 0; i < Globals.bagCount; i++) {
                                if (Globals.bagItems[i] == itemId) {
                                    Globals.bagItems[i] = itemId;
                                    for (int k = i; k < Globals.bagCount - 1; k++) {
                                        Globals.bagItems[k] = Globals.bagItems[k + 1];
                                    }
                                    break;
                                }
                            }
                            Globals.bagCount--;
                            // Stats are recomputed only after both the slot and the bag have
                            // changed.
                            heroes[this.menuCursor].updateStats();
                            this.itemChanged = true;
                            this.pickingItem = false;
                            this.candidateItems.removeAllElements();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        } else {
            // Any key here only dismisses the success box.
            this.equipSlot = 0;
            this.listCursor = 0;
            this.itemChanged = false;
        }
    }

    /**
     * Draws the difficulty choice shown before a new game. The highlighted row is the current
     * difficulty, and textLines holds its description, which keyPressed rebuilds on every change.
     * The confirm label swaps corners with swapSoftKeys.
     */
    private void drawDifficultyMenu(Graphics graphics) {
        int offset = Globals.panelY - 45;
        graphics.setColor(0);
        graphics.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
        graphics.setColor(1118481);
        graphics.fillRect(0, 115 - offset, Globals.screenWidth, 108);
        graphics.setColor(12026897);
        graphics.drawLine(0, 115 - offset, Globals.screenWidth, 115 - offset);
        graphics.drawLine(0, (115 - offset) + 108, Globals.screenWidth, (115 - offset) + 108);
        if (!Globals.swapSoftKeys) {
            Util.drawText(graphics, "确定", 0, Globals.screenHeight, 36);
        } else {
            Util.drawText(graphics, "确定", Globals.screenWidth, Globals.screenHeight, 40);
        }
        Util.drawText(graphics, "难度设置", Globals.screenWidth >> 1, 114 - offset, 33);
        for (int i = 0; i < this.difficultyNames.length; i++) {
            if (i != this.difficulty) {
                graphics.setColor(12026897);
            } else {
                graphics.setColor(16777215);
            }
            Util.drawText(graphics, this.difficultyNames[i], Globals.screenWidth >> 1, 126 + (i * 17) - offset, 17);
        }
        graphics.setColor(12026897);
        for (int i = 0; i < this.textLines.length; i++) {
            Util.drawText(graphics, this.textLines[i], Globals.screenWidth >> 1, 224 + (i * 17), 17);
        }
    }

    /**
     * Game loop, one pass per frame while running is true. Only loading (7) and battle (8) have
     * per-frame logic; every other screen changes only on keys. Each pass ends with repaint() and
     * a sleep that pads the frame to Globals.frameDelay ms. An InterruptedException only prints,
     * and the loop goes on.
     */
    public final void run() {
        while (this.running) {
            try {
                long frameStart = System.currentTimeMillis();
                // break update ends this frame's game logic early, but the frame still reaches
                // repaint and the sleep.
                update:
                switch (screenState) {
                    case 7:
                        // Starting from 0, it takes 21 frames to reach 105, the first value over
                        // 100. Music stops on the first frame, when the value is 5.
                        loadingProgress = (byte) (loadingProgress + 5);
                        switch (loadingAction) {
                            case 0:
                                if (loadingProgress == 5) {
                                    musicPlayer.stop();
                                }
                                if (loadingProgress > 100) {
                                    screenState = 2;
                                    musicPlayer.play(0);
                                    loadingProgress = 0;
                                }
                                break;
                            // startTime is reset here so the beat clock begins when the stage
                            // does.
                            case 1:
                                if (loadingProgress == 5) {
                                    musicPlayer.stop();
                                }
                                if (loadingProgress > 100) {
                                    this.returnedFromLoad = false;
                                    inBattle = true;
                                    screenState = 12;
                                    phase = 1;
                                    musicPlayer.play(3);
                                    startTime = System.currentTimeMillis();
                                    loadingProgress = 0;
                                }
                                break;
                            // Releases every hero and enemy sprite and drops both arrays.
                            // needsReset makes the next new game rebuild them.
                            case 2:
                                if (loadingProgress == 5) {
                                    musicPlayer.stop();
                                }
                                if (loadingProgress > 100) {
                                    screenState = 2;
                                    this.menuCursor = 0;
                                    if (heroes != null) {
                                        for (int i = 0; i < heroes.length; i++) {
                                            heroes[i].sprite.release();
                                            heroes[i].sprite = null;
                                            heroes[i] = null;
                                        }
                                    }
                                    heroes = null;
                                    if (enemies != null) {
                                        for (int i = 0; i < enemies.length; i++) {
                                            enemies[i].sprite.release();
                                            enemies[i].sprite = null;
                                            enemies[i] = null;
                                        }
                                    }
                                    enemies = null;
                                    this.needsReset = true;
                                    inBattle = false;
                                    musicPlayer.play(0);
                                    loadingProgress = 0;
                                }
                                break;
                            // Restores the save first, then shows the stage intro.
                            // returnedFromLoad makes the intro's key set phase 1 instead of 0.
                            case 3:
                                if (loadingProgress == 5) {
                                    musicPlayer.stop();
                                }
                                if (loadingProgress > 100) {
                                    System.out.println("读档进来的");
                                    loadGame();
                                    inBattle = true;
                                    this.heroDead = false;
                                    this.returnedFromLoad = true;
                                    screenState = 12;
                                    phase = 1;
                                    musicPlayer.play(3);
                                    startTime = System.currentTimeMillis();
                                    loadingProgress = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 8:
                        // Each hazard deals hitDamage for every frame of overlap with a living
                        // hero.
                        if (this.hazardsActive) {
                            for (int i = 0; i < heroes.length; i++) {
                                if (!heroes[i].dead) {
                                    if (heroes[i].sprite.collidesWith(this.fengSprite, 1, 0, 1)) {
                                        heroes[i].hp -= this.hitDamage;
                                        addEffect(this.hitDamage, this.fengSprite.x - scrollX, this.fengSprite.y, 1);
                                        heroes[i].onHit();
                                    }
                                    if (heroes[i].sprite.collidesWith(this.sanSprite, 1, 0, 1)) {
                                        heroes[i].hp -= this.hitDamage;
                                        addEffect(this.hitDamage, this.sanSprite.x - scrollX, this.sanSprite.y, 1);
                                        heroes[i].onHit();
                                    }
                                }
                            }
                        }
                        // When a target is set, the first enemy of that kind at hp 0 jumps the
                        // script to targetEvent, and the target is cleared.
                        if (this.targetKind > 0) {
                            // The scan continues after a match, but targetKind is now -1, so only
                            // the first matching enemy jumps the script.
                            for (int i = 0; i < enemies.length; i++) {
                                if (enemies[i].kind == this.targetKind && enemies[i].hp <= 0) {
                                    storyScript.gotoEvent((byte) this.targetEvent);
                                    phase = 0;
                                    for (int k = 0; k < heroes.length; k++) {
                                        heroes[k].sprite.setAction(0);
                                    }
                                    enemies[i].sprite.setAction(0);
                                    this.targetKind = -1;
                                    this.targetEvent = -1;
                                }
                            }
                        }
                        // A trigger at distance 1200 fires once scrollX reaches -1200. Clearing
                        // triggerId stops it firing twice. The party is returned to idle and any
                        // open hint is closed.
                        if (this.triggerId > 0 && this.triggerDistance > 0 && -scrollX >= this.triggerDistance) {
                            storyScript.gotoEvent(this.triggerId);
                            phase = 0;
                            this.triggerId = -1;
                            this.triggerDistance = 0;
                            battleState = 0;
                            for (int i = 0; i < heroes.length; i++) {
                                heroes[i].sprite.setAction(0);
                            }
                            this.moveTimer = 0;
                            if (hintActive) {
                                this.dialog.close();
                                hintActive = false;
                                this.hintTimer = 0;
                            }
                        }
                        // A dead hero's timer counts down one per frame, except for role 1. At 0
                        // the hero comes back with full hp.
                        for (int i = 0; i < heroes.length; i++) {
                            if (heroes[i].dead) {
                                if (heroes[i].reviveTimer > 0) {
                                    if (heroes[i].role != 1) {
                                        heroes[i].reviveTimer--;
                                    }
                                } else {
                                    heroes[i].hp = heroes[i].maxHp;
                                    heroes[i].dead = false;
                                    heroes[i].reviveTimer = 0;
                                }
                            }
                        }
                        // The hint closes after 15 frames unless showHint restarts the count.
                        if (hintActive) {
                            if (this.hintTimer > 0) {
                                this.hintTimer--;
                            } else {
                                this.hintTimer = 0;
                                this.dialog.close();
                                hintActive = false;
                            }
                        }
                        currentTime = System.currentTimeMillis();
                        // Border brightness by beat phase, with beatPeriod 520 and beatHalf 230:
                        // 255 within 90 ms either side of the beat, 200 from 90 to 229, 100 from
                        // 230 to 290, then a fade from about 199 at 291 to about 78 at 430. For
                        // example, phase 400 gives 200 * (230 - 110) / 230 = 104.
                        this.beatPos = (int) ((currentTime - startTime) % this.beatPeriod);
                        if (this.beatPos < 90 || this.beatPos > this.beatPeriod - 90) {
                            this.beatAlpha = 255;
                        } else if (this.beatPos < this.beatHalf) {
                            if (this.beatPos > 0) {
                                this.beatAlpha = 200;
                            }
                        } else if (this.beatPos > this.beatPeriod - this.beatHalf) {
                            if (this.beatPos > 0) {
                                this.beatAlpha = (200 * (this.beatHalf - (this.beatPos - (this.beatPeriod - this.beatHalf)))) / this.beatHalf;
                            }
                        } else {
                            this.beatAlpha = 100;
                        }
                        // Each hazard sprite is launched once every 8000 ms while hazardsActive is
                        // true. The one here fires near elapsed 0 and the one below is offset by
                        // 4000 ms, so they alternate.
                        if ((currentTime - startTime) % 8000L < 100L && this.hazardsActive) {
                            // Each hazard is launched at a fixed distance in front of the camera's
                            // left edge: the first 20 px in, the second 200 px in.
                            this.sanActive = true;
                            this.sanX = (-scrollX) + 20;
                        }
                        if ((currentTime - startTime + 4000L) % 8000L < 100L && this.hazardsActive) {
                            this.fengActive = true;
                            this.fengX = (-scrollX) + 200;
                        }
                        // After 2 * 520 = 1040 ms without a key, both the buffer and the counts
                        // are cleared, so a command must be typed without long gaps.
                        if (currentTime - lastInputTime > (this.beatPeriod << 1)) {
                            for (int i = 0; i < this.patternHits.length; i++) {
                                this.patternHits[i] = 0;
                            }
                            for (int i = 0; i < this.inputKeys.length; i++) {
                                this.inputKeys[i] = 0;
                            }
                            this.inputCount = 0;
                        }
                        // Runs once the buffer holds four keys. A buffer that starts with up (8)
                        // matches no pattern and only resets battleState. Otherwise, each position
                        // equal to a pattern adds one to that pattern's count, and in guided mode
                        // only the demanded pattern is scored.
                        if (this.inputCount > 3) {
                            if (this.inputKeys[0] == 2 || this.inputKeys[0] == 4) {
                                if (this.attackActive) {
                                    for (int i = 0; i < this.inputKeys.length; i++) {
                                        if (this.inputKeys[i] == this.currentPattern[i]) {
                                            this.patternHits[this.attackType]++;
                                        }
                                    }
                                } else {
                                    for (int i = 0; i < this.inputKeys.length; i++) {
                                        if (this.inputKeys[i] == this.forwardKeys[i]) {
                                            this.patternHits[0]++;
                                        }
                                        if (this.inputKeys[i] == this.attackKeys[i]) {
                                            this.patternHits[1]++;
                                        }
                                        if (this.inputKeys[i] == this.retreatKeys[i]) {
                                            this.patternHits[2]++;
                                        }
                                        if (this.inputKeys[i] == this.skillKeys[i]) {
                                            this.patternHits[3]++;
                                        }
                                        if (this.inputKeys[i] == this.jumpKeys[i]) {
                                            this.patternHits[4]++;
                                        }
                                    }
                                }
                                // Every full match except the skill adds one bottle, up to 4, so
                                // four clean commands in a row fill the gauge for one skill.
                                for (int i = 0; i < this.patternHits.length; i++) {
                                    if (this.patternHits[i] == 4) {
                                        if (i != 3 && powerLevel < 4) {
                                            powerLevel++;
                                        }
                                        switch (i) {
                                            case 0:
                                                // The hint is given a random hero index from 1
                                                // upward as its x argument; the forward march runs
                                                // for 20 frames.
                                                this.phraseIndex = Util.random(2);
                                                showHint(Util.randomRange(1, heroes.length - 1), 0, (byte) 0, " ", this.battlePhrases[0][this.phraseIndex]);
                                                this.moveTimer = 20;
                                                battleState = 1;
                                                for (int k = 0; k < heroes.length; k++) {
                                                    heroes[k].sprite.setAction(1);
                                                }
                                                break;
                                            case 1:
                                                this.phraseIndex = Util.random(2);
                                                showHint(Util.randomRange(1, heroes.length - 1), 0, (byte) 0, " ", this.battlePhrases[2][this.phraseIndex]);
                                                for (int k = 0; k < heroes.length; k++) {
                                                    heroes[k].sprite.setAction(4);
                                                }
                                                battleState = 2;
                                                break;
                                            case 2:
                                                this.phraseIndex = Util.random(2);
                                                showHint(Util.randomRange(1, heroes.length - 1), 0, (byte) 0, " ", this.battlePhrases[1][this.phraseIndex]);
                                                for (int k = 0; k < heroes.length; k++) {
                                                    heroes[k].sprite.setAction(2);
                                                }
                                                battleState = 3;
                                                this.moveTimer = 20;
                                                break;
                                            case 3:
                                                // With fewer than 4 bottles the skill only shows a
                                                // warning. With 4, the bottles are spent and
                                                // heroes[0]'s wind-up animation starts the skill
                                                // state.
                                                if (powerLevel < 4) {
                                                    showHint(Util.randomRange(1, heroes.length - 1), 0, (byte) 0, " ", "酱油不足！");
                                                    break;
                                                } else {
                                                    this.phraseIndex = Util.random(2);
                                                    showHint(Util.randomRange(1, heroes.length - 1), 0, (byte) 0, " ", this.battlePhrases[4][this.phraseIndex]);
                                                    for (int k = 0; k < heroes.length; k++) {
                                                        heroes[k].sprite.setAction(5);
                                                    }
                                                    battleState = 4;
                                                    powerLevel = 0;
                                                    break;
                                                }
                                            case 4:
                                                for (int k = 0; k < heroes.length; k++) {
                                                    heroes[k].sprite.setAction(9);
                                                }
                                                battleState = 5;
                                                this.moveTimer = 20;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            } else {
                                battleState = 0;
                            }
                            // The buffer is cleared whether or not anything matched, so a wrong
                            // command still uses up all four keys.
                            for (int i = 0; i < this.patternHits.length; i++) {
                                this.patternHits[i] = 0;
                            }
                            for (int i = 0; i < this.inputKeys.length; i++) {
                                this.inputKeys[i] = 0;
                            }
                            this.inputCount = 0;
                        }
                        // Actions 6, 7 and 8 are the one-shot key reactions set in keyPressed; a
                        // hero returns to idle once its reaction finishes.
                        for (int i = 0; i < heroes.length; i++) {
                            if ((heroes[i].sprite.getAction() == 6 || heroes[i].sprite.getAction() == 7 || heroes[i].sprite.getAction() == 8) && heroes[i].sprite.isFinished()) {
                                heroes[i].sprite.setAction(0);
                            }
                        }
                        switch (battleState) {
                            case 1:
                                if (this.moveTimer > 0) {
                                    // The timer drops before the blocking test, so a march that
                                    // stays blocked ends after 20 frames without moving. The
                                    // blocking test always uses heroes[1].
                                    this.moveTimer = (byte) (this.moveTimer - 1);
                                    // a living enemy in the way ends this frame's update
                                    for (int i = 0; i < enemies.length; i++) {
                                        for (int k = 0; k < heroes.length; k++) {
                                            if (heroes[1].sprite.collidesWith(enemies[i].sprite, 0, 0, 1) && !enemies[i].dead) {
                                                break update;
                                            }
                                        }
                                    }
                                    // Each unblocked frame moves the camera one step forward and
                                    // spawns any enemy now in range.
                                    scroll(Globals.scrollStep, 0);
                                    spawnEnemies();
                                } else {
                                    for (int i = 0; i < heroes.length; i++) {
                                        heroes[i].sprite.setAction(0);
                                    }
                                    // With distance 3000 and scrollX -2900, the line sits at
                                    // screen x 100, so a heroes[0].x of 130 wins. The win launches
                                    // fireworks and jumps the story to pendingAction.
                                    if (heroes[0].x > distance + scrollX) {
                                        this.fireworksActive = true;
                                        this.fireworkTimer = 50;
                                        this.fireworks = new Animation[6];
                                        this.fireworks[0] = new Animation("/spx/yanhua1.sprite", "/spx/yanhua1.png");
                                        this.fireworks[1] = new Animation("/spx/yanhua2.sprite", "/spx/yanhua2.png");
                                        this.fireworks[2] = new Animation(this.fireworks[0]);
                                        this.fireworks[3] = new Animation(this.fireworks[0]);
                                        this.fireworks[4] = new Animation(this.fireworks[1]);
                                        this.fireworks[5] = new Animation(this.fireworks[1]);
                                        // Each firework gets a random x. Direction 0 places it in
                                        // the upper half of the screen and direction 1 in the
                                        // lower half, and that direction also chooses its
                                        // animation.
                                        for (int i = 0; i < this.fireworks.length; i++) {
                                            this.fireworkX = Util.random(Globals.screenWidth);
                                            this.fireworkDir = Util.random(2);
                                            if (this.fireworkDir == 0) {
                                                this.fireworkY = Util.random(Globals.screenHeight >> 1);
                                            } else {
                                                this.fireworkY = (Globals.screenHeight / 2) + Util.random(Globals.screenHeight >> 1);
                                            }
                                            this.fireworks[i].setAction(this.fireworkDir);
                                            this.fireworks[i].setFrame(0);
                                            this.fireworks[i].setPosition(this.fireworkX, this.fireworkY);
                                        }
                                        if (hintActive) {
                                            this.hintTimer = 0;
                                            this.dialog.close();
                                            hintActive = false;
                                        }
                                        storyScript.gotoEvent(pendingAction);
                                        phase = 0;
                                        pendingAction = -1;
                                    }
                                    battleState = 0;
                                    // Guided mode ends only when the action that finishes is the
                                    // one it demanded, and then the earlier beatWindow comes back.
                                    if (this.attackActive && this.attackType == 0) {
                                        this.attackActive = false;
                                        beatWindow = this.savedBeat;
                                        phase = 0;
                                    }
                                }
                                // The first pickup touched by a living hero heals every hero by
                                // its amount and is removed. The frame then ends, so at most one
                                // pickup is taken per frame.
                                for (int i = 0; i < pickups.size(); i++) {
                                    for (int k = 0; k < heroes.length; k++) {
                                        if (!heroes[k].dead && heroes[k].sprite.collidesWith(((Pickup) pickups.elementAt(i)).sprite, 0, 0, 1)) {
                                            for (int h = 0; h < heroes.length; h++) {
                                                heroes[h].heal(((Pickup) pickups.elementAt(i)).amount);
                                            }
                                            pickups.removeElementAt(i);
                                            break update;
                                        }
                                    }
                                }
                                break;
                            case 2: {
                                // The attack ends when heroes[1]'s animation finishes, or
                                // heroes[3]'s with four heroes.
                                int leadHero = 1;
                                if (heroes.length > 3) {
                                    leadHero = 3;
                                }
                                for (int i = 0; i < heroes.length; i++) {
                                    if (heroes[leadHero].sprite.isFinished()) {
                                        battleState = 0;
                                        for (int k = 0; k < heroes.length; k++) {
                                            heroes[k].sprite.setAction(0);
                                        }
                                        if (this.attackActive && this.attackType == 1) {
                                            this.attackActive = false;
                                            beatWindow = this.savedBeat;
                                            phase = 0;
                                        }
                                    } else {
                                        for (int k = 0; k < enemies.length; k++) {
                                            if (heroes[i].sprite.collidesWith(enemies[k].sprite, 0, 1, 1) && !heroes[i].dead && !enemies[k].dead) {
                                                // Damage is attack minus defense, at least 1, and
                                                // applied on every frame of overlap. Attack 30
                                                // against defense 12 deals 18 per frame. A boss that
                                                // is not vulnerable takes 0.
                                                this.damageAmount = heroes[i].attack - enemies[k].defense;
                                                if (this.damageAmount <= 0) {
                                                    this.damageAmount = 1;
                                                }
                                                if (!enemies[k].vulnerable && enemies[k].bossType > 0) {
                                                    this.damageAmount = 0;
                                                }
                                                enemies[k].hp -= this.damageAmount;
                                                addEffect(this.damageAmount, enemies[k].x, enemies[k].y, 1);
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            // A retreat scrolls back one step per frame for 20 frames; scroll
                            // stops it at the stage start.
                            case 3:
                                if (this.moveTimer > 0) {
                                    scroll(-Globals.scrollStep, 0);
                                    this.moveTimer = (byte) (this.moveTimer - 1);
                                } else {
                                    for (int i = 0; i < heroes.length; i++) {
                                        heroes[i].sprite.setAction(0);
                                        battleState = 0;
                                    }
                                    if (this.attackActive && this.attackType == 2) {
                                        this.attackActive = false;
                                        beatWindow = this.savedBeat;
                                        phase = 0;
                                    }
                                }
                                break;
                            case 4:
                                // Phase one of the skill: when heroes[0]'s wind-up ends, it
                                // switches to action 9 at frame 3, and the skill sprite is rewound
                                // so paint starts drawing it.
                                if (heroes[0].sprite.getAction() == 5) {
                                    if (heroes[0].sprite.isFinished()) {
                                        heroes[0].sprite.setAction(9);
                                        heroes[0].sprite.setFrame(3);
                                        this.skillSprite.setFrame(0);
                                        this.skillSprite.setAction(0);
                                    }
                                    break;
                                }
                                if (this.skillSprite.isFinished()) {
                                    battleState = 0;
                                    for (int i = 0; i < heroes.length; i++) {
                                        heroes[i].sprite.setAction(0);
                                    }
                                    if (this.attackActive && this.attackType == 3) {
                                        this.attackActive = false;
                                        beatWindow = this.savedBeat;
                                        phase = 0;
                                    }
                                    break;
                                }
                                for (int i = 0; i < enemies.length; i++) {
                                    if (this.skillSprite.collidesWith(enemies[i].sprite, 0, 1, 1) && !enemies[i].dead) {
                                        // The skill hits with twice heroes[0]'s attack minus
                                        // defense: attack 30 against defense 12 deals 48 per frame
                                        // of overlap.
                                        this.damageAmount = (heroes[0].attack << 1) - enemies[i].defense;
                                        if (this.damageAmount <= 0) {
                                            this.damageAmount = 1;
                                        }
                                        if (!enemies[i].vulnerable && enemies[i].bossType > 0) {
                                            this.damageAmount = 0;
                                        }
                                        enemies[i].hp -= this.damageAmount;
                                        addEffect(this.damageAmount, enemies[i].x, enemies[i].y, 1);
                                        enemies[i].isDefeated();
                                    }
                                }
                                break;
                            // The jump has no effect of its own here; it only lasts until
                            // heroes[0]'s animation finishes.
                            case 5:
                                if (heroes[0].sprite.isFinished()) {
                                    battleState = 0;
                                    for (int i = 0; i < heroes.length; i++) {
                                        heroes[i].sprite.setAction(0);
                                    }
                                    if (this.attackActive && this.attackType == 4) {
                                        this.attackActive = false;
                                        beatWindow = this.savedBeat;
                                        phase = 0;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        for (int i = 0; i < enemies.length; i++) {
                            // Removes defeated enemies that have finished dying, except boss types
                            // 1 and 2, which stay in the array. The enemySlots entry whose second
                            // row holds this index is cleared first.
                            if (enemies[i].isDefeated() && !enemies[i].dying && enemies[i].bossType != 1 && enemies[i].bossType != 2) {
                                System.out.println(new StringBuffer("一处敌人：").append(i).toString());
                                for (int k = 0; k < Globals.enemySlots[0].length; k++) {
                                    if (Globals.enemySlots[1][k] == i) {
                                        Globals.enemySlots[0][k] = 0;
                                        Globals.enemySlots[1][k] = 0;
                                        break;
                                    }
                                }
                                Vector vector = new Vector();
                                for (int k = 0; k < enemies.length; k++) {
                                    if (k != i) {
                                        vector.addElement(enemies[k]);
                                    }
                                }
                                enemies = new Enemy[vector.size()];
                                for (int k = 0; k < enemies.length; k++) {
                                    enemies[k] = (Enemy) vector.elementAt(k);
                                }
                            }
                        }
                        // Only enemies with hp above 0 get their own update.
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i] != null && enemies[i].hp > 0) {
                                enemies[i].update();
                            }
                        }
                        // Checked every frame, but showDialog sets battleState to 6, so the
                        // game-over dialog opens once. Its next key sends keyPressed back to the
                        // main menu.
                        if (heroes[0].dead && battleState != 6) {
                            this.heroDead = true;
                            musicPlayer.play(2);
                            showDialog((byte) 0, 1, 1, (byte) 0, "唐三藏", "茫茫的西天路啊！师傅只能含恨了！");
                        }
                        // The story only advances while phase is 0, which also makes it stop
                        // during dialogs and guided actions.
                        if (phase == 0) {
                            storyScript.update(this);
                        }
                        break;
                    default:
                        break;
                }
                repaint();
                // A frame that takes longer than frameDelay is not slept at all, so slow frames
                // slow the game rather than skip work.
                long elapsed = System.currentTimeMillis() - frameStart;
                if (elapsed < Globals.frameDelay) {
                    Thread.sleep(Globals.frameDelay - elapsed);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Places the number in the first free slot of the pool; when all 50 are in use, the number is
     * dropped.
     */
    public static void addEffect(int amount, int x, int y, int kind) {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == null) {
                effects[i] = new DamageNumber(amount, x, y, 1);
                effectCount++;
                return;
            }
        }
    }

    protected final void pointerPressed(int x, int y) {
        System.out.println("触摸屏");
    }

    /**
     * Forwards lastKey as a release, then resets it to the 9999 sentinel.
     */
    protected final void pointerReleased(int x, int y) {
        keyReleased(this.lastKey);
        this.lastKey = 9999;
    }

    /**
     * Dispatches each key by screenState. While paused, any key instead clears the pause and
     * restarts the saved music track.
     */
    public final void keyPressed(int keyCode) {
        if (!this.paused) {
            switch (screenState) {
                case 0:
                    return;
                case 1:
                    switch (keyCode) {
                        // Either answer goes to the loading screen bound for the title. Yes
                        // enables music at volume 60; no mutes it.
                        case -22:
                        case -5:
                            screenState = 7;
                            loadingAction = 0;
                            musicPlayer.volume = 60;
                            musicPlayer.enabled = 1;
                            return;
                        case -21:
                            screenState = 7;
                            loadingAction = 0;
                            musicPlayer.volume = 0;
                            musicPlayer.enabled = 0;
                            return;
                        default:
                            return;
                    }
                case 2:
                    if (!this.titleIntro) {
                        switch (keyCode) {
                            case -22:
                            case -5:
                            case 53:
                                switch (this.menuCursor) {
                                    case 0:
                                        System.out.println(" 新游戏");
                                        // After a return to the menu, heroes and enemies were
                                        // dropped, so a new game rebuilds the party, bag, power,
                                        // story and distance. startStage(1) leaves screenState 7
                                        // and loadingAction 1, but the line after this block sets
                                        // screenState 6, so the difficulty screen shows first and
                                        // its confirm key reuses loadingAction 1.
                                        if (this.needsReset) {
                                            heroes = new Hero[2];
                                            for (int i = 0; i < heroes.length; i++) {
                                                heroes[i] = new Hero(i + 1, (i * 25) + 30, Globals.screenHeight - groundHeight, 1);
                                                heroes[i].init();
                                            }
                                            enemies = new Enemy[0];
                                            if (!this.hazardsActive) {
                                                spawnEnemies();
                                            }
                                            for (int i = 0; i < heroes.length; i++) {
                                                heroes[i].sprite.setAction(0);
                                                heroes[i].sprite.setPosition((i * 25) + 30, Globals.screenHeight - groundHeight);
                                            }
                                            for (int i = 0; i < Globals.bagItems.length; i++) {
                                                Globals.bagItems[i] = 0;
                                            }
                                            Globals.bagCount = 0;
                                            powerLevel = 0;
                                            storyScript.loadStage(1);
                                            storyScript.gotoEvent((byte) 0);
                                            this.heroDead = false;
                                            stage = 1;
                                            this.hazardsActive = false;
                                            scrollX = 0;
                                            distance = 40000;
                                            loadExtraImages();
                                            this.triggerId = -1;
                                            startStage(1);
                                        }
                                        screenState = 6;
                                        this.textLines = Util.splitLines(this.difficultyDescs[this.difficulty], Globals.screenWidth - 40);
                                        return;
                                    case 1:
                                        // Continue only works when the store holds a record;
                                        // otherwise the key does nothing visible.
                                        if (hasSave()) {
                                            screenState = 7;
                                            loadingAction = 3;
                                        }
                                        System.out.println(" 继续游戏");
                                        return;
                                    case 2:
                                        // Opens the link, then shuts the MIDlet down in either
                                        // case.
                                        try {
                                            midlet.platformRequest(Globals.moreGamesUrl);
                                        } catch (ConnectionNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            midlet.destroyApp(true);
                                        } catch (MIDletStateChangeException e) {
                                            e.printStackTrace();
                                        }
                                        midlet.notifyDestroyed();
                                        System.out.println(" 更多精彩");
                                        return;
                                    case 3:
                                        System.out.println(" 游戏设置");
                                        screenState = 5;
                                        return;
                                    case 4:
                                        System.out.println(" 游戏帮助");
                                        this.textLines = Util.splitLines(this.helpText, Globals.screenWidth - 40);
                                        screenState = 3;
                                        return;
                                    case 5:
                                        System.out.println(" 游戏关于");
                                        this.textLines = Util.splitLines(this.aboutText, Globals.screenWidth - 40);
                                        screenState = 4;
                                        return;
                                    case 6:
                                        // Exit images are loaded only when the exit screen opens,
                                        // and dropped again if the player declines.
                                        this.exitImages = new Image[5];
                                        for (int i = 0; i < this.exitImages.length; i++) {
                                            this.exitImages[i] = Util.loadImage("/logo/a_" + i + ".png");
                                        }
                                        screenState = 13;
                                        this.exitChoice = 0;
                                        System.out.println(" 退出游戏");
                                        return;
                                    default:
                                        return;
                                }
                            case -2:
                            case 56:
                                if (this.menuCursor < this.menuItems.length - 1) {
                                    this.menuCursor++;
                                    return;
                                } else {
                                    this.menuCursor = 0;
                                    return;
                                }
                            case -1:
                            case 50:
                                if (this.menuCursor > 0) {
                                    this.menuCursor--;
                                    return;
                                } else {
                                    this.menuCursor = this.menuItems.length - 1;
                                    return;
                                }
                            default:
                                return;
                        }
                    } else {
                        // The first key leaves the intro. When a save exists, the cursor starts on
                        // continue.
                        this.titleIntro = false;
                        if (hasSave()) {
                            this.menuCursor = 1;
                            return;
                        }
                        return;
                    }
                case 3:
                    switch (keyCode) {
                        case -21:
                            // Back returns to the system menu during a stage and to the title
                            // otherwise.
                            if (!inBattle) {
                                screenState = 2;
                                return;
                            } else {
                                screenState = 10;
                                return;
                            }
                        default:
                            return;
                    }
                case 4:
                    switch (keyCode) {
                        case -21:
                            screenState = 2;
                            return;
                        default:
                            return;
                    }
                case 5:
                    switch (keyCode) {
                        // Down raises the difficulty index, up to 3, and beatWindow follows it.
                        // For example, going from 1 to 2 changes the window from 250 to 230.
                        case -2:
                        case 56:
                            if (this.difficulty < 3) {
                                this.difficulty++;
                            }
                            switch (this.difficulty) {
                                case 0:
                                    beatWindow = 260;
                                    return;
                                case 1:
                                    beatWindow = 250;
                                    return;
                                case 2:
                                    beatWindow = 230;
                                    return;
                                case 3:
                                    beatWindow = 200;
                                    return;
                                default:
                                    return;
                            }
                        case -1:
                        case 50:
                            if (this.difficulty > 0) {
                                this.difficulty--;
                            }
                            switch (this.difficulty) {
                                case 0:
                                    beatWindow = 260;
                                    return;
                                case 1:
                                    beatWindow = 250;
                                    return;
                                case 2:
                                    beatWindow = 230;
                                    return;
                                case 3:
                                    beatWindow = 200;
                                    return;
                                default:
                                    return;
                            }
                        // Right raises the volume step, up to 7. The table gives the player volume
                        // for the new step, and applyVolume makes it take effect.
                        case -4:
                        case 54:
                            if (volumeLevel < 7) {
                                volumeLevel++;
                            }
                            switch (volumeLevel) {
                                case 0:
                                    musicPlayer.volume = 0;
                                    break;
                                case 1:
                                    musicPlayer.volume = 30;
                                    break;
                                case 2:
                                    musicPlayer.volume = 40;
                                    break;
                                case 3:
                                    musicPlayer.volume = 50;
                                    break;
                                case 4:
                                    musicPlayer.volume = 60;
                                    break;
                                case 5:
                                    musicPlayer.volume = 70;
                                    break;
                                case 6:
                                    musicPlayer.volume = 80;
                                    break;
                                case 7:
                                    musicPlayer.volume = 100;
                                    break;
                                default:
                                    break;
                            }
                            musicPlayer.applyVolume();
                            return;
                        case -3:
                        case 52:
                            // Left lowers the step, down to 0; the table below then sets the final
                            // volume for the new step.
                            if (volumeLevel > 0) {
                                volumeLevel--;
                                musicPlayer.volume -= 10;
                            } else {
                                musicPlayer.volume = 0;
                            }
                            switch (volumeLevel) {
                                case 0:
                                    musicPlayer.volume = 0;
                                    break;
                                case 1:
                                    musicPlayer.volume = 30;
                                    break;
                                case 2:
                                    musicPlayer.volume = 40;
                                    break;
                                case 3:
                                    musicPlayer.volume = 50;
                                    break;
                                case 4:
                                    musicPlayer.volume = 60;
                                    break;
                                case 5:
                                    musicPlayer.volume = 70;
                                    break;
                                case 6:
                                    musicPlayer.volume = 80;
                                    break;
                                case 7:
                                    musicPlayer.volume = 100;
                                    break;
                                default:
                                    break;
                            }
                            musicPlayer.applyVolume();
                            return;
                        case -21:
                            if (!inBattle) {
                                screenState = 2;
                                return;
                            } else {
                                screenState = 10;
                                return;
                            }
                        default:
                            return;
                    }
                // Confirming the difficulty starts the loading screen with action 1, which opens
                // the stage intro.
                case 6:
                    switch (keyCode) {
                        case -22:
                        case -5:
                        case 53:
                            screenState = 7;
                            loadingAction = 1;
                            return;
                        case -2:
                        case 56:
                            if (this.difficulty < 3) {
                                this.difficulty++;
                            }
                            switch (this.difficulty) {
                                case 0:
                                    beatWindow = 260;
                                    break;
                                case 1:
                                    beatWindow = 250;
                                    break;
                                case 2:
                                    beatWindow = 230;
                                    break;
                                case 3:
                                    beatWindow = 200;
                                    break;
                                default:
                                    break;
                            }
                            this.textLines = Util.splitLines(this.difficultyDescs[this.difficulty], Globals.screenWidth - 40);
                            return;
                        case -1:
                        case 50:
                            if (this.difficulty > 0) {
                                this.difficulty--;
                            }
                            switch (this.difficulty) {
                                case 0:
                                    beatWindow = 260;
                                    break;
                                case 1:
                                    beatWindow = 250;
                                    break;
                                case 2:
                                    beatWindow = 230;
                                    break;
                                case 3:
                                    beatWindow = 200;
                                    break;
                                default:
                                    break;
                            }
                            this.textLines = Util.splitLines(this.difficultyDescs[this.difficulty], Globals.screenWidth - 40);
                            return;
                        default:
                            return;
                    }
                case 7:
                    return;
                case 8:
                    // Dialog, system menu, equipment and bag states take every battle key
                    // themselves.
                    if (battleState == 6 || battleState == 9 || battleState == 10 || battleState == 13 || battleState == 15) {
                        switch (battleState) {
                            case 6:
                                if (!this.heroDead) {
                                    if (dialogMode) {
                                        this.dialog.handleDialogKey(keyCode);
                                        return;
                                    } else {
                                        this.dialog.handleMessageKey(keyCode);
                                        return;
                                    }
                                } else {
                                    this.dialog.handleDialogKey(keyCode);
                                    battleState = 0;
                                    screenState = 7;
                                    phase = 1;
                                    loadingAction = 2;
                                    return;
                                }
                            case 9:
                                handleSaveKey(keyCode);
                                return;
                            case 10:
                                handleEquipKey(keyCode);
                                return;
                            case 13:
                                handleItemKey(keyCode);
                                return;
                            default:
                                return;
                        }
                    } else {
                        if (battleState == 0) {
                            // The time is stamped 20 ms earlier than now, so the phase is measured
                            // as if the key came 20 ms sooner.
                            lastInputTime = System.currentTimeMillis() - 20L;
                            this.beatOffset = (int) ((lastInputTime - startTime) % this.beatPeriod);
                            // a direction key counts only when pressed close enough to the beat
                            if (keyCode == 50 || keyCode == 52 || keyCode == 54 || keyCode == -3 || keyCode == -1 || keyCode == -4) {
                                // With beatWindow 250 the rejected band is phases 250 to 270; with
                                // 200 it is phases 200 to 320.
                                if (this.beatOffset < beatWindow || this.beatOffset > this.beatPeriod - beatWindow) {
                                    // An on-beat key restarts a one-shot reaction on every hero:
                                    // up gives action 8, left action 6, right action 7.
                                    for (int i = 0; i < heroes.length; i++) {
                                        heroes[i].sprite.setFrame(0);
                                        if (keyCode == 50 || keyCode == -1) {
                                            heroes[i].sprite.setAction(8);
                                        } else if (keyCode == 52 || keyCode == -3) {
                                            heroes[i].sprite.setAction(6);
                                        } else if (keyCode == 54 || keyCode == -4) {
                                            heroes[i].sprite.setAction(7);
                                        }
                                    }
                                    this.beatReady = true;
                                } else {
                                    this.beatReady = false;
                                }
                            } else {
                                this.beatReady = false;
                            }
                            // Soft keys open the equipment screen or the system menu, but not in
                            // guided mode.
                            if (!attackActive) {
                                if (keyCode == -22) {
                                    screenState = 9;
                                    return;
                                } else if (keyCode == -21) {
                                    screenState = 10;
                                    return;
                                }
                            }
                            // Once four keys are stored, further keys are ignored until run()
                            // scores and clears the buffer.
                            if (this.inputCount < 4) {
                                if (this.beatReady) {
                                    switch (keyCode) {
                                        case -4:
                                        case 54:
                                            this.inputKeys[this.inputCount] = 4;
                                            markFeedback(this.inputCount, 4);
                                            break;
                                        case -3:
                                        case 52:
                                            this.inputKeys[this.inputCount] = 2;
                                            markFeedback(this.inputCount, 2);
                                            break;
                                        case -1:
                                        case 50:
                                            this.inputKeys[this.inputCount] = 8;
                                            markFeedback(this.inputCount, 8);
                                            break;
                                        default:
                                            break;
                                    }
                                    this.inputCount++;
                                    return;
                                } else {
                                    // An off-beat key or any other key is stored, then the whole
                                    // buffer is cleared. The off-beat hint appears when the first
                                    // slot holds a key, which includes an off-beat direction key
                                    // pressed on an empty buffer.
                                    switch (keyCode) {
                                        case -4:
                                        case 54:
                                            this.inputKeys[this.inputCount] = 4;
                                            markFeedback(this.inputCount, 4);
                                            break;
                                        case -3:
                                        case 52:
                                            this.inputKeys[this.inputCount] = 2;
                                            markFeedback(this.inputCount, 2);
                                            break;
                                        case -1:
                                        case 50:
                                            this.inputKeys[this.inputCount] = 8;
                                            markFeedback(this.inputCount, 8);
                                            break;
                                        default:
                                            break;
                                    }
                                    if (this.inputKeys[0] != 0) {
                                        this.phraseIndex = Util.random(2);
                                        showHint(Util.randomRange(1, heroes.length - 1), 0, (byte) 0, " ", this.battlePhrases[5][this.phraseIndex]);
                                    }
                                    for (int i = 0; i < this.inputKeys.length; i++) {
                                        this.inputKeys[i] = 0;
                                    }
                                    this.inputCount = 0;
                                    this.beatReady = true;
                                    battleState = 0;
                                    return;
                                }
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    }
                case 9:
                    handleEquipKey(keyCode);
                    return;
                case 10:
                    handleSaveKey(keyCode);
                    return;
                case 11:
                    handleItemKey(keyCode);
                    return;
                // Leaving the stage intro starts the battle. The story runs at once unless the
                // stage came from a save.
                case 12:
                    switch (keyCode) {
                        case -22:
                        case -5:
                        case 53:
                            screenState = 8;
                            if (!this.returnedFromLoad) {
                                phase = 0;
                                return;
                            } else {
                                phase = 1;
                                return;
                            }
                        default:
                            return;
                    }
                case 13:
                    handleExitKey(keyCode);
                    return;
                default:
                    return;
            }
        } else {
            this.paused = false;
            resumeGame();
        }
    }

    /**
     * Shows the key's image for buffer slot index for the next 8 battle frames.
     */
    private void markFeedback(int index, int key) {
        this.feedbackTimers[index] = 8;
        this.feedbackKeys[index] = (byte) key;
    }

    /**
     * Draws key feedback in two modes. Normally, each recent key is shown in its own place: code 2
     * down the left edge, code 4 down the right edge, code 8 across the top. In guided mode it
     * draws the demanded pattern instead, with matched keys on top.
     */
    private void drawFeedback(Graphics graphics) {
        if (this.frameCounter < 1000) {
            this.frameCounter++;
        } else {
            this.frameCounter = 0;
        }
        if (!this.attackActive) {
            for (int i = 0; i < 4; i++) {
                if (this.feedbackTimers[i] > 0) {
                    if (this.feedbackKeys[i] == 2) {
                        if (this.frameCounter % 3 == 0) {
                            graphics.drawImage(this.pataImg, 20, 50 + (i * (this.pataImg.getHeight() - 3)), 0);
                        } else {
                            graphics.drawImage(this.pata1Img, 20, 50 + (i * (this.pata1Img.getHeight() - 3)), 0);
                        }
                    } else if (this.feedbackKeys[i] == 4) {
                        if (this.frameCounter % 3 == 0) {
                            graphics.drawImage(this.ponImg, Globals.screenWidth - 20, 50 + (i * (this.ponImg.getHeight() - 3)), 24);
                        } else {
                            graphics.drawImage(this.pon1Img, Globals.screenWidth - 20, 50 + (i * (this.pon1Img.getHeight() - 3)), 24);
                        }
                    } else if (this.feedbackKeys[i] == 8) {
                        if (this.frameCounter % 3 == 0) {
                            graphics.drawImage(this.kaImg, 50 + ((i * this.kaImg.getWidth()) - 3), 30, 0);
                        } else {
                            graphics.drawImage(this.ka1Img, 50 + ((i * this.ka1Img.getWidth()) - 3), 30, 0);
                        }
                    }
                    this.feedbackTimers[i]--;
                }
            }
            return;
        }
        // The target pattern is drawn at mid-screen, 50 px apart from x 40, using the "3" images.
        // While idle, the matched keys typed so far are overlaid; during an action, the full
        // pattern is overlaid once battleState minus 1 equals attackType, which holds for all five
        // actions.
        for (int i = 0; i < this.currentPattern.length; i++) {
            if (this.currentPattern[i] == 2) {
                this.currentImg = this.pata3Img;
            } else if (this.currentPattern[i] == 4) {
                this.currentImg = this.pon3Img;
            } else if (this.currentPattern[i] == 8) {
                this.currentImg = this.ka3Img;
            }
            graphics.drawImage(this.currentImg, 40 + (i * 50), Globals.screenHeight >> 1, 17);
        }
        if (battleState == 0) {
            drawPattern(graphics, this.inputKeys);
            return;
        }
        if (battleState - 1 == this.attackType) {
            drawPattern(graphics, this.currentPattern);
        }
    }

    /**
     * Moves the camera by dx; a positive dx marches forward by making scrollX more negative. A
     * move that would push scrollX above 0 is skipped entirely, so scrollX -3 with dx -5 stays at
     * -3.
     */
    private static void scroll(int dx, int dy) {
        if (scrollX - dx <= 0) {
            scrollX -= dx;
        }
        scrollY = scrollY;
    }

    /**
     * Opens a plain message box. dialogMode false makes paint and keys use the message variant,
     * and unlike showDialog it leaves battleState and phase alone.
     */
    public final void showMessage(String str, boolean flag) {
        this.dialog.close();
        this.dialog.reset();
        this.dialog.setMessage(str, true);
        dialogMode = false;
    }

    /**
     * Opens a dialog that takes the keys: battleState 6 routes battle keys to it, and phase 2
     * halts the story until something sets phase 0 again. Any hint is dropped.
     */
    public final void showDialog(byte speaker, int x, int y, byte unused, String title, String text) {
        this.dialog.close();
        this.dialog.reset();
        this.dialog.setDialog(speaker, x, y, title, text);
        dialogMode = true;
        hintActive = false;
        phase = 2;
        battleState = 6;
    }

    /**
     * Shows a short battle bubble for 15 frames. While a dialog holds battleState 6 the bubble is
     * not shown, though the dialog box is still closed and reset first.
     */
    private void showHint(int x, int y, byte unused, String title, String text) {
        this.dialog.close();
        this.dialog.reset();
        if (battleState != 6) {
            this.dialog.setDialog((byte) 3, x, 0, title, text);
            dialogMode = false;
            hintActive = true;
            this.hintTimer = 15;
        }
    }

    /**
     * Resets everything for stage newStage: story at event 0, full hero hp, empty power gauge,
     * camera at 0, no trigger, no enemies and free enemy slots. It then loads the stage's images
     * and spawns, and ends on the loading screen with action 1 and the finish line at 40000.
     */
    public final void startStage(int newStage) {
        stage = newStage;
        spawnIndex = 0;
        storyScript.loadStage(newStage);
        storyScript.gotoEvent((byte) 0);
        if (heroes != null) {
            for (int i = 0; i < heroes.length; i++) {
                heroes[i].hp = heroes[i].maxHp;
            }
        }
        powerLevel = 0;
        scrollX = 0;
        distance = 0;
        this.triggerId = -1;
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].sprite != null) {
                    enemies[i].sprite.release();
                    enemies[i].sprite = null;
                }
                enemies[i] = null;
            }
        }
        enemies = new Enemy[0];
        for (int i = 0; i < this.bgImages.length; i++) {
            this.bgImages[i] = null;
        }
        for (int i = 0; i < Globals.enemySlots[0].length; i++) {
            Globals.enemySlots[0][i] = 0;
            Globals.enemySlots[1][i] = 0;
        }
        this.levelBgImg = null;
        spawnTable = null;
        // Stages 1 to 5 load their own files. Stage 6 mixes images from the stage 5 and stage 6
        // sets.
        if (stage <= 5) {
            this.levelBgImg = Util.loadImage("/lubiao/l_" + (stage - 1) + ".png");
            for (int i = 0; i < this.bgImages.length; i++) {
                this.bgImages[i] = Util.loadImage("/bg/bg" + (stage - 1) + "_" + (i + 1) + ".png");
            }
            if (this.bgImages[3] == null) {
                this.bgImages[3] = Util.loadImage("/bg/bg1_4.png");
            }
        } else if (stage == 6) {
            this.levelBgImg = Util.loadImage("/lubiao/l_4.png");
            this.bgImages[0] = Util.loadImage("/bg/bg4_1.png");
            this.bgImages[1] = Util.loadImage("/bg/bg5_2.png");
            this.bgImages[2] = Util.loadImage("/bg/bg4_3.png");
            this.bgImages[3] = Util.loadImage("/bg/bg4_4.png");
        }
        loadSpawns(stage);
        spawnEnemies();
        battleState = 0;
        screenState = 7;
        loadingAction = 1;
        distance = 40000;
        stopFireworks();
    }

    /**
     * Reads /bin/adde<stageNumber>.bin as an int count followed by that many pairs of kind and
     * world x. A failed read only prints, leaving the entries it could not read as 0.
     */
    private void loadSpawns(int stageNumber) {
        InputStream resourceAsStream = getClass().getResourceAsStream("/bin/adde" + stageNumber + ".bin");
        DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            spawnTable = new int[dataInputStream.readInt()][2];
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < spawnTable.length; i++) {
            try {
                spawnTable[i][0] = dataInputStream.readInt();
                spawnTable[i][1] = dataInputStream.readInt();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            resourceAsStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Spawns every pending entry whose world x is 190 to 300 px ahead of the camera. An entry at x
     * 500 spawns once scrollX reaches -250. Overwriting its x with -1000 keeps it out of range for
     * good, since scrollX never goes above 0.
     */
    private static void spawnEnemies() {
        for (int i = spawnIndex; i < spawnTable.length; i++) {
            if (spawnTable[i][1] + scrollX <= 300 && spawnTable[i][1] + scrollX >= 190) {
                spawnIndex++;
                System.out.println(new StringBuffer("家敌人啊:").append(spawnTable[i][1]).append("enemyIndex:").append(spawnIndex).toString());
                Enemy enemy = new Enemy(enemyTable.get(spawnTable[i][0]), spawnTable[i][1]);
                spawnTable[i][1] = -1000;
                Vector vector = new Vector();
                for (int k = 0; k < enemies.length; k++) {
                    vector.addElement(enemies[k]);
                }
                vector.addElement(enemy);
                enemies = new Enemy[vector.size()];
                for (int k = 0; k < enemies.length; k++) {
                    enemies[k] = (Enemy) vector.elementAt(k);
                }
            }
        }
    }

    /**
     * Appends a new hero, starting 25 px further right for each role step, then spaces the party:
     * with three heroes, slots 1 and 2 move to x 80 and 55, and with four, slots 1 to 3 move to x
     * 105, 80 and 55.
     */
    public static void addHero(int role) {
        Hero hero = new Hero(role, 30 + (role - 1) * 25, Globals.screenHeight - groundHeight, 1);
        hero.init();
        Vector vector = new Vector();
        for (int i = 0; i < heroes.length; i++) {
            vector.addElement(heroes[i]);
        }
        vector.addElement(hero);
        heroes = new Hero[vector.size()];
        for (int i = 0; i < heroes.length; i++) {
            heroes[i] = (Hero) vector.elementAt(i);
        }
        if (heroes.length == 3) {
            heroes[1].x = 80;
            heroes[2].x = 55;
        } else if (heroes.length == 4) {
            heroes[1].x = 105;
            heroes[2].x = 80;
            heroes[3].x = 55;
        }
    }

    /**
     * Draws a framed panel: fill, side tiles every 10 px, top and bottom tiles rotated from one
     * image, and one corner image turned four ways. A 176x208 panel gets 17 side tiles and 13 top
     * and bottom tiles.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(4096067);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        for (int i = 0; i < ((height - 40) / 10) + 1; i++) {
            graphics.drawImage(uiImages[10], x + 2, y + 24 + (i * 10), 36);
            graphics.drawRegion(uiImages[10], 0, 0, uiImages[10].getWidth(), uiImages[10].getHeight(), 3, (x + width) - 2, y + 24 + (i * 10), 24);
        }
        for (int i = 0; i < (width - 40) / 10; i++) {
            graphics.drawRegion(uiImages[9], 0, 0, uiImages[9].getWidth(), uiImages[9].getHeight(), 6, x + 24 + (i * 10), y + 2, 20);
            graphics.drawRegion(uiImages[9], 0, 0, uiImages[9].getWidth(), uiImages[9].getHeight(), 5, x + 24 + (i * 10), (y + height) - 2, 36);
        }
        graphics.drawImage(uiImages[8], x + width, y + height, 40);
        graphics.drawRegion(uiImages[8], 0, 0, uiImages[8].getWidth(), uiImages[8].getHeight(), 2, x, y + height, 36);
        graphics.drawRegion(uiImages[8], 0, 0, uiImages[8].getWidth(), uiImages[8].getHeight(), 1, x + width, y, 24);
        graphics.drawRegion(uiImages[8], 0, 0, uiImages[8].getWidth(), uiImages[8].getHeight(), 3, x, y, 20);
    }

    /**
     * Opens the store, creating it if needed; any record counts as a save. Errors count as no
     * save.
     */
    private static boolean hasSave() {
        try {
            Globals.recordStore = RecordStore.openRecordStore(Globals.recordStoreName, true);
            if (Globals.recordStore.getNumRecords() != 0) {
                Globals.recordStore.closeRecordStore();
                return true;
            }
            Globals.recordStore.closeRecordStore();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Restores the record written by handleSaveKey in the same field order. startStage runs first,
     * so the saved values overwrite what it resets. It also leaves the loading screen selected,
     * which the end of this method replaces with the battle screen. Read errors only print, and a
     * missing record leaves the game as it was.
     */
    private void loadGame() {
        try {
            Globals.recordStore = RecordStore.openRecordStore(Globals.recordStoreName, true);
            if (Globals.recordStore.getNumRecords() != 0) {
                byte[] record = Globals.recordStore.getRecord(1);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                try {
                    stage = dataInputStream.readByte();
                    startStage(stage);
                    volumeLevel = dataInputStream.readByte();
                    powerLevel = dataInputStream.readByte();
                    scrollX = dataInputStream.readInt();
                    beatWindow = dataInputStream.readInt();
                    pendingAction = dataInputStream.readByte();
                    distance = dataInputStream.readInt();
                    this.triggerId = dataInputStream.readByte();
                    this.triggerDistance = dataInputStream.readInt();
                    this.targetKind = dataInputStream.readInt();
                    this.targetEvent = dataInputStream.readInt();
                    this.hazardsActive = dataInputStream.readBoolean();
                    if (heroes != null) {
                        for (int i = 0; i < heroes.length; i++) {
                            heroes[i].sprite.release();
                            heroes[i].sprite = null;
                            heroes[i] = null;
                        }
                    }
                    // Heroes are rebuilt by slot, with role i + 1, and init runs only after the
                    // saved fields are filled in.
                    byte heroCount = dataInputStream.readByte();
                    heroes = new Hero[heroCount];
                    for (int i = 0; i < heroCount; i++) {
                        heroes[i] = new Hero(i + 1, (i * 25) + 30, Globals.screenHeight - groundHeight, 1);
                        heroes[i].x = dataInputStream.readInt();
                        heroes[i].level = dataInputStream.readInt();
                        heroes[i].hp = dataInputStream.readInt();
                        heroes[i].maxHp = dataInputStream.readInt();
                        heroes[i].attack = dataInputStream.readInt();
                        heroes[i].defense = dataInputStream.readInt();
                        heroes[i].experience = dataInputStream.readInt();
                        heroes[i].weapon = dataInputStream.readByte();
                        heroes[i].armor = dataInputStream.readByte();
                        heroes[i].dead = dataInputStream.readBoolean();
                        heroes[i].reviveTimer = dataInputStream.readInt();
                        heroes[i].init();
                    }
                    // Enemy slots are cleared before the saved enemies are rebuilt.
                    for (int i = 0; i < Globals.enemySlots[0].length; i++) {
                        Globals.enemySlots[0][i] = 0;
                        Globals.enemySlots[1][i] = 0;
                    }
                    int spawnCount = dataInputStream.readInt();
                    spawnTable = new int[spawnCount][2];
                    for (int i = 0; i < spawnCount; i++) {
                        spawnTable[i][0] = dataInputStream.readInt();
                        spawnTable[i][1] = dataInputStream.readInt();
                    }
                    spawnEnemies();
                    enemies = new Enemy[dataInputStream.readByte()];
                    for (int i = 0; i < enemies.length; i++) {
                        byte kind = dataInputStream.readByte();
                        byte spawnX = dataInputStream.readByte();
                        enemies[i] = new Enemy(enemyTable.get(kind), spawnX);
                        enemies[i].x = dataInputStream.readInt();
                        enemies[i].hp = dataInputStream.readInt();
                        enemies[i].maxHp = dataInputStream.readInt();
                        enemies[i].defense = dataInputStream.readInt();
                        enemies[i].dead = dataInputStream.readBoolean();
                        enemies[i].vulnerable = dataInputStream.readBoolean();
                        enemies[i].bossType = dataInputStream.readByte();
                        System.out.println(new StringBuffer("canmove:").append(enemies[i].canMove).toString());
                    }
                    Globals.bagCount = dataInputStream.readInt();
                    for (int i = 0; i < Globals.bagItems.length; i++) {
                        Globals.bagItems[i] = dataInputStream.readInt();
                    }
                    // Lands in battle, idle, with the story held at phase 1, guided mode off and
                    // no demanded pattern.
                    screenState = 8;
                    battleState = 0;
                    phase = 1;
                    this.attackActive = false;
                    this.heroDead = false;
                    this.attackType = -1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                System.out.println("没有记录");
            }
            Globals.recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the item at the end of the bag. When the bag is full the item is dropped without
     * notice.
     */
    public static void addItem(int itemId) {
        if (Globals.bagCount < Globals.bagItems.length) {
            Globals.bagItems[Globals.bagCount] = itemId;
            Globals.bagCount++;
        }
    }

    /**
     * Draws the candidate list with a five-row window. While the cursor is within the first
     * visibleRows, rows 0 onward are shown. Otherwise the window ends at the cursor: listCursor 6
     * with 5 rows shows items 2 to 6, with the highlight on the last row. The selected item's
     * description goes in the box below.
     */
    private void drawEquipPanel(Graphics graphics) {
        drawPanel(graphics, Globals.panelX, Globals.panelY, 176, 208);
        graphics.setFont(Globals.font);
        graphics.setColor(0);
        graphics.setColor(3228711);
        graphics.fillRoundRect(Globals.panelX + 16, 30 + Globals.panelY, 143, 100, 10, 10);
        graphics.setColor(15197549);
        graphics.drawRoundRect(Globals.panelX + 16, 30 + Globals.panelY, 143, 100, 10, 10);
        if (this.visibleRows != 0) {
            if (this.listCursor < this.visibleRows) {
                graphics.setColor(12026897);
                graphics.fillRect(Globals.panelX + 16, 35 + Globals.panelY + (this.listCursor * 17), 143, 17);
                for (int i = 0; i < this.visibleRows; i++) {
                    drawRarityColor(graphics, (Item) this.candidateItems.elementAt(i));
                    Util.drawText(graphics, ((Item) this.candidateItems.elementAt(i)).name, Globals.panelX + 20, 34 + Globals.panelY + (i * 17), 20);
                    for (int k = 0; k < ((Item) this.candidateItems.elementAt(i)).rarity + 1; k++) {
                        graphics.drawImage(this.starImg, Globals.panelX + 90 + (k * 15), 35 + Globals.panelY + (i * 17), 20);
                    }
                }
            } else {
                // list scrolled so that the cursor sits on the last visible row
                graphics.setColor(12026897);
                graphics.fillRect(Globals.panelX + 16, 35 + Globals.panelY + ((this.visibleRows - 1) * 17), 143, 17);
                for (int i = this.listCursor - this.visibleRows + 1; i < this.listCursor + 1; i++) {
                    drawRarityColor(graphics, (Item) this.candidateItems.elementAt(i));
                    Util.drawText(graphics, ((Item) this.candidateItems.elementAt(i)).name, Globals.panelX + 20, 34 + Globals.panelY + ((i - (this.listCursor - this.visibleRows + 1)) * 17), 20);
                    for (int k = 0; k < ((Item) this.candidateItems.elementAt(i)).rarity + 1; k++) {
                        graphics.drawImage(this.starImg, Globals.panelX + 90 + (k * 15), 35 + Globals.panelY + ((i - (this.listCursor - this.visibleRows + 1)) * 17), 20);
                    }
                }
            }
            graphics.setColor(3228711);
            graphics.fillRoundRect(Globals.panelX + 16, 135 + Globals.panelY, 143, 45, 10, 10);
            graphics.setColor(15197549);
            graphics.drawRoundRect(Globals.panelX + 16, 135 + Globals.panelY, 143, 45, 10, 10);
            Util.drawTextBox(graphics, ((Item) this.candidateItems.elementAt(this.listCursor)).description, Globals.panelX + 20, 137 + Globals.panelY, 150, 40);
            return;
        }
        Util.drawText(graphics, "暂无装备", Globals.screenWidth >> 1, Globals.screenHeight >> 1, 17);
    }

    /**
     * Draws the bag with the same windowing as the candidate list, reading item ids from
     * Globals.bagItems. The description box stays empty when there are no visible rows.
     */
    private void drawItemPanel(Graphics graphics) {
        graphics.drawImage(DialogBox.background, 0, 0, 0);
        drawPanel(graphics, Globals.panelX, Globals.panelY, 176, 208);
        graphics.setFont(Globals.font);
        graphics.setColor(0);
        graphics.setColor(3228711);
        graphics.fillRoundRect(Globals.panelX + 16, 30 + Globals.panelY, 143, 100, 10, 10);
        graphics.setColor(15197549);
        graphics.drawRoundRect(Globals.panelX + 16, 30 + Globals.panelY, 143, 100, 10, 10);
        if (this.itemCursor < this.visibleRows) {
            graphics.setColor(7096894);
            graphics.fillRect(Globals.panelX + 17, 35 + Globals.panelY + (this.itemCursor * 17), 141, 17);
            for (int i = 0; i < this.visibleRows; i++) {
                drawRarityColor(graphics, itemTable.get(Globals.bagItems[i]));
                Util.drawText(graphics, itemTable.get(Globals.bagItems[i]).name, Globals.panelX + 20, 34 + Globals.panelY + (i * 17), 20);
                for (int k = 0; k < itemTable.get(Globals.bagItems[i]).rarity + 1; k++) {
                    graphics.drawImage(this.starImg, Globals.panelX + 90 + (k * 15), 35 + Globals.panelY + (i * 17), 20);
                }
            }
        } else {
            graphics.setColor(7096894);
            graphics.fillRect(Globals.panelX + 17, 35 + Globals.panelY + ((this.visibleRows - 1) * 17), 141, 17);
            for (int i = this.itemCursor - this.visibleRows + 1; i < this.itemCursor + 1; i++) {
                drawRarityColor(graphics, itemTable.get(Globals.bagItems[i]));
                Util.drawText(graphics, itemTable.get(Globals.bagItems[i]).name, Globals.panelX + 20, 34 + Globals.panelY + ((i - (this.itemCursor - this.visibleRows + 1)) * 17), 20);
                for (int k = 0; k < itemTable.get(Globals.bagItems[i]).rarity + 1; k++) {
                    graphics.drawImage(this.starImg, Globals.panelX + 90 + (k * 15), 35 + Globals.panelY + ((i - (this.itemCursor - this.visibleRows + 1)) * 17), 20);
                }
            }
        }
        graphics.setColor(3228711);
        graphics.fillRoundRect(Globals.panelX + 16, 135 + Globals.panelY, 143, 45, 10, 10);
        graphics.setColor(15197549);
        graphics.drawRoundRect(Globals.panelX + 16, 135 + Globals.panelY, 143, 45, 10, 10);
        graphics.setColor(0);
        if (this.visibleRows > 0) {
            Util.drawTextBox(graphics, itemTable.get(Globals.bagItems[this.itemCursor]).description, Globals.panelX + 20, 137 + Globals.panelY, 150, 40);
        }
    }

    /**
     * Back returns to the system menu. Up and down move the cursor through the bag, wrapping at
     * both ends.
     */
    private void handleItemKey(int keyCode) {
        switch (keyCode) {
            case -21:
                screenState = 10;
                return;
            case -2:
            case 56:
                if (this.itemCursor < Globals.bagCount - 1) {
                    this.itemCursor++;
                    return;
                } else {
                    this.itemCursor = 0;
                    return;
                }
            case -1:
            case 50:
                if (this.itemCursor > 0) {
                    this.itemCursor--;
                    return;
                } else {
                    this.itemCursor = Globals.bagCount - 1;
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Sets the text colour for item rarity 0 to 4; any other rarity keeps the current colour.
     */
    public static void drawRarityColor(Graphics graphics, Item item) {
        switch (item.rarity) {
            case 0:
                graphics.setColor(16777215);
                return;
            case 1:
                graphics.setColor(5832448);
                return;
            case 2:
                graphics.setColor(6397);
                return;
            case 3:
                graphics.setColor(16740864);
                return;
            case 4:
                graphics.setColor(0);
                return;
            default:
                return;
        }
    }

    /**
     * Sets the story event that the finish line will trigger.
     */
    public static void setPendingAction(byte action) {
        pendingAction = action;
    }

    /**
     * Arms a story jump for when the party has marched triggerDistance px; run() fires it only
     * while both values are positive.
     */
    public final void setTrigger(int triggerDistance, byte triggerId) {
        this.triggerId = triggerId;
        this.triggerDistance = triggerDistance;
    }

    public static void setDistance(int value) {
        distance = value;
    }

    /**
     * Loads the guided-mode pattern images; the three "2" images are loaded without being kept.
     */
    private void loadExtraImages() {
        Util.loadImage("/pata2.png");
        Util.loadImage("/pon2.png");
        Util.loadImage("/ka2.png");
        this.pata3Img = Util.loadImage("/pata3.png");
        this.pon3Img = Util.loadImage("/pon3.png");
        this.ka3Img = Util.loadImage("/ka3.png");
    }

    /**
     * Enters guided mode for pattern type 0 to 4, in patternHits order. The skill also fills the
     * gauge so it can fire. The window is widened to 255 and the story halts with phase 2 until
     * the demanded action finishes.
     */
    public final void setAttackType(int type) {
        this.attackType = (byte) type;
        switch (type) {
            case 0:
                this.currentPattern = this.forwardKeys;
                break;
            case 1:
                this.currentPattern = this.attackKeys;
                break;
            case 2:
                this.currentPattern = this.retreatKeys;
                break;
            case 3:
                this.currentPattern = this.skillKeys;
                powerLevel = 4;
                break;
            case 4:
                this.currentPattern = this.jumpKeys;
                break;
            default:
                break;
        }
        this.attackActive = true;
        this.savedBeat = beatWindow;
        beatWindow = 255;
        phase = 2;
    }

    /**
     * Draws the images of the keys in keys that match the demanded pattern, in the pattern's
     * slots. It also zeroes every feedback timer, so the normal feedback does not come back when
     * guided mode ends.
     */
    private void drawPattern(Graphics graphics, byte[] keys) {
        for (int i = 0; i < 4; i++) {
            if (keys[i] == this.currentPattern[i]) {
                if (this.currentPattern[i] == 2) {
                    if (this.frameCounter % 3 == 0) {
                        graphics.drawImage(this.pataImg, 40 + (i * 50), Globals.screenHeight >> 1, 17);
                    } else {
                        graphics.drawImage(this.pata1Img, 40 + (i * 50), Globals.screenHeight >> 1, 17);
                    }
                } else if (this.currentPattern[i] == 4) {
                    if (this.frameCounter % 3 == 0) {
                        graphics.drawImage(this.ponImg, 40 + (i * 50), Globals.screenHeight >> 1, 17);
                    } else {
                        graphics.drawImage(this.pon1Img, 40 + (i * 50), Globals.screenHeight >> 1, 17);
                    }
                } else if (this.currentPattern[i] == 8) {
                    if (this.frameCounter % 3 == 0) {
                        graphics.drawImage(this.kaImg, 40 + (i * 50), Globals.screenHeight >> 1, 17);
                    } else {
                        graphics.drawImage(this.ka1Img, 40 + (i * 50), Globals.screenHeight >> 1, 17);
                    }
                }
            }
            this.feedbackTimers[i] = 0;
        }
    }

    /**
     * Plays every firework for 50 frames, then releases them.
     */
    private void drawFireworks(Graphics graphics) {
        if (this.fireworksActive) {
            if (this.fireworkTimer > 0) {
                for (int i = 0; i < this.fireworks.length; i++) {
                    this.fireworks[i].paint(graphics);
                    this.fireworks[i].nextFrame();
                }
                this.fireworkTimer--;
                return;
            }
            stopFireworks();
        }
    }

    /**
     * Releases the firework sprites. It is safe to call when none exist, which startStage relies
     * on.
     */
    private void stopFireworks() {
        this.fireworksActive = false;
        if (this.fireworks != null) {
            for (int i = 0; i < this.fireworks.length; i++) {
                this.fireworks[i].release();
                this.fireworks[i] = null;
            }
        }
        this.fireworks = null;
        this.fireworkTimer = 0;
    }

    /**
     * 0 turns the hazards off and 1 turns them on; any other value leaves them as they are.
     */
    public final void setHazards(byte flag) {
        if (flag == 0) {
            this.hazardsActive = false;
        } else if (flag == 1) {
            this.hazardsActive = true;
        }
    }

    /**
     * Plays track 1 and goes back to the main menu through loading action 2, which tears down
     * battle state.
     */
    public static void enterResultScreen() {
        musicPlayer.play(1);
        battleState = 0;
        screenState = 7;
        loadingAction = 2;
    }

    /**
     * Makes bosses take damage; damage checks give non-vulnerable bosses 0.
     */
    public static void setEnemiesVulnerable() {
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].vulnerable = true;
        }
    }

    public static void setEnemiesInvulnerable() {
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].vulnerable = false;
        }
    }

    /**
     * Watches for an enemy of the given kind reaching hp 0, and makes every current enemy
     * invulnerable meanwhile.
     */
    public final void setTarget(int kind, int event) {
        this.targetKind = kind;
        this.targetEvent = event;
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].vulnerable = false;
        }
    }

    /**
     * Rebuilds enemies without any enemy of the given kind, clearing the slot of the enemy found
     * first. Removed enemies get dead set to false.
     */
    public final void removeEnemiesOfKind(int kind) {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].kind == kind) {
                System.out.println(new StringBuffer("一处敌人：").append(kind).toString());
                for (int k = 0; k < Globals.enemySlots[0].length; k++) {
                    if (Globals.enemySlots[1][k] == i) {
                        Globals.enemySlots[0][k] = 0;
                        Globals.enemySlots[1][k] = 0;
                        break;
                    }
                }
                Vector vector = new Vector();
                for (int k = 0; k < enemies.length; k++) {
                    if (enemies[k].kind == kind) {
                        enemies[k].dead = false;
                    } else {
                        vector.addElement(enemies[k]);
                    }
                }
                enemies = new Enemy[vector.size()];
                for (int k = 0; k < enemies.length; k++) {
                    enemies[k] = (Enemy) vector.elementAt(k);
                }
            }
        }
    }

    /**
     * Music stops before currentTrack is read, so resumeGame can replay the same track.
     */
    public final void pauseGame() {
        this.paused = true;
        musicPlayer.stop();
        this.savedTrack = (byte) musicPlayer.currentTrack;
    }

    /**
     * Plays the saved track only once the pause has been cleared and a player exists.
     */
    public final void resumeGame() {
        if (!this.paused && musicPlayer != null) {
            musicPlayer.play(this.savedTrack);
        }
    }

    /**
     * Pauses the game when the canvas is hidden, but only while swapSoftKeys is false.
     */
    protected final void hideNotify() {
        if (!Globals.swapSoftKeys) {
            super.hideNotify();
            pauseGame();
        }
    }

    /**
     * Handles keys on the exit screen. At step 0, confirm returns to the menu and frees the
     * images, while back moves to step 1. At step 1, confirm opens the link and quits, while back
     * just quits.
     */
    private void handleExitKey(int keyCode) {
        switch (keyCode) {
            case -22:
            case -5:
                switch (this.exitChoice) {
                    case 0:
                        screenState = 2;
                        for (int i = 0; i < this.exitImages.length; i++) {
                            this.exitImages[i] = null;
                        }
                        this.exitImages = null;
                        return;
                    case 1:
                        try {
                            midlet.platformRequest(Globals.moreGamesUrl);
                        } catch (ConnectionNotFoundException e) {
                            e.printStackTrace();
                        }
                        try {
                            midlet.destroyApp(true);
                        } catch (MIDletStateChangeException e) {
                            e.printStackTrace();
                        }
                        midlet.notifyDestroyed();
                        return;
                    default:
                        return;
                }
            case -21:
                switch (this.exitChoice) {
                    case 0:
                        this.exitChoice = (byte) (this.exitChoice + 1);
                        return;
                    case 1:
                        try {
                            midlet.destroyApp(true);
                        } catch (MIDletStateChangeException e) {
                            e.printStackTrace();
                        }
                        midlet.notifyDestroyed();
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }
}
