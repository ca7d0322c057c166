import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

// Widget rules: focus over selectable labels, scrolling that keeps the focus in view, commands and selectors.
public class WidgetTest {
    // Records what a Widget reports to its canvas
    static class Listener extends GameCanvas {
        Label chosen;
        Vector painted = new Vector();

        protected void setupMenu(Label label, Widget widget) {
            this.chosen = label;
        }

        protected Widget createRootMenu() {
            return null;
        }

        protected void onMenuAction(Widget widget, Label item, int anchor) {
            this.painted.addElement(item);
        }
    }

    static Listener listener;

    @BeforeClass
    public static void start() {
        Host.start();
        // fonts 0, 1, 2: face, style, size, colour
        byte[] fonts = new byte[3 * 7];
        Resources.load(new DataReader(new ByteArrayInputStream(fonts)));
        GameCanvas.messages = new String[] {"Play", "Options", "Back", "Sound", "On", "Off"};
        GameCanvas.screenWidth = 240;
        GameCanvas.screenHeight = 320;
        listener = new Listener();
    }

    static Widget list(int height) {
        Widget widget = new Widget(210, height);
        widget.flags = 0x20;
        widget.listener = listener;
        return widget;
    }

    static Graphics screen() {
        return new Graphics(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void focusSkipsWhatCannotBeSelected() {
        Widget widget = list(300);
        widget.addLine("a heading");
        Label play = widget.addItem(GameCanvas.createListMenu(0, GameCanvas.messages));
        widget.addLine("between");
        Label options = widget.addItem(GameCanvas.createListMenu(1, GameCanvas.messages));
        widget.layout();
        assertSame(play, widget.focusedItem);
        widget.handleKey(18);
        assertSame(options, widget.focusedItem);
        widget.handleKey(18);
        assertSame(options, widget.focusedItem);
        widget.handleKey(3);
        assertSame(play, widget.focusedItem);
        assertEquals(2, play.fontId);
        assertEquals(1, options.fontId);
    }

    @Test
    public void scrollingKeepsTheFocusInView() {
        Label first = GameCanvas.createListMenu(0, GameCanvas.messages);
        Widget widget = list(3 * (first.measureHeight() + first.spacing));
        widget.addItem(first);
        for (int index = 1; index < 8; ++index) {
            widget.addItem(GameCanvas.createListMenu(index % 3, GameCanvas.messages));
        }
        widget.layout();
        for (int press = 0; press < 7; ++press) {
            widget.handleKey(18);
            listener.painted.removeAllElements();
            widget.paint(screen());
            assertTrue(listener.painted.contains(widget.focusedItem));
            assertEquals(3, listener.painted.size());
        }
        assertSame(widget.items.lastElement(), widget.focusedItem);
        for (int press = 0; press < 7; ++press) {
            widget.handleKey(17);
        }
        listener.painted.removeAllElements();
        widget.paint(screen());
        assertSame(first, widget.focusedItem);
        assertSame(first, listener.painted.firstElement());
    }

    @Test
    public void theBackCommandOfAWrapperOpensItsScreen() {
        Widget back = list(100);
        Widget widget = list(100);
        widget.rightCommand = GameCanvas.createMenuWrapper(2, back);
        listener.chosen = null;
        widget.handleKey(15);
        assertSame(back, listener.currentScreen);
        assertEquals(null, listener.chosen);
    }

    @Test
    public void chosenLabelsAndSelectorsReachSetupMenu() {
        Widget widget = list(300);
        Label selector = widget.addItem(new Label(0, new int[] {4, 5}));
        Label play = widget.addItem(GameCanvas.createListMenu(0, GameCanvas.messages));
        widget.layout();
        widget.handleKey(20);
        assertSame(selector, listener.chosen);
        assertEquals(1, selector.itemIndex);
        widget.handleKey(18);
        widget.handleKey(16);
        assertSame(play, listener.chosen);

        Widget box = new Widget(210, 100);
        box.listener = listener;
        box.leftCommand = GameCanvas.createListMenu(4, GameCanvas.messages);
        box.addLine("Sound?");
        box.layout();
        box.handleKey(16);
        assertSame(box.leftCommand, listener.chosen);
    }
}
