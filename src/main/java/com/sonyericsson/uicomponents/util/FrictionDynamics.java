/*
 * Advances a Dynamics position and velocity under drag proportional to velocity, taking the time
 * step dt in milliseconds.
 */
package com.sonyericsson.uicomponents.util;

public class FrictionDynamics extends Dynamics {

    protected float mFriction;

    public FrictionDynamics(float friction) {
        setFriction(friction);
    }

    public void setFriction(float friction) {
        mFriction = friction;
    }

    private float calculateAcceleration() {
        return (-mFriction * mVelocity);
    }

    @Override
    protected void onUpdate(int dt) {
        // Converts milliseconds to seconds.
        float dts = dt / 1000.0f;
        float at = calculateAcceleration();
        mPosition += mVelocity * dts + 0.5f * at * dts * dts;
        // Velocity moves in two half steps, the second using the acceleration recomputed from the
        // half-updated velocity.
        mVelocity += 0.5f * at * dts;
        float atp = calculateAcceleration();
        mVelocity += 0.5f * atp * dts;
    }
}
