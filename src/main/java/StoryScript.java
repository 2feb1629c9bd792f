/*
 * Runs stage scripts. A stage file holds numbered events, each a byte stream of commands, and
 * gotoEvent picks the one to read. update reads one opcode at a time, consumes its arguments from
 * the stream, and calls the matching canvas or static game action, for as long as GameCanvas.phase
 * stays 0. A message sets phase 2 itself, and the dialog key handling later zeroes phase so the
 * next command runs.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class StoryScript {
    private static final int DIALOG = 1;
    private static final int MESSAGE = 2;
    private static final int ATTACK = 3;
    private static final int TRIGGER = 4;
    private static final int DISTANCE = 5;
    private static final int PENDING = 6;
    private static final int HAZARDS = 7;
    private static final int TARGET = 8;
    private static final int VULNERABLE = 9;
    private static final int INVULNERABLE = 10;
    private static final int REMOVE = 11;
    private static final int HERO = 12;
    private static final int ITEM = 13;
    private static final int STAGE = 14;
    private static final int RESULT = 15;
    /**
     * Raw bytes for each event id; event reads the selected one and is null when none is selected.
     */
    private byte[][] events;
    private DataInputStream event;

    /** /bin/story{n}.bin: byte event count, then each event as short length and its commands. */
    public final void loadStage(int stageNumber) {
        InputStream resourceAsStream = getClass().getResourceAsStream("/bin/story" + stageNumber + ".bin");
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try {
            this.events = new byte[stream.readByte()][];
            for (int i = 0; i < this.events.length; i++) {
                this.events[i] = new byte[stream.readShort()];
                stream.readFully(this.events[i]);
            }
            resourceAsStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no event selected, update holds at phase 1 until gotoEvent is called.
        this.event = null;
    }

    public final void gotoEvent(byte id) {
        // An id out of range, including a negative byte, clears the event.
        if (id >= 0 && id < this.events.length) {
            this.event = new DataInputStream(new ByteArrayInputStream(this.events[id]));
        } else {
            this.event = null;
        }
    }

    /**
     * Runs the current event's commands in order while phase is 0. A dialog, a message or a
     * required command sets phase 2 and so waits; an event that has run out holds (phase 1).
     */
    public final void update(GameCanvas canvas) {
        try {
            while (GameCanvas.phase == 0) {
                if (this.event == null || this.event.available() == 0) {
                    GameCanvas.phase = 1;
                    return;
                }
                switch (this.event.readByte()) {
                    case DIALOG:
                        // Java evaluates arguments left to right, so the title is read before the
                        // text; TRIGGER and TARGET rely on the same order.
                        canvas.showDialog((byte) 0, 0, 0, (byte) 0, this.event.readUTF(), this.event.readUTF());
                        break;
                    case MESSAGE:
                        canvas.showMessage(this.event.readUTF(), true);
                        // Phase 2 ends the loop, which leaves the rest of the event for after the
                        // message.
                        GameCanvas.battleState = 6;
                        GameCanvas.phase = 2;
                        break;
                    case ATTACK:
                        canvas.setAttackType(this.event.readByte());
                        break;
                    case TRIGGER:
                        canvas.setTrigger(this.event.readInt(), this.event.readByte());
                        break;
                    case DISTANCE:
                        GameCanvas.setDistance(this.event.readInt());
                        break;
                    case PENDING:
                        GameCanvas.setPendingAction(this.event.readByte());
                        break;
                    case HAZARDS:
                        canvas.setHazards(this.event.readByte());
                        break;
                    case TARGET:
                        canvas.setTarget(this.event.readInt(), this.event.readInt());
                        break;
                    case VULNERABLE:
                        GameCanvas.setEnemiesVulnerable();
                        break;
                    case INVULNERABLE:
                        GameCanvas.setEnemiesInvulnerable();
                        break;
                    case REMOVE:
                        canvas.removeEnemiesOfKind(this.event.readInt());
                        break;
                    case HERO:
                        GameCanvas.addHero(this.event.readInt());
                        break;
                    case ITEM:
                        GameCanvas.addItem(this.event.readInt());
                        break;
                    case STAGE:
                        // the new stage's script starts after its title screen
                        canvas.startStage(this.event.readInt());
                        // Returning leaves the rest of this event unread.
                        return;
                    case RESULT:
                        GameCanvas.enterResultScreen();
                        return;
                    // Unknown opcodes, 0 among them, read no argument bytes.
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // A read that runs past the event's end lands here, and phase is left as it was.
            e.printStackTrace();
        }
    }
}
