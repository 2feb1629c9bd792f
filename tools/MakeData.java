/*
 * Generates every data file, image and MIDI track the game loads, under src/main/resources
 * relative to the working directory. Each section fills a ByteArrayOutputStream through a
 * DataOutputStream, so numbers are big-endian and strings are modified UTF-8 with a two-byte
 * length; write then saves the bytes. The story and sprite builders share static stream fields.
 * story or sprite opens an output, the small command and frame helpers append to it, and saveStory
 * or endSprite writes it out, so calls must keep that order. Images are flat colours, some with
 * shaded cells, and the music is silent.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files, placeholder art and placeholder music under src/main/resources.
 * Run from the project root: java tools/MakeData.java
 * The art is blank: each image is one flat colour at the size the layout needs (strips get a
 * shade a cell so a cursor shows), and each track is a silent MIDI file.
 */
public class MakeData {
    /**
     * A relative path, resolved against the working directory, so the tool has to run from the
     * project root.
     */
    static final String OUT = "src/main/resources";

    public static void main(String[] args) throws IOException {
        items();
        enemies();
        spawns();
        stories();
        sprites();
        images();
        music();
    }

    // ---- items: /bin/temp.bin, 33 records in the order loadAssets reads them

    static void items() throws IOException {
        // Each row's index becomes its id, so order matters: the tests expect id i at index i, and
        // enemy drops and story item commands refer to these positions, such as drop 17, 柴刀.
        Object[][] rows = {
                // name, description, slot (0 weapon, 1 clothes), owner role (0 anyone), attack, defense, rarity
                {"空", "什么也没有。", 0, 0, 0, 0, 0},
                {"木鱼", "敲起来咚咚响的木鱼。", 0, 1, 3, 0, 0},
                {"九环锡杖", "九个铜环叮当作响的禅杖。", 0, 1, 12, 2, 3},
                {"僧衣", "朴素的灰布僧衣。", 1, 1, 0, 4, 0},
                {"锦斓袈裟", "宝光四射的袈裟，百邪不侵。", 1, 1, 2, 14, 4},
                {"铁棒", "一根普通的铁棒。", 0, 2, 5, 0, 0},
                {"如意金箍棒", "可大可小，重一万三千五百斤。", 0, 2, 26, 0, 4},
                {"虎皮裙", "用虎皮围成的短裙。", 1, 2, 0, 4, 1},
                {"锁子黄金甲", "金光闪闪的铠甲。", 1, 2, 0, 12, 3},
                {"钉耙", "农家用的钉耙。", 0, 3, 5, 0, 0},
                {"九齿钉耙", "上宝沁金钯，九个齿寒光闪闪。", 0, 3, 18, 0, 3},
                {"旧布衫", "打着补丁的布衫。", 1, 3, 0, 3, 0},
                {"皂锦直裰", "黑色锦缎做的长衣。", 1, 3, 0, 9, 2},
                {"木杖", "一根结实的木杖。", 0, 4, 4, 0, 0},
                {"降妖宝杖", "月宫梭罗仙木做的宝杖。", 0, 4, 18, 0, 3},
                {"麻布衣", "粗麻织成的衣服。", 1, 4, 0, 3, 0},
                {"骷髅项链", "九个骷髅串成的项链。", 1, 4, 2, 9, 2},
                {"柴刀", "砍柴用的刀。", 0, 0, 3, 0, 0},
                {"铁剑", "铁匠铺打的剑。", 0, 0, 6, 0, 1},
                {"青锋剑", "剑身泛着青光。", 0, 0, 10, 0, 2},
                {"斩妖刀", "专斩妖魔的宝刀。", 0, 0, 15, 0, 3},
                {"芭蕉扇", "一扇熄火，二扇生风。", 0, 0, 20, 4, 4},
                {"短棍", "一截短木棍。", 0, 0, 2, 0, 0},
                {"紫金铃", "摇一摇，烟沙齐出。", 0, 0, 12, 2, 3},
                {"布衣", "寻常布衣。", 1, 0, 0, 2, 0},
                {"皮甲", "兽皮缝成的甲。", 1, 0, 0, 4, 1},
                {"铁甲", "沉重的铁甲。", 1, 0, 0, 7, 2},
                {"金丝甲", "金丝编成的软甲。", 1, 0, 0, 10, 3},
                {"护心镜", "挡在胸前的铜镜。", 1, 0, 0, 5, 1},
                {"蓑衣", "棕丝编的蓑衣，能挡雨。", 1, 0, 0, 2, 0},
                {"藤甲", "油浸过的藤甲。", 1, 0, 0, 8, 2},
                {"避火罩", "能挡三昧真火的宝罩。", 1, 0, 0, 11, 3},
                {"天蚕衣", "天蚕丝织成，刀枪不入。", 1, 0, 4, 16, 4},
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Per record: int id, UTF name, UTF description, byte slot, byte owner role, int attack,
        // int defense, byte rarity.
        for (int i = 0; i < rows.length; i++) {
            out.writeInt(i);
            out.writeUTF((String) rows[i][0]);
            out.writeUTF((String) rows[i][1]);
            // writeByte keeps only the low 8 bits; every slot, role and rarity here is within 0 to
            // 4.
            out.writeByte((Integer) rows[i][2]);
            out.writeByte((Integer) rows[i][3]);
            out.writeInt((Integer) rows[i][4]);
            out.writeInt((Integer) rows[i][5]);
            out.writeByte((Integer) rows[i][6]);
        }
        // The 33 records follow one another with no count or header in front.
        write("/bin/temp.bin", bytes.toByteArray());
    }

    // ---- enemy kinds: /bin/enemy.bin, int count, then nine ints a kind

    static final int[][] ENEMIES = {
            // kind, hp, attack, defense, bossType, canMove, experience, drop item, drop chance
            {1, 60, 16, 2, 0, 1, 20, 17, 30},
            {2, 90, 20, 4, 0, 1, 30, 24, 30},
            {3, 130, 24, 6, 0, 1, 40, 25, 25},
            {4, 180, 30, 9, 0, 1, 55, 18, 25},
            {5, 260, 24, 6, 1, 0, 120, 2, 100},
            {6, 340, 28, 8, 2, 0, 160, 8, 100},
            {7, 420, 32, 10, 3, 0, 200, 10, 100},
            {8, 480, 36, 12, 4, 0, 240, 14, 100},
            {9, 520, 38, 12, 5, 0, 260, 4, 100},
            {10, 560, 40, 14, 6, 0, 280, 6, 100},
            {11, 700, 44, 16, 7, 0, 300, 21, 100},
    };

    /**
     * Writes the kind count, then every ENEMIES value as a four-byte int, row by row: 4 + 11 * 9 *
     * 4 = 400 bytes.
     */
    static void enemies() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(ENEMIES.length);
        for (int[] row : ENEMIES) {
            for (int value : row) {
                out.writeInt(value);
            }
        }
        write("/bin/enemy.bin", bytes.toByteArray());
    }

