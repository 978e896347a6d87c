// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayStudio's timeline marker.
package com.replaymod.replaystudio.data;

/** A named point on a replay's timeline, with the camera pose it was set at. */
public class Marker {
    private String name;
    private int time;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Milliseconds from the start of the replay. */
    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public float getYaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }
}
