/**
 * Selectable menu/dialog text item with optional formatting.
 */
public final class Label {
    /**
     * Refers to the shared GameCanvas.messages array when the label is built. stringIndex,
     * imageIndex and the int[] payload entries are all indices into it.
     */
    String[] textLines = GameCanvas.messages;
    /**
     * Chooses the branch in paint and the measure methods: 0 and 3 for text or nested content, 1
     * and 2 for plain text, 4 for an image, 6 for a sprite, 9 for a horizontal row of child labels
     * and 10 for a horizontal line.
     */
    final byte kind;
    /**
     * isSelectable requires this flag as well as a selectable kind. It starts true.
     */
    private boolean wrapText = true;
    byte alignment;
    /**
     * Picks the current element when contentType is 5 (Label array) or 6 (int array of message
     * indices).
     */
    short itemIndex;
    /**
     * Added to the y coordinate of every draw, so content sits this many pixels below the label's
     * origin.
     */
    public short spacing = 3;
    private short offset = 0;
    /**
     * -1 means no caption. Any other value is the message index of a caption drawn above the
     * content.
     */
    short imageIndex;
    /**
     * Its runtime type follows contentType (1 Label, 2 Image, 4 String, 5 Label[], 6 int[]) or,
     * for kinds 6, 9 and 10, the kind (Sprite, Label[], int[] holding length then x shift).
     */
    Object payload;
    int stringIndex;
    byte fontId;
    byte alignFlag;
    /**
     * When this equals fontId, paint draws the caption in font 2. Otherwise it uses font 1.
     */
    byte mode;
    /**
     * Font used only to measure the caption's height in measureHeight. paint chooses the caption
     * font separately.
     */
    private byte paddingCode = 1;
    /**
     * Set by each constructor: 3 message index, 4 literal string, 2 image, 6 index list. Values 1
     * and 5 (nested labels) are only read in the code shown.
     */
    byte contentType;
    /**
     * Turns on multi-line drawing in paint, but only for message-index text (contentType 3).
     */
    public boolean hasWrap = false;
    /**
     * A value of zero or less is replaced by the screen width the first time text is painted
     * wrapped or measured. The replacement is stored, so both later uses keep that width.
     */
    public int wrapWidth = -1;
    /**
     * Cached height added below the first text line. -1 means not yet computed, and measureHeight
     * fills it in on demand.
     */
    private int wrappedHeight = -1;

    public Label(final int kind, final int stringIndex) {
        this.kind = (byte)kind;
        this.stringIndex = stringIndex;
        this.contentType = 3;
        this.imageIndex = -1;
        this.initFont(kind);
    }

    public Label(final int kind, final String payload) {
        this.kind = (byte)kind;
        this.payload = payload;
        this.contentType = 4;
        this.imageIndex = -1;
        this.initFont(kind);
    }

    public Label(final int kind, final Image payload) {
        this.kind = (byte)kind;
        this.payload = payload;
        this.contentType = 2;
        this.imageIndex = -1;
        this.initFont(kind);
    }

    /**
     * The kind argument is ignored: an index list is always built as kind 0 with font 1, and paint
     * draws textLines[payload[itemIndex]].
     */
    public Label(final int kind, final int[] payload) {
        this.kind = 0;
        this.payload = payload;
        this.contentType = 6;
        this.imageIndex = -1;
        this.initFont(0);
    }

    /**
     * Kinds 0 and 3 get font 1. Every other kind, including 6, gets font 0.
     */
    private void initFont(final int n) {
        switch (n) {
            case 0:
            case 3: {
                this.fontId = 1;
                break;
            }
            case 6: {
                this.fontId = 0;
                break;
            }
            default: {
                this.fontId = 0;
                break;
            }
        }
    }