    // ---- spawns: /bin/addeN.bin, int count, then (int kind, int x) sorted by x

    static void spawns() throws IOException {
        // Each stage lists (kind, x) pairs in rising x with its boss last; boss kinds 5 to 11
        // match the target commands in the stage scripts.
        int[][][] stages = {
                {{1, 450}, {1, 650}, {2, 800}, {5, 950}},
                {{1, 350}, {2, 550}, {2, 700}, {3, 900}, {6, 1050}},
                {{2, 400}, {3, 600}, {3, 800}, {4, 1000}, {7, 1150}},
                {{3, 400}, {4, 650}, {4, 850}, {8, 1150}},
                {{3, 350}, {4, 550}, {4, 750}, {4, 950}, {9, 1250}},
                {{4, 400}, {4, 600}, {3, 800}, {4, 1000}, {10, 1300}, {11, 1340}},
        };
        for (int s = 0; s < stages.length; s++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The count comes first, then eight bytes a spawn; stage 1's file is 4 + 4 * 8 = 36
            // bytes.
            out.writeInt(stages[s].length);
            for (int[] entry : stages[s]) {
                out.writeInt(entry[0]);
                out.writeInt(entry[1]);
            }
            // Files are numbered from 1: stage index 0 is adde1.bin.
            write("/bin/adde" + (s + 1) + ".bin", bytes.toByteArray());
        }
    }

    // ---- stories: /bin/storyN.bin, byte event count, then (short length, commands) an event

    static ByteArrayOutputStream[] events;
    /**
     * The event stream being written: event replaces it, and cmd and the helpers write through it.
     */
    static DataOutputStream ev;

    static void event(int id) {
        // Stores a new buffer at slot id and points ev at it, so commands after this call belong
        // to event id until the next event call; id must be below the count given to story.
        ev = new DataOutputStream(events[id] = new ByteArrayOutputStream());
    }

