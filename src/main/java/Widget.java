import java.util.Vector;

// A menu, dialog or text box: a column of Labels placed at x, y (anchor) in width x height, with the
// focus over selectable labels, scrolling, selectors stepped with left/right and the soft-key commands.
// Labels are painted through listener.onMenuAction; a chosen label opens its Widget or goes to setupMenu.
public class Widget {
    public int x;
    public int y;
    public int width;
    public int height;
    public int anchor;
    public int flags;
    public GameCanvas listener = GameCanvas.instance;
    public Vector items = new Vector();
    public Label focusedItem;
    public Label leftCommand;
    public Label rightCommand;
    public int titleIndex = -1;
    public String[] titles = GameCanvas.messages;
    private int firstItem;

    public Widget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    // Text lines in font 0; '|' breaks a line, long lines wrap at the width
    public void addLine(String text) {
        String[] lines = Resources.wrapText(0, text, this.width - 8);
        for (int index = 0; index < lines.length; ++index) {
            this.items.addElement(new Label(1, lines[index]));
        }
    }

    public Label addItem(Label label) {
        this.items.addElement(label);
        return label;
    }

    // Back to the top, the focus on the first selectable item unless it is still on one of ours
    public void layout() {
        this.firstItem = 0;
        if (this.focusedItem != null && !this.items.contains(this.focusedItem)) {
            this.focusedItem = null;
        }
        if ((this.flags & 0x20) != 0 && this.focusedItem == null) {
            for (int index = 0; index < this.items.size() && this.focusedItem == null; ++index) {
                Label item = (Label)this.items.elementAt(index);
                if (item.isSelectable()) {
                    this.focusedItem = item;
                }
            }
        }
        this.refresh();
    }

    // Focused list labels in their highlight font, the focus in view
    public void refresh() {
        for (int index = 0; index < this.items.size(); ++index) {
            Label item = (Label)this.items.elementAt(index);
            if (item.alignFlag == 1) {
                item.fontId = item == this.focusedItem ? item.mode : 1;
            }
        }
        if (this.firstItem >= this.items.size()) {
            this.firstItem = 0;
        }
        int focus = this.items.indexOf(this.focusedItem);
        if (focus != -1) {
            if (focus < this.firstItem) {
                this.firstItem = focus;
            }
            while (this.firstItem < focus && focus >= this.visibleEnd()) {
                ++this.firstItem;
            }
        }
    }

    // Index after the last item that fits completely from firstItem
    private int visibleEnd() {
        int used = 0;
        int index = this.firstItem;
        while (index < this.items.size()) {
            Label item = (Label)this.items.elementAt(index);
            used += item.measureHeight() + item.spacing;
            if (used > this.height && index > this.firstItem) {
                break;
            }
            ++index;
        }
        return index;
    }

    public void handleKey(int key) {
        if ((this.flags & 0x8000) != 0) {
            return;
        }
        boolean focusList = (this.flags & 0x20) != 0;
        switch (key) {
            case 3:
            case 17:
                if (!focusList || !this.moveFocus(-1)) {
                    if (this.firstItem > 0) {
                        --this.firstItem;
                    }
                }
                break;
            case 9:
            case 18:
                if (!focusList || !this.moveFocus(1)) {
                    if (this.visibleEnd() < this.items.size()) {
                        ++this.firstItem;
                    }
                }
                break;
            case 5:
            case 19:
                this.stepSelector(-1);
                break;
            case 7:
            case 20:
                this.stepSelector(1);
                break;
            case 6:
            case 14:
            case 16:
                if (focusList && this.focusedItem != null) {
                    if (!this.stepSelector(1)) {
                        this.choose(this.focusedItem);
                    }
                } else {
                    this.choose(this.leftCommand);
                }
                break;
            case 15:
                this.choose(this.rightCommand);
                break;
        }
    }

    // Focus to the next selectable item in direction step; false when there is none
    private boolean moveFocus(int step) {
        int index = this.items.indexOf(this.focusedItem) + step;
        while (index >= 0 && index < this.items.size()) {
            Label item = (Label)this.items.elementAt(index);
            if (item.isSelectable()) {
                this.focusedItem = item;
                this.refresh();
                return true;
            }
            index += step;
        }
        return false;
    }

    // A focused selector (int[] payload) shows its next or previous value and reports it
    private boolean stepSelector(int step) {
        Label item = this.focusedItem;
        if (item == null || !(item.payload instanceof int[])) {
            return false;
        }
        int count = ((int[])item.payload).length;
        item.itemIndex = (short)((item.itemIndex + step + count) % count);
        this.listener.setupMenu(item, this);
        return true;
    }

    private void choose(Label label) {
        if (label == null) {
            return;
        }
        if (label.payload instanceof Widget) {
            Widget target = (Widget)label.payload;
            if ((this.flags & 0x20000) != 0 && target == this.listener.mainMenu) {
                // GameCanvas scrolls this away, then shows the main menu
                this.flags |= 0x8000;
                return;
            }
            this.listener.setCurrentScreen(target);
            return;
        }
        this.listener.setupMenu(label, this);
    }

    public void paint(Graphics g) {
        int left = (this.anchor & 1) != 0 ? this.x - (this.width >> 1) : this.x;
        boolean textBox = (this.flags & 8) != 0;
        int itemX = textBox ? left + 4 : left + (this.width >> 1);
        int itemAnchor = textBox ? 20 : 17;
        int top = this.y;
        int end = this.visibleEnd();
        for (int index = this.firstItem; index < end; ++index) {
            Label item = (Label)this.items.elementAt(index);
            g.translate(itemX - g.graphics.getTranslateX(), top - g.graphics.getTranslateY());
            this.listener.onMenuAction(this, item, itemAnchor);
            top += item.measureHeight() + item.spacing;
        }
        g.translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());
        this.paintCommand(g, this.leftCommand, false);
        this.paintCommand(g, this.rightCommand, true);
        this.listener.onInputState(end < this.items.size(), this.firstItem > 0, false, false, left + (this.width >> 1), GameCanvas.screenHeight);
    }

    // A soft-key label in its frame (image 5: frame 0 left, 2 right) at a bottom corner
    private void paintCommand(Graphics g, Label command, boolean right) {
        if (command == null) {
            return;
        }
        int centreX = right ? GameCanvas.screenWidth - 30 : 30;
        int bottom = GameCanvas.screenHeight;
        Image frame = GameCanvas.images[5];
        int frameWidth = frame.image.getWidth() / 4;
        ImageDecoder.drawFrame(frame, right ? GameCanvas.screenWidth - 1 - frameWidth : 1, bottom - frame.image.getHeight(), 4, 1, right ? 2 : 0, 0);
        g.translate(centreX, bottom - command.measureHeight() - command.spacing - 2);
        command.paint(g, 17);
        g.translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());
    }
}
