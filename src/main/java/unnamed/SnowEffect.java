/*
 * Draws streaks that drift diagonally across an area: spawn scatters points at random inside the
 * given width and height, each with one of two colours, and each draw call moves every point by a
 * fixed step, wraps it back inside the area and draws a short line from it. draw does nothing
 * until spawn has filled the arrays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SnowEffect {
    private byte speedX;
    private byte speedY;
    /**
     * The constructor copies these into the speed, so each step is -5 in x and +15 in y and each
     * line spans that same offset from its point.
     */
    private byte trailX = -5;
    private byte trailY = 15;

    private int[] colors;
    private short[] positions;
    private short minX;
    private short minY;
    private short maxX;
    private short maxY;

    public SnowEffect() {
        this.speedX = this.trailX;
        this.speedY = this.trailY;
    }

    public final void spawn(int unusedMinX, int unusedMinY, int maxX, int maxY, int count) {
        this.minX = 0;
        this.minY = 0;
        this.maxX = (short)maxX;
        this.maxY = (short)maxY;

        // x and y alternate in one array, so 10 points take 20 shorts.
        this.positions = new short[count << 1];
        this.colors = new int[count];

        for(short idx = 0; idx < this.positions.length - 1; idx = (short)(idx + 2)) {
            this.positions[idx] = (short)Math.abs(GameView.random.nextInt() % maxX);
            this.positions[idx + 1] = (short)Math.abs(GameView.random.nextInt() % maxY);
            if(idx % 2 == 0) {
                byte pick;
                if((pick = (byte)Math.abs(GameView.random.nextInt() % 2)) == 0) {
                    this.colors[idx / 2] = 10066329; //深灰
                } else {
                    this.colors[idx / 2] = 13421772; //浅灰
                }
            }
        }

    }

    public final void draw(Graphics g) {
        g.setColor(10066329); //默认深灰
        for(short i = 0; this.positions != null && i < this.positions.length - 1; i = (short)(i + 2)) {
            if(i % 2 == 0) {
                g.setColor(this.colors[i / 2]);
            }
            this.positions[i] += this.speedX;
            this.positions[i + 1] += this.speedY;
            // A point leaving one edge reappears at the opposite one, e.g. x 2 moving by -5
            // becomes -3, below minX 0, so it jumps to maxX.
            if(this.positions[i] > this.maxX) {
                this.positions[i] = this.minX;
            }

            if(this.positions[i] < this.minX) {
                this.positions[i] = this.maxX;
            }

            if(this.positions[i + 1] > this.maxY) {
                this.positions[i + 1] = this.minY;
            }

            if(this.positions[i + 1] < this.minY) {
                this.positions[i + 1] = this.maxY;
            }

            g.drawLine((int)this.positions[i], (int)this.positions[i + 1], (int)(this.positions[i] + this.trailX), (int)(this.positions[i + 1] + this.trailY));
        }

    }
}
