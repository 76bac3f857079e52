// Stand-in for the ADAS data bean library (data.adas.bean): lane departure warning state and lines.
package data.adas.bean;

public class LdwInfo {
    private LaneLine leftLine;
    private LaneLine rightLine;
    private int state;

    public LaneLine getLeftLine() { return leftLine; }
    public void setLeftLine(LaneLine leftLine) { this.leftLine = leftLine; }
    public LaneLine getRightLine() { return rightLine; }
    public void setRightLine(LaneLine rightLine) { this.rightLine = rightLine; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }

    @Override
    public String toString() {
        return "LdwInfo{state=" + state + "}";
    }
}
