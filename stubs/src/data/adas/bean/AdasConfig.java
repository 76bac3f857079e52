// Stand-in for the ADAS data bean library (data.adas.bean): camera calibration of the ADAS overlay.
package data.adas.bean;

public class AdasConfig {
    private float x;
    private float y;
    private int cr;

    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
    public int getCr() { return cr; }
    public void setCr(int cr) { this.cr = cr; }

    @Override
    public String toString() {
        return "AdasConfig{x=" + x + ", y=" + y + ", cr=" + cr + "}";
    }
}
