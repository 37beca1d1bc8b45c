/*
 * Holds one horizontal sprite strip with its position, anchor and motion state, and draws one
 * frame by clipping to a frame-sized window and shifting the whole strip left.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationData {
    public Image image;
    public int anchorX;
    public int anchorY;
    public short posX;
    public short posY;
    public short accumX;
    public short accumY;
    public short periodX;
    public short periodY;
    public short frameWidth;
    public short frameHeight;
    public short frameCount;
    public boolean active;

    public void draw(Graphics g, int frameIndex) {
        if (image == null) {
            return;
        }
        int srcX = 0;
        if (frameCount > 1) {
            // Frames sit side by side, so frame 5 of a 4-frame strip 12 wide wraps to frame 1 and
            // shifts the strip 12 pixels left.
            srcX = frameWidth * (frameIndex % frameCount);
        }
        // On screens 98 pixels tall or shorter, clip and image both move up 5 pixels.
        if (SystemData.canvas.screenHeight <= 98) {
            g.setClip(posX - (frameWidth * anchorX / 2), (posY - (frameHeight * anchorY / 2)) - 5, frameWidth, frameHeight);
            g.drawImage(image, (posX - srcX) - (frameWidth * anchorX / 2), (posY - (frameHeight * anchorY / 2)) - 5, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(posX - (frameWidth * anchorX / 2), posY - (frameHeight * anchorY / 2), frameWidth, frameHeight);
            g.drawImage(image, (posX - srcX) - (frameWidth * anchorX / 2), posY - (frameHeight * anchorY / 2), Graphics.TOP | Graphics.LEFT);
        }
    }
}