    /**
     * n is the anchor passed to every draw call. A caption is drawn first, and the graphics origin
     * moves down by its height so the content is drawn below it.
     */
    public final void paint(final Graphics graphics, final int n) {
        int n2 = 0;
        if (this.imageIndex != -1) {
            final int n3 = (this.fontId == this.mode) ? 2 : 1;
            n2 = Resources.fontHeight(n3);
            // An index at or past textLines.length is read from GameCanvas.messages, shifted down
            // by textLines.length.
            Resources.drawString(n3, (this.imageIndex >= this.textLines.length) ? GameCanvas.messages[this.imageIndex - this.textLines.length] : this.textLines[this.imageIndex], 0, this.spacing, n);
            graphics.translate(0, n2);
        }
        switch (this.kind) {
            case 0:
            case 3:
            {
                if (this.contentType == 4) {
                    Resources.drawString(this.fontId, (String)this.payload, 0, this.spacing, n);
                    break;
                }
                if (this.contentType == 3) {
                    final String s = this.textLines[this.stringIndex];
                    if (this.hasWrap) {
                        // The defaulted width is written back, so later measureHeight calls wrap
                        // at the same width.
                        if (this.wrapWidth <= 0) {
                            this.wrapWidth = GameCanvas.screenWidth;
                        }
                        final String[] wrapLines = Resources.wrapText(this.fontId, s, this.wrapWidth);
                        this.wrappedHeight = 0;
                        // Row pitch is the font height plus 2. For example, three wrapped lines in
                        // a 10-pixel font are drawn at spacing, spacing+12 and spacing+24.
                        final int n4 = Resources.fontHeight(this.fontId) + 2;
                        final int length = wrapLines.length;
                        for (int i = 0; i < length; ++i) {
                            Resources.drawString(this.fontId, wrapLines[i], 0, this.spacing + i * n4, n);
                        }
                        // Only the rows after the first count. In the same example wrappedHeight
                        // becomes 2*12 = 24, which measureHeight adds to the 10-pixel first line.
                        this.wrappedHeight = ((length > 1) ? ((length - 1) * (Resources.fontHeight(this.fontId) + 2)) : 0);
                        break;
                    }
                    Resources.drawString(this.fontId, s, 0, this.spacing, n);
                    break;
                }
                else if (this.contentType == 1) {
                    ((Label)this.payload).paint(graphics, n);
                    break;
                }
                else if (this.contentType == 2) {
                    graphics.drawImage((Image)this.payload, 0, this.spacing, n);
                    break;
                }
                else if (this.contentType == 5) {
                    ((Label[])this.payload)[this.itemIndex].paint(graphics, n);
                    break;
                }
                else if (this.contentType == 6) {
                    final int[] array = (int[])this.payload;
                    // The int payload maps itemIndex to a message index. For example, payload {5,
                    // 9} with itemIndex 1 draws textLines[9].
                    Resources.drawString(this.fontId, this.textLines[array[this.itemIndex]], 0, this.spacing, n);
                    break;
                }
                break;
            }
            case 1:
            case 2: {
                // Kinds 1 and 2 never wrap. Any contentType other than 4 is treated as a message
                // index.
                String s2;
                if (this.contentType == 4) {
                    s2 = (String)this.payload;
                }
                else {
                    s2 = this.textLines[this.stringIndex];
                }
                Resources.drawString(this.fontId, s2, 0, this.spacing, n);
                break;
            }
            case 4: {
                if (this.contentType == 2) {
                    graphics.drawImage((Image)this.payload, 0, this.spacing, n);
                    break;
                }
                break;
            }
            case 6: {
                final Sprite sprite = (Sprite)this.payload;
                // The sprite paints in absolute coordinates. The current translation is read,
                // cleared while painting, and restored, and its values are used as the position
                // instead.
                final int translateX = graphics.graphics.getTranslateX();
                final int translateY = graphics.graphics.getTranslateY();
                graphics.translate(-translateX, -translateY);
                // The sprite is lifted by its getMaxX value and lowered by spacing.
                sprite.paint(translateX, translateY + this.spacing - sprite.getMaxX());
                graphics.translate(translateX, translateY);
                break;
            }
            case 9: {
                final Label[] array2 = (Label[])this.payload;
                final int translateX2 = graphics.graphics.getTranslateX();
                for (int j = 0; j < array2.length; ++j) {
                    final Label label = array2[j];
                    label.paint(graphics, n);
                    // Each child is drawn at the running x offset, so children sit side by side
                    // without gaps.
                    graphics.translate(label.measureWidth(), 0);
                }
                // Moves x back to where the row started, whatever the children's widths added up
                // to.
                graphics.translate(translateX2 - graphics.graphics.getTranslateX(), 0);
                break;
            }
            case 10: {
                final int[] array3 = (int[])this.payload;
                // payload[1] shifts the line horizontally, and payload[0] is its length.
                graphics.shiftX(array3[1]);
                int n5 = 0;
                final int n6 = array3[0];
                // Anchor bit 0x8 puts the line's end at x 0, and bit 0x1 centres it. For a length
                // of 40 these give -40..0 and -20..20, and otherwise the line runs 0..40.
                if ((n & 0x8) != 0x0) {
                    n5 = 0 - n6;
                }
                else if ((n & 0x1) != 0x0) {
                    n5 = 0 - (n6 >> 1);
                }
                graphics.drawLine(n5, 0, n5 + n6, 0);
                break;
            }
        }
        // Undoes the caption offset. For kind 0 with nested content (types 1 or 5) the offset is
        // not undone here.
        if (this.kind != 0 || (this.contentType != 1 && this.contentType != 5)) {
            graphics.translate(0, -n2);
        }
    }

