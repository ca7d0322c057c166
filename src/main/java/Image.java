// The game's image: wraps an lcdui Image (field image); getGraphics() draws into a mutable one.
public class Image {
    public javax.microedition.lcdui.Image image;

    public Image(javax.microedition.lcdui.Image image) {
        this.image = image;
    }

    public Graphics getGraphics() {
        return new Graphics(this.image.getGraphics());
    }
}
