// Stand-in for the ADAS data bean library (data.adas.bean): forward collision warning state and objects.
package data.adas.bean;

public class FcwInfo {
    private int fcwStatus;
    private int objectCount;
    private FcwObject[] objects;

    public int getFcwStatus() { return fcwStatus; }
    public void setFcwStatus(int fcwStatus) { this.fcwStatus = fcwStatus; }
    public int getObjectCount() { return objectCount; }
    public void setObjectCount(int objectCount) { this.objectCount = objectCount; }
    public FcwObject[] getObjects() { return objects; }
    public void setObjects(FcwObject[] objects) { this.objects = objects; }

    @Override
    public String toString() {
        return "FcwInfo{status=" + fcwStatus + ", count=" + objectCount + "}";
    }
}