    /**
     * An opcode byte, then each argument by its Java type: String as writeUTF, Byte as one byte,
     * and anything else as an int, so helpers cast to byte where a field is one byte.
     */
    static void cmd(int op, Object... args) throws IOException {
        ev.writeByte(op);
        for (Object a : args) {
            if (a instanceof String) {
                ev.writeUTF((String) a);
            } else if (a instanceof Byte) {
                ev.writeByte((Byte) a);
            } else {
                ev.writeInt((Integer) a);
            }
        }
    }

    /**
     * Opcodes run 1 to 15 in the order of these helpers; dialog takes two UTF strings and message
     * one.
     */
    static void dialog(String who, String text) throws IOException { cmd(1, who, text); }
    static void message(String text) throws IOException { cmd(2, text); }
    static void attack(int type) throws IOException { cmd(3, (byte) type); }
    /**
     * An int distance, then a byte event id: trigger(250, 1) writes 04, 00 00 00 FA, 01.
     */
    static void trigger(int distance, int id) throws IOException { cmd(4, distance, (byte) id); }
    static void distance(int value) throws IOException { cmd(5, value); }
    static void pending(int id) throws IOException { cmd(6, (byte) id); }
    static void hazards(int flag) throws IOException { cmd(7, (byte) flag); }
    /**
     * Unlike trigger, both fields are ints: the enemy kind and an id.
     */
    static void target(int kind, int id) throws IOException { cmd(8, kind, id); }
    static void vulnerable() throws IOException { cmd(9); }
    static void invulnerable() throws IOException { cmd(10); }
    static void remove(int kind) throws IOException { cmd(11, kind); }
    static void hero(int role) throws IOException { cmd(12, role); }
    static void item(int id) throws IOException { cmd(13, id); }
    static void stage(int n) throws IOException { cmd(14, n); }
    static void result() throws IOException { cmd(15); }

    /**
     * Starts a story with count empty slots; saveStory reads the size of each one, so every slot
     * must be filled by event first.
     */
    static void story(int count) {
        events = new ByteArrayOutputStream[count];
    }

