// Stand-in for the ADAS data bean library (data.adas.bean): one lane line (two points and a confidence).
package data.adas.bean;

import android.graphics.Point;

public class LaneLine {
    private Point[] points;
    private int cr;

    public Point[] getPoints() { return points; }
    public void setPoints(Point[] points) { this.points = points; }
    public int getCr() { return cr; }
    public void setCr(int cr) { this.cr = cr; }
}
