// Stand-in for the ADAS data bean library (data.adas.bean): one vehicle ahead (distance and box).
package data.adas.bean;

public class FcwObject {
    private int distance;
    private ObjectRect rect;

    public int getDistance() { return distance; }
    public void setDistance(int distance) { this.distance = distance; }
    public ObjectRect getRect() { return rect; }
    public void setRect(ObjectRect rect) { this.rect = rect; }
}
