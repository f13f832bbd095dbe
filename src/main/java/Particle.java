/*
 * Each particle drifts up and to the right by one of three fixed steps per drawAndMove call. It
 * removes itself from its owner's particles vector once it leaves the screen or its random
 * lifetime runs out.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Particle 
{
    private int posX;
    private int posY;
    private int age;
    private int direction;
    private int lifetime;
    private final HudRenderer owner;

    Particle(HudRenderer owner, int startX, int startY)
    {
        this.owner = owner;
        this.posX = startX;
        this.posY = startY;
        // nextInt() % 3 lies in -2..2, so abs gives a direction of 0, 1 or 2.
        direction = Math.abs(owner.random.nextInt() % 3);
        age = Math.abs(owner.random.nextInt() % 3) << 2;
        // Gives a lifetime of 100 to 199 calls.
        lifetime = Math.abs(owner.random.nextInt() % 100) + 100;
    }

    final void drawAndMove(Graphics g, Image sprite)
    {
        // Anchor 3 is HCENTER|VCENTER, centring the sprite on the position.
        g.drawImage(sprite, posX, posY, 3);
        age++;
        
        if (posX > HudRenderer.screenWidth || posY < 0)
        {
            this.owner.particles.removeElement(this);
        }
        
        switch (direction)
        {
            case 0:
            {
                posX += 1;
                posY -= 2;
                break;
            }
            case 1:
            {
                posX += 1;
                posY -= 1;
                break;
            }
            case 2:
            {
                posX += 2;
                posY -= 1;
                break;
            }
        }
        
        // Checked before the decrement, so a lifetime of 100 triggers removal on the 102nd call.
        if (lifetime < 0)
        {
            this.owner.particles.removeElement(this);
        }
        
        lifetime--;
    }
}