    public final boolean isSelectable() {
        // Only kinds 0, 3 and 9 can be selected.
        return this.wrapText && (this.kind == 3 || this.kind == 0 || this.kind == 9);
    }

    public final int measureHeight() {
        int n = 0;
        if (this.imageIndex != -1) {
            // The caption adds its font height plus 3 pixels of gap.
            n = Resources.fontHeight(this.paddingCode) + 3;
        }
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
            case 3: {
                if (this.contentType == 1) {
                    return n + ((Label)this.payload).measureHeight();
                }
                if (this.contentType == 5) {
                    return n + ((Label[])this.payload)[this.itemIndex].measureHeight();
                }
                if (this.contentType == 2) {
                    // An image is measured by its own height. The caption height is not added in
                    // this branch.
                    return ((Image)this.payload).image.getHeight();
                }
                if (this.contentType == 6) {
                    return n + Resources.fontHeight(this.fontId);
                }
                if (this.wrapWidth <= 0) {
                    this.wrapWidth = GameCanvas.screenWidth;
                }
                if (this.wrappedHeight == -1) {
                    // The wrap height is computed here even when hasWrap is false. For example, a
                    // 10-pixel font with three wrapped lines gives 10 + 24 = 34 pixels plus any
                    // caption.
                    final String s = (this.contentType == 4) ? (String)this.payload : this.textLines[this.stringIndex];
                    final String[] wrapLines = Resources.wrapText(this.fontId, s, this.wrapWidth);
                    final int length = wrapLines.length;
                    this.wrappedHeight = ((length > 1) ? ((length - 1) * (Resources.fontHeight(this.fontId) + 2)) : 0);
                }
                return n + Resources.fontHeight(this.fontId) + this.wrappedHeight;
            }
            case 4: {
                if (this.contentType == 2) {
                    return ((Image)this.payload).image.getHeight() + 3;
                }
                // any other payload is measured as a sprite
            }
            case 6: {
                final Sprite sprite = (Sprite)this.payload;
                // Sprite height is taken as getMaxY minus getMaxX.
                return n + (sprite.getMaxY() - sprite.getMaxX());
            }
            case 9: {
                // A row is as tall as its tallest child.
                int n2 = 0;
                final Label[] array = (Label[])this.payload;
                for (int i = 0; i < array.length; ++i) {
                    final int measureHeight;
                    if ((measureHeight = array[i].measureHeight()) > n2) {
                        n2 = measureHeight;
                    }
                }
                return n + n2;
            }
            case 10: {
                // A line is one pixel tall. No caption height is added.
                return 1;
            }
        }
        return n;
    }

    /**
     * Gives the horizontal extent used to step between children of a kind 9 row. Kind 6 and
     * contentType 6 add no width.
     */
    private int measureWidth() {
        int textWidth = 0;
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
            case 3: {
                if (this.contentType == 4) {
                    textWidth = Resources.stringWidth(this.fontId, (String)this.payload);
                    break;
                }
                if (this.contentType == 1) {
                    textWidth = ((Label)this.payload).measureWidth();
                    break;
                }
                if (this.contentType == 5) {
                    textWidth = ((Label[])this.payload)[this.itemIndex].measureWidth();
                    break;
                }
                if (this.contentType == 3) {
                    textWidth = Resources.stringWidth(this.fontId, this.textLines[this.stringIndex]);
                    break;
                }
                if (this.contentType == 2) {
                    textWidth = ((Image)this.payload).image.getWidth();
                    break;
                }
                break;
            }
            case 4: {
                if (this.contentType == 2) {
                    textWidth += ((Image)this.payload).image.getWidth();
                    break;
                }
                break;
            }
            case 9: {
                final Label[] array = (Label[])this.payload;
                for (int i = 0; i < array.length; ++i) {
                    textWidth += array[i].measureWidth();
                }
                break;
            }
            case 10: {
                // A line's width is its length entry.
                textWidth = ((int[])this.payload)[0];
                break;
            }
        }
        if (this.imageIndex != -1) {
            // A caption is measured in font 2, and the wider of caption and content wins.
            textWidth = Math.max(textWidth, Resources.stringWidth(2, (this.imageIndex >= this.textLines.length) ? GameCanvas.messages[this.imageIndex - this.textLines.length] : this.textLines[this.imageIndex]));
        }
        return textWidth;
    }
}