    static void saveStory(int n) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The event count as one byte, then each event as a two-byte length and its command bytes,
        // so a reader can reach any event by skipping lengths.
        out.writeByte(events.length);
        for (ByteArrayOutputStream e : events) {
            out.writeShort(e.size());
            out.write(e.toByteArray());
        }
        write("/bin/story" + n + ".bin", bytes.toByteArray());
    }

    static void stories() throws IOException {
        // Stage 1 has six events. Event 0 sets the distance, names event 5 as pending, turns
        // hazards off, runs the tutorials and registers trigger 250; each later event registers
        // the next, so the triggers chain 250, 500, 750.
        story(6);
        event(0);
        distance(1000);
        // In every stage the pending id names the last event, the one holding stage or result.
        pending(5);
        hazards(0);
        dialog("唐三藏", "悟空，西天路远，我们这就上路吧。");
        dialog("孙悟空", "师父放心，有俺老孙在，什么妖怪都不怕！");
        message("跟着节拍按键。前进：4-4-4-6（左-左-左-右）");
        attack(0);
        message("攻击：6-6-4-6（右-右-左-右），打倒挡路的妖怪！");
        attack(1);
        trigger(250, 1);
        event(1);
        message("后退：6-4-6-4（右-左-右-左），可以躲开妖怪。");
        attack(2);
        trigger(500, 2);
        event(2);
        dialog("孙悟空", "起妖风了！师父小心！");
        message("上跳：4-4-2-2（左-左-上-上），躲开妖风和妖伞。");
        hazards(1);
        attack(4);
        trigger(750, 3);
        event(3);
        // The id 4 matches event 4, which removes kind 5 and gives item 3.
        target(5, 4);
        hazards(0);
        dialog("熊罴怪", "哪里来的和尚？正好留下当点心！");
        dialog("孙悟空", "这妖怪有护体妖气，打它不动！");
        message("集气：4-4-6-6（左-左-右-右）。攒满四瓶酱油放出技能，破它护体！");
        attack(3);
        // vulnerable runs only after attack(3), so the boss cannot be hurt through the charge
        // tutorial.
        vulnerable();
        dialog("孙悟空", "护体破了，打！");
        event(4);
        remove(5);
        dialog("唐三藏", "善哉善哉。这件僧衣你们收好。");
        item(3);
        event(5);
        dialog("唐三藏", "总算走出这片山林了。");
        stage(2);

        // Writes the events built so far to story1.bin; the next story call starts a fresh array.
        saveStory(1);

        story(5);
        event(0);
        distance(1100);
        pending(4);
        hazards(0);
        dialog("唐三藏", "前面有户人家，去化些斋饭吧。");
        dialog("猪八戒", "师父！俺老猪来也！");
        // Role 3 joins as the third hero, and item(9) puts 钉耙, a role-3 weapon, in the bag.
        hero(3);
        item(9);
        message("八戒入队了！左软键打开装备，给他换上钉耙吧。");
        trigger(400, 1);
        event(1);
        hazards(1);
        message("妖风又起，听节奏，记得上跳！");
        trigger(850, 2);
        event(2);
        target(6, 3);
        hazards(0);
        dialog("白骨精", "嘻嘻，长老的肉可香着呢。");
        dialog("孙悟空", "妖精，吃俺老孙一棒！");
        vulnerable();
        event(3);
        remove(6);
        dialog("猪八戒", "猴哥好身手！这件衣服归我了。");
        item(12);
        event(4);
        dialog("唐三藏", "过了这道岭，便是宝象国。");
        stage(3);

        saveStory(2);

        story(5);
        event(0);
        distance(1200);
        pending(4);
        dialog("沙僧", "大师兄，二师兄，我来助你们！");
        // Role 4 joins with item 15, 麻布衣, which belongs to role 4.
        hero(4);
        item(15);
        hazards(1);
        trigger(500, 1);
        event(1);
        message("妖怪越来越强了。右软键打开菜单，到背包里看看得到的装备。");
        item(19);
        trigger(950, 2);
        event(2);
        target(7, 3);
        hazards(0);
        dialog("黄袍怪", "唐僧肉就在眼前，谁也别想抢！");
        vulnerable();
        event(3);
        dialog("沙僧", "妖怪跑了，我们快走。");
        item(27);
        event(4);
        dialog("唐三藏", "徒儿们，继续赶路。");
        stage(4);

        saveStory(3);

        story(4);
        event(0);
        distance(1200);
        pending(3);
        hazards(1);
        dialog("猪八戒", "这山里阴森森的，怕是有大妖怪。");
        trigger(950, 1);
        event(1);
        target(8, 2);
        hazards(0);
        dialog("银角大王", "我叫你一声，你敢答应吗？");
        message("它有宝葫芦护身，先放技能破了它！");
        attack(3);
        vulnerable();
        dialog("孙悟空", "宝葫芦碎了，看棒！");
        event(2);
        dialog("唐三藏", "阿弥陀佛，又过了一难。");
        item(31);
        event(3);
        dialog("沙僧", "前面就是平顶山的出口了。");
        stage(5);

        saveStory(4);

        story(4);
        event(0);
        distance(1300);
        pending(3);
        hazards(1);
        dialog("孙悟空", "大家打起精神！");
        trigger(1050, 1);
        event(1);
        target(9, 2);
        // Stage 5's boss is made vulnerable, then invulnerable again before its charge attack,
        // then vulnerable once more after it.
        vulnerable();
        dialog("金角大王", "兄弟的仇，我来报！");
        invulnerable();
        message("金角大王念动咒语，刀枪不入了！用技能破他！");
        attack(3);
        vulnerable();
        event(2);
        dialog("猪八戒", "这铃铛归俺老猪了。");
        item(23);
        event(3);
        dialog("唐三藏", "前面火光冲天，大家小心。");
        stage(6);

        saveStory(5);

        story(5);
        event(0);
        distance(1400);
        pending(4);
        hazards(1);
        dialog("唐三藏", "灵山就在前面了。");
        trigger(1100, 1);
        event(1);
        target(10, 2);
        hazards(0);
        dialog("红孩儿", "我的三昧真火可不认人！");
        dialog("牛魔王", "孩儿莫怕，为父在此！");
        vulnerable();
        event(2);
        // Stage 6 targets two bosses in turn: kind 10 leads to event 2, which targets kind 11 for
        // event 3.
        target(11, 3);
        dialog("牛魔王", "敢伤我孩儿！");
        vulnerable();
        event(3);
        dialog("孙悟空", "老牛也趴下了！");
        item(32);
        event(4);
        dialog("唐三藏", "终于到了灵山……");
        // The last stage ends with result (opcode 15) where earlier ones use stage.
        result();
        saveStory(6);
    }

    // ---- sprites: /spx/NAME.sprite, byte action count, then per action a looping flag, a frame
    // count and 14 shorts a frame: image region x, y, w, h; draw offset x, y; body box x, y, w, h;
    // attack box x, y, w, h (w 0: none). Offsets and boxes are from the sprite's position, which
    // is the middle of its feet.

    static int sw;
    /**
     * Frame size of the open sprite, used by frame for the image region and the draw offset.
     */
    static int sh;
    static ByteArrayOutputStream spriteBytes;
    static DataOutputStream sp;
    /**
     * Body box for frames written with a body; sprites whose frames have none pass null.
     */
    static int[] body;

    /**
     * Opens a sprite: the size and body box go into the statics that frame reads, and actions is
     * the count byte, which must equal the number of action calls before endSprite.
     */
    static void sprite(int w, int h, int actions, int[] bodyBox) throws IOException {
        sw = w;
        sh = h;
        body = bodyBox;
        sp = new DataOutputStream(spriteBytes = new ByteArrayOutputStream());
        sp.writeByte(actions);
    }

    /**
     * Each action header is a loop flag and a frame count; exactly that many frame calls must
     * follow.
     */
    static void action(boolean loop, int frames) throws IOException {
        sp.writeBoolean(loop);
        sp.writeByte(frames);
    }

    /** One frame drawn dx, dy from its resting place, with or without its body, and a reach box or null. */
    static void frame(int dx, int dy, boolean hasBody, int[] reach) throws IOException {
        // The image region is the whole image at 0, 0, and the draw offset centres it over the
        // feet with its bottom at the feet, moved by dx and dy: a 24x48 hero with dx 6 draws from
        // -6, -48.
        int[] f = {0, 0, sw, sh, -sw / 2 + dx, -sh + dy};
        for (int v : f) {
            sp.writeShort(v);
        }
        for (int i = 0; i < 4; i++) {
            // The body box moves with dx and dy while its width and height stay; four zeros mean
            // no body. The hero strike frame's body starts at -10 + 6 = -4.
            sp.writeShort(hasBody ? body[i] + (i == 0 ? dx : i == 1 ? dy : 0) : 0);
        }
        for (int i = 0; i < 4; i++) {
            // The reach box is not moved by dx or dy; null writes four zeros, whose width 0 means
            // none.
            sp.writeShort(reach == null ? 0 : reach[i]);
        }
    }

    static void endSprite(String name, Color color) throws IOException {
        write("/spx/" + name + ".sprite", spriteBytes.toByteArray());
        // The image is one flat colour at the frame size, and every frame points at this same
        // region.
        png("/spx/" + name + ".png", sw, sh, color, 1);
    }

    static void sprites() throws IOException {
        for (int role = 1; role <= 4; role++) {
            // Ten actions a hero; the body is 20 px wide and 46 high, starting 10 px left of the
            // feet.
            sprite(24, 48, 10, new int[] {-10, -46, 20, 46});
            action(true, 2); // 0 idle
            frame(0, 0, true, null);
            frame(0, 1, true, null);
            action(true, 4); // 1 march
            for (int i = 0; i < 4; i++) {
                frame(0, -2 * (i % 2), true, null);
            }
            action(true, 4); // 2 retreat
            for (int i = 0; i < 4; i++) {
                frame(-3, -2 * (i % 2), true, null);
            }
            action(false, 2); // 3 hurt
            frame(-3, 0, true, null);
            frame(-1, 0, true, null);
            action(false, 4); // 4 attack: the third frame strikes 40 px ahead
            frame(0, 0, true, null);
            frame(2, 0, true, null);
            // The strike reaches from 10 to 50 px ahead of the feet and from 10 to 40 px above
            // them.
            frame(6, 0, true, new int[] {10, -40, 40, 30});
            frame(2, 0, true, null);
            action(false, 4); // 5 cast
            frame(0, -2, true, null);
            frame(0, -4, true, null);
            frame(0, -6, true, null);
            frame(0, -4, true, null);
            action(false, 3); // 6 drum pose left
            frame(-2, 0, true, null);
            frame(-3, 0, true, null);
            frame(-1, 0, true, null);
            action(false, 3); // 7 drum pose right
            frame(2, 0, true, null);
            frame(3, 0, true, null);
            frame(1, 0, true, null);
            action(false, 3); // 8 drum pose up
            frame(0, -3, true, null);
            frame(0, -5, true, null);
            frame(0, -2, true, null);
            action(false, 8); // 9 jump and skill pose: no body in the air
            int[] rise = {0, -12, -24, -32, -32, -24, -12, 0};
            for (int i = 0; i < rise.length; i++) {
                // Only the first and last frames, on the ground, carry a body.
                frame(0, rise[i], i == 0 || i == rise.length - 1, null);
            }
            endSprite("hero" + role, heroColor(role - 1));
        }
        for (int[] kind : ENEMIES) {
            // Bosses (bossType above 0) are larger; the body box is the image inset 2 px at each
            // side and 4 px at the top.
            boolean boss = kind[4] > 0;
            int w = boss ? 50 : 30;
            int h = boss ? 80 : 56;
            sprite(w, h, 2, new int[] {-w / 2 + 2, -h + 4, w - 4, h - 4});
            action(true, 4); // 0 walk
            for (int i = 0; i < 4; i++) {
                frame(0, -2 * (i % 2), true, null);
            }
            action(false, 5); // 1 attack: the fourth frame strikes toward the heroes
            frame(0, 0, true, null);
            frame(2, 0, true, null);
            frame(-2, 0, true, null);
            // Reaches back, toward the heroes: a normal enemy from 30 to 10 px behind its feet, a
            // boss from 40 to 10.
            frame(-6, 0, true, boss ? new int[] {-40, -60, 30, 50} : new int[] {-30, -40, 20, 30});
            frame(-2, 0, true, null);
            endSprite("e" + kind[0], boss ? new Color(90, 30, 110) : new Color(60, 130, 60));
        }
        // feng sweeps left over the heroes, striking every other frame: 30 px apart, each hero once
        sprite(20, 40, 1, null);
        action(false, 14);
        for (int i = 0; i < 14; i++) {
            // Reach on odd frames 1 to 11, six strikes, each 10 px wide around the position.
            frame(0, 0, false, i % 2 == 1 && i < 13 ? new int[] {-5, -40, 10, 40} : null);
        }
        endSprite("feng", new Color(180, 180, 200));
        // san strikes once, at the hero at the back
        sprite(30, 60, 1, null);
        action(false, 10);
        for (int i = 0; i < 10; i++) {
            // Frame 6 alone strikes, drawn 4 px higher.
            frame(0, i == 6 ? -4 : 0, false, i == 6 ? new int[] {0, -50, 25, 50} : null);
        }
        endSprite("san", new Color(120, 60, 60));
        // the skill strikes on two frames
        sprite(120, 80, 1, null);
        action(false, 8);
        for (int i = 0; i < 8; i++) {
            // Frames 3 and 5 reach over the whole 120x80 image.
            frame(0, 0, false, i == 3 || i == 5 ? new int[] {-60, -80, 120, 80} : null);
        }
        endSprite("skill", new Color(255, 230, 120));
        sprite(30, 60, 1, null);
        action(true, 4);
        for (int i = 0; i < 4; i++) {
            frame(0, 0, false, null);
        }
        endSprite("win", new Color(220, 40, 40));
        sprite(40, 40, 1, null);
        action(false, 6);
        for (int i = 0; i < 6; i++) {
            frame(0, -4 * i, false, null);
        }
        endSprite("die", new Color(90, 90, 90));
        // Unlike the other effect sprites, yao has a body box, the whole 12x16 image.
        sprite(12, 16, 1, new int[] {-6, -16, 12, 16});
        action(true, 2);
        frame(0, 0, true, null);
        frame(0, -2, true, null);
        endSprite("yao", new Color(200, 60, 160));
        String[] effects = {"add", "add2"};
        for (int e = 0; e < effects.length; e++) {
            sprite(30, 30, 1, null);
            action(false, 6);
            for (int i = 0; i < 6; i++) {
                // Effect frames rise 4 px a frame from 50 px above the position.
                frame(0, -50 - 4 * i, false, null);
            }
            endSprite(effects[e], e == 0 ? new Color(120, 230, 120) : new Color(250, 250, 120));
        }
        for (int n = 1; n <= 2; n++) {
            sprite(40, 40, 2, null);
            for (int a = 0; a < 2; a++) {
                action(true, 6);
                for (int i = 0; i < 6; i++) {
                    // Two looping actions, the first rising 3 px a frame and the second sinking.
                    frame(0, (a == 0 ? -3 : 3) * i, false, null);
                }
            }
            endSprite("yanhua" + n, n == 1 ? new Color(255, 120, 60) : new Color(120, 200, 255));
        }
    }

    // ---- placeholder images

    static void images() throws IOException {
        // One sky colour a background set, 0 to 4; the farther layers use darker shades of it.
        Color[] sky = {new Color(150, 200, 240), new Color(230, 200, 150), new Color(170, 160, 200), new Color(120, 140, 120), new Color(200, 120, 90)};
        for (int s = 0; s < 5; s++) {
            png("/lubiao/tu" + (s + 1) + ".png", 200, 50, new Color(60, 40, 20), 1);
            png("/lubiao/z_" + (s + 1) + ".png", 80, 20, new Color(200, 160, 60), 1);
            png("/lubiao/l_" + s + ".png", 40, 60, new Color(140, 100, 50), 1);
            png("/bg/bg" + s + "_1.png", 300, 242, sky[s], 1);
            png("/bg/bg" + s + "_2.png", 360, 100, sky[s].darker(), 1);
            png("/bg/bg" + s + "_3.png", 420, 60, sky[s].darker().darker(), 1);
            // Set 0 gets no fourth layer, which is why loading bg0_4.png gives null.
            if (s > 0) {
                png("/bg/bg" + s + "_4.png", 480, 110, new Color(110, 80, 50), 1);
            }
        }
        // A sixth set with only this second layer.
        png("/bg/bg5_2.png", 360, 100, new Color(150, 60, 40), 1);
        for (int i = 1; i <= 7; i++) {
            png("/ui/boss_" + i + ".png", 60, 30, new Color(90, 30, 110), 1);
        }
        png("/ui/boss_hp1.png", 100, 10, new Color(200, 30, 30), 1);
        png("/ui/boss_hp2.png", 96, 6, new Color(40, 40, 40), 1);
        png("/ui/m_0.png", 240, 320, new Color(40, 30, 60), 1);
        png("/ui/m_1.png", 120, 16, new Color(200, 200, 200), 1);
        png("/ui/m_2.png", 240, 90, new Color(60, 40, 30), 1);
        png("/ui/m_3.png", 170, 60, new Color(200, 160, 60), 1);
        // Taller than wide, so its seven cells are rows a shade apart and a cursor over one row
        // shows.
        png("/ui/m_4.png", 100, 140, new Color(200, 170, 90), 7);
        for (int i = 0; i < 4; i++) {
            png("/ui/d_" + i + ".png", 32, 24, new Color(80, 80, 80), 1);
            png("/ui/ui_" + (i + 3) + ".png", 32, 24, heroColor(i), 1);
        }
        png("/ui/sy_0.png", 100, 126, new Color(200, 170, 90), 6);
        png("/ui/sy_1.png", 10, 16, new Color(255, 255, 255), 1);
        png("/ui/ui_0.png", 40, 20, new Color(200, 170, 90), 1);
        png("/ui/ui_1.png", 40, 20, new Color(200, 170, 90), 1);
        png("/ui/ui_2.png", 60, 20, new Color(120, 90, 50), 1);
        png("/ui/ui_7.png", 28, 4, new Color(40, 40, 40), 1);
        png("/ui/ui_8.png", 24, 24, new Color(150, 110, 60), 1);
        png("/ui/ui_9.png", 4, 10, new Color(150, 110, 60), 1);
        png("/ui/ui_10.png", 4, 10, new Color(150, 110, 60), 1);
        png("/ui/ui_11.png", 120, 20, new Color(200, 170, 90), 3);
        png("/ui/ui_12.png", 240, 10, new Color(120, 90, 50), 1);
        png("/ui/ui_13.png", 94, 16, new Color(90, 70, 40), 1);
        png("/ui/ui_14.png", 94, 16, new Color(90, 70, 40), 1);
        png("/ui/sx_0.png", 145, 2, new Color(150, 110, 60), 1);
        png("/ui/sx_1.png", 140, 16, new Color(70, 55, 35), 1);
        for (int i = 2; i <= 9; i++) {
            // Strips 4 to 7 are 80 px wide in the four hero colours, 8 is 10 px wide, and the rest
            // are 16.
            int w = i >= 4 && i <= 7 ? 80 : i == 8 ? 10 : 16;
            png("/ui/sx_" + i + ".png", w, 16, i >= 4 && i <= 7 ? heroColor(i - 4) : new Color(200, 170, 90), 1);
        }
        for (int i = 1; i <= 4; i++) {
            png("/ui/h_" + i + ".png", 80, 60, heroColor(i - 1), 1);
        }
        png("/ui/s_0.png", 16, 16, new Color(200, 170, 90), 1);
        png("/ui/s_1.png", 100, 20, new Color(200, 170, 90), 1);
        png("/ui/s_2.png", 70, 10, new Color(90, 200, 90), 1);
        png("/ui/s_3.png", 70, 10, new Color(60, 60, 60), 1);
        png("/ui/s_4.png", 10, 12, new Color(200, 170, 90), 1);
        png("/ui/s_5.png", 10, 12, new Color(200, 170, 90), 1);
        // Ten columns of 8 px each, a shade apart.
        png("/num01.png", 80, 12, new Color(255, 220, 60), 10);
        png("/num02.png", 80, 12, new Color(120, 230, 120), 10);
        png("/ui/cover.png", 240, 320, new Color(50, 40, 70), 1);
        png("/ui/loading.png", 240, 30, new Color(90, 70, 40), 1);
        png("/ui/jy.png", 20, 20, new Color(120, 60, 20), 1);
        png("/ui/x.png", 12, 12, new Color(255, 220, 60), 1);
        png("/jiez.png", 50, 6, new Color(200, 30, 30), 1);
        png("/jiez2.png", 50, 6, new Color(40, 40, 40), 1);
        png("/ui/pingshen.png", 16, 16, new Color(200, 170, 90), 1);
        png("/ui/bg.png", 240, 320, new Color(40, 30, 25), 1);
        String[] drums = {"pata", "pon", "ka"};
        Color[] drumColors = {new Color(220, 60, 60), new Color(60, 160, 220), new Color(240, 200, 60)};
        for (int d = 0; d < 3; d++) {
            // Four files a drum: plain, brighter (1), the same colour (2) and darker (3), named
            // pata.png then pata1.png to pata3.png.
            for (int v = 0; v < 4; v++) {
                Color c = v == 1 ? drumColors[d].brighter() : v == 3 ? drumColors[d].darker() : drumColors[d];
                png("/" + drums[d] + (v == 0 ? "" : String.valueOf(v)) + ".png", 32, 32, c, 1);
            }
        }
        png("/logo/a_0.png", 40, 20, new Color(200, 170, 90), 1);
        png("/logo/a_1.png", 40, 20, new Color(200, 170, 90), 1);
        png("/logo/a_2.png", 40, 20, new Color(200, 170, 90), 1);
        png("/logo/a_3.png", 40, 20, new Color(200, 170, 90), 1);
        png("/logo/a_4.png", 160, 40, new Color(120, 90, 50), 1);
    }

    static Color heroColor(int i) {
        Color[] c = {new Color(230, 200, 60), new Color(200, 80, 40), new Color(230, 150, 170), new Color(70, 110, 200)};
        // Index i is hero role i + 1, so only 0 to 3 are valid; other values throw
        // ArrayIndexOutOfBoundsException.
        return c[i];
    }

    /** A flat colour; with cells > 1 the image is cut into cells (rows when taller than wide) a shade apart. */
    static void png(String path, int w, int h, Color color, int cells) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Cells divide the longer side: rows when taller than wide, columns otherwise; for
                // w 100, h 140 and 7 cells, row 139 is cell 139 * 7 / 140 = 6.
                int cell = h > w ? y * cells / h : x * cells / w;
                // The shade runs from -30 on the first cell to +30 on the last; with 7 cells, cell
                // 3 gets 3 * 60 / 6 - 30 = 0. One cell gives no shade, which also keeps cells - 1
                // from being a zero divisor.
                int shade = cells > 1 ? cell * 60 / (cells - 1) - 30 : 0;
                image.setRGB(x, y, new Color(clamp(color.getRed() + shade), clamp(color.getGreen() + shade), clamp(color.getBlue() + shade)).getRGB());
            }
        }
        File file = new File(OUT + path);
        // Creates missing folders, so the output tree does not need to exist first.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    static int clamp(int v) {
        // Shading can push a channel past either end, and Color rejects values outside 0 to 255.
        return Math.max(0, Math.min(255, v));
    }

    // ---- music: /music/0.mid menu, 1.mid result, 2.mid death, 3.mid battle; each two silent bars

    static void music() throws IOException {
        byte[] track = {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, // tempo 120
                (byte) 0x8F, 0x00, (byte) 0xFF, 0x2F, 0x00};                // 1920 ticks, end of track
        // All four tracks, 0.mid to 3.mid, get the same bytes.
        for (int i = 0; i < 4; i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBytes("MThd");
            // The header chunk: length 6, then format 0, one track and 480 ticks per quarter note.
            out.writeInt(6);
            out.writeShort(0);
            out.writeShort(1);
            out.writeShort(480);
            out.writeBytes("MTrk");
            // The track chunk's length is the event byte count, followed by the events themselves.
            out.writeInt(track.length);
            out.write(track);
            write("/music/" + i + ".mid", bytes.toByteArray());
        }
    }

    static void write(String path, byte[] data) throws IOException {
        File file = new File(OUT + path);
        file.getParentFile().mkdirs();
        // Replaces any file already at that path.
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }
}
